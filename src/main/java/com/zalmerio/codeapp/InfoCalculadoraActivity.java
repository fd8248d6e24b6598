/*
 * Shows the current client's "requisitoscalc" text on its own screen.
 */
package com.zalmerio.codeapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class InfoCalculadoraActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_calculadora);

        // Singleton.getInstance().cliente must be set before this screen opens.
        String text = Singleton.getInstance().cliente.getString("requisitoscalc");

        TextView textView = (TextView) findViewById(R.id.textView144);

        textView.setText(text);
    }
}
