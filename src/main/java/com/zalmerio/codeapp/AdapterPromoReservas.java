package com.zalmerio.codeapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * ReservarActivity's list of bookable promos. Rows come from filteredValues, not from the list
 * given to super, so whatever the filter (ItemFilter) stores there is what the list shows.
 */
public class AdapterPromoReservas extends ArrayAdapter<ParseObject> implements Filterable {

    private ItemFilter mFilter = new ItemFilter();
    private final List<ParseObject> values;
    public List<ParseObject> filteredValues;
    private Context context;
    private boolean cleantheme;
    /**
     * Set only by the five-argument constructor; null otherwise.
     */
    private HashMap dictSelected;
    private HashMap regalos;

    public AdapterPromoReservas(Context context, List<ParseObject> values, boolean aCleantheme) {
        super(context, 0, values);
        this.context = context;
        this.values = values;
        this.filteredValues = values;
        this.cleantheme = aCleantheme;

        // The filter receives the same list references as the adapter, not copies.
        mFilter.adapter = this;
        mFilter.filteredValues = filteredValues;
        mFilter.values = values;
    }

    public AdapterPromoReservas(Context context, List<ParseObject> values, boolean aCleantheme, HashMap aDictSelected, HashMap aRegalos) {
        this(context, values, aCleantheme);
        this.dictSelected = aDictSelected;
        this.regalos = aRegalos;
    }

    @Override
    public int getCount() {
        if (filteredValues != null)
            return filteredValues.size();
        return 0;
    }

    @Override
    public ParseObject getItem(int position) {
        return filteredValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.row_promo_reservas, parent, false);
        }
        ParseObject offer = filteredValues.get(position);
        TextView nombre = (TextView) rowView.findViewById(R.id.textViewPromo);
        TextView precio = (TextView) rowView.findViewById(R.id.textViewPrecio);

        // The name in the device language, then English, then Spanish; the filter searches the
        // same field.
        mFilter.localeUsed = "es";
        for (String idioma : new String[]{Locale.getDefault().getLanguage(), "en"}) {
            if (offer.getString("nameoferta_" + idioma) != null && offer.getString("nameoferta_" + idioma).length() > 0) {
                mFilter.localeUsed = idioma;
                break;
            }
        }
        nombre.setText(offer.getString("nameoferta_" + mFilter.localeUsed));
        precio.setText(offer.getNumber("precioahora") != null ? Singleton.priceFromDouble(offer.getNumber("precioahora").doubleValue()) : "");

        // Rows chosen for a multiple selection are highlighted.
        boolean elegida = Singleton.getInstance().multiseleccionDict != null && Singleton.getInstance().multiseleccionDict.get(offer.getObjectId()) != null;
        rowView.setBackgroundColor(elegida ? Color.parseColor("#e4c16d") : Color.TRANSPARENT);

        // A gift (multi-check-in) applies while its group in dictSelected has room or already
        // counts this row: it shows "Gratis" or its price and the row carries "regalo". A full
        // group makes a gift with no pointer unavailable, and the activity drops the row.
        HashMap regalo = regalos != null ? (HashMap) regalos.get(offer.getObjectId()) : null;
        ParseObject promo = regalo != null ? (ParseObject) regalo.get("object") : null;
        HashMap grupo = promo != null ? (HashMap) dictSelected.get(promo.getString("parentObjectId")) : null;
        if (grupo != null) {
            HashMap actual = (HashMap) grupo.get("actual");
            int max = (Integer) grupo.get("max");
            boolean libre = actual == null || actual.get(offer.getObjectId()) != null || actual.size() < max;
            if (max > 0 && libre) {
                Number precioRegalo = promo.getNumber("precioRegalo");
                precio.setText(context.getString(R.string.GRATIS));
                if (precioRegalo != null && precioRegalo.floatValue() != 0) {
                    precio.setText(Singleton.priceFromDouble(precioRegalo.floatValue()));
                    offer.put("precioRegalo", precioRegalo);
                }
                offer.put("regalo", regalo.get("max"));
            } else if (promo.getParseObject("pointer") == null) {
                offer.put("nodisponible", true);
                ((ReservarActivity) context).reload();
            }
        }
        return rowView;
    }
}
