/*
 * Shows the shopping cart screen: the cart lines, the item count and the total price, plus two
 * buttons that choose home delivery or in-store pickup before moving on to Carro2Activity. Cart
 * lines live in Singleton.getInstance().arrCarrito and the totals live in CartMenuModel.
 * Carro1Adapter edits those lines and calls updateUI to refresh the totals. Both buttons first
 * require a logged-in Parse user. aDomicilio and recogerEnTienda then set CartMenuModel's pickup
 * flag before calling checkImporteMinimo, which reads that flag, so that order must be kept.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseUser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Cart screen activity; the client options it reads (envioADomicilio, recogerEnTienda,
 * importeMinimo, localeIdentifier) come from the Parse object held in
 * Singleton.getInstance().cliente.
 */
public class Carro1Activity extends Activity {

    /**
     * textViewArticulos and textViewTotal are rewritten by updateUI on every cart change; the
     * other views are set up once in onCreate.
     */
    TextView textViewArticulos;
    TextView textViewTotal;
    TextView textViewRecoger;
    TextView textViewDomicilio;
    TextView textViewRecibir;
    Button buttonDomicilio;
    Button buttonRecoger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carro1);
        getActionBar().hide();

        // Publishes this instance on the Singleton so other code can reach the live cart screen.
        Singleton.getInstance().carro1Activity = this;

        Typeface myFont = Typeface.createFromAsset(getAssets(), "Rubrik-Regular.otf");
        Typeface myOtherFont = Typeface.createFromAsset(getAssets(), "LeagueGothic-Regular.otf");
        TextView textView2 = (TextView) findViewById(R.id.textView2);
        TextView textView3 = (TextView) findViewById(R.id.textView3);
        TextView textView4 = (TextView) findViewById(R.id.textView4);
        // textView5 shows the article count and textView6 the formatted total; both use the
        // condensed font at size 24.
        textViewArticulos = (TextView) findViewById(R.id.textView5);
        textViewTotal = (TextView) findViewById(R.id.textView6);
        textView2.setTypeface(myFont);
        textView3.setTypeface(myFont);
        textView4.setTypeface(myFont);
        textViewArticulos.setTypeface(myOtherFont);
        textViewTotal.setTypeface(myOtherFont);
        textViewArticulos.setTextSize(24);
        textViewTotal.setTextSize(24);

        textViewRecoger = (TextView) findViewById(R.id.textView205);
        textViewDomicilio = (TextView) findViewById(R.id.textView207);
        textViewRecibir = (TextView) findViewById(R.id.textView204);
        buttonRecoger = (Button) findViewById(R.id.button62);
        buttonDomicilio = (Button) findViewById(R.id.button63);

        // Each delivery option that the client record turns off hides its whole row. When both are
        // off, the heading is replaced by a not-available message.
        if (Singleton.getInstance().cliente.getBoolean("envioADomicilio") == false) {
            RelativeLayout rel = (RelativeLayout) findViewById(R.id.relEnvioADomicilio);
            rel.setVisibility(View.GONE);
        }
        if (Singleton.getInstance().cliente.getBoolean("recogerEnTienda") == false) {
            RelativeLayout rel = (RelativeLayout) findViewById(R.id.relRecogidaEnTienda);
            rel.setVisibility(View.GONE);
        }
        if (Singleton.getInstance().cliente.getBoolean("envioADomicilio") == false && Singleton.getInstance().cliente.getBoolean("recogerEnTienda") == false) {
            textViewRecibir.setText(getString(R.string.NO_DISPONIBLE_SHOPPING));
        }

        // Both listeners use the same gate: with no current Parse user the login screen opens with
        // the "terminate" extra, and the chosen action only runs once a user exists.
        buttonRecoger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("Carro click", "buttonRecoger62");
                // Revisar usuario loggeado
                if (ParseUser.getCurrentUser() == null) {
                    Intent intent = new Intent(Carro1Activity.this, LoginMenuActivity.class);
                    intent.putExtra("terminate", true);
                    startActivity(intent);
                } else {
                    recogerEnTienda(view);
                }
            }
        });

        buttonDomicilio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("Carro click", "buttonDomicilio63");
                // Revisar usuario loggeado
                if (ParseUser.getCurrentUser() == null) {
                    Intent intent = new Intent(Carro1Activity.this, LoginMenuActivity.class);
                    intent.putExtra("terminate", true);
                    startActivity(intent);
                } else {
                    aDomicilio(view);
                }
            }
        });

        Typeface myFontBebasNeue = Typeface.createFromAsset(getAssets(), "BebasNeue.ttf");
        textViewRecibir.setTypeface(myFontBebasNeue);
        textViewDomicilio.setText(getString(R.string.ENVIO_A_DOMICILIO));
        textViewRecoger.setText(getString(R.string.RECOGER_TIENDA));
        textViewDomicilio.setTypeface(myFontBebasNeue);
        textViewRecoger.setTypeface(myFontBebasNeue);

        // Configure Listview de elementos en el carro
        ListView listView = (ListView) findViewById(R.id.listView);


        // Creates an empty cart list when none exists, so the adapter is handed a list rather than
        // null.
        if (Singleton.getInstance().arrCarrito == null)
            Singleton.getInstance().arrCarrito = new ArrayList<HashMap<String, Object>>();

        // The adapter receives the Singleton's list object itself, so its quantity edits and
        // removals act directly on the shared cart.
        listView.setAdapter(new Carro1Adapter(Singleton.getInstance().arrCarrito, this));

        Log.v("NumberFormat: ", "Format number: " + CartMenuModel.getInstance().precioTotal);
        Log.v("NumberFormat: ", "Format: " + Singleton.priceFromDouble(CartMenuModel.getInstance().precioTotal));
        // The first total is formatted with Singleton.priceFromDouble; later refreshes in updateUI
        // use a NumberFormat built from the client's locale instead.
        textViewTotal.setText(Singleton.priceFromDouble(CartMenuModel.getInstance().precioTotal));
        textViewArticulos.setText("" + CartMenuModel.getInstance().countTotal);
    }

    /**
     * Returns true when the cart total reaches the client's minimum order amount, or when pickup
     * is chosen, since pickup waives the minimum. Otherwise it shows an alert and returns false at
     * once, while the dialog is still open. Example: minimum 10.0 and total 8.5 with delivery
     * gives the alert and false; the same total with pickup gives true.
     */
    public boolean checkImporteMinimo() {
        // Alerta importe minimo si fuera necesario
        Double importeMinimo = Singleton.getInstance().cliente.getDouble("importeMinimo");

        boolean returnValue = false;
        if (CartMenuModel.getInstance().precioTotal >= importeMinimo
                || CartMenuModel.getInstance().recogerEnTienda)
            returnValue = true;
        else {

            AlertDialog.Builder builder;
            // Uses the Material alert theme on Lollipop and later and the default dialog theme
            // below it; every dialog in this class makes the same choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);


            // Text about pickup is appended only when the client offers pickup, which matches the
            // Continue button added below under the same condition.
            String mensajeRecoger = "";
            if (Singleton.getInstance().cliente.getBoolean("recogerEnTienda")) {
                mensajeRecoger = getString(R.string.CART_RECOGER_PEDIDO_TIENDA);
            }

            // The localized template receives the minimum formatted by priceFromDouble, followed
            // by a period and the optional pickup text.
            builder.setTitle(getString(R.string.CART_POPUP_TITLE_IMPORT_MINIM))
                    .setMessage(String.format(getString(R.string.CART_POPUP_MSG_IMPORT_MINIM), Singleton.priceFromDouble(importeMinimo)) + "." + mensajeRecoger)
                    .setNegativeButton(R.string.MODIFICAR_PEDIDO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            if (Singleton.getInstance().cliente.getBoolean("recogerEnTienda")) {
                // Continue switches to pickup: recogerEnTienda sets the pickup flag, so its own
                // call to checkImporteMinimo passes and checkout goes on to Carro2Activity.
                builder.setPositiveButton(R.string.CART_CONTINUAR, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        recogerEnTienda(null);
                    }
                });
            }
            builder.show();
        }

        return returnValue;
    }

    // Accion del botón Envio a  Domicilio
    void aDomicilio(View view) {
        // Delivery needs a non-empty cart; a missing or empty cart gets the missing-item alert
        // below instead.
        if (Singleton.getInstance().arrCarrito != null && Singleton.getInstance().arrCarrito.size() > 0) {
            // The flag must be cleared before checkImporteMinimo, because that check waives the
            // minimum whenever the flag is true. A leftover true from an earlier pickup choice
            // would otherwise skip the check.
            CartMenuModel.getInstance().recogerEnTienda = false;
            if (!checkImporteMinimo())
                return;

            // Usurio todavía no ha elegido dirección
            HashMap<String, Object> hashGeo = (HashMap<String, Object>) ParseUser.getCurrentUser().get("geo");

            // With no stored "geo" on the user, the location screen opens with "buying" set, under
            // request code 870.
            if (hashGeo == null) {
                Intent intent = new Intent(this, Ubicacion1Activity.class);
                intent.putExtra("buying", true);
                startActivityForResult(intent, 870);
            } else {
                // checkReparto decides whether the saved location lies in the delivery area; only
                // then does checkout continue to Carro2Activity.
                if (CartMenuModel.getInstance().checkReparto(this)) {
                    // usuario ya eligió ubicación y su ubicación está en la zona de reparto
                    Intent intent = new Intent(this, Carro2Activity.class);
                    startActivity(intent);
                } else {
                    // El usuario SÍ había elegido ubicación anteriormente pero NO eligió ninguna en la zona de reparto
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                    else
                        builder = new AlertDialog.Builder(this);

                    // Outside the delivery area the user can switch to pickup, or choose another
                    // location through the same request code 870 used above.
                    builder
                            .setTitle(getString(R.string.CART_LO_SENTIMOS))
                        .setMessage(getString(R.string.CART_MSG_ZONA_NO_DISPONIBLE))
                        .setPositiveButton(R.string.CART_RECOGER_TIENDA, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                recogerEnTienda(null);
                            }
                        })
                        .setNegativeButton(R.string.CAMBIAR_UBICACION, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Carro1Activity.this, Ubicacion1Activity.class);
                                intent.putExtra("buying", true);
                                startActivityForResult(intent, 870);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                }
            }
        } else {
            // Alert for an empty cart; its only button closes it.
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.CART_POPUP_TITLE_FALTA_ARTICULO));
            builder.setMessage(getString(R.string.CART_POPUP_MSG_FALTA_ARTICULO));
            builder.setPositiveButton(getString(R.string.ACEPTAR), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }

    }

    // Accion del botón Recoger en tienda
    void recogerEnTienda(View view) {
        // Uses the same empty-cart guard as aDomicilio. Because the pickup flag is set before
        // checkImporteMinimo, that check always returns true here and the flow goes straight to
        // Carro2Activity. Dialogs call this method with a null view, which is never read.
        if (Singleton.getInstance().arrCarrito != null && Singleton.getInstance().arrCarrito.size() > 0) {
            CartMenuModel.getInstance().recogerEnTienda = true;

            if (!checkImporteMinimo())
                return;
            Intent intent = new Intent(this, Carro2Activity.class);
            startActivity(intent);
        } else {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.CART_POPUP_TITLE_FALTA_ARTICULO));
            builder.setMessage(getString(R.string.CART_POPUP_MSG_FALTA_ARTICULO));
            builder.setPositiveButton(getString(R.string.ACEPTAR), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }


    // Llamado en cada cambio del carro: actualiza el total y el número de artículos
    void updateUI() {

        // Refreshes CartMenuModel before its precioTotal and countTotal are read below.
        CartMenuModel.updateCart();


        // The identifier is read as language_COUNTRY: the characters at positions 0-1 are the
        // language and those at 3-4 the country, so it needs at least five characters. Example:
        // "es_ES" becomes Locale("es", "ES").
        String localeIdentifierDefault = "es_ES";
        String localeIdentifier = Singleton.getInstance().cliente.getString("localeIdentifier");

        // A missing identifier, or any "gl" identifier whose country part is "ES", falls back to
        // es_ES.
        if (localeIdentifier == null)
            localeIdentifier = localeIdentifierDefault;
        else if (localeIdentifier.substring(0, 2).equals("gl") && localeIdentifier.substring(3, 5).equals("ES"))
            localeIdentifier = localeIdentifierDefault;

        NumberFormat numberFormat;
        // The currency format follows that locale, so es_ES prints euro amounts with a comma as
        // decimal separator.
        numberFormat = NumberFormat.getCurrencyInstance(new Locale(localeIdentifier.substring(0, 2), localeIdentifier.substring(3, 5)));

        Log.v("NumberFormat: ", "Format number: " + CartMenuModel.getInstance().precioTotal);
        Log.v("NumberFormat: ", "Format: " + numberFormat.format(CartMenuModel.getInstance().precioTotal));
        textViewTotal.setText(numberFormat.format(CartMenuModel.getInstance().precioTotal));
        textViewArticulos.setText("" + CartMenuModel.getInstance().countTotal);
    }
}
