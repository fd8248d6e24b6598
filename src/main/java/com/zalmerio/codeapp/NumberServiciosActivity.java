package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * Last step of the set-up, from the professionals' configuration list: how many services each
 * professional takes at the same time, saved to the client as "numServicios". Saving closes the
 * list too.
 */
public class NumberServiciosActivity extends Activity {

    EditText txtNumero;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_servicios);

        txtNumero = (EditText) findViewById(R.id.editTextNumServicios);
        Number numero = Singleton.getInstance().getCliente().getNumber("numServicios");
        if (numero != null) {
            txtNumero.setText(String.valueOf(numero.intValue()));
        }
    }

    public void guardar(View v) {
        if (txtNumero.length() == 0) {
            return;
        }
        ParseObject cliente = Singleton.getInstance().getCliente();
        cliente.put("numServicios", Integer.parseInt(txtNumero.getText().toString()));
        cliente.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(NumberServiciosActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Singleton.getInstance().profesionalesActivity.finish();
                finish();
            }
        });
    }
}
