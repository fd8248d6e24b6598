/*
 * Fills a category form and saves it to Parse in the background. onCreate takes any pending edit
 * from Singleton and either fills the fields or builds the parent chooser. guardar then builds or
 * updates the object from the fields and, once the save succeeds, links a new subcategory to its
 * parent before closing.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;

/**
 * Creates a category (a shop one with the "articuloOnline" extra), under one of
 * Singleton.supercategorias when a parent is chosen, or edits Singleton.categoriaToEdit: its
 * title, image (the file name in the gallery) and order.
 */
public class AddCategoriaActivity extends Activity {

    ParseObject categoria;
    EditText titulo, imagen, orden;
    Spinner padre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_categoria);
        titulo = (EditText) findViewById(R.id.editTextTituloCat);
        imagen = (EditText) findViewById(R.id.editTextImagenCat);
        orden = (EditText) findViewById(R.id.editTextOrdenCat);
        padre = (Spinner) findViewById(R.id.spinnerPadreCat);

        // Taken once, so a later new category is not mistaken for this edit.
        categoria = Singleton.getInstance().categoriaToEdit;
        Singleton.getInstance().categoriaToEdit = null;

        if (categoria != null) {
            titulo.setText(categoria.getString("title_es"));
            imagen.setText(categoria.getString("imagen"));
            orden.setText("" + categoria.getInt("orden"));
            // While editing, the parent cannot be changed, so guardar never touches the parent or
            // the isSubcategory flag of an existing category.
            padre.setVisibility(View.GONE);
        } else {
            ArrayList<String> padres = new ArrayList<>();
            // Position 0 is this no-parent entry, so spinner position p maps to supercategorias
            // index p - 1, the offset guardar uses.
            padres.add("Sin categoría padre");
            if (Singleton.getInstance().supercategorias != null) {
                for (ParseObject o : Singleton.getInstance().supercategorias) {
                    padres.add(o.getString("title_es"));
                }
            }
            padre.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, padres));
        }
    }

    public void guardar(View view) {
        final ParseObject cat;
        final ParseObject superior;
        if (categoria != null) {
            cat = categoria;
            superior = null;
        } else {
            // The class name gets the store suffix from sufijoTienda, so each store keeps its own
            // categories.
            cat = ParseObject.create("Categoria" + Singleton.sufijoTienda(Singleton.getInstance().getCliente(), (AppDelegate) getApplication()));
            superior = padre.getSelectedItemPosition() > 0 ? Singleton.getInstance().supercategorias.get(padre.getSelectedItemPosition() - 1) : null;
            // The shop flag and the subcategory flag are written only on creation; an edit keeps
            // whatever the object already holds.
            cat.put("tienda", getIntent().getBooleanExtra("articuloOnline", false));
            cat.put("isSubcategory", superior != null);
        }
        cat.put("title_es", titulo.getText().toString());
        // An empty image field leaves an edited category's previous image as it was instead of
        // clearing it.
        if (imagen.getText().length() > 0) {
            cat.put("imagen", imagen.getText().toString());
        }
        // An empty order field saves 0; any other text goes through Integer.parseInt before the
        // save starts.
        cat.put("orden", orden.getText().length() > 0 ? Integer.parseInt(orden.getText().toString()) : 0);

        cat.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e("AddCategoria", "Error: " + e.getMessage());
                    Toast.makeText(AddCategoriaActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    // On failure the screen stays open with the form filled, so the user can save
                    // again.
                    return;
                }
                // The parent lists its children by id; the list is never written empty.
                if (superior != null) {
                    // This runs only after the save, since a new object gets its objectId from the
                    // save and has none before it.
                    superior.addUnique("subcategorias", cat.getObjectId());
                    superior.saveInBackground();
                }
                finish();
            }
        });
    }
}
