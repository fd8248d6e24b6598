/*
 * Edits a publication's title and description in six languages through one shared pair of text
 * fields. currentLanguage (1 to 6 for es, ca, en, de, fr, it, per checkLang) records which
 * language the fields currently show. checkLang copies the field text into that language's string
 * pair, and idiomaCambiado calls it before loading another language's pair. siguiente saves the
 * fields once more, requires a Spanish title and description, then copies all twelve strings to
 * Singleton and opens NPCondicionesActivity with the articuloOnline flag.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

public class NPTituloActivity extends AppCompatActivity {

    EditText titulo;
    EditText descripcion;
    /**
     * Per-language text; a language never selected stays null, and that null is what gets copied
     * to Singleton.
     */
    String esTitulo;
    String esDescripcion;
    String enTitulo;
    String enDescripcion;
    String caTitulo;
    String caDescripcion;
    String deTitulo;
    String deDescripcion;
    String frTitulo;
    String frDescripcion;

    String itTitulo;
    String itDescripcion;

    /**
     * Which language the shared fields hold; it must match the text on screen whenever checkLang
     * runs.
     */
    int currentLanguage;
    RadioGroup radioGroup1;
    RadioGroup radioGroup2;
    boolean articuloOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nptitulo);
        // The fields start out as the Spanish pair.
        currentLanguage=1;
        radioGroup1=(RadioGroup)findViewById(R.id.radioGroup3);
        radioGroup2=(RadioGroup)findViewById(R.id.radioGroup4);
        articuloOnline=getIntent().getBooleanExtra("articuloOnline",false);

        titulo=(EditText)findViewById(R.id.editTextEs);
        descripcion=(EditText)findViewById(R.id.editText54) ;
        TextView lblTitulo= (TextView)findViewById(R.id.textView42) ;
        TextView lblDescripcion= (TextView)findViewById(R.id.textView168);

        Typeface font = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        Button btSiguiente=(Button) findViewById(R.id.button9);
        btSiguiente.setTypeface(font);
        lblTitulo.setTypeface(font);
        lblDescripcion.setTypeface(font);
        titulo.setTypeface(font);
        descripcion.setTypeface(font);


        // Stores this instance on Singleton so other screens can reach it.
        Singleton.getInstance().tituloActivity=this;
    }

    /**
     * Writes the fields into the pair chosen by currentLanguage; any value outside 1 to 6 saves
     * nothing.
     */
    public void checkLang()
    {
        if (currentLanguage==1)
        {
            esTitulo=titulo.getText().toString();
            esDescripcion=descripcion.getText().toString();
        }
        else
            if (currentLanguage==2)
            {
                caTitulo=titulo.getText().toString();
                caDescripcion=descripcion.getText().toString();
            }
        else
                if (currentLanguage==3)
                {
                    enTitulo=titulo.getText().toString();
                    enDescripcion=descripcion.getText().toString();
                }
            else
                    if (currentLanguage==4)
                {
                    deTitulo=titulo.getText().toString();
                    deDescripcion=descripcion.getText().toString();
                }
                else
                if (currentLanguage==5)
                {
                    frTitulo=titulo.getText().toString();
                    frDescripcion=descripcion.getText().toString();
                }
        else
                    if (currentLanguage==6)
                        {
                            itTitulo=titulo.getText().toString();
                            itDescripcion=descripcion.getText().toString();
                        }

    }

    public void idiomaCambiado(View v) {

        Log.v("RadioButton","Checked with tag: "+v.getTag());
        Log.v("RadioButton","Lang "+currentLanguage+" saved");

        // The language buttons sit in two radio groups, so checking one clears the other group to
        // keep a single selection across both.
        if (v.getParent().equals(radioGroup1))
        {
            radioGroup2.clearCheck();
        }
        else
        {
            radioGroup1.clearCheck();
        }

        // Must run before currentLanguage changes, or the text on screen would be stored under the
        // newly chosen language.
        checkLang();


            // Tags "1" to "6" must match the numbering in checkLang; any other tag leaves
            // currentLanguage and the fields as they were. A language not yet visited loads its
            // null strings into the fields.
            if (v.getTag().equals("1"))
            {
                currentLanguage=1;
                descripcion.setText(esDescripcion);
                titulo.setText(esTitulo);

            }
            else
            if (v.getTag().equals("2"))
            {
                currentLanguage=2;
                descripcion.setText(caDescripcion);
                titulo.setText(caTitulo);

            }
        else
        if (v.getTag().equals("3"))
        {
            currentLanguage=3;
            descripcion.setText(enDescripcion);
            titulo.setText(enTitulo);

        }
        else
            if (v.getTag().equals("4"))
            {
                currentLanguage=4;
                descripcion.setText(deDescripcion);
                titulo.setText(deTitulo);

            }
        else if (v.getTag().equals("5"))
            {
                currentLanguage=5;
                descripcion.setText(frDescripcion);
                titulo.setText(frTitulo);
            }
        else if (v.getTag().equals("6"))
            {
                currentLanguage=6;
                descripcion.setText(itDescripcion);
                titulo.setText(itTitulo);

            }

        Log.v("RadioButton","Lang "+v.getTag()+" selected");


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nptitulo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void siguiente(View v)
    {
        // Saves the text currently on screen, so edits to the shown language count even without
        // switching away.
        checkLang();
        // Only Spanish is required; the other languages may reach Singleton as null or empty.
        if (esTitulo==null || esDescripcion==null || esTitulo.length()==0 || esDescripcion.length()==0)
        {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // When both are missing, the description message is the one shown.
            if (esDescripcion==null||esDescripcion.length()==0)
            alertDialog.setMessage(getString(R.string.ADD_MSG_ERROR_DESCRIPCION));
            else
                alertDialog.setMessage(getString(R.string.ADD_MSG_ERROR_TITULO));
            alertDialog.setNegativeButton( R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            alertDialog.show();

        }
        else
        {
            Singleton.getInstance().tituloCa=caTitulo;
            Singleton.getInstance().tituloEn=enTitulo;
            Singleton.getInstance().tituloEs=esTitulo;
            Singleton.getInstance().deTitulo=deTitulo;
            Singleton.getInstance().itTitulo=itTitulo;
            Singleton.getInstance().frTitulo=frTitulo;

            Singleton.getInstance().descripcionCa=caDescripcion;
            Singleton.getInstance().descripcionEn=enDescripcion;
            Singleton.getInstance().descripcionEs=esDescripcion;
            Singleton.getInstance().deDescripcion=deDescripcion;
            Singleton.getInstance().itDescripcion=itDescripcion;
            Singleton.getInstance().frDescripcion=frDescripcion;

            // This screen stays open beneath the next one.
            Intent intent= new Intent(this,NPCondicionesActivity.class);
            intent.putExtra("articuloOnline",articuloOnline);

            startActivity(intent);
        }

    }
}
