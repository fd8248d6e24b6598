/*
 * Shows the client's WiFi password from Singleton and lets admin users edit it and save it back to
 * the client Parse object. onCreateView decides once, from the current user's "admin" flag,
 * whether the edit button is visible. The editando flag switches editar between an edit state,
 * where the input field replaces the password text, and a save state. The save state copies the
 * input into the text view and into the client's "wifi" field. verWifi reveals the password once
 * its checkbox is ticked, and consultarTerminos opens the client's "urlWifi" page in
 * WebViewActivity.
 */
package com.zalmerio.codeapp;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class WifiFragment extends Fragment {

    TextView txtClave;
    TextView txtTerminos;
    ImageButton btnTerminos;

    EditText editClave;
    CheckBox checkBox;

    Button editarBtn;
    boolean editando;

    /**
     * Great-circle distance in meters by the haversine formula on a sphere of radius 6371000 m.
     * Example: two points on the same meridian one degree of latitude apart give c ≈ 0.017453 rad
     * and a distance of about 111195 m.
     */
    public static float distFrom(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371000; //meters
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        float dist = (float) (earthRadius * c);

        return dist;
    }

    /**
     * Disabling the checkbox once it is ticked keeps the password shown; an unticked box leaves
     * the text unchanged.
     */
    public void verWifi(CheckBox checkBox){
        if (checkBox.isChecked()){
            checkBox.setEnabled(false);
            txtClave.setText(Singleton.getInstance().getCliente().getString("wifi"));
        }
    }

    /**
     * editando starts false, so the first call enters edit mode and the next one saves. In the
     * edit branch, the terms text set first is replaced with GUARDAR.
     */
    public void editar(View view){

        txtTerminos.setText(getString(R.string.TERMINOS_CONDICIONES));

        if (editando){

            editando = false;

            txtClave.setText(editClave.getText().toString());
            txtTerminos.setText(getString(R.string.TERMINOS_CONDICIONES));


            txtClave.setVisibility(View.VISIBLE);
            editClave.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);

            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hides the keyboard opened for editClave, using its window token, since the field
            // becomes invisible.
            inputManager.hideSoftInputFromWindow(editClave.getWindowToken(), 0);

            // txtClave was just set from the edit field, so this stores what the user typed.
            Singleton.getInstance().getCliente().put("wifi", txtClave.getText().toString());
            // Once the background save finishes, the toast shows either the Parse error message or
            // the success text.
            Singleton.getInstance().getCliente().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(getActivity(), "Clave WIFI actualizada con éxito.", Toast.LENGTH_SHORT).show();
                }
            });

            editarBtn.setBackgroundResource(R.drawable.wifioff);

        }else{

            editando = true;

            txtTerminos.setText(getString(R.string.GUARDAR));

            txtClave.setVisibility(View.INVISIBLE);
            editClave.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);

            editarBtn.setBackgroundResource(R.drawable.wifion);

        }


    }

    public void consultarTerminos(View view){

        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // No "paypal" extra is sent, so WebViewActivity only loads the page.
        intent.putExtra("url", Singleton.getInstance().getCliente().getString("urlWifi"));
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi, container, false);

        txtClave = (TextView) view.findViewById(R.id.textView9);
        txtTerminos = (TextView) view.findViewById(R.id.textView13);
        btnTerminos = (ImageButton) view.findViewById(R.id.imageButton6);
        editClave = (EditText) view.findViewById(R.id.editText);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        txtTerminos.setTypeface(typeface);
        txtClave.setTypeface(typeface);

        editarBtn = (Button) view.findViewById(R.id.button4);

        // A missing current user and a non-admin user both leave the edit button invisible, so
        // only admins can reach editar through it.
        if (ParseUser.getCurrentUser() != null)
            if (ParseUser.getCurrentUser().getBoolean("admin")) editarBtn.setVisibility(View.VISIBLE);
            else editarBtn.setVisibility(View.INVISIBLE);
        else editarBtn.setVisibility(View.INVISIBLE);

        return view;
    }
}
