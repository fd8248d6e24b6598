/*
 * Shows a delivery address passed in by intent extras, lets the user edit the address, floor and
 * postcode, and flags whether the postcode is one the current client delivers to. onCreate reads
 * the extras, fills the fields and checks the postcode against the client's "cps" list held in
 * Singleton. finish(View) writes the edited fields and the received coordinates to the current
 * Parse user's "geo" entry. When buying, it also keeps them in Singleton. It then closes both the
 * ubicacion1Activity held in Singleton and this screen. changePostcode only opens a dialog whose
 * "Mapa" button closes this screen.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import java.util.HashMap;

public class Ubicacion2Activity extends Activity {

    EditText editTextDireccion;
    EditText editTextPiso;
    EditText editTextCodigoPostal;

    String postcode;
    String piso;
    String addressS;
    TextView txtCodigoApto;
    ImageView bgCodigoPostalGreen;
    ImageView bgCodigoPostalRed;

    LatLng latLng;

    boolean buying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubicacion2);


        // buying defaults to false; when true, finish(View) also keeps the saved location in
        // Singleton.geoHashmap.
        buying = getIntent().getBooleanExtra("buying", false);
        postcode = getIntent().getStringExtra("postcode");
        piso = getIntent().getStringExtra("piso");
        addressS = getIntent().getStringExtra("address");

        // Missing coordinate extras default to 0, giving LatLng(0,0), and that pair is what
        // finish(View) later saves.
        latLng = new LatLng(getIntent().getDoubleExtra("latitud",0), getIntent().getDoubleExtra("longitud",0));

        Log.v("getCenterCoordinate", "Data get: " + latLng);


        editTextDireccion = (EditText) findViewById(R.id.editText69);
        editTextPiso = (EditText) findViewById(R.id.editText71);
        editTextCodigoPostal = (EditText) findViewById(R.id.editText73);
        txtCodigoApto = (TextView) findViewById(R.id.textView196);

        bgCodigoPostalGreen = (ImageView) findViewById(R.id.imageView190);
        bgCodigoPostalRed = (ImageView) findViewById(R.id.imageView189);


        editTextDireccion.setText(addressS);
        editTextPiso.setText(piso);
        editTextCodigoPostal.setText(postcode);

        // The postcode is deliverable when it starts with one of the client's prefixes ("X" acts as a wildcard)
        boolean found = true;

        // With no list or an empty list, found stays true and every postcode is accepted; only a
        // non-empty list can reject one.
        if (Singleton.getInstance().cliente.getList("cps") != null){
            if (Singleton.getInstance().cliente.getList("cps").size() > 0){
                found = false;

                for (Object cp : Singleton.getInstance().cliente.getList("cps")) {

                    String ncp = ((String)cp);

                    // Only the part before the first ':' is used as the prefix. Example: entry
                    // "28XXX:a" gives "28XXX", replace drops the Xs to leave "28", and postcode
                    // "28005" starts with it, so it is accepted. An entry made only of Xs becomes
                    // "", which matches any postcode.
                    String[] ncpsplit = ncp.split(":");

                    // A null postcode matches no entry, so with a non-empty list it is shown as
                    // not deliverable.
                    if (postcode != null)
                        if (postcode.startsWith(ncpsplit[0].replace("X", ""))){
                            found = true;
                            break;
                        }
                }
            }
        }

        if (!found){

            txtCodigoApto.setText("Código postal no disponible para reparto");

            bgCodigoPostalGreen.setVisibility(View.INVISIBLE);
            bgCodigoPostalRed.setVisibility(View.VISIBLE);
        }else{
            txtCodigoApto.setText("");

            bgCodigoPostalGreen.setVisibility(View.VISIBLE);
            bgCodigoPostalRed.setVisibility(View.INVISIBLE);
        }
    }

    public void changePostcode(View view){

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ATENCION))
                .setPositiveButton("Mapa", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();


                        finish();
                    }
                })
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).setMessage(getString(R.string.CODIGO_POSTAL_TITLE)).show();

    }

    public void finish(View view){

        HashMap<String, Object> geoHashmap = new HashMap<>();
        geoHashmap.put("piso", editTextPiso.getText().toString());
        geoHashmap.put("direccion", editTextDireccion.getText().toString());
        geoHashmap.put("postcode", editTextCodigoPostal.getText().toString());
        geoHashmap.put("longitud", latLng.longitude);
        geoHashmap.put("latitud", latLng.latitude);


        // The save runs in the background with no callback, so its outcome is not reported on this
        // screen.
        ParseUser.getCurrentUser().put("geo", geoHashmap);
        ParseUser.getCurrentUser().saveInBackground();

        if (buying)
            Singleton.getInstance().geoHashmap = geoHashmap;

        // Closes the first location screen kept in Singleton so both location screens close
        // together; ubicacion1Activity must have been set there before this runs.
        Singleton.getInstance().ubicacion1Activity.finish();

        finish();
    }
}
