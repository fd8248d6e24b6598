package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Adds a service (Conserje, Conserje<orden> in multi-store mode) to the HORARIO list: its Spanish
 * name and description and up to two open/close pairs, each hour chosen with TimePickerFragment.
 */
public class AddServiciosActivity extends Activity implements TimePickerFragment.TimePickedListener {

    // The hour field whose picker is open.
    TextView campoHora;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_servicios);
    }

    public void elegirHora(View v) {
        campoHora = (TextView) v;
        new TimePickerFragment().show(getFragmentManager(), "hora");
    }

    @Override
    public void onTimePicked(Calendar calendar) {
        campoHora.setText(String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
    }

    public void guardar(View v) {
        // "horarios" is a flat list of "HH:mm" open/close pairs; a pair is kept only when both
        // hours are chosen.
        ArrayList<String> horarios = new ArrayList<>();
        int[][] pares = {{R.id.textViewA1, R.id.textViewA2}, {R.id.textViewB1, R.id.textViewB2}};
        for (int[] par : pares) {
            TextView abre = (TextView) findViewById(par[0]);
            TextView cierra = (TextView) findViewById(par[1]);
            if (abre.length() > 0 && cierra.length() > 0) {
                horarios.add(abre.getText().toString());
                horarios.add(cierra.getText().toString());
            }
        }

        ParseObject servicio = ParseObject.create("Conserje"
                + Singleton.sufijoTienda(Singleton.getInstance().getCliente(), (AppDelegate) getApplication()));
        servicio.put("name_es", ((EditText) findViewById(R.id.editTextNombre)).getText().toString());
        servicio.put("descripcion_es", ((EditText) findViewById(R.id.editTextDescripcion)).getText().toString());
        servicio.put("horarios", horarios);
        servicio.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(AddServiciosActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                finish();
            }
        });
    }
}
