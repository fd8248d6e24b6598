package com.zalmerio.codeapp;

import android.app.ListFragment;
import android.os.Bundle;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * The rates (class Tarifa, Tarifa<orden> in multi-store mode), one AdapterTarifas row each: brand,
 * reference, description and price.
 */
public class TarifasFragment extends ListFragment {

    public TarifasFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String clase = "Tarifa" + Singleton.sufijoTienda(Singleton.getInstance().getCliente(), (AppDelegate) getActivity().getApplication());
        ParseQuery.getQuery(clase).findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> tarifas, ParseException e) {
                // The answer can arrive after the fragment has left its activity.
                if (e == null && getActivity() != null) {
                    setListAdapter(new AdapterTarifas(getActivity(), tarifas));
                }
            }
        });
    }
}
