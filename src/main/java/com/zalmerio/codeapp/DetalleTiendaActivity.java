package com.zalmerio.codeapp;

import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Detail of a shop article with options: the offer's "atributos" groups, whose options are picked
 * with a tap (a second tap drops them). The cart line carries the picked options, their price
 * (only in groups that show prices) and an id of the selection, so CartMenuModel merges only
 * lines with the same options.
 */
public class DetalleTiendaActivity extends ItemDetalle {

    // {"<group>": {"<option>": count}}, the map AdapterGrupoAtributos and its grids read.
    HashMap<String, Object> seleccion = new HashMap<>();
    AdapterGrupoAtributos adapterGrupos;

    @Override
    void mostrar(ParseObject o) {
        super.mostrar(o);
        seleccion.clear();
        ListView lista = (ListView) findViewById(R.id.listAtributos);
        lista.setVisibility(View.VISIBLE);
        adapterGrupos = new AdapterGrupoAtributos(this, o.<HashMap<String, Object>>getList("atributos"), seleccion);
        adapterGrupos.completionHandlerAtributos = new CompletionHandlerAtributos() {
            @Override
            public void itemSelected(int seccionIndex, int opcionIndex, HashMap<String, Object> item, View parentView) {
                HashMap<String, Integer> grupo = (HashMap<String, Integer>) seleccion.get("" + seccionIndex);
                if (grupo == null) {
                    grupo = new HashMap<>();
                    seleccion.put("" + seccionIndex, grupo);
                }
                if (grupo.remove("" + opcionIndex) == null) {
                    grupo.put("" + opcionIndex, 1);
                }
                adapterGrupos.notifyDataSetChanged();
            }
        };
        lista.setAdapter(adapterGrupos);
    }

    @Override
    HashMap<String, Object> lineaCarrito() {
        HashMap<String, Object> linea = super.lineaCarrito();
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        double priceExtra = 0;
        String atributosID = "";

        List<HashMap<String, Object>> grupos = oferta.getList("atributos");
        for (int g = 0; g < grupos.size(); g++) {
            HashMap<String, Integer> grupo = (HashMap<String, Integer>) seleccion.get("" + g);
            List<HashMap<String, Object>> opciones = (List<HashMap<String, Object>>) grupos.get(g).get("items");
            boolean mostrarPrecios = Boolean.TRUE.equals(grupos.get(g).get("mostrarPrecios"));
            for (int i = 0; grupo != null && i < opciones.size(); i++) {
                Integer count = grupo.get("" + i);
                if (count == null) {
                    continue;
                }
                ParseObject lastminute = (ParseObject) opciones.get(i).get("lastminute");
                Number nuevoPrecio = (Number) opciones.get(i).get("lmNewPrice");
                // The price the grid shows: lmNewPrice, or the option's own offer price.
                double precio = !mostrarPrecios ? 0 : nuevoPrecio != null ? nuevoPrecio.doubleValue() : lastminute.getDouble("precioahora");

                HashMap<String, Object> fila = new HashMap<>();
                fila.put("lastminute", lastminute);
                fila.put("count", count);
                fila.put("precio", precio);
                items.add(fila);
                priceExtra += precio * count;
                atributosID += g + "-" + i + "x" + count + ";";
            }
        }
        linea.put("items", items);
        linea.put("priceExtra", priceExtra);
        linea.put("atributosID", atributosID);
        return linea;
    }
}
