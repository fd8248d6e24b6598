/*
 * Fills each row of the attribute list shown inside a cart line, where every row is a map. A row
 * holding a "lastminute" ParseObject shows that object's name. Any other row takes its name from a
 * nested "nameOferta" map and reports its price times its count through handlerPrecio. The name is
 * picked in the device language first, then English, then Spanish. The quantity column is filled
 * only when "count" is positive. handlerPrecio must be set before the list draws its rows, or no
 * price is reported.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AdapterListaAtributosCarro extends ArrayAdapter<HashMap<String, Object>> {

    private static Context context;
    private final ArrayList<HashMap<String, Object>> values;

    /**
     * Set by the caller after construction. getView calls it for each drawn row without a
     * "lastminute" object.
     */
    public CompletionHandlerPrecioItems handlerPrecio;

    public AdapterListaAtributosCarro(ArrayList<HashMap<String, Object>> values, Context context){
        // The list goes to ArrayAdapter as well, so the superclass and getCount both see the same
        // rows.
        super(context, R.layout.row_atributos_lista_carro, values);
        this.context=context;
        this.values = values;

    }

    @Override public int getCount() {
        return values.size();
    }

    /**
     * Picks the offer name for the device language, then English, then Spanish, and treats an
     * empty string as missing. Example: language "fr" with {nameoferta_fr: "", nameoferta_en:
     * "Sauce"} gives "Sauce". The map's values must be Strings, or the casts throw.
     */
    public String getNameOferta(HashMap<String, Object> lastMinute) {

        String lang = Locale.getDefault().getLanguage();

        if (lastMinute != null) {
            if (lastMinute.get("nameoferta_" + lang) != null) {
                if (((String) lastMinute.get("nameoferta_" + lang)).length() != 0) {
                    return (String) lastMinute.get("nameoferta_" + lang);
                } else {
                    if (lastMinute.get("nameoferta_en") != null) {
                        if (((String) lastMinute.get("nameoferta_en")).length() != 0) {
                            return (String) lastMinute.get("nameoferta_en");
                        } else {
                            if (lastMinute.get("nameoferta_es") != null && ((String) lastMinute.get("nameoferta_es")).length() != 0) {
                                return (String) lastMinute.get("nameoferta_es");
                            }
                        }
                    }
                }
            } else if (lastMinute.get("nameoferta_en") != null) {
                if (((String) lastMinute.get("nameoferta_en")).length() != 0) {
                    return (String) lastMinute.get("nameoferta_en");
                } else {
                    if (lastMinute.get("nameoferta_es") != null && ((String) lastMinute.get("nameoferta_es")).length() != 0) {
                        return (String) lastMinute.get("nameoferta_es");
                    }
                }
            } else if (lastMinute.get("nameoferta_es") != null && ((String) lastMinute.get("nameoferta_es")).length() != 0) {
                return (String) lastMinute.get("nameoferta_es");
            }

            // Reached when none of the three keys holds non-empty text.
            return "";
        } else
            return "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
        {
            // A new row is inflated only when the list offers no recycled view. Passing false lets
            // the ListView attach the row itself.
            convertView = inflater.inflate(R.layout.row_atributos_lista_carro, parent, false);
        }

        Typeface font = Typeface.createFromAsset(context.getAssets(), "LeagueGothic-Regular.otf");

        TextView textViewNombre = (TextView) convertView.findViewById(R.id.textView268);
        TextView textViewCantidad = (TextView) convertView.findViewById(R.id.textView269);


        Typeface custom = Typeface.createFromAsset(context.getAssets(), "AvenirNextCondensed-Medium-06.ttf");

        textViewNombre.setTypeface(custom);
        textViewCantidad.setTypeface(custom);

        HashMap<String, Object> element = values.get(position);

        // The cast requires that any "lastminute" entry is a ParseObject.
        ParseObject lastMinute = (ParseObject) element.get("lastminute");

        if (lastMinute != null) {

            String lang = Locale.getDefault().getLanguage();

            // Stays "" when the language, English and Spanish fields are all null or empty.
            String topText = "";
            // Uses the same fallback order as getNameOferta, but reads the ParseObject's fields
            // instead of a map.
            if (lastMinute.getString("nameoferta_" + lang) != null) {
                if (lastMinute.getString("nameoferta_" + lang).length() == 0) {
                    if (lastMinute.getString("nameoferta_en") != null) {
                        if (lastMinute.getString("nameoferta_en").length() == 0) {
                            if (lastMinute.getString("nameoferta_es") != null && lastMinute.getString("nameoferta_es").length() != 0)
                                topText = lastMinute.getString("nameoferta_es");
                        } else {
                            topText = lastMinute.getString("nameoferta_en");
                        }
                    }
                } else {
                    topText = lastMinute.getString("nameoferta_" + lang);
                }
            } else if (lastMinute.getString("nameoferta_en") != null) {
                if (lastMinute.getString("nameoferta_en").length() == 0) {
                    if (lastMinute.getString("nameoferta_es") != null && lastMinute.getString("nameoferta_es").length() != 0)
                        topText = lastMinute.getString("nameoferta_es");
                } else {
                    topText = lastMinute.getString("nameoferta_en");
                }
            } else if (lastMinute.getString("nameoferta_es") != null && lastMinute.getString("nameoferta_es").length() != 0)
                topText = lastMinute.getString("nameoferta_es");



            textViewNombre.setText(topText);
        }
        else
        {

            // Rows without a "lastminute" object take their name from the nested "nameOferta" map.
            textViewNombre.setText(getNameOferta((HashMap)element.get("nameOferta")));

            // This runs on every getView call, so the same position can be reported again each
            // time the row is redrawn.
            if (handlerPrecio != null) {

                // Count defaults to 0 here, so a row without a positive count reports 0. Example:
                // precio 3 with count 2 calls precioItems(6, position).
                int count = 0;
                if (element.get("count") != null && (int)element.get("count")>0)
                    count = (int)element.get("count");

                // "precio" must be present. An Integer takes the int path and is widened to
                // double; any other type is cast to Double.
                if (element.get("precio").getClass() == Integer.class)
                    handlerPrecio.precioItems((int) element.get("precio") * count, position);
                else
                    handlerPrecio.precioItems((double) element.get("precio") * count, position);
            }

        }

        // The text is cleared when the count is not positive, because a recycled row could still
        // show an earlier quantity.
        if (element.get("count") != null && (int)element.get("count")>0)
        textViewCantidad.setText(element.get("count") + " ");
        else
            textViewCantidad.setText("");

        return convertView;
    }

}
