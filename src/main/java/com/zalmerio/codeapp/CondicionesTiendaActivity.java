/*
 * Shows a store conditions text from the shared client record and records whether the current
 * Parse user accepts it. The text is picked from fields keyed by the device language, falling back
 * to the _en field and then the _es field. Both buttons store the answer in the user's
 * "condiciones_tienda" field and save it in the background. Each then returns RESULT_OK with a
 * boolean "result" extra, so callers must read that extra rather than the result code.
 */
package com.zalmerio.codeapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Locale;

public class CondicionesTiendaActivity extends AppCompatActivity {

    public void volver( View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condiciones_tienda);

        final LinearLayout linearLayoutButtons = (LinearLayout) this.findViewById(R.id.linearLayoutButtons);
        final LinearLayout linearLayoutButtons2 = (LinearLayout) this.findViewById(R.id.linearLayoutButtons2);
        final TextView textoCondiciones = (TextView) this.findViewById(R.id.textView226);

        // With readingOnly the first button row is hidden; otherwise the second row is made
        // visible, leaving everything else to the layout's own visibility settings.
        boolean readingOnly = getIntent().getBooleanExtra("readingOnly", false);
        if( readingOnly ){
            linearLayoutButtons.setVisibility(View.GONE);
        } else {
            linearLayoutButtons2.setVisibility(View.VISIBLE);
        }

        textoCondiciones.setTypeface(Typeface.createFromAsset(getAssets(),"Rubrik-Regular.otf"));
        textoCondiciones.setTextSize(14);

        Button btnAceptar = (Button) findViewById(R.id.button31);
        Button btnRechazar = (Button) findViewById(R.id.button65);

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser.getCurrentUser().put("condiciones_tienda", true);
                // saveInBackground does not wait, so the activity returns its result before the
                // save has finished.
                ParseUser.getCurrentUser().saveInBackground();

                Intent result = new Intent();
                result.putExtra("result", true);
                // Passes the launcher's paymentNonce through unchanged; getStringExtra gives null
                // when none was sent.
                result.putExtra("paymentNonce", getIntent().getStringExtra("paymentNonce"));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        btnRechazar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser.getCurrentUser().put("condiciones_tienda", false);
                ParseUser.getCurrentUser().saveInBackground();
                Intent result = new Intent();
                // Rejecting returns no paymentNonce extra.
                result.putExtra("result", false);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // Requires Singleton cliente to be set before this screen opens.
        ParseObject cliente = Singleton.getInstance().cliente;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // A non-empty field for the device language wins; getLanguage gives a code such as fr, so
        // the key read is condiciones_tienda_fr.
        if (cliente.getString("condiciones_tienda_" + language) != null)
        {
            if (cliente.getString("condiciones_tienda_" + language).length() == 0)
            {
                // Language field present but empty: use a non-empty _en text, or, when _en is
                // empty, a non-empty _es text.
                if (cliente.getString("condiciones_tienda_en") != null)
                {
                    if (cliente.getString("condiciones_tienda_en").length() == 0)
                    {
                        if ((cliente.getString("condiciones_tienda_es") != null) && (cliente.getString("condiciones_tienda_es").length() != 0))
                            textoCondiciones.setText(cliente.getString("condiciones_tienda_es"));
                    }
                    else {
                        textoCondiciones.setText(cliente.getString("condiciones_tienda_en"));
                    }
                }
            }
            else {
                textoCondiciones.setText(cliente.getString("condiciones_tienda_" + language));
            }
        }
        else
        {
            // Language field absent: a non-empty _en text, else a non-empty _es text; when neither
            // applies the TextView keeps its layout text.
            if (cliente.getString("condiciones_tienda_en") != null)
            {
                if (cliente.getString("condiciones_tienda_en").length() == 0)
                {
                    if ((cliente.getString("condiciones_tienda_es") != null) && (cliente.getString("condiciones_tienda_es").length() != 0))
                        textoCondiciones.setText(cliente.getString("condiciones_tienda_es"));
                }
                else {
                    textoCondiciones.setText(cliente.getString("condiciones_tienda_en"));
                }
            }
            else if ((cliente.getString("condiciones_tienda_es") != null) && (cliente.getString("condiciones_tienda_es").length() != 0))
                textoCondiciones.setText(cliente.getString("condiciones_tienda_es"));
        }

    }

}
