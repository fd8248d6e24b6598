/*
 * Shows the product lines of a cart or order, one map per row. Each row gets a quantity, a
 * lowercased localized name and a unit price formatted as currency. Any nested "items" are listed
 * in an inner ListView through AdapterListaAtributosCarro. The constructor sums (precio +
 * priceExtra) × count over all rows into precioTotal and passes it to handlerPrecioTotal. getView
 * passes the same stored sum again whenever the last position is drawn. The sum is computed only
 * once, so later changes to the list do not change it.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public class AdapterProductosCelda extends ArrayAdapter<HashMap<String, Object>> {

    private static Context context;
    private final ArrayList<HashMap<String, Object>> values;
    /**
     * Receives precioTotal. It may be null; both call sites check for null.
     */
    handlerPrecioTotal handler;

    double precioTotal;
    double precioItems;

    /**
     * The total is computed here. With isCompleto false, handler is called once before any row is
     * drawn. With true, only getView reports it.
     */
    public AdapterProductosCelda(ArrayList<HashMap<String, Object>> values, Context context, handlerPrecioTotal handler, boolean isCompleto){
        super(context, R.layout.row_productos_celda , values);
        this.context=context;
        this.values = values;
        this.handler = handler;

        precioTotal = 0;
        {

            if (this.values != null) {
                for (HashMap<String, Object> object : this.values) {

                    // Count defaults to 1 here, so a row with no count or with 0 still adds one
                    // unit.
                    int count = 1;
                    if (object.get("count") != null && (int) object.get("count") > 0)
                        count = (int) object.get("count");

                    if (object.get("precio") != null) {

                        // Only Integer and Double prices are read. A price of any other type adds
                        // 0.
                        Class c = object.get("precio").getClass();

                        int precio = 0;
                        double precioDouble = 0;
                        int priceExtra = 0;
                        double priceExtraDouble = 0;

                        if (c == Integer.class)
                            precio = (int) object.get("precio");
                        else if (object.get("precio").getClass() == Double.class)
                            precioDouble = (double) object.get("precio");

                        // "priceExtra" must be present whenever "precio" is, because its class is
                        // read without a null check.
                        if (object.get("priceExtra").getClass() == Integer.class)
                            priceExtra = (int) object.get("priceExtra");
                        else if (object.get("priceExtra").getClass() == Double.class)
                            priceExtraDouble = (double) object.get("priceExtra");

                        // Example: precio 5 as an Integer, priceExtra 1.5 as a Double and count 3
                        // give a total of 6.5, and 19.5 is added.
                        double total = precio + precioDouble + priceExtra + priceExtraDouble;
                        precioTotal = precioTotal + total * count;


                    }

                }

                // When isCompleto is true, nothing is reported here; the total is reported from
                // getView.
                if (!isCompleto && handler != null) {
                    Log.v("Values", "Handler is not null");
                    handler.handle(precioTotal);
                } else {
                    Log.v("Values", "Handler is null");
                }
            }
        }
    }

    @Override
    public int getCount() {
        Log.v("Values size Productos", "" + values.size());
        return values.size();

    }

    /**
     * Uses the same language → English → Spanish fallback as AdapterListaAtributosCarro, but on a
     * map of Strings. It returns "" for a null map or when no name is found.
     */
    public String getNameOferta(HashMap<String, String> lastMinute) {

        String lang = Locale.getDefault().getLanguage();

        if (lastMinute != null) {
            if (lastMinute.get("nameoferta_" + lang) != null) {
                if (lastMinute.get("nameoferta_" + lang).length() != 0) {
                    return lastMinute.get("nameoferta_" + lang);
                } else {
                    if (lastMinute.get("nameoferta_en") != null) {
                        if (lastMinute.get("nameoferta_en").length() != 0) {
                            return lastMinute.get("nameoferta_en");
                        } else {
                            if (lastMinute.get("nameoferta_es") != null && lastMinute.get("nameoferta_es").length() != 0) {
                                return lastMinute.get("nameoferta_es");
                            }
                        }
                    }
                }
            } else if (lastMinute.get("nameoferta_en") != null) {
                if (lastMinute.get("nameoferta_en").length() != 0) {
                    return lastMinute.get("nameoferta_en");
                } else {
                    if (lastMinute.get("nameoferta_es") != null && lastMinute.get("nameoferta_es").length() != 0) {
                        return lastMinute.get("nameoferta_es");
                    }
                }
            } else if (lastMinute.get("nameoferta_es") != null && lastMinute.get("nameoferta_es").length() != 0) {
                return lastMinute.get("nameoferta_es");
            }

            return "";
        } else
            return "";
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.row_productos_celda, parent, false);
        }
        Log.v("Productos celda", "" + position);

        Typeface font1 = Typeface.createFromAsset(context.getAssets(), "AvenirNextLTPro-Cn.otf");
        Typeface font2 = Typeface.createFromAsset(context.getAssets(), "AvenirNextCondensed-DemiBold.ttf");

        TextView textViewCantidad = (TextView) convertView.findViewById(R.id.textView243);
        TextView textViewNombre = (TextView) convertView.findViewById(R.id.textView244);
        TextView textViewPrecio = (TextView) convertView.findViewById(R.id.textView245);

        textViewCantidad.setTypeface(font2);
        textViewNombre.setTypeface(font1);
        textViewPrecio.setTypeface(font1);

        HashMap<String, Object> element = values.get(position);

        // An empty list is the default, so a row without "items" simply hides the inner list.
        ArrayList<HashMap<String, Object>> items =  new ArrayList<>();

        if (element.get("items") != null)
            items = (ArrayList<HashMap<String, Object>> ) element.get("items");

        ListView atributosList = (ListView) convertView.findViewById(R.id.listAtributos3);
        Log.v("MIS RESERVAS","Items: " + items.size());

        if (items != null && items.size()>0)
        {
            atributosList.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = atributosList.getLayoutParams();
            Resources r = context.getResources();

            // 25dp per attribute row
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25* items.size(), r.getDisplayMetrics());

            // The inner list gets a fixed height equal to its item count. Example: 3 items at
            // density 2.0 give 75dp, which is 150 px.
            params.height=(int)px;
            atributosList.setLayoutParams(params);

            AdapterListaAtributosCarro mAdapter = new AdapterListaAtributosCarro(items, context);

            // A no-op handler discards the inner adapter's price reports, so totals come only from
            // this adapter's own sum.
            mAdapter.handlerPrecio = new CompletionHandlerPrecioItems() {
                @Override
                public void precioItems(double precio, int position) {
                }
            };

            atributosList.setAdapter(mAdapter);
        }
        else
        {
            atributosList.setVisibility(View.GONE);
        }

        int count = 1;

        // The same rule as the constructor: a missing or non-positive count is shown as 1.
        if (element.get("count") != null && (int)element.get("count")>0)
            count = (int)element.get("count");

        textViewCantidad.setText(count + " ");

        String simbolo = "€";
        // A non-empty "currency" on the client replaces the default € symbol.
        String moneda = Singleton.getInstance().getCliente().getString("currency");
        if (moneda != null && moneda.length() != 0)
            simbolo = moneda;

        // Numbers are grouped with '.' and the decimals follow ','.
        DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols();
        decimalSymbol.setDecimalSeparator(',');
        decimalSymbol.setGroupingSeparator('.');


        // Currency.getInstance takes an ISO 4217 code. Only € and $ are mapped here, so any other
        // stored value must already be a valid code, or it throws IllegalArgumentException.
        if (simbolo.equals("€"))
            simbolo = "EUR";
        else if (simbolo.equals("$"))
            simbolo = "USD";

        Currency currency = Currency.getInstance(simbolo);
        // The pattern comes from the default locale's currency format. setCurrency comes after
        // setDecimalFormatSymbols, because the replaced symbols would otherwise carry the locale's
        // currency.
        DecimalFormat formatter = (DecimalFormat)DecimalFormat.getCurrencyInstance();
        formatter.setDecimalFormatSymbols(decimalSymbol);
        formatter.setCurrency(currency);

        // The name is set and then rewritten in lowercase.
        textViewNombre.setText(getNameOferta((HashMap) element.get("nameOferta")));
        textViewNombre.setText(textViewNombre.getText().toString().toLowerCase());


        if (element.get("precio") != null)
        {
            int precio = 0;
            double precioDouble = 0;
            int priceExtra = 0;
            double priceExtraDouble = 0;

            // The price is read like in the constructor, with Integer and Double accepted and
            // other types counted as 0.
            if (element.get("precio").getClass() == Integer.class)
                precio = (int)element.get("precio");
            else if (element.get("precio").getClass() == Double.class)
                precioDouble = (double) element.get("precio");

            textViewNombre.setText(textViewNombre.getText().toString().toLowerCase());
            if (element.get("priceExtra").getClass() == Integer.class)
                priceExtra = (int)element.get("priceExtra");
            else if (element.get("priceExtra").getClass() == Double.class)
                priceExtraDouble = (double) element.get("priceExtra");

            double total = precio + priceExtra + precioDouble + priceExtraDouble;
            // Shows the unit price, while the total includes count.
            textViewPrecio.setText(formatter.format(total));

        }
        else
        {
            textViewPrecio.setText("");
        }


        Log.v("Values", "Position: " + position);
        // The stored total is reported when the last position is drawn. It is reported again on
        // every redraw of that row, and also after the constructor's report when isCompleto is
        // false.
        if ((position+1) == values.size()) {
            if (handler != null) {
                Log.v("Values", "Handler is not null");
                handler.handle(precioTotal);
            } else {
                Log.v("Values", "Handler is null");
            }
        }
        return convertView;
    }


    /**
     * Callback that receives the summed price of all rows.
     */
    interface handlerPrecioTotal
    {
        public void handle(double precio);
    }
}
