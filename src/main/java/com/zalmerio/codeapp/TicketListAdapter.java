/*
 * Binds ticket rows in a list, one row layout per entry, showing a quantity, a total price and an
 * offer name. Rows come from `values` when it is non-null, where each map carries a ParseObject
 * under "obj" that supplies the price and names. Otherwise rows come from `valuesReading`, whose
 * maps hold "precio" and a nested "nameOferta" map themselves. `getCount` and `getView` make the
 * same choice between the two lists, so they always agree on which one is live. A row with "items"
 * grows in height and shows a nested attribute list built by AdapterListaAtributosCarro.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TicketListAdapter extends ArrayAdapter<HashMap<String, Object>> {
    /**
     * Rows handed to the ArrayAdapter superclass; when null, every lookup switches to
     * `valuesReading`.
     */
    private final ArrayList<HashMap<String, Object>> values;
    private final ArrayList<Object> valuesReading;
    /**
     * Static, so every adapter instance shares one activity, and each construction replaces it for
     * all of them.
     */
    private static ResumenTicketActivity context;


    public TicketListAdapter(ArrayList<HashMap<String, Object>> values,ArrayList<Object> valuesReading, ResumenTicketActivity context) {
        super(context, R.layout.row_ticket , values);




        this.context = context;
        this.values = values;
        this.valuesReading = valuesReading;

    }




    @Override
    public int getCount() {
        // With `values` null, `valuesReading` must be non-null, or the count lookup throws.
        if (values==null) return valuesReading.size();
        return values.size();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);




        Typeface tf= Typeface.createFromAsset(context.getAssets(), "AvenirNextLTPro-Cn.otf");

        Typeface tfBlock= Typeface.createFromAsset(context.getAssets(), "AvenirNextCondensed-Medium.ttf");
        // A recycled view keeps the previous row's height, visibility and texts, which is why
        // every field below is set on each call rather than only after inflation.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.row_ticket, parent, false);

        }

        ListView listAtributos = (ListView)convertView.findViewById(R.id.listAtributos2);

        TextView contador = (TextView) convertView.findViewById(R.id.textView211);

        TextView textViewPrecio = (TextView) convertView.findViewById(R.id.textView212);

        Typeface tf2= Typeface.createFromAsset(context.getAssets(), "AvenirNextCondensed-DemiBold.ttf");

        contador.setTypeface(tf2);
        textViewPrecio.setTypeface(tf2);


        // The two row shapes differ. With `values`, price and names come from the ParseObject `p`.
        // With `valuesReading`, `p` stays null and the map itself is read.
        ParseObject p = null;
        HashMap<String, Object> dict = null;
        if (values!=null) {
            dict = values.get(position);
            p  = (ParseObject) dict.get("obj");
        }else{
            dict = (HashMap<String, Object>) valuesReading.get(position);

        }

        // "count" must be stored as an Integer for the cast. When it is absent the quantity
        // defaults to 1.
        int[] countA = null;

        if (dict.get("count")!= null) {
            countA = new int[] {(int) dict.get("count")};

        }else{
            countA = new int[] {1};
        }


        // Row height in dp is 70 plus 25 per attribute item, converted to pixels by screen
        // density. For example, 3 items give 70 + 75 = 145 dp, and an empty or missing list gives
        // 70 dp.
        ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) dict.get("items");
        if (items!=null && items.size() > 0) {
            listAtributos.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70+(25*items.size()), context.getResources().getDisplayMetrics());
            convertView.setLayoutParams(params);
            // A fresh nested adapter is built on every bind, so the sub-list always reflects this
            // row's items.
            listAtributos.setAdapter(new AdapterListaAtributosCarro(items, context));
        }else{
            listAtributos.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, context.getResources().getDisplayMetrics());
            convertView.setLayoutParams(params);
        }


        contador.setText(countA[0]+"");
        double precio = 0;
        // For map-only rows, "precio" may be an Integer or a Double, and any other type leaves the
        // price at 0. For Parse rows, "precioahora" is the unit price, and "priceExtra", when
        // present, must be a Double and is added to it.
        if (p==null && dict != null && dict.get("precio") != null) {
            if (dict.get("precio").getClass() == Integer.class) {

                precio = (int) dict.get("precio");
            }else if (dict.get("precio").getClass()==Double.class){
                precio  = (Double) dict.get("precio");
            }
        }else if (p!=null){
            precio = p.getDouble("precioahora");
            if (dict.get("priceExtra")!=null) {
                precio+=(Double)dict.get("priceExtra");
            }

        }
        // The shown amount is unit price times quantity. For example, 2.5 × 2 gives 5.0. Any ",00"
        // in the formatted text is removed, so text such as "12,00" shows as "12".
        textViewPrecio.setText(Singleton.priceFromDouble(precio*countA[0]).replace(",00",""));


        // Two-letter language code of the default locale, such as "es", used to build keys like
        // "nameoferta_es".
        String language = Locale.getDefault().getLanguage();


        TextView textViewNombre =(TextView)convertView.findViewById(R.id.textView213);
        textViewNombre.setTypeface(tf);
        contador.setTextSize(20);
        textViewPrecio.setTextSize(20);

        textViewNombre.setTextSize(18);



        // Offer name: device language first, then English, then Spanish
        if (p!=null) {
            // A key that is present but holds an empty string falls through to the next language,
            // just as a missing one does. If the Spanish name is also empty or missing, the name
            // view keeps whatever text it already had.
            if (p.getString("nameoferta_" + language) != null) {
                if (p.getString("nameoferta_" + language).length() == 0) {
                    if (p.getString("nameoferta_en") != null) {
                        if (p.getString("nameoferta_en").length() == 0) {


                            if (p.getString("nameoferta_es") != null) {
                                if (p.getString("nameoferta_es").length() != 0) {
                                    textViewNombre.setText(p.getString("nameoferta_es"));
                                }
                            }
                        } else {
                            textViewNombre.setText(p.getString("nameoferta_en"));
                        }
                    }
                } else {
                    textViewNombre.setText(p.getString("nameoferta_" + language));
                }

            } else {
                if (p.getString("nameoferta_en") != null) {
                    if (p.getString("nameoferta_en").length() == 0) {

                        if (p.getString("nameoferta_es") != null) {
                            if (p.getString("nameoferta_es").length() != 0) {
                                textViewNombre.setText(p.getString("nameoferta_es"));
                            }
                        }
                    } else {
                        textViewNombre.setText(p.getString("nameoferta_en"));
                    }
                } else {
                    if (p.getString("nameoferta_es") != null) {
                        if (p.getString("nameoferta_es").length() != 0) {
                            textViewNombre.setText(p.getString("nameoferta_es"));

                        }
                    }


                }
            }
        }else{
            // The same three name keys are read from a nested map under "nameOferta". That map
            // must exist for map-only rows, and its values are cast to String.
            HashMap<String, Object> dictOferta = (HashMap<String, Object>) dict.get("nameOferta");
            if (dictOferta.get("nameoferta_" + language) != null) {
                if (((String) dictOferta.get("nameoferta_" + language)).length() == 0) {
                    if (dictOferta.get("nameoferta_en") != null) {
                        if (((String) dictOferta.get("nameoferta_en")).length() == 0) {


                            if (dictOferta.get("nameoferta_es") != null) {
                                if (((String) dictOferta.get("nameoferta_es")).length() != 0) {
                                    textViewNombre.setText((String) dictOferta.get("nameoferta_es"));
                                }
                            }
                        } else {
                            textViewNombre.setText((String) dictOferta.get("nameoferta_en"));
                        }
                    }
                } else {
                    textViewNombre.setText((String) dictOferta.get("nameoferta_" + language));
                }

            } else {
                if (dictOferta.get("nameoferta_en") != null) {
                    if (((String) dictOferta.get("nameoferta_en")).length() == 0) {

                        if (dictOferta.get("nameoferta_es") != null) {
                            if (((String) dictOferta.get("nameoferta_es")).length() != 0) {
                                textViewNombre.setText((String) dictOferta.get("nameoferta_es"));
                            }
                        }
                    } else {
                        textViewNombre.setText((String) dictOferta.get("nameoferta_en"));
                    }
                } else {
                    if (dictOferta.get("nameoferta_es") != null) {
                        if (((String) dictOferta.get("nameoferta_es")).length() != 0) {
                            textViewNombre.setText((String) dictOferta.get("nameoferta_es"));

                        }
                    }


                }
            }
        }


        return convertView;
    }








    /**
     * Call this after the backing lists change, so the ListView asks again for `getCount` and
     * `getView`.
     */
    public void __notifyDataSetChanged() {
        this.notifyDataSetChanged();
    }}
