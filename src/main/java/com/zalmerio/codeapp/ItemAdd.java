/*
 * onCreate takes the shared object or creates one in the store's Lastminute class, fills the
 * fields, and seeds Singleton.categoriasSeleccionadas. categorias opens the picker that edits that
 * shared list. onOptionsItemSelected copies the fields and the list back onto the object and saves
 * it. The list has to be seeded in onCreate, before the picker opens, because the picker and the
 * save both read it from Singleton.
 */
package com.zalmerio.codeapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;

/**
 * Edits or renews the offer in Singleton.objToEdit (a new clean-theme one when there is none):
 * Spanish title, description and price, its categories (CategoriasActivity in editing mode, through
 * Singleton.categoriasSeleccionadas), and with a number of days it is shown again from now for that
 * long. "Guardado" in the action bar saves it, returns 1 and clears objToEdit.
 */
public class ItemAdd extends AppCompatActivity {

    ParseObject oferta;
    boolean cleantheme;
    EditText titulo, descripcion, precio, dias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_add);
        titulo = (EditText) findViewById(R.id.editTextTituloAdd);
        descripcion = (EditText) findViewById(R.id.editTextDescripcionAdd);
        precio = (EditText) findViewById(R.id.editTextPrecioAdd);
        dias = (EditText) findViewById(R.id.editTextDiasAdd);

        cleantheme = getIntent().getBooleanExtra("cleantheme", false);
        // The object being edited is the shared one itself, so values put on it at save time stay
        // on it even if the save fails.
        oferta = Singleton.getInstance().objToEdit;
        if (oferta == null) {
            // The class is "Lastminute" plus the suffix for the current client. cleantheme is
            // written only on a new object; an existing one keeps its stored flag, while this
            // screen still follows the extra.
            oferta = ParseObject.create("Lastminute" + Singleton.sufijoTienda(Singleton.getInstance().getCliente(), (AppDelegate) getApplication()));
            oferta.put("cleantheme", cleantheme);
        }
        titulo.setText(oferta.getString("nameoferta_es"));
        descripcion.setText(oferta.getString("descripcion_es"));
        if (oferta.getNumber("precioahora") != null) {
            // The number's own text is shown, for example 12.5.
            precio.setText("" + oferta.getNumber("precioahora"));
        }
        if (cleantheme) {
            precio.setVisibility(View.GONE);
        }
        // The categories button is hidden when the categories module is off or for clean-theme
        // offers.
        if (!Singleton.getInstance().categoriasModulo || cleantheme) {
            findViewById(R.id.buttonCategoriasAdd).setVisibility(View.GONE);
        }

        // The categories screen shows these ticked and stores the ticks back here.
        ArrayList<String> categorias = new ArrayList<>();
        // A copy, so ticks changed in the picker reach the object only when it is saved.
        if (oferta.getList("categorias") != null) {
            categorias.addAll(oferta.<String>getList("categorias"));
        }
        Singleton.getInstance().categoriasSeleccionadas = categorias;
    }

    public void categorias(View view) {
        Intent intent = new Intent(this, CategoriasActivity.class);
        intent.putExtra("isConfiguring", true);
        intent.putExtra("editing", true);
        // Tells the picker whether the offer is a shop article.
        intent.putExtra("tienda", oferta.getBoolean("articuloOnline"));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.guardarItem) {
            return super.onOptionsItemSelected(item);
        }
        oferta.put("nameoferta_es", titulo.getText().toString());
        oferta.put("descripcion_es", descripcion.getText().toString());
        // An empty price box keeps the stored price.
        if (precio.getText().length() > 0) {
            oferta.put("precioahora", Double.parseDouble(precio.getText().toString()));
        }
        // No categories is no "categorias" field: the lists find unclassified offers by its absence.
        if (Singleton.getInstance().categoriasSeleccionadas.size() > 0) {
            oferta.put("categorias", Singleton.getInstance().categoriasSeleccionadas);
        } else if (oferta.has("categorias")) {
            oferta.remove("categorias");
        }
        // Dates are reset only when days are typed, or always for a new offer. For example, 3 days
        // gives contador 259200 seconds and a fechaFinal 259,200,000 ms after now. A new offer
        // with no days gets 0, so fechaFinal equals fecha. An existing offer with the box empty
        // keeps its dates.
        if (dias.getText().length() > 0 || oferta.getObjectId() == null) {
            int segundos = (dias.getText().length() > 0 ? Integer.parseInt(dias.getText().toString()) : 0) * 24 * 3600;
            Date ahora = new Date();
            oferta.put("ocultarpromo", false);
            oferta.put("fecha", ahora);
            oferta.put("contador", segundos);
            // The L keeps the millisecond product in long; as an int, 25 days (2,160,000,000 ms)
            // would already overflow.
            oferta.put("fechaFinal", new Date(ahora.getTime() + segundos * 1000L));
        }
        oferta.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e("ItemAdd", "Error: " + e.getMessage());
                    Toast.makeText(ItemAdd.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // objToEdit is cleared only on success, so after a failed save the screen stays
                // open with the same object for another try.
                Singleton.getInstance().objToEdit = null;
                setResult(1);
                finish();
            }
        });
        // The item counts as handled at once, while the save is still running.
        return true;
    }
}
