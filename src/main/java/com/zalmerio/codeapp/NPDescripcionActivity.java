/*
 * Description step of the offer wizard, with separate Catalan, Spanish and English fields.
 * siguiente refuses to go on while all three are empty. Otherwise it writes the three texts to the
 * Singleton, using "" for blank ones, and opens the terms screen, passing the articuloOnline flag
 * it received through unchanged.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NPDescripcionActivity extends AppCompatActivity {
    EditText editTextCa;
    EditText editTextEs;
    EditText editTextEn;
    boolean articuloOnline;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npdescripcion);
        articuloOnline = getIntent().getBooleanExtra("articuloOnline", false);
        editTextCa = (EditText)findViewById(R.id.editTextCa);
        editTextEs = (EditText)findViewById(R.id.editTextEs);
        editTextEn = (EditText)findViewById(R.id.editTextEn);
        TextView lblEn = (TextView)findViewById(R.id.textView44);
        TextView lblDescripcion = (TextView)findViewById(R.id.textView41);
        TextView lblEs = (TextView)findViewById(R.id.textView42);
        TextView lblCa = (TextView)findViewById(R.id.textView43);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        Button button = (Button)findViewById(R.id.button9);
        button.setTypeface(tf);

        lblEn.setTypeface(tf);
        lblDescripcion.setTypeface(tf);
        lblEs.setTypeface(tf);
        lblCa.setTypeface(tf);
        editTextCa.setTypeface(tf);
        editTextEs.setTypeface(tf);
        editTextEn.setTypeface(tf);
        // Registered so later steps can reach this screen through the Singleton.
        Singleton.getInstance().descripcionActivity = this;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_npdescripcion, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    public void siguiente(View view){
        // Only blocks when all three are empty; for example, filling just the English field is
        // enough to continue.
        if(editTextCa.length() == 0 && editTextEn.length() == 0 && editTextEs.length() == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.ADD_MSG_ERROR_DESCRIPCION));
            builder.setNegativeButton(R.string.ACEPTAR, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }else{
            // Empty defaults mean the Singleton gets "" rather than null for a blank language.
            String ca = "";
            String es ="";
            String en = "";
            if(editTextCa.length() > 0){
                    ca = editTextCa.getText().toString();
            }
            if(editTextEs.length() > 0){
                es = editTextEs.getText().toString();
            }
            if(editTextEn.length() > 0){
                en = editTextEn.getText().toString();
            }
            Singleton.getInstance().descripcionCa = ca;
            Singleton.getInstance().descripcionEn = en;
            Singleton.getInstance().descripcionEs = es;
            Intent intent = new Intent(this,NPCondicionesActivity.class);
            // Passed on unchanged so the terms screen can forward it to the category screen.
            intent.putExtra("articuloOnline",articuloOnline);
            startActivity(intent);
        }
    }
}
