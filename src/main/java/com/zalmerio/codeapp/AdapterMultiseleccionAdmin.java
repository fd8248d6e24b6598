/*
 * Inflates a new row_multiseleccionadmin view for each position and binds no data to it. The list
 * and the selected index are only stored.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.parse.ParseObject;

import java.util.List;

public class AdapterMultiseleccionAdmin extends ArrayAdapter<ParseObject> {

    private static Context context;
    private final List<ParseObject> values;
    private final int selected;

    public AdapterMultiseleccionAdmin(Context context, List<ParseObject> values, int selected){
        super(context, R.layout.row_multiseleccionadmin, values);
        this.context=context;
        this.values = values;
        this.selected = selected;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The row is inflated anew on every call and convertView is never reused.
        convertView = inflater.inflate(R.layout.row_multiseleccionadmin, parent, false);


        return convertView;
    }

}
