package com.zalmerio.codeapp;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.parse.ParseObject;

import java.util.HashMap;
import java.util.List;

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
}
