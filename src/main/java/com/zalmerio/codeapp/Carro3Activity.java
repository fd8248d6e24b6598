/*
 * Runs the checkout step where the user enters a phone number and notes, picks payment on delivery
 * or in advance, and moves on to ResumenTicketActivity. onCreate fills in the address and the cart
 * totals from CartMenuModel. It then shows the payment rows that the client's flags allow for the
 * current delivery mode, and shows a notice when online payment is offered. The two image buttons
 * set `selected`, and updatePaymentMethodUI redraws both of them from it. siguiente may first
 * collect the user's name and birthday, then checks the input and writes notes, phone and the cash
 * flag into Singleton's solicitarReservaActivity. It then opens the summary, the conditions screen
 * or the Braintree Drop-in, and onActivityResult continues that chain with request codes 10, 100,
 * 101 and 1234.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class Carro3Activity extends Activity {

    int selected = 0; // 0 nothing, 1 cash, 2 card
    /**
     * Read from the launching intent (0 when absent) and passed unchanged to every
     * ResumenTicketActivity intent built here.
     */
    int modoEnvio = 0;
    /**
     * Also taken from the launching intent and forwarded to the summary as "tramoTitle"; null if
     * the extra is missing.
     */
    String tramoTitle;
    /**
     * Only the results for request codes 10, 100 and 101 set this. It starts false in every onCreate,
     * so a new instance asks for the conditions again.
     */
    boolean condicionesAceptadas;
    /**
     * Pay-on-delivery button; its icon depends on the client's "modosCash" setting and on whether
     * `selected` is 1.
     */
    ImageButton buttonContraEntrega;
    /**
     * Pay-in-advance button; it shows the "on" image only while `selected` is 2.
     */
    ImageButton buttonAdelantado;
    /**
     * The user-info dialog that siguiente creates and saveDataUser reads. The notice dialog in
     * onCreate is a separate local variable, so it never lands here.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carro3);
        getActionBar().hide();
        // Publishes this instance through the singleton; each new onCreate overwrites the
        // reference with the newest instance.
        Singleton.getInstance().carro3Activity = this;
        condicionesAceptadas = false;

        final EditText editTextTelefono = (EditText) findViewById(R.id.editText74);
        EditText editTextNotas = (EditText) findViewById(R.id.editText76);

        final String direccion = getIntent().getStringExtra("direccionStr");
        TextView textViewDireccion = (TextView) findViewById(R.id.textView198);
        TextView textView208 = (TextView) findViewById(R.id.textView208);
        TextView textView206 = (TextView) findViewById(R.id.textView206);
        TextView textView209 = (TextView) findViewById(R.id.textView209);
        TextView textView210 = (TextView) findViewById(R.id.textView210);

        // modoEnvio and tramoTitle are captured here because siguiente and onActivityResult run
        // later and no longer have the intent values in local variables.
        modoEnvio = getIntent().getIntExtra("modoEnvio",0);
        tramoTitle = getIntent().getStringExtra("tramoTitle");

        Typeface type = Typeface.createFromAsset(getAssets(),"Rubrik-Regular.otf");
        Typeface typeLeague = Typeface.createFromAsset(getAssets(), "LeagueGothic-Regular.otf");

        textViewDireccion.setTypeface(type);
        textView208.setTypeface(type);
        textView206.setTypeface(type);
        textView209.setTypeface(type);
        textView210.setTypeface(type);
        editTextNotas.setTypeface(type);
        editTextTelefono.setTypeface(type);

        // set text
        textViewDireccion.setText(direccion);

        TextView textView3 = (TextView) findViewById(R.id.textView3);
        TextView textView4 = (TextView) findViewById(R.id.textView4);

        TextView textViewArticulos = (TextView) findViewById(R.id.textView5);
        TextView textViewTotal = (TextView) findViewById(R.id.textView6);

        TextView textView2 = (TextView) findViewById(R.id.textView2);

        textView2.setTypeface(type);
        textView3.setTypeface(type);
        textView4.setTypeface(type);
        textViewArticulos.setTypeface(typeLeague);
        textViewTotal.setTypeface(typeLeague);
        textViewArticulos.setTextSize(24);
        textViewTotal.setTextSize(24);
        // The client's locale picks the currency format for the total; "gl_ES" and a missing value
        // both fall back to "es_ES".
        String localeStr = Singleton.getInstance().cliente.getString("localeIdentifier");

        if (localeStr==null) {
            localeStr = "es_ES";
        } else if(localeStr.substring(0, 2).equals("gl") && localeStr.substring(3, 5).equals("ES")) {
            localeStr = "es_ES";
        }

        // For example "en_US" becomes new Locale("en", "US"), and the total is formatted with that
        // locale's currency pattern.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale(localeStr.substring(0, 2),localeStr.substring(3, 5)));
        Log.v("NumberFormat: ", "Format number: "+CartMenuModel.getInstance().precioTotal);
        Log.v("NumberFormat: ", "Format: "+format.format(CartMenuModel.getInstance().precioTotal));

        // Shows the totals CartMenuModel.updateCart last stored; nothing is recalculated here, so
        // the cart must already be up to date.
        textViewTotal.setText(format.format(CartMenuModel.getInstance().precioTotal));
        textViewArticulos.setText(CartMenuModel.getInstance().countTotal+"");

        buttonContraEntrega = (ImageButton) findViewById(R.id.imageButton29);
        buttonAdelantado = (ImageButton) findViewById(R.id.imageButton30);

        // "modosCash" picks the pay-on-delivery icon. Its "recogerEnTienda" or "aDomicilio" entry
        // is read according to the delivery mode, and the entry must hold a Number.
        if (Singleton.getInstance().cliente.get("modosCash") != null) {


            HashMap<String, Object> modosCash;
            modosCash = (HashMap<String, Object>) Singleton.getInstance().cliente.get("modosCash");

            int cashType = 0;

            if (CartMenuModel.getInstance().recogerEnTienda) {
                cashType = ((Number) modosCash.get("recogerEnTienda")).intValue();
            } else {
                cashType = ((Number) modosCash.get("aDomicilio")).intValue();
            }

            // 0 selects the cash icon, 1 the card icon and 2 the combined icon; any other number
            // keeps the image from the layout.
            if (cashType == 0) {
                buttonContraEntrega.setImageResource(R.drawable.pay_cash);
            } else if (cashType == 1) {
                buttonContraEntrega.setImageResource(R.drawable.pay_credit_card);
            } else if (cashType == 2) {
                buttonContraEntrega.setImageResource(R.drawable.pay_cash_and_credit_card);
            }

        }

        // Contra entrega
        buttonContraEntrega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the chosen button again clears the choice (1 to 0); tapping it from 0 or
                // 2 makes pay-on-delivery the single choice.
                if (selected == 1) {
                    selected = 0;
                } else {
                    selected = 1;
                }

                updatePaymentMethodUI();

            }
        });

        // Por adelantado
        buttonAdelantado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle for pay-in-advance: 2 goes back to 0, and 0 or 1 becomes 2.
                if (selected == 2) {
                    selected = 0;
                } else {
                    selected = 2;
                }

                updatePaymentMethodUI();

            }
        });

        Button button60 = (Button) findViewById(R.id.button60);
        button60.setTypeface(type);

        // Becomes 1 only when the credit row (rel4) is made visible; the cash row does not affect
        // it.
        int showingOptions = 0; // 0 no online payment offered, 1 online payment offered

        RelativeLayout rel4 = (RelativeLayout) findViewById(R.id.rel4);
        RelativeLayout rel5 = (RelativeLayout) findViewById(R.id.rel5);

        // Store pickup reads the "recogerEnTienda…" flags and home delivery reads the
        // "envioADomicilio…" flags. Each row is hidden when its flag is false, so both rows can
        // end up hidden.
        if (CartMenuModel.getInstance().recogerEnTienda == true) {

            if (Singleton.getInstance().cliente.getBoolean("recogerEnTiendaCredit")) {
                rel4.setVisibility(View.VISIBLE);
                showingOptions = 1;
            } else {
                rel4.setVisibility(View.GONE);
            }

            if (Singleton.getInstance().cliente.getBoolean("recogerEnTiendaCash")) {
                rel5.setVisibility(View.VISIBLE);
            } else {
                rel5.setVisibility(View.GONE);
            }

        } else {

            if (Singleton.getInstance().cliente.getBoolean("envioADomicilioCredit")) {
                rel4.setVisibility(View.VISIBLE);
                showingOptions = 1;
            } else {
                rel4.setVisibility(View.GONE);
            }

            if (Singleton.getInstance().cliente.getBoolean("envioADomicilioCash")) {
                rel5.setVisibility(View.VISIBLE);
            } else {
                rel5.setVisibility(View.GONE);
            }

        }

        // The notice is shown on every onCreate that offers online payment. It can be cancelled or
        // closed with buttonCerrar.
        if (showingOptions != 0) {
            // dialog_braintree
            final Dialog dialog = new Dialog(this);
            // requestWindowFeature has to come before setContentView, because a window feature
            // can't be requested once the content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_braintree);
            Button buttonCerrar = (Button) dialog.findViewById(R.id.button71);
            buttonCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        }

    }

    /**
     * Requires siguiente to have created `dialog` with the dialog_user_info layout, because both
     * fields are looked up in it. The username is replaced by the email only when an email exists.
     */
    public void saveDataUser() {
        if(ParseUser.getCurrentUser().getEmail() != null) {
            ParseUser.getCurrentUser().setUsername(ParseUser.getCurrentUser().getEmail());
        }

        EditText editTextNombre = (EditText) dialog.findViewById(R.id.editText63);
        EditText editTextCumpleanos = (EditText) dialog.findViewById(R.id.editText65);

        if (editTextNombre.getText().toString().split(" ") != null) {
            // The first space-separated word becomes "name" and the rest of the text becomes
            // "surname", leading space included. For "Ana María López" that gives "Ana" and "
            // María López". A single word sets only "name", so "surname" stays unset.
            if (editTextNombre.getText().toString().split(" ").length > 1) {
                ParseUser.getCurrentUser().put("name",editTextNombre.getText().toString().split(" ")[0]);
                ParseUser.getCurrentUser().put("surname",editTextNombre.getText().toString().substring(editTextNombre.getText().toString().split(" ")[0].length()));
            } else {
                ParseUser.getCurrentUser().put("name",editTextNombre.getText().toString());
            }
        }

        // The birthday is stored as the text shown in the field, dd/MM/yyyy, and only when the
        // field is not empty.
        if (editTextCumpleanos.getText().toString() != null && editTextCumpleanos.getText().toString().length() > 0) {
            ParseUser.getCurrentUser().put("birthday",editTextCumpleanos.getText().toString());
        }

        // The save runs in the background and its callback ignores the result. The dialog closes
        // straight away without waiting for the save or knowing whether it worked.
        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });

        dialog.dismiss();

    }

    /**
     * Bound to the "next" button (it takes a View). A logged-in user without a surname gets the
     * profile dialog instead of checkout. Otherwise, and also when no user is logged in, the phone
     * and payment choice are checked and the flow moves on.
     */
    public void siguiente(View v) {

        if (ParseUser.getCurrentUser() != null) {
            // Any logged-in user whose "surname" is still null sees the profile dialog on every
            // press, until a name of two or more words has been saved.
            if (ParseUser.getCurrentUser().getString("surname") == null) {
                // myCalendar starts at the current date and keeps the last picked date, so the
                // date picker reopens on it.
                final Calendar myCalendar = Calendar.getInstance();
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_user_info);
                // Not cancelable, and buttonGuardar ignores an empty name, so the only way forward is
                // entering a name.
                dialog.setCancelable(false);

                TextView textViewMensaje = (TextView) dialog.findViewById(R.id.textView188);

                // The dialog text depends on Singleton.carroCompra, with a separate store-specific
                // message when it is true.
                if (Singleton.getInstance().carroCompra) {
                    textViewMensaje.setText(getString(R.string.POPUP_TEXT1_TIENDA));
                } else {
                    textViewMensaje.setText(getString(R.string.POPUP_TEXT1));
                }

                Button buttonGuardar = (Button) dialog.findViewById(R.id.button53);
                buttonGuardar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // save information
                        EditText editTextNombre = (EditText) dialog.findViewById(R.id.editText63);

                        // An empty name does nothing and the dialog stays open. Otherwise the data
                        // is saved and siguiente runs again, so the surname check is made once
                        // more on the updated user object.
                        if (editTextNombre.getText().toString() != null && editTextNombre.getText().toString().length() > 0) {
                            saveDataUser();
                            siguiente(v);
                        }

                    }
                });

                final EditText editTextCumpleanos = (EditText) dialog.findViewById(R.id.editText65);

                final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // DatePicker reports months from 0, matching Calendar.MONTH, so 5 March
                        // 1990 arrives as (1990, 2, 5) and is formatted as "05/03/1990".
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        String myFormat = "dd/MM/yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

                        editTextCumpleanos.setText(sdf.format(myCalendar.getTime()));
                    }

                };

                editTextCumpleanos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Clicking the birthday field opens a date picker instead of relying on
                        // typed input; the chosen date is written back by the listener above.
                        new DatePickerDialog(Carro3Activity.this, date, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();

                    }
                });

                dialog.show();
            } else {

                Log.v("Siguiente", "Siguiente");
                Intent i = new Intent(this,ResumenTicketActivity.class);
                i.putExtra("tramoTitle", tramoTitle);
                i.putExtra("modoEnvio",modoEnvio);

                EditText editTextTelefono = (EditText) findViewById(R.id.editText74);
                EditText editTextNotas = (EditText) findViewById(R.id.editText76);

                // Notes are stored even when empty. The phone is stored only once it passes the
                // length check.
                if (editTextNotas.getText() != null) {
                    Singleton.getInstance().solicitarReservaActivity.notas = editTextNotas.getText().toString();
                }

                int proceed = 0; //0 All good, 1 phone bad, 2 forma de pago mal

                // A phone number passes with at least 9 characters of any kind; "12345678" has 8
                // and sets proceed to 1.
                if (editTextTelefono.getText() == null || (editTextTelefono.getText().toString() == null || editTextTelefono.getText().toString().length() < 9)) {
                    proceed = 1;
                } else {
                    Singleton.getInstance().solicitarReservaActivity.telefonoStr = editTextTelefono.getText().toString();
                }

                // This check runs after the phone check, so with a short phone and no payment
                // choice, proceed ends at 2 and only the payment alert shows.
                if (selected == 0) {
                    proceed = 2;
                }

                // proceed
                if (proceed == 0) {
                    // With the conditions accepted, cash goes straight to the summary. Card goes
                    // to Braintree Drop-in, or to the summary with "paypal" when the client's
                    // "paypal" flag is set.
                    if (condicionesAceptadas == true) {
                        if (selected == 1) {
                            Singleton.getInstance().solicitarReservaActivity.cash = true;
                            startActivity(i);
                        } else if (selected == 2) {
                            Singleton.getInstance().solicitarReservaActivity.cash = false;
                            // Launch Payment

                            if (!Singleton.getInstance().cliente.getBoolean("paypal")) {

                                Log.v("DropInRequest", "token set: "+(Singleton.getInstance().userToken != null));
                                DropInRequest dropInRequest = new DropInRequest()
                                        .clientToken(Singleton.getInstance().userToken);
                                // The Drop-in result comes back to onActivityResult as request
                                // 1234, where its nonce is passed on.
                                startActivityForResult(dropInRequest.getIntent(this), 1234);

                            } else {

                                i.putExtra("paypal", true);
                                startActivity(i);

                            }

                        }

                        Log.v("TAG", "Selected! "+selected);
                    } else {
                        // 100 and 101 tell onActivityResult which payment was chosen, so
                        // acceptance can resume the matching path: summary for cash, payment for
                        // card.
                        if (selected == 1) {
                            Intent intentCondiciones = new Intent(this,CondicionesTiendaActivity.class);
                            startActivityForResult(intentCondiciones,100);
                        } else if (selected == 2) {
                            Intent intentCondiciones = new Intent(this,CondicionesTiendaActivity.class);
                            startActivityForResult(intentCondiciones,101);
                        }
                    }
                } else if (proceed == 1) {

                    AlertDialog.Builder builder;
                    // From Lollipop on, the alert uses the Material alert theme; older versions
                    // use the default dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

                    } else {
                        builder = new AlertDialog.Builder(this);
                    }
                    builder.setTitle(getString(R.string.ATENCION))
                            .setMessage(getString(R.string.FALTA_TEL))
                            .setPositiveButton(R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                                // The button only closes the alert; the user stays on this screen
                                // to fix the phone.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else if (proceed == 2) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

                    } else {
                        builder = new AlertDialog.Builder(this);
                    }
                    builder.setTitle(getString(R.string.ATENCION))
                            .setMessage(getString(R.string.CART_POPUP_SELET_MET_PAGO))
                            .setPositiveButton(R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }

            }
        } else {

            // With no logged-in user the profile dialog is skipped, and the same checks and
            // branches as above run directly.
            Log.v("Siguiente", "Siguiente");
            Intent i = new Intent(this,ResumenTicketActivity.class);
            i.putExtra("tramoTitle", tramoTitle);
            i.putExtra("modoEnvio",modoEnvio);

            EditText editTextTelefono = (EditText) findViewById(R.id.editText74);
            EditText editTextNotas = (EditText) findViewById(R.id.editText76);

            if (editTextNotas.getText() != null) {
                Singleton.getInstance().solicitarReservaActivity.notas = editTextNotas.getText().toString();
            }

            int proceed = 0; //0 All good, 1 phone bad, 2 forma de pago mal

            // Same 9-character phone rule as for logged-in users; a short number leaves
            // telefonoStr as it was.
            if (editTextTelefono.getText() == null || (editTextTelefono.getText().toString() == null || editTextTelefono.getText().toString().length() < 9)) {
                proceed = 1;
            } else {
                Singleton.getInstance().solicitarReservaActivity.telefonoStr = editTextTelefono.getText().toString();
            }

            if (selected == 0) {
                proceed = 2;
            }

            // proceed
            if (proceed == 0) {
                // Same routing as above: summary for cash, Drop-in or the "paypal" summary for
                // card, or the conditions screen while they are not yet accepted.
                if (condicionesAceptadas == true) {
                    if (selected == 1) {
                        Singleton.getInstance().solicitarReservaActivity.cash = true;
                        startActivity(i);
                    } else if (selected == 2) {
                        Singleton.getInstance().solicitarReservaActivity.cash = false;
                        // Launch Payment

                        if (!Singleton.getInstance().cliente.getBoolean("paypal")) {

                            Log.v("DropInRequest", "token set: "+(Singleton.getInstance().userToken != null));
                            DropInRequest dropInRequest = new DropInRequest()
                                    .clientToken(Singleton.getInstance().userToken);
                            startActivityForResult(dropInRequest.getIntent(this), 1234);

                        } else {

                            i.putExtra("paypal", true);
                            startActivity(i);

                        }

                    }

                    Log.v("TAG", "Selected! "+selected);
                } else {
                    if (selected == 1) {
                        Intent intentCondiciones = new Intent(this,CondicionesTiendaActivity.class);
                        startActivityForResult(intentCondiciones,100);
                    } else if (selected == 2) {
                        Intent intentCondiciones = new Intent(this,CondicionesTiendaActivity.class);
                        startActivityForResult(intentCondiciones,101);
                    }
                }
            } else if (proceed == 1) {

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle(getString(R.string.ATENCION))
                        .setMessage(getString(R.string.FALTA_TEL))
                        .setPositiveButton(R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            } else if (proceed == 2) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle(getString(R.string.ATENCION))
                        .setMessage(getString(R.string.CART_POPUP_SELET_MET_PAGO))
                        .setPositiveButton(R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }

        }
    }

    /**
     * Sets both buttons to their neutral images first, so only the current `selected` value leaves
     * an "on" image. The pay-on-delivery icon family comes from "modosCash" the same way as in
     * onCreate.
     */
    public void updatePaymentMethodUI() {
        buttonContraEntrega.setImageResource(R.drawable.pay_cash);
        buttonAdelantado.setImageResource(R.drawable.pay_credit);

        if (Singleton.getInstance().cliente.get("modosCash") != null) {

            HashMap<String, Object> modosCash;
            modosCash = (HashMap<String, Object>) Singleton.getInstance().cliente.get("modosCash");

            int cashType = 0;

            if (CartMenuModel.getInstance().recogerEnTienda) {
                cashType = ((Number) modosCash.get("recogerEnTienda")).intValue();
            } else {
                cashType = ((Number) modosCash.get("aDomicilio")).intValue();
            }

            // Each cashType has its own "on" image. For example cashType 2 with selected 1 shows
            // pay_cash_and_credit_card_on.
            if (cashType == 0) {
                buttonContraEntrega.setImageResource(R.drawable.pay_cash);
                if (selected == 1) {
                    buttonContraEntrega.setImageResource(R.drawable.pay_cash_on);
                }
            } else if (cashType == 1) {
                buttonContraEntrega.setImageResource(R.drawable.pay_credit_card);
                if (selected == 1) {
                    buttonContraEntrega.setImageResource(R.drawable.pay_credit_card_on);
                }
            } else if (cashType == 2) {
                buttonContraEntrega.setImageResource(R.drawable.pay_cash_and_credit_card);
                if (selected == 1) {
                    buttonContraEntrega.setImageResource(R.drawable.pay_cash_and_credit_card_on);
                }
            }

            // The advance button has a single icon pair whatever the cash type.
            if (selected == 2) {
                buttonAdelantado.setImageResource(R.drawable.pay_credit_on);
            }

        } else {

            // Without "modosCash" the plain cash and credit icons are used, and only the selected
            // one is switched on.
            if (selected == 1) {
                buttonContraEntrega.setImageResource(R.drawable.pay_cash_on);
            } else if (selected == 2) {
                buttonAdelantado.setImageResource(R.drawable.pay_credit_on);
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            // Any result other than RESULT_OK, such as the user closing Drop-in, does nothing, so
            // the screen stays as it was.
            if (resultCode == Activity.RESULT_OK) {
                DropInResult result = data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);
                PaymentMethodNonce nonce = result.getPaymentMethodNonce();

                Log.v("TEST","HUH? "+nonce.getTypeLabel());

                // Conditions already accepted lead straight to the summary with the nonce.
                // Otherwise the conditions screen opens with the nonce attached, and request 10
                // continues from there.
                if (condicionesAceptadas == true) {
                    Intent i = new Intent(this,ResumenTicketActivity.class);
                    i.putExtra("tramoTitle", tramoTitle);
                    i.putExtra("modoEnvio",modoEnvio);
                    i.putExtra("paymentNonce",nonce.getNonce());
                    i.putExtra("pagoOnline",true);
                    startActivity(i);
                } else {
                    Intent intentCondiciones = new Intent(this,CondicionesTiendaActivity.class);
                    intentCondiciones.putExtra("paymentNonce",nonce.getNonce());
                    startActivityForResult(intentCondiciones,10);
                }

            }
        } else if (requestCode == 10) {
            Log.v("PAYMENTNONCE",""+(data != null && data.getStringExtra("paymentNonce") != null));
            // A missing intent or a missing "result" extra counts as not accepted.
            condicionesAceptadas = data != null && data.getBooleanExtra("result",false);

            if (condicionesAceptadas == true && data != null) {
                Intent i = new Intent(this,ResumenTicketActivity.class);
                i.putExtra("tramoTitle", tramoTitle);
                i.putExtra("modoEnvio",modoEnvio);
                // The nonce is read from the returned intent, so the summary gets one only if the
                // conditions screen sends "paymentNonce" back.
                i.putExtra("paymentNonce",data.getStringExtra("paymentNonce"));
                i.putExtra("pagoOnline",true);
                startActivity(i);
            }


        } else if (requestCode == 100) {
            if (data != null) {
                // Cash conditions: without data or with "result" false the flag stays false, and
                // the user stays here to press next again.
                condicionesAceptadas = data.getBooleanExtra("result",false);
            } else {
                condicionesAceptadas = false;
            }

            if (condicionesAceptadas == true) {
                Intent i = new Intent(this,ResumenTicketActivity.class);
                i.putExtra("tramoTitle", tramoTitle);
                i.putExtra("modoEnvio",modoEnvio);
                // The cash flag is set only on acceptance, just before the summary opens.
                Singleton.getInstance().solicitarReservaActivity.cash = true;
                startActivity(i);
            }

        } else if (requestCode == 101) {
            // Card was chosen, so cash is cleared before the answer is checked, even if the
            // conditions are then declined.
            Singleton.getInstance().solicitarReservaActivity.cash = false;

            if (data != null) {
                condicionesAceptadas = data.getBooleanExtra("result",false);
            } else {
                condicionesAceptadas = false;
            }

            if (condicionesAceptadas == true) {

                // Accepting leads to Drop-in, which comes back as request 1234. When the client's
                // "paypal" flag is set, it leads to the summary with "paypal" and "pagoOnline"
                // instead.
                if (!Singleton.getInstance().cliente.getBoolean("paypal")) {

                    Log.v("DropInRequest", "token set: "+(Singleton.getInstance().userToken != null));
                    DropInRequest dropInRequest = new DropInRequest()
                            .clientToken(Singleton.getInstance().userToken);
                    startActivityForResult(dropInRequest.getIntent(this), 1234);

                } else {

                    Intent i = new Intent(this,ResumenTicketActivity.class);
                    i.putExtra("tramoTitle", tramoTitle);
                    i.putExtra("modoEnvio",modoEnvio);
                    Singleton.getInstance().solicitarReservaActivity.cash = false;
                    i.putExtra("paypal", true);
                    i.putExtra("pagoOnline",true);
                    startActivity(i);

                }

            }
        }
    }
}
