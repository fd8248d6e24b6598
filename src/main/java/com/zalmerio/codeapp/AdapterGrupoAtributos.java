/*
 * Lists attribute groups as a title above a horizontal RecyclerView. Each group is a map with an
 * "items" list, locale-keyed titles and an optional "mostrarPrecios" flag. Each row's RecyclerView
 * is driven by a GridAtributosAdapter that gets the items, the shared seleccion map, the group
 * position and the price flag. Item clicks travel from that adapter through this one to
 * completionHandlerAtributos as a group position plus an item position.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AdapterGrupoAtributos extends ArrayAdapter<HashMap<String, Object>>
{
    private Context context;
    List<HashMap<String, Object>> values;
    /**
     * Set from outside after construction; while it is null, item clicks are dropped.
     */
    CompletionHandlerAtributos completionHandlerAtributos;
    /**
     * Shared by every grid adapter built here; a null argument becomes an empty map, so they never
     * receive null.
     */
    HashMap<String, Object> seleccion;
    /**
     * Holds the last clicked item index as text, e.g. "3"; only written in this class.
     */
    String doNotReload;


    public AdapterGrupoAtributos(Context context, List<HashMap<String, Object>> valores,
                                 HashMap<String, Object> seleccionTemp) {
        super(context, R.layout.modulo_atributos_view, valores);
        this.context = context;
        values = valores;
        seleccion = seleccionTemp;
        if (seleccion==null) seleccion = new HashMap<>();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each group's "items" value is cast unchecked to a list of item maps and handed to the
        // grid adapter.
        final List<HashMap<String, Object>> atributos = (List<HashMap<String, Object>>) values.get(position).get("items");

        View rowView;



                // create a view to set elements in.
            if (convertView==null) {
                convertView = inflater.inflate(R.layout.modulo_atributos_view, parent, false);

            }
            else{
                Log.v("Recycler","Convert view not null");

            }
            rowView = convertView;



        // Title order: title_<device language> if non-empty, else title_en if non-empty, else
        // title_es if non-empty. When title_<lang> exists but is empty and title_en is null,
        // title_es is not tried and the title stays null. Example: "de" with title_de "", title_en
        // "" and title_es "Color" shows "Color".
        String myLanguage = Locale.getDefault().getLanguage();
        String titulo = null;
        if (values.get(position).get("title_"+myLanguage) == null || ((String)(values.get(position).get("title_"+myLanguage))).length() == 0 ){
            if (values.get(position).get("title_en")!=null){
                if (((String)(values.get(position).get("title_en"))).length() == 0){
                    if (values.get(position).get("title_es")!=null && ((String)(values.get(position).get("title_es"))).length() != 0){
                        titulo = ((String)(values.get(position).get("title_es")));
                    }
                }
                else{
                    titulo = (String)(values.get(position).get("title_en"));
                }
            }
            else if (values.get(position).get("title_"+myLanguage) == null
                    && values.get(position).get("title_es")!=null && ((String)(values.get(position).get("title_es"))).length() != 0){
                titulo = ((String)(values.get(position).get("title_es")));
            }
        }
        else{
            titulo = (String)(values.get(position).get("title_"+myLanguage));
        }

        TextView textAtributo = (TextView)rowView.findViewById(R.id.textView251);
        textAtributo.setText(titulo);



            RecyclerView recyclerView = (RecyclerView)rowView.findViewById(R.id.recyclerView);
            // The layout manager is set only the first time; a recycled row keeps the one it
            // already has.
            if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            }

            boolean mostrarPrecios = false;
            if (values.get(position).get("mostrarPrecios") != null){
             // Unboxed from the map; an absent key leaves prices hidden.
             mostrarPrecios = ((boolean)(values.get(position).get("mostrarPrecios")));

            }
        Log.v("ADAPTER GRUPO","ADAPTER SELECCION: "+seleccion);

            final GridAtributosAdapter adapter = new GridAtributosAdapter(context,atributos,seleccion,position,mostrarPrecios);
            adapter.setClickListener(new GridAtributosAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int itemPosition, HashMap<String, Object> selection, View itemView) {
                    if (completionHandlerAtributos != null) {
                        // position is the group index captured for this row, and itemPosition is
                        // the index within that group's items.
                        doNotReload = ""+itemPosition;
                        completionHandlerAtributos.itemSelected(position,itemPosition,selection,itemView);
                    }
                }

            });

            // A row recycled for the same group keeps its existing adapter, which is only
            // refreshed. The GridAtributosAdapter built above is attached to a new row or to one
            // that showed another group.
            if (recyclerView.getAdapter()==null || ((GridAtributosAdapter) recyclerView.getAdapter()).positionSuper != position) {
                Log.v("Recycler","ADAPTER IS NULL");

                recyclerView.setAdapter(adapter);
            }
            else recyclerView.getAdapter().notifyDataSetChanged();



        return rowView;
    }
}
