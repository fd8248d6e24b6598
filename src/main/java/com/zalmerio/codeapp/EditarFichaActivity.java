/*
 * Copies fields of the shared client object into five text boxes when the screen opens, and
 * guardar, called from the layout, writes them back and saves the object in the background. The
 * screen closes only after a successful save.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.Locale;

/**
 * The admin's editor of the establishment's card: the name, the description and the two schedule
 * lines in the device language (the ones the home page reads first) and the link of the current
 * Cliente. Saving returns RESULT_OK to the home page, which reloads on request 192.
 */
public class EditarFichaActivity extends Activity {

    EditText editNombre;
    EditText editDesc;
    EditText editHorario1;
    EditText editHorario2;
    EditText editLink;
    String lan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_ficha);

        // Read once and reused by guardar, so the keys written are the same language-suffixed keys
        // that were loaded; on a French device that is desc_fr, horario1_fr and horario2_fr.
        lan = Locale.getDefault().getLanguage();
        ParseObject cliente = Singleton.getInstance().getCliente();

        editNombre = (EditText) findViewById(R.id.editTextNombre);
        editDesc = (EditText) findViewById(R.id.editTextDesc);
        editHorario1 = (EditText) findViewById(R.id.editTextHorario1);
        editHorario2 = (EditText) findViewById(R.id.editTextHorario2);
        editLink = (EditText) findViewById(R.id.editTextLink);

        // name and link have no language suffix, so all languages share them.
        editNombre.setText(cliente.getString("name"));
        editDesc.setText(cliente.getString("desc_" + lan));
        editHorario1.setText(cliente.getString("horario1_" + lan));
        editHorario2.setText(cliente.getString("horario2_" + lan));
        editLink.setText(cliente.getString("link"));
    }

    public void guardar(View view) {
        ParseObject cliente = Singleton.getInstance().getCliente();
        cliente.put("name", editNombre.getText().toString());
        cliente.put("desc_" + lan, editDesc.getText().toString());
        cliente.put("horario1_" + lan, editHorario1.getText().toString());
        cliente.put("horario2_" + lan, editHorario2.getText().toString());
        cliente.put("link", editLink.getText().toString());
        // The values are already put on the shared client object before the save. On failure the
        // message is shown and the screen stays open with the text intact, so guardar can be
        // pressed again.
        cliente.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(EditarFichaActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // RESULT_OK is set only here; leaving with back keeps the default result, so the
                // home page does not reload.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
