/*
 * Collects the offer options for a new publication, with the layout shaped by the integer "tipo"
 * extra. Text watchers parse the two price fields into antes and ahora and refresh a discount
 * label through checkPercentage. The seek bar writes the time between bookings straight into
 * Singleton. siguiente then does one of two things: for tipo 5 it saves the express-button
 * settings on the Singleton client object in the background; otherwise it validates the prices,
 * copies prices, checkbox states and the request limit into Singleton, and opens
 * NPDuracionActivity. tipoOfertaSwitched, which receives the switch as its View, toggles between a
 * single price and a before/after pair.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;

public class NPOpcionActivity extends AppCompatActivity {


    /**
     * titleOpcion and titulo (in onCreate) are looked up from the same view id, so text set
     * through either one replaces the other's.
     */
    TextView titleOpcion;
    TextView lblPorcentaje;
    /**
     * Screen mode from the "tipo" extra, 1 when absent; onCreate branches on 1, 3, 4, 5 and 6, and
     * any other value keeps both price fields visible with ocultarduracion false.
     */
    int tipo;
    boolean articuloOnline;
    EditText txtAntes;
    EditText txtAhora;
    EditText txtSolicitudes;
    EditText txtTituloBtn;

    /**
     * Prices parsed by the text watchers, with 0 standing for an empty field; antes being non-zero
     * is what keeps checkPercentage from dividing by zero.
     */
    float antes;
    float ahora;
    /**
     * When true, siguiente skips both zero-price checks; the value is copied to Singleton on the
     * way to the next screen.
     */
    boolean ocultarduracion;
    CheckBox checkBoxMostrarTiempo;
    CheckBox checkBoxDesactivarReserva;
    CheckBox checkBoxPush;
    CheckBox checkBoxColorAzul;
    boolean cleantheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npopcion);

        cleantheme = getIntent().getBooleanExtra("cleantheme", false);
        articuloOnline = getIntent().getBooleanExtra("articuloOnline",false);
        tipo = getIntent().getIntExtra("tipo", 1);

        // Stores this instance on the Singleton so other screens can reach it; each new creation
        // replaces the reference.
        Singleton.getInstance().opcionActivity = this;



        titleOpcion = (TextView) findViewById(R.id.textView36);
        lblPorcentaje = (TextView) findViewById(R.id.textView37);
        txtAntes = (EditText) findViewById(R.id.editText22);
        txtAhora = (EditText) findViewById(R.id.editText23);
        txtSolicitudes = (EditText) findViewById(R.id.editText43);
        txtTituloBtn = (EditText) findViewById(R.id.editText44);
        // The button-title field, its label, its image and the blue-colour checkbox start hidden
        // and are shown only in the tipo 5 branch below.
        txtTituloBtn.setVisibility(View.GONE);

        Typeface font = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        Switch switchTipoOferta = (Switch)findViewById(R.id.switch2);

        TextView lblSeleccion = (TextView)findViewById(R.id.textView40);
        Button btSiguiente = (Button) findViewById(R.id.button9);


        lblSeleccion.setText(R.string.SELEC_OPTION);
        btSiguiente.setTypeface(font);
        switchTipoOferta.setTypeface(font);
        lblSeleccion.setTypeface(font);
        lblPorcentaje.setTypeface(font);
        txtAntes.setTypeface(font);
        txtAhora.setTypeface(font);


        final TextView lblTiempo= (TextView)findViewById(R.id.textView88);
        final TextView titulo=(TextView)findViewById(R.id.textView36);
        final TextView lblTituloTiempo= (TextView)findViewById(R.id.textView87);
        final TextView lblTituloButton= (TextView)findViewById(R.id.textView105);
        TextView lblSolicitudes= (TextView)findViewById(R.id.textView106);
        lblTituloButton.setTypeface(font);
        lblTituloButton.setVisibility(View.GONE);

        ImageView imgBoton= (ImageView)findViewById(R.id.imageView79);
        imgBoton.setVisibility(View.GONE);
        lblTiempo.setTypeface(font);
        lblSolicitudes.setTypeface(font);
        lblTituloTiempo.setTypeface(font);
        titulo.setTypeface(font);

        txtAntes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty field counts as 0 rather than being parsed; a price may have cents.
                if (txtAntes.getText().toString().length()==0) antes=0;
                else antes = Float.valueOf(txtAntes.getText().toString());

                // Only a non-zero original price is used as a divisor; while ahora is still 0 the
                // label reads 100%.
                if ( antes!=0) {
                    checkPercentage();
                }

            }
        });

        txtAhora.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (txtAhora.getText().toString().length()==0) ahora=0;
                else ahora = Float.valueOf(txtAhora.getText().toString());
                // This tests antes rather than ahora, so typing the current price before the
                // original one shows no percentage until antes is set.
                if ( antes!=0) {
                    checkPercentage();
                }


            }
        });

        final SeekBar seekTiempo = (SeekBar)findViewById(R.id.seekBar5);
        final SeekBar.OnSeekBarChangeListener tiempoListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each step is 5 minutes, with a minimum of 5
                int value =  (int)((i+1+(i-1))/2)*5;

                // The expression above reduces to i, so value is progress times 5: progress 0
                // gives 0 and is raised to 5 here, progress 1 also gives 5, and progress 3 gives
                // 15.
                if (value==0) value=5;

                String myString = String.format("%d minutos",value);

                // Whole hours switch to an hour label: progress 12 gives 60 and "1 hora", progress
                // 24 gives 120 and "2 horas", while progress 13 gives 65 and stays "65 minutos".
                if (value%60==0) {
                    int hours=value/60;
                    if (hours==1) myString = String.format("%d hora",hours);
                    else myString = String.format("%d horas",hours);
                }

                // The bar writes this Singleton field as it moves, and the screen calls this once
                // for the bar's first position, so an untouched bar saves what the label shows.
                Singleton.getInstance().NPtiempoEntreReservas=value;

                lblTiempo.setText(myString);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        seekTiempo.setOnSeekBarChangeListener(tiempoListener);
        tiempoListener.onProgressChanged(seekTiempo, seekTiempo.getProgress(), false);

        checkBoxMostrarTiempo = (CheckBox) findViewById(R.id.checkBox11);
        checkBoxDesactivarReserva = (CheckBox) findViewById(R.id.checkBox13);
        checkBoxPush= (CheckBox) findViewById(R.id.checkBox12);
        checkBoxColorAzul= (CheckBox) findViewById(R.id.checkBox3);

        checkBoxColorAzul.setVisibility(View.GONE);


        // Tipos 1 and 3 keep only the current price and set ocultarduracion, so a zero price
        // passes siguiente.
        if ((tipo == 1)||(tipo==3)) {
            if (tipo==1)
            {titulo.setText("Modo Tarifa");
                txtAhora.setHint("precio ahora");

            }
            else
            {
                titulo.setText("Promo con precio");
            }

            txtAntes.setVisibility(View.GONE);
            ocultarduracion=true;
        } else if (tipo == 4){
                // Tipo 4 hides both prices, the price icon and the title, so nothing about price
                // is asked.
                txtAhora.setVisibility(View.GONE);
                txtAntes.setVisibility(View.GONE);
                ImageView imgPrecio = (ImageView) findViewById(R.id.imageView42);
                imgPrecio.setVisibility(View.GONE);
                titulo.setVisibility(View.GONE);
                ocultarduracion=true;
                titulo.setText("Promo sin precio");
            } else if (tipo == 6){
            // Tipo 6 keeps the current price but hides every booking-time control and both booking
            // checkboxes.
            titulo.setText("Artículo Online");

            txtAntes.setVisibility(View.GONE);

            ocultarduracion=true;

            lblTituloTiempo.setVisibility(View.GONE);
            lblTiempo.setVisibility(View.GONE);
            seekTiempo.setVisibility(View.GONE);
            checkBoxMostrarTiempo.setVisibility(View.GONE);
            checkBoxDesactivarReserva.setVisibility(View.GONE);

            ImageView imgTiempo = (ImageView) findViewById(R.id.imageView70);
            imgTiempo.setVisibility(View.GONE);


        } else if (tipo == 5) {
            // Tipo 5 swaps the price and request inputs for the button title and the blue-colour
            // option, which siguiente saves directly.
            titulo.setText("Botón exprés");
            checkBoxDesactivarReserva.setVisibility(View.GONE);
            checkBoxPush.setVisibility(View.GONE);
            checkBoxMostrarTiempo.setVisibility(View.GONE);

            txtAhora.setVisibility(View.GONE);
            txtAntes.setVisibility(View.GONE);
            ImageView imgPrecio = (ImageView) findViewById(R.id.imageView42);
            imgPrecio.setVisibility(View.GONE);
            titulo.setVisibility(View.GONE);
            ocultarduracion = true;

            lblTituloButton.setVisibility(View.VISIBLE);
            txtTituloBtn.setVisibility(View.VISIBLE);
            imgBoton.setVisibility(View.VISIBLE);
            checkBoxColorAzul.setVisibility(View.VISIBLE);

            ImageView imgSolicitudes = (ImageView) findViewById(R.id.imageView78);
            imgSolicitudes.setVisibility(View.GONE);

            txtSolicitudes.setVisibility(View.GONE);
            lblSolicitudes.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the discount as a truncated whole percentage of antes: antes 20 and ahora 15 give (1 -
     * 0.75) * 100 = 25, shown as "25%". An ahora above antes gives a negative value. Callers must
     * ensure antes is non-zero.
     */
    public void checkPercentage()
    {
        lblPorcentaje.setVisibility(View.VISIBLE);
        int percentage=(int)((1.0F-(ahora/antes))*100.0F);
        lblPorcentaje.setText((percentage)+"%");

    }


    /**
     * Turning the switch on asks for both prices and clears ocultarduracion, so siguiente demands
     * them; turning it off keeps only the current price. When off, the percentage label is made
     * INVISIBLE rather than GONE, so it still holds its space.
     */
    public void tipoOfertaSwitched(View view) {
        Switch sw = (Switch)view;
        boolean on = sw.isChecked();
        if(on)
        {
            Log.v("Switch", "LastMinute");
            txtAhora.setVisibility(View.VISIBLE);
            txtAntes.setVisibility(View.VISIBLE);
            lblPorcentaje.setVisibility(View.VISIBLE);
            titleOpcion.setText("Last Minute");
            ocultarduracion=false;

        }
        else
        {
            ocultarduracion=true;
            txtAhora.setVisibility(View.VISIBLE);
            txtAntes.setVisibility(View.GONE);
            lblPorcentaje.setVisibility(View.INVISIBLE);
            titleOpcion.setText("Oferta");
            Log.v("Switch", "Oferta");

        }

    }

    public void siguiente(View v) {

        // Tipo 5 skips every price check and the next screen; its settings go straight onto the
        // client object.
        if (tipo == 5) {
            // Shown before the save starts; the save callback dismisses it here only on failure.
            final AlertDialog dialog = new AlertDialog.Builder(NPOpcionActivity.this)
                    .setTitle(getString(R.string.ATENCION))
                    .setMessage(getString(R.string.MSG_PUBLICAR_EXPRES))
                    .show();

            // A missing text yields an empty title rather than null.
            String reservarBtnTitle="";
            if (txtTituloBtn.getText()!=null) reservarBtnTitle= txtTituloBtn.getText().toString();
            Singleton.getInstance().getCliente().put("reservarBtnTitle",reservarBtnTitle);

            Singleton.getInstance().getCliente().put("reservarBtn",true);
            Singleton.getInstance().getCliente().put("colorAzul",checkBoxColorAzul.isChecked());
            // A failed save is shown and both screens stay open; otherwise the callback closes this
            // screen and selectTipoLastminuteActivity, whose reference must already be set in
            // Singleton.
            Singleton.getInstance().getCliente().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        dialog.dismiss();
                        new AlertDialog.Builder(NPOpcionActivity.this)
                                .setMessage(e.getMessage())
                                .setNegativeButton(R.string.ACEPTAR, null)
                                .show();
                        return;
                    }
                    Singleton.getInstance().selectTipoLastminuteActivity.finish();
                    finish();
                }
            });
        }
        else
        if ((ahora==0)&&(!ocultarduracion))
        {
            // Validation order: ahora is checked before antes, so with both empty only
            // MSG_ERROR_PUBLICAR appears; the dialog's button just closes it and the screen stays.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setMessage(getString(R.string.MSG_ERROR_PUBLICAR));
            alertDialog.setNegativeButton( R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            alertDialog.show();
        }
        else
        if ((antes==0)&&(!ocultarduracion))
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setMessage(getString(R.string.OFER_OFERTA));
            alertDialog.setNegativeButton( R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            alertDialog.show();
        }
        else
        {
            Log.v("tipo","asasa "+tipo);
            // Everything the next screen needs travels through Singleton; only tipo and
            // articuloOnline go in the Intent.
            Singleton.getInstance().ocultarduracion=ocultarduracion;
            Singleton.getInstance().antes=antes;
            Singleton.getInstance().ahora=ahora;
            Singleton.getInstance().push=checkBoxPush.isChecked();
            Singleton.getInstance().mostrarTiempoServicio=checkBoxMostrarTiempo.isChecked();
            Singleton.getInstance().desactivarReservas=checkBoxDesactivarReserva.isChecked();


            // An empty request field stores 99999 in place of a count.
            if (txtSolicitudes.getText()!=null && !txtSolicitudes.getText().toString().equals(""))
            Singleton.getInstance().solicitudes=Integer.valueOf(txtSolicitudes.getText().toString());
            else Singleton.getInstance().solicitudes=99999;



            // This screen stays open beneath NPDuracionActivity.
            Intent intent = new Intent(this, NPDuracionActivity.class);

            intent.putExtra("tipo", tipo);
            intent.putExtra("articuloOnline", articuloOnline);

            startActivity(intent);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_npopcion, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
