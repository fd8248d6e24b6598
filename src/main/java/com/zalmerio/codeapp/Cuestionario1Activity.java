/*
 * Lets the user score four questions with SeekBars and shows their average live. Every bar's
 * listener feeds sliderValueChanged, which stores that bar's progress in value1 to value4 and
 * rewrites the total text. onCreate picks each question's text from, in rising priority, Singleton
 * valorNStr, the AppDelegate's valorNStr, and the text derived from the client record's
 * valoracionN map. siguiente hands the four scores to Singleton and opens Cuestionario2Activity.
 * The screen also registers itself as Singleton cuestionario1.
 */
package com.zalmerio.codeapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;

public class Cuestionario1Activity extends AppCompatActivity {

    SeekBar seekBar;

    SeekBar seekBar2;
    SeekBar seekBar3;
    SeekBar seekBar4;
    TextView pregunta1;
    TextView pregunta2;
    TextView pregunta3;
    TextView pregunta4;
    TextView valorTotalTxt;

    /**
     * Current progress of each bar, set to 50 in onCreate rather than read from the bars, so they
     * only follow a bar once it reports a change.
     */
    float value1;
    float value2;
    float value3;
    float value4;


    /**
     * Each bar must carry a String tag "1" to "4" to update its value; an untagged bar throws, and
     * any other tag leaves the values as they were but still refreshes the total.
     */
    public void sliderValueChanged(View v) {
        SeekBar sb = (SeekBar)v;
        if(sb.getTag().equals("1")) {
            value1 = sb.getProgress();
        } else if(sb.getTag().equals("2")) {
            value2 = sb.getProgress();
        } else if(sb.getTag().equals("3")) {
            value3 = sb.getProgress();
        } else if(sb.getTag().equals("4")) {
            value4 = sb.getProgress();
        }

        Log.v("Value: ", "" + sb.getProgress());


        // Mean of the four values divided by 10, to one decimal in the default locale. E.g. 50,
        // 70, 80 and 100 give 300 / 4 = 75, shown as 7.5 or 7,5.
        String formatted = String.format("%.1f",((value1+value2+value3+value4)/4.0f)/10.0f);
        // Drops a trailing ,0 in locales with a decimal comma, so 5,0 shows as 5, while a dot
        // locale keeps 5.0. With one decimal place the comma is always followed by exactly one
        // digit, so only that ending is removed.
        if(formatted.contains(",0")) {
            formatted = formatted.replace(",0", "");
        }
        valorTotalTxt.setText(formatted);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuestionario1);

        value1 = 50;
        value2 = 50;
        value3 = 50;
        value4 = 50;

        Singleton.getInstance().cuestionario1 = this;

        seekBar = (SeekBar)findViewById(R.id.seekBar);

        seekBar2 = (SeekBar)findViewById(R.id.seekBar2);

        seekBar3 = (SeekBar)findViewById(R.id.seekBar3);

        seekBar4 = (SeekBar)findViewById(R.id.seekBar4);

        // The four listeners are identical; progress changes made from code fire them too, as
        // fromUser is ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sliderValueChanged(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sliderValueChanged(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sliderValueChanged(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sliderValueChanged(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        pregunta1 = (TextView)findViewById(R.id.textView62);
        pregunta2 = (TextView)findViewById(R.id.textView63);
        pregunta3 = (TextView)findViewById(R.id.textView64);
        pregunta4 = (TextView)findViewById(R.id.textView65);

        // set fonts
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        pregunta1.setTypeface(myTypeface);
        pregunta2.setTypeface(myTypeface);
        pregunta3.setTypeface(myTypeface);
        pregunta4.setTypeface(myTypeface);

        // Nothing writes this text until a bar changes, so the layout's own text shows at first.
        valorTotalTxt = (TextView)findViewById(R.id.textView66);

        // Asignar el valor sacado de Singleton... o si hay valor guardado...
        AppDelegate appDelegate = (AppDelegate) getApplication();

        String valor1 = Singleton.getInstance().valor1Str;
        String valor2 = Singleton.getInstance().valor2Str;
        String valor3 = Singleton.getInstance().valor3Str;
        String valor4 = Singleton.getInstance().valor4Str;


        // A non-null AppDelegate string overrides the Singleton default, even when it is empty.
        if(appDelegate.valor1Str != null) {
            valor1 = appDelegate.valor1Str;
        }
        if(appDelegate.valor2Str != null) {
            valor2 = appDelegate.valor2Str;
        }
        if(appDelegate.valor3Str != null) {
            valor3 = appDelegate.valor3Str;
        }
        if(appDelegate.valor4Str != null) {
            valor4 = appDelegate.valor4Str;
        }


        // A non-empty text from the client's valoracion1 map beats both earlier choices, while
        // null or empty text keeps them. The same rule repeats for questions 2 to 4.
        if (Singleton.getInstance().getCliente().get("valoracion1") != null) {
            String text = Singleton.getValoracionText((HashMap) Singleton.getInstance().getCliente().get("valoracion1"));
            if (text != null && text.length() > 0) {
                valor1 = text;
            }
        }


        if (Singleton.getInstance().getCliente().get("valoracion2") != null) {
            String text = Singleton.getValoracionText((HashMap) Singleton.getInstance().getCliente().get("valoracion2"));
            if (text != null && text.length() > 0) {
                valor2 = text;
            }
        }


        if (Singleton.getInstance().getCliente().get("valoracion3") != null) {
            String text = Singleton.getValoracionText((HashMap) Singleton.getInstance().getCliente().get("valoracion3"));
            if (text != null && text.length() > 0) {
                valor3 = text;
            }
        }

        if (Singleton.getInstance().getCliente().get("valoracion4") != null) {
            String text = Singleton.getValoracionText((HashMap) Singleton.getInstance().getCliente().get("valoracion4"));
            if (text != null && text.length() > 0) {
                valor4 = text;
            }
        }


        pregunta1.setText(valor1);
        pregunta2.setText(valor2);
        pregunta3.setText(valor3);
        pregunta4.setText(valor4);
    }


    /**
     * Hands over the raw progress values, not the averaged total, and leaves this screen on the
     * back stack beneath Cuestionario2Activity.
     */
    public void siguiente(View v) {
        Singleton.getInstance().valor1 = value1;
        Singleton.getInstance().valor2 = value2;
        Singleton.getInstance().valor3 = value3;
        Singleton.getInstance().valor4 = value4;
        Intent i = new Intent(this, Cuestionario2Activity.class);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cuestionario1, menu);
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
}
