/*
 * Shows price-list rows from a list of ParseObjects, with brand, reference, description and price
 * plus a € sign. The adapter is declared over Strings, but its rows are read only from the
 * ParseObject list, whose size getCount returns. Each field is turned into text by concatenation
 * before display.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.List;

public class AdapterTarifas extends ArrayAdapter<String> {

    private static Context context;
    private final List<ParseObject> values;

    public AdapterTarifas(Context context, List<ParseObject> values){
        super(context, R.layout.row_tarifas);
        this.context=context;
        this.values = values;

    }

    @Override
    public int getCount() {
        return values.size();

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.row_tarifas, parent, false);
        }

        ParseObject element = values.get(position);

        TextView marca = (TextView) convertView.findViewById(R.id.textView11);
        TextView referencia = (TextView) convertView.findViewById(R.id.textView12);
        TextView descripcion = (TextView) convertView.findViewById(R.id.textView10);
        TextView precio = (TextView) convertView.findViewById(R.id.textView13);

        // Concatenation turns a missing field into the text "null".
        String ref = "" + element.get("Referencia");
        String desc = "" + element.get("Descripcion");
        String prec = "" + element.get("precio");
        String extra = "" + element.get("");
        Log.v("str!","" + extra);
        // The text "null" means the value was absent, so it becomes empty.
        if (extra.equals("null"))
            extra = "";

        // Keeps only one decimal digit after a comma. Example: "50" becomes ",5". "05" is dropped
        // because its first digit is 0.
        if (extra.length()>0) {
            extra = "," + extra.substring(0,1);
            // drop a zero decimal digit
            if (extra.substring(1, 2).equals("0"))
                extra = "";

        }

        marca.setText(element.getString("Marca"));
        referencia.setText(ref);
        descripcion.setText(desc);
        // Example: price "12" with ",5" shows "12,5€".
        precio.setText(prec + extra + "€");

        return convertView;
    }

}
