/*
 * A Filter that narrows a list of ParseObjects by name and hands the result to the adapter that
 * owns it. performFiltering runs on a worker thread and builds a new list from values, leaving
 * values untouched; publishResults runs on the UI thread, stores the list in filteredValues,
 * copies it into the adapter's filteredValues field and tells the adapter to redraw.
 */
package com.zalmerio.codeapp;

import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters by a case-insensitive substring match on the name each row shows (nameoferta_ in the
 * device language, "en" or "es"). values and adapter must be set before filtering starts.
 */
public class ItemFilter extends Filter {

    List<ParseObject> values;
    ArrayAdapter<ParseObject> adapter;
    List<ParseObject> filteredValues;
    String localeUsed;

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        // An empty constraint matches every item, since any string contains the empty string.
        String filterString = constraint.toString().toLowerCase();
        FilterResults result = new FilterResults();

        List<ParseObject> originalList = this.values;
        int count = originalList.size();

        List<ParseObject> nlist = new ArrayList<>(count);

        Log.v("localeused", "LocaleUsed: " + localeUsed);

        for (int i = 0; i < count; i++) {
            ParseObject oferta = originalList.get(i);
            if (ItemDetalle.texto(oferta, "nameoferta_").toLowerCase().contains(filterString.toLowerCase())){
                Log.v("Filtering... " + i, oferta.getString("nameoferta_" + localeUsed) + " vs " + filterString);
                nlist.add(oferta);
            }

        }
        result.values = nlist;
        result.count = nlist.size();

        return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

        Log.v("TAG", "Performed results");
        filteredValues = (ArrayList<ParseObject>) results.values;

        // Only the exact class ItemAdapter takes the first branch; any other adapter is cast to
        // AdapterPromoReservas.
        if (adapter.getClass().equals(ItemAdapter.class)) ((ItemAdapter) adapter).filteredValues = filteredValues;
        else ((AdapterPromoReservas) adapter).filteredValues = filteredValues;

        adapter.notifyDataSetChanged();

    }
}
