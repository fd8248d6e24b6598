/*
 * Builds one professional from the form and saves it to Parse in the background, reading the
 * fields only when guardar is tapped. On success it returns RESULT_OK to the caller and closes; on
 * failure it shows the error and stays open.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * Adds a professional (Profesional, Profesional<orden> in multi-store mode) with the fields the
 * professionals' list shows: name ("titulo"), slogan ("eslogan") and whether it goes in the top
 * strip ("manager"). It is placed last ("orden").
 */
public class AddProfesionalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_profesional);
    }

    public void guardar(View v) {
        EditText titulo = (EditText) findViewById(R.id.editTextTitulo);
        EditText eslogan = (EditText) findViewById(R.id.editTextEslogan);
        CheckBox manager = (CheckBox) findViewById(R.id.checkBoxManager);

        // The store suffix from sufijoTienda picks the class of the current store.
        ParseObject profesional = ParseObject.create("Profesional"
                + Singleton.sufijoTienda(Singleton.getInstance().getCliente(), (AppDelegate) getApplication()));
        profesional.put("titulo", titulo.getText().toString());
        profesional.put("eslogan", eslogan.getText().toString());
        profesional.put("manager", manager.isChecked());
        // The order is the number of professionals already loaded: with 3 loaded, the new one gets
        // 3, one past the last index 2. A null list gives 0.
        profesional.put("orden", Singleton.getInstance().profesionalesGlobal == null ? 0 : Singleton.getInstance().profesionalesGlobal.size());
        profesional.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    // No result is set here, so if the user then backs out, the caller receives
                    // the default RESULT_CANCELED.
                    Toast.makeText(AddProfesionalActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
