/*
 * Shows the list of services from a Parse class. The class name is "Conserje", with the client's
 * orden appended in multipuesto mode. The query runs in the background and its callback installs a
 * ServiciosAdapter, while tapping a row opens DetalleServiciosActivity with that record's
 * objectId.
 */
package com.zalmerio.codeapp;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class ServiciosFragment extends ListFragment {
    List<ParseObject> servicios;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(getActivity().getResources().getDrawable(android.R.color.darker_gray));
        getListView().setDividerHeight(1);
        // Example: multipuesto on and a client orden of 2 queries the class "Conserje2"; orden 0
        // or no client keeps "Conserje".
        String clase="Conserje";

        if(((AppDelegate)getActivity().getApplication()).multipuesto && Singleton.getInstance().getCliente()!=null && Singleton.getInstance().getCliente().getInt("orden")>0){
            clase+=Singleton.getInstance().getCliente().getInt("orden");
        }
        ParseQuery<ParseObject> queryServicios = ParseQuery.getQuery(clase);
        queryServicios.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> resultados, ParseException e) {
                // The callback can arrive after the fragment is detached, so the message and the
                // adapter are shown only while getActivity() is non-null.
                if (e == null) {
                    // Kept for onListItemClick, which indexes the same list the adapter shows.
                    servicios = resultados;
                    Log.d("Counter", "Retrieved " + resultados.size() + " categorias");
                    if (resultados.size() == 0 && getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.NO_HORARIOS), Toast.LENGTH_SHORT).show();
                    }
                    if (getActivity() != null) {
                        ServiciosAdapter adapter = new ServiciosAdapter(getActivity(), resultados);
                        setListAdapter(adapter);
                    }
                } else {
                    // A failed query only logs; the list stays without an adapter.
                    Log.d("Error", "Categorias Error: " + e.getMessage());
                }
            }
        });

    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // The position maps straight into servicios, since the adapter was built from this same
        // list.
        ParseObject servicio = servicios.get(position);
        Log.v("LASTMINUTE", "Abrir detalle");
        Intent intent = new Intent(getActivity(), DetalleServiciosActivity.class);
        intent.putExtra("objectId", servicio.getObjectId());
        getActivity().startActivity(intent);
    }

}
