/*
 * Shows each financing ParseObject as a row reading "Financiación en N meses", with N taken from
 * its meses field, and gives the row at index selected a red tick background.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.List;

public class AdapterFinanciaciones
        extends ArrayAdapter<ParseObject>
{
        /**
         * Static, so every instance shares the last Context passed in.
         */
        private static Context context;
        private final List<ParseObject> values;
        /**
         * Fixed at construction; a value that matches no position, such as -1, marks no row, and
         * moving the mark needs a new adapter.
         */
        private final int selected;

public AdapterFinanciaciones(Context context, List<ParseObject> financiaciones, int selectedItem) {
        super(context, R.layout.financiaciones_row, financiaciones);
        AdapterFinanciaciones.context = context;
        values = financiaciones;
        selected=selectedItem;
        }

@Override
public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and convertView is ignored.
        View v = inflater.inflate(R.layout.financiaciones_row, parent, false);

        final TextView nombFinanciacion = (TextView) v.findViewById(R.id.textView139);
        nombFinanciacion.setText("Financiación en "+values.get(position).getInt("meses")+" meses");
        ImageView tick = (ImageView) v.findViewById(R.id.imageView125);
        if (selected==position){
            tick.setBackgroundColor(Color.RED);
        }
        else{
            tick.setBackground(null);
        }
        return v;
}


}
