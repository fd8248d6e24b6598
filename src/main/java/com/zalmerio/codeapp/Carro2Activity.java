/*
 * Runs a checkout step that shows the cart's article count and total, lets the user choose a
 * delivery date and hour or, when the client's modoEnvio is not 0 and delivery is to home, a
 * shipping method, and shows the delivery address on a map. onCreate wires the views and hands
 * date and hour handling to a SolicitarReservaActivity instance, which reports back through
 * completionHandler and completionHandlerAppearence. Choosing a shipping method writes gastosEnvio
 * into CartMenuModel, derives a delivery date range and copies the results into that same
 * instance. State is shared through Singleton (cliente, metodoSeleccionado, metodosEnvio,
 * arrCarrito) and CartMenuModel. The map loads through getMapAsync and then cargarMapa, which may
 * first ask for location permission or open Ubicacion1Activity and run again from
 * onActivityResult.
 */
package com.zalmerio.codeapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Carro2Activity extends FragmentActivity implements DialogInterface.OnDismissListener{

    /**
     * Set only in onMapReady, so cargarMapa depends on the map callback having fired before it
     * uses this field.
     */
    GoogleMap map;
    /**
     * The address marker added by cargarMapa; onActivityResult removes it before reloading so that
     * only one marker shows.
     */
    Marker marker;
    private MapView mapView;
    EditText fechaTxtf;
    EditText horaTxtf;
    ImageView imageViewFecha;
    ImageView imageViewHora;
    /**
     * Created once in onCreate and reused for every opening of the hour picker; onDismiss reads
     * its picker's value as an index into arrHorasDisponibles.
     */
    NumberPickerCustomPicker newFragment;
    /**
     * True once an hour has been taken from the picker; cleared when a new date is chosen and the
     * hour text is emptied, and checked by the continue button.
     */
    boolean hourHasBeenSelected = false;

    /**
     * Filled by the completionHandler's gotHours callback; until it arrives the hour field opens
     * no picker.
     */
    ArrayList<ParseObject> arrHorasDisponibles;

    /**
     * Looks up a string resource by its name at runtime, so a name stored on a server object (such
     * as a method's subtitle) can be shown in the device language.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    /**
     * Returns true only when the chosen day is not closed. A non-null dict decides by itself;
     * otherwise the entry at pos in arrDias decides. The "cerrado" value is read either as a
     * Boolean or as an int where 1 means closed, so true and 1 both close the day. A null or empty
     * arrDias gives false, and arrDias.get(pos) runs even when dict is given, so pos must be
     * within the list in both cases.
     */
    public boolean checkCorrectoAtDayOrDict(List<HashMap<String,Object>> arrDias, int pos, HashMap<String,Object> dict) {
        if (arrDias != null && arrDias.size() > 0) {
            HashMap<String, Object> dictDay = arrDias.get(pos);
            boolean isCerrado = false;

            if (dict != null) {
                if (dict.get("cerrado") instanceof Boolean) {
                    isCerrado = (Boolean) dict.get("cerrado");
                }
                else {
                    if ((int) dict.get("cerrado") == 1)
                        isCerrado = true;
                }
            } else {

                if (dictDay.get("cerrado") instanceof Boolean) {
                    isCerrado = (Boolean) dictDay.get("cerrado");
                }
                else {
                    if ((int) dictDay.get("cerrado") == 1)
                        isCerrado = true;
                }
            }
            if (!isCerrado) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the shared shipping method on leaving, then recomputes the cart so a shipping cost
     * added here does not linger in CartMenuModel.
     */
    protected void onDestroy() {
        super.onDestroy();

        Singleton.getInstance().metodoSeleccionado = null;
        CartMenuModel.updateCart();
    }

    /**
     * Created in onCreate after the shipping-method listener is registered; the listener only runs
     * on a later tap, by which time this field is set.
     */
    SolicitarReservaActivity solicitarReservaActivity;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.activity_carro2);

        // Registers this activity in the Singleton so code elsewhere can reach it.
        Singleton.getInstance().carro2Activity = this;

        // permitAll lifts StrictMode checks for the main thread, so disk or network calls made on
        // the UI thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ImageView imageViewRecoger = (ImageView)findViewById(R.id.imageView193);
        imageViewFecha = (ImageView) findViewById(R.id.imageView197);
        imageViewHora = (ImageView) findViewById(R.id.imageView200);

        Typeface font1 = Typeface.createFromAsset(getAssets(), "Rubrik-Regular.otf");
        Typeface font2 = Typeface.createFromAsset(getAssets(), "LeagueGothic-Regular.otf");

        TextView textView2 = (TextView)findViewById(R.id.textView2);
        TextView  textView3 = (TextView)findViewById(R.id.textView3);
        TextView  textView4 = (TextView)findViewById(R.id.textView4);

        TextView textViewEntrega = (TextView)findViewById(R.id.textView206);
        textViewEntrega.setTypeface(font1);
        textViewEntrega.setTextSize(14);

        // Labels the delivery line by the cart's current pickup flag.
        if (CartMenuModel.getInstance().recogerEnTienda) {
            textViewEntrega.setText(getString(R.string.CART_RECOGER_TIENDA));
        } else {
            textViewEntrega.setText(getString(R.string.CART_DOMICILIO));
        }

        TextView  textViewArticulos = (TextView)findViewById(R.id.textView5);
        TextView  textViewTotal = (TextView)findViewById(R.id.textView6);

        textView2.setTypeface(font1);
        textView3.setTypeface(font1);
        textView4.setTypeface(font1);

        textViewArticulos.setTypeface(font2);
        textViewTotal.setTypeface(font2);

        textViewArticulos.setTextSize(24);
        textViewTotal.setTextSize(24);

        TextView textViewDireccion = (TextView)findViewById(R.id.textView198);
        textViewDireccion.setTypeface(font1);

        // For store pickup the address shown is the client's own address; home delivery fills this
        // view later in cargarMapa.
        if (CartMenuModel.getInstance().recogerEnTienda) {
            textViewDireccion.setText(Singleton.getInstance().cliente.getString("direccion"));
        }

        RelativeLayout relativeLayout26 = (RelativeLayout) (findViewById(R.id.relativeLayout24)).findViewById(R.id.relativeLayout26);
        ListView listViewMetodos = (ListView) (findViewById(R.id.relativeLayout24)).findViewById(R.id.listViewMetodos);

        // A modoEnvio of 0 keeps the plain date-and-hour layout and hides the method list. Any
        // other value lets home delivery pick from the metodosEnvio list instead.
        if (Singleton.getInstance().cliente.getInt("modoEnvio") == 0) {
            relativeLayout26.setVisibility(View.VISIBLE);
            listViewMetodos.setVisibility(View.GONE);
        } else {

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            // Get the screen's density scale
            final float scale = metrics.density;
            // Convert the dps to pixels, based on density scale
            int pixels = (int) (60 * scale + 0.5f);

            // Fixes the delivery label at 60 dp, rounded to pixels; at density 2.0 that is 120.5,
            // cast down to 120 pixels.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
            textViewEntrega.setLayoutParams(params);

            if (CartMenuModel.getInstance().recogerEnTienda) {
                relativeLayout26.setVisibility(View.VISIBLE);
                listViewMetodos.setVisibility(View.GONE);
            } else {
                relativeLayout26.setVisibility(View.INVISIBLE);
                listViewMetodos.setVisibility(View.VISIBLE);

                listViewMetodos.setAdapter(new AdapterMetodoEnvio(this, Singleton.getInstance().metodosEnvio));
                listViewMetodos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Runs when the user taps a shipping method. It recomputes the shipping cost,
                    // works out a delivery date or range from the method's min and max, shows it
                    // with the new total, and stores everything in solicitarReservaActivity for
                    // later steps.
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        view.setSelected(true);

                        // A tap on the method that is already selected returns before any
                        // recalculation, so repeated taps leave the cost and dates as they are.
                        if (!(Singleton.getInstance().metodoSeleccionado != null && Singleton.getInstance().metodoSeleccionado.getObjectId().equals(Singleton.getInstance().metodosEnvio.get(position).getObjectId()))) {
                            Singleton.getInstance().metodoSeleccionado = Singleton.getInstance().metodosEnvio.get(position);
                        } else {
                            return;
                        }

                        // The starting cost is gastosEnvioBackup, so each new choice is built from
                        // that value rather than from the cost of the method chosen before.
                        double addon = CartMenuModel.getInstance().gastosEnvioBackup;

                        // Hay gastos de envio gratis?
                        // With a method now chosen, updateCart adds the current shipping once, so
                        // taking it off leaves the articles' total.
                        if ((CartMenuModel.updateCart() - CartMenuModel.getInstance().gastosEnvio) > Singleton.getInstance().cliente.getDouble("gastosEnvioGratis") && Singleton.getInstance().cliente.getDouble("gastosEnvioGratis") != 0) {
                            // Puesto con envio economico?
                            if (Singleton.getInstance().metodoSeleccionado.getString("title").equals("envioEconomico")) {
                                // Example with gastosEnvioBackup 3, extraCost 2 and a
                                // gastosEnvioGratis of 30: with articles worth 40, envioEconomico
                                // costs 0 and any other method costs 2; with articles worth 20 the
                                // cost is 3 + 2 = 5. A gastosEnvioGratis of 0 always takes the
                                // paid branch.
                                addon = 0;
                            } else {
                                addon = Singleton.getInstance().metodoSeleccionado.getDouble("extraCost");
                            }
                        } else {
                            // Denegado envio gratis
                            addon = addon + Singleton.getInstance().metodoSeleccionado.getDouble("extraCost");
                        }

                        // updateCart reads this value, so the totals computed below include the
                        // new shipping cost.
                        CartMenuModel.getInstance().gastosEnvio = addon;

                        // Converts the method's max, and its min when above 0, into hours; a title
                        // of "dias" means days and is multiplied by 24. Example: min 1 "dias" and
                        // max 3 "dias" give hoursMin 24 and hours 72. A min of 0 leaves hoursMin
                        // 0, which later selects the single-date text.
                        int hours = 0;
                        int hoursMin = 0;
                        if (Singleton.getInstance().metodoSeleccionado.getInt("min") > 0) {
                            if (Singleton.getInstance().metodoSeleccionado.getString("minTitle").equals("dias")) {
                                hoursMin = Singleton.getInstance().metodoSeleccionado.getInt("min") * 24;
                            } else {
                                hoursMin = Singleton.getInstance().metodoSeleccionado.getInt("min");
                            }
                            if (Singleton.getInstance().metodoSeleccionado.getString("maxTitle").equals("dias")) {
                                hours = Singleton.getInstance().metodoSeleccionado.getInt("max") * 24;
                            } else {
                                hours = Singleton.getInstance().metodoSeleccionado.getInt("max");
                            }

                        } else {
                            if (Singleton.getInstance().metodoSeleccionado.getString("maxTitle").equals("dias")) {
                                hours = Singleton.getInstance().metodoSeleccionado.getInt("max") * 24;
                            } else {
                                hours = Singleton.getInstance().metodoSeleccionado.getInt("max");
                            }
                        }

                        Log.v("DateToCheck", "hours: " + hours);
                        Log.v("DateToCheck", "hoursMin: " + hoursMin);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        int i = 0;
                        int count = 0;
                        int countMin = 0;
                        // Walks forward one calendar day per pass, starting with today itself. i
                        // grows by 24 only on days that pass both availableAtDate and the method's
                        // weekday check, so the loop ends once enough open days have been found,
                        // or after a year of days when the method or the shop never opens. count
                        // counts every day visited, closed ones included. Example:
                        // max 2 "dias" gives hours 48. If today is open, tomorrow closed and the
                        // day after open, the loop makes three passes and count is 3.
                        while(i < hours && count < 365) {
                            if (count > 0) {
                                cal.add(Calendar.HOUR, 24);
                            }
                            Date date = cal.getTime();
                            Log.v("DateToCheck", SimpleDateFormat.getDateInstance().format(date));
                            count++;

                            // countMin counts the days visited while the open days found are still
                            // short of hoursMin, so it marks where the range starts.
                            if (i < hoursMin) {
                                countMin++;
                            }

                            // A day counts only if it passes both the shop's availableAtDate check
                            // for the client and the method's own weekday table in arrDias.
                            if (Singleton.getInstance().availableAtDate(Singleton.getInstance().cliente, date, true)) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                calendar.add(Calendar.HOUR, 24);
                                // Takes the weekday of the day after date and maps Calendar's
                                // Sunday=1 to Saturday=7 onto 0 for Monday through 6 for Sunday;
                                // Sunday gives -1, which is set to 6.
                                int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                                if (weekday < 0) {
                                    weekday = 6;
                                }
                                boolean isOpenAtDay = checkCorrectoAtDayOrDict((List<HashMap<String,Object>>) Singleton.getInstance().metodoSeleccionado.get("arrDias"), weekday, null);
                                if (isOpenAtDay) {
                                    i += 24;
                                }
                            }
                        }

                        // Both ends are counted from now in whole days of 24 hours. Example with
                        // hoursMin 24, hours 48 and every day open: the first pass makes countMin
                        // 1 and i 24, the second makes i 48 and ends the loop with count 2, so the
                        // range runs from tomorrow to the day after.
                        Calendar calMin = Calendar.getInstance();
                        calMin.setTime(new Date());
                        calMin.add(Calendar.HOUR, countMin * 24);
                        Date dateMin = calMin.getTime();

                        Calendar calMax = Calendar.getInstance();
                        calMax.setTime(new Date());
                        calMax.add(Calendar.HOUR, count * 24);
                        Date date = calMax.getTime();
                        
                        // No locale is passed, so weekday and month names follow the device's
                        // default locale; the first pattern gives full weekday, day and month, the
                        // second only weekday and day.
                        SimpleDateFormat format = new SimpleDateFormat("EEEE dd MMMM");
                        SimpleDateFormat format2 = new SimpleDateFormat("EEEE dd");

                        // Builds Resources with a Spanish locale on a copy of the configuration,
                        // so the admin-facing text uses the Spanish string whatever the device
                        // language. The user-facing text comes from the normal resources.
                        Configuration conf;
                        Locale locale = new Locale("es");
                        conf = new Configuration(getResources().getConfiguration());
                        conf.locale = locale;
                        Resources customResources = createConfigurationContext(conf).getResources();

                        String packageName = getPackageName();
                        // The identifier is resolved with the default resources and then read from
                        // the Spanish ones; both share the same resource ids, so one lookup serves
                        // both texts.
                        int resId = getResources().getIdentifier(Singleton.getInstance().metodoSeleccionado.getString("subtitle"), "string", packageName);

                        String entregaTxt, entregaAdminTxt;
                        String entregaAdminCustomName = customResources.getString(resId);

                        // A min of 0 gives one date joined with " el "; otherwise the text gives a
                        // range joined with " del " and " al ", where the start omits the month.
                        if (hoursMin == 0)
                        {
                            entregaTxt = getStringResourceByName(Singleton.getInstance().metodoSeleccionado.getString("subtitle")) + " el " + format.format(date);
                            entregaAdminTxt = entregaAdminCustomName + " el " + format.format(date);
                        } else {

                            entregaTxt = getStringResourceByName(Singleton.getInstance().metodoSeleccionado.getString("subtitle")) + " del " + format2.format(dateMin) + " al " + format.format(date);

                            entregaAdminTxt = entregaAdminCustomName + " del " + format2.format(dateMin) + " al " + format.format(date);
                        }

                        textViewEntrega.setText(entregaTxt);
                        if (Singleton.getInstance().metodoSeleccionado != null) {
                            textViewTotal.setTextColor(Color.parseColor("#fffc00"));
                        }

                        // localeIdentifier is read as language in characters 0 to 2 and country in
                        // 3 to 5, as in "es_ES", so it must have at least five characters. A
                        // missing value, or Galician for Spain, falls back to es_ES for currency
                        // formatting.
                        String localId = Singleton.getInstance().cliente.getString("localeIdentifier");
                        if (localId == null)
                            localId = "es_ES";
                        else if (localId.substring(0,2).equals("gl") && localId.substring(3,5).equals("ES"))
                            localId = "es_ES";

                        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale(localId.substring(0,2), localId.substring(3,5)));
                        // Shows the total from updateCart, which now includes the shipping cost
                        // stored above.
                        textViewTotal.setText(numberFormat.format(CartMenuModel.updateCart()));

                        Log.v("NumberFormat: ", "Format number: " + CartMenuModel.getInstance().precioTotal);
                        Log.v("NumberFormat: ", "Format: " + numberFormat.format(CartMenuModel.getInstance().precioTotal));

                        // Hands the delivery texts, the end date and the method to the booking
                        // helper; the next checkout step reads them from Singleton once the
                        // continue button stores this instance there.
                        solicitarReservaActivity.titleEntrega = textViewEntrega.getText().toString();
                        solicitarReservaActivity.titleEntregaAdmin = entregaAdminTxt;
                        solicitarReservaActivity.selectedDate = date;
                        solicitarReservaActivity.metodoSeleccionado = Singleton.getInstance().metodoSeleccionado;
                    }
                });
            }
        }

        // Initial total, shown before any shipping method is chosen, built from precioTotal with
        // the same locale rules as the method listener.
        String localId = Singleton.getInstance().cliente.getString("localeIdentifier");
        if (localId == null)
            localId = "es_ES";
        else if (localId.substring(0,2).equals("gl") && localId.substring(3,5).equals("ES"))
            localId = "es_ES";

        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale(localId.substring(0,2), localId.substring(3,5)));
        textViewTotal.setText(numberFormat.format(CartMenuModel.getInstance().precioTotal));
        Log.v("NumberFormat: ", "Format number: " + CartMenuModel.getInstance().precioTotal);
        Log.v("NumberFormat: ", "Format: " + numberFormat.format(CartMenuModel.getInstance().precioTotal));

        textViewArticulos.setText(""+CartMenuModel.getInstance().countTotal);

        // SolicitarReservaActivity is used here as a plain helper object rather than as a started
        // activity; it gets this activity as its context before startUp runs.
        solicitarReservaActivity = new SolicitarReservaActivity();
        solicitarReservaActivity.selfContext = this;
        solicitarReservaActivity.startUp();

        if (CartMenuModel.getInstance().recogerEnTienda) {
            imageViewRecoger.setVisibility(View.VISIBLE);
        } else {
            imageViewRecoger.setVisibility(View.INVISIBLE);
        }

        fechaTxtf = (EditText)findViewById(R.id.editText74);
        horaTxtf = (EditText)findViewById(R.id.editText75);

        fechaTxtf.setTypeface(font2);
        horaTxtf.setTypeface(font2);

        fechaTxtf.setTextSize(24);
        horaTxtf.setTextSize(24);

        // The date field is assigned after startUp, so the helper only has it for calls that come
        // later, such as date selection.
        solicitarReservaActivity.fechaTxtf = fechaTxtf;

        // The client's "supertramo" flag is passed on as superTramo, and tienda is set to true
        // before any date or hour requests are made.
        solicitarReservaActivity.superTramo = Singleton.getInstance().getCliente().getBoolean("supertramo");
        solicitarReservaActivity.tienda = true;

        // When a date is picked, the date icon and text change colour, and an hour chosen earlier
        // is wiped. The continue button then finds the hour text empty, resets hourHasBeenSelected
        // and asks for a new hour.
        solicitarReservaActivity.completionHandlerAppearence = new CompletionHandlerAppearence() {
            @Override
            public void dateSelected() {
                imageViewFecha.setImageResource(R.drawable.calendar01b_circle);
                fechaTxtf.setTextColor(Color.parseColor("#98bf37"));

                if (hourHasBeenSelected) {
                    horaTxtf.setText("");
                }
            }
        };
        // Only gotHours does work: it keeps the hour list that the picker and onDismiss use. The
        // other two callbacks are left empty.
        solicitarReservaActivity.completionHandler = new CompletionHandler() {
            @Override
            public void gotHours(ArrayList arrHoras) {
                arrHorasDisponibles = arrHoras;
            }
            @Override
            public void didSelectHour(Date date) {

            }
            @Override
            public void handle(HashMap map) {

            }
        };

        final Button button = (Button) findViewById(R.id.button59);
        button.setTypeface(font1);

        // Without a saved "geo" location the button opens the location screen. Otherwise it moves
        // on to Carro3Activity when a date and an hour have been chosen, or when modoEnvio is 1
        // with home delivery and a shipping method is set. In all other cases it shows an alert.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (ParseUser.getCurrentUser().get("geo") == null) {
                    Intent ubicacionIntent = new Intent(Carro2Activity.this, Ubicacion1Activity.class);
                    ubicacionIntent.putExtra("buying", true);
                    startActivityForResult(ubicacionIntent, 870);

                } else {
                    // An empty hour text means no usable hour, whatever the flag says, for example
                    // after a new date cleared it.
                    if (horaTxtf.getText() == null || horaTxtf.getText().toString().length() == 0) {
                        hourHasBeenSelected = false;
                    }

                    if (((solicitarReservaActivity != null && solicitarReservaActivity.selectedDate != null) && hourHasBeenSelected) || (Singleton.getInstance().cliente.getInt("modoEnvio") == 1 && CartMenuModel.getInstance().recogerEnTienda == false && Singleton.getInstance().metodoSeleccionado != null)) {
                        Singleton.getInstance().solicitarReservaActivity = solicitarReservaActivity;
                        Intent myIntent = new Intent(Carro2Activity.this, Carro3Activity.class);
                        // The hour text and the shown address go with the intent, and modoEnvio 1
                        // is added only for the shipping-method route, so the next screen can tell
                        // the two routes apart.
                        myIntent.putExtra("tramoTitle", horaTxtf.getText().toString());
                        myIntent.putExtra("direccionStr", textViewDireccion.getText().toString());

                        if (Singleton.getInstance().cliente.getInt("modoEnvio") == 1 && CartMenuModel.getInstance().recogerEnTienda == false && Singleton.getInstance().metodoSeleccionado != null) {
                            myIntent.putExtra("modoEnvio", 1);
                        }
                        Carro2Activity.this.startActivity(myIntent);
                    } else {
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(Carro2Activity.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(Carro2Activity.this);
                        }

                        String msg = getString(R.string.CART_POPUP_MSG_SELECT);
                        // The general "select" message is replaced when the method-based route is
                        // active but no shipping method has been chosen yet.
                        if (Singleton.getInstance().cliente.getInt("modoEnvio") == 1 && CartMenuModel.getInstance().recogerEnTienda == false && Singleton.getInstance().metodoSeleccionado == null) {
                            msg = getString(R.string.CART_POPUP_MSG_SELECT_AMAZON);
                        }
                        builder.setTitle(getString(R.string.ATENCION))
                                .setMessage(msg)
                                .setPositiveButton(R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            }
        });

        newFragment = new NumberPickerCustomPicker();

        // TYPE_NULL keeps the soft keyboard from opening, so tapping or focusing the field only
        // opens the hour picker.
        horaTxtf.setInputType(InputType.TYPE_NULL);
        // Click and focus both open the picker, so the first tap, which may only give focus,
        // already shows it; nothing opens until the available hours have arrived.
        horaTxtf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (arrHorasDisponibles != null) {
                    newFragment.ctxt = Carro2Activity.this;
                    newFragment.data = arrHorasDisponibles;
                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        });

        horaTxtf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && arrHorasDisponibles != null) {
                    newFragment.ctxt = Carro2Activity.this;
                    newFragment.data = arrHorasDisponibles;
                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        });

        solicitarReservaActivity.horaTxtf = horaTxtf;

        // Indexes cart lines by product object id plus atributosID when present, so one product
        // with different attributes gets separate entries; lines with the same key keep only the
        // last one. The map must be in Singleton before multicheckinUpdateWithAddition runs.
        HashMap<String,Object> multiseleccionDict = new HashMap<String,Object>();
        for (HashMap<String, Object> dict : Singleton.getInstance().arrCarrito) {
            String key = ((ParseObject) dict.get("obj")).getObjectId();
            if (dict.get("atributosID") != null) {
                key = key.concat((String) dict.get("atributosID"));
            }
            multiseleccionDict.put(key, dict);
        }
        Log.v("ArrCarrito", "arrCarrito: " + Singleton.getInstance().arrCarrito.size());
        Singleton.getInstance().multiseleccionDict = multiseleccionDict;
        solicitarReservaActivity.multicheckinUpdateWithAddition(false);

        fechaTxtf.setInputType(InputType.TYPE_NULL);
        // Both click and focus ask the booking helper to check dates for the current month,
        // starting from today's year and month.
        fechaTxtf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                solicitarReservaActivity.checkDatesForMonth(year, month);
            }
        });

        fechaTxtf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    solicitarReservaActivity.checkDatesForMonth(year, month);
                }
            }
        });

        // The map is set up only when Play services are available; checkPlayServices has already
        // shown an alert otherwise.
        if (checkPlayServices()) {

            Log.v("HEY", "Google map services :D");

            SupportMapFragment fragment = (SupportMapFragment)
                    getSupportFragmentManager().findFragmentById(R.id.map6);

            try {
                Log.v("Tag", "Getting map");
                // The map arrives asynchronously, so cargarMapa is called from this callback
                // rather than straight from onCreate. A missing map fragment makes the call throw
                // NullPointerException, which is caught and logged.
                fragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                        Log.v("tag", "Got the map, " + map);

                        // No action on map clicks until cargarMapa sets one
                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override public void onMapClick(LatLng point) {
                            }
                        });

                        cargarMapa();
                    }
                });
            } catch (NullPointerException e) {
                Log.v("NullP", "EXCEPTION");
                e.printStackTrace();
            }
        } else {
            Log.v("HEY","No google map services :D");
        }
    }

    /**
     * Only the first result is checked and the request code is not, so granting the first
     * permission of any request loads the map again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cargarMapa();
        }
    }

    /**
     * Loads the address and the map marker. On Android M and later it first asks for location
     * permission when both fine and coarse are denied, and returns; onRequestPermissionsResult
     * calls it again if the permission is granted. It needs the map from onMapReady.
     */
    public void cargarMapa() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.v("First check", "Build.VERSION.SDK_INT: 23");
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.v("Permissions", "No permissions here");
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return;
            }
        }

        // Goes on when pickup is chosen, or when the user's "geo" has a latitud and at least one
        // of latitud and longitud is non-zero. A missing or zero location opens the location
        // screen instead.
        if (ParseUser.getCurrentUser().get("geo") != null && ((HashMap<String, Object>)ParseUser.getCurrentUser().get("geo")).get("latitud") != null && (Double.valueOf("" + ((HashMap<String, Object>)ParseUser.getCurrentUser().get("geo")).get("latitud")) != 0 || Double.valueOf(""+((HashMap<String, Object>)ParseUser.getCurrentUser().get("geo")).get("longitud")) != 0) || CartMenuModel.getInstance().recogerEnTienda) {

            if (!CartMenuModel.getInstance().recogerEnTienda) {
                HashMap<String, Object> geo = (HashMap<String, Object>) ParseUser.getCurrentUser().get("geo");

                double lat = (double) geo.get("latitud");
                double lng = (double) geo.get("longitud");

                TextView textViewDireccion = (TextView) findViewById(R.id.textView198);
                // Splits the stored address at commas. Example: "Calle Mayor 5, 28001 Madrid,
                // Spain" has three parts, so part1 is "Calle Mayor 5" plus the floor, and part2
                // skips the first part and the comma and space after it, leaving "28001 Madrid,
                // Spain". Addresses with one or two parts leave part2 empty.
                String[] split = ((String) geo.get("direccion")).split(",");
                String piso = "";
                if (geo.get("piso") != null && ((String) geo.get("piso")).length() > 0) {
                    piso = (String) geo.get("piso");
                }
                String part1 = "";
                String part2 = "";

                if (split.length > 0) {
                    part1 = split[0] + " " + piso;
                }
                if (split.length > 2) {

                    String direccion = (String) geo.get("direccion");
                    int increase = 1;

                    if (direccion.length() <= split[0].length()) {
                        increase = 1;
                    } else {
                        increase = 2;
                    }

                    part2 = direccion.substring(split[0].length() + increase);
                    if (part2.substring(1).equals(" ")) {
                        part2 = part2.substring(1);
                    }
                }

                textViewDireccion.setText(part1 + " " + part2);

                // Puts a marker on the saved location and zooms the camera to level 12 there.
                marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lng))
                        .title("Mi posición"));

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12));
            } else {
                TextView textViewDireccion = (TextView) findViewById(R.id.textView198);
                textViewDireccion.setText((String) Singleton.getInstance().cliente.get("direccion"));
            }

            // Replaces the empty listener set in onMapReady; a tap on the map reopens the location
            // screen, but only for home delivery.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    if (!CartMenuModel.getInstance().recogerEnTienda) {
                        Intent ubicacionIntent = new Intent(Carro2Activity.this, Ubicacion1Activity.class);
                        ubicacionIntent.putExtra("buying", true);
                        startActivityForResult(ubicacionIntent, 870);
                    }
                }
            });

        } else {
            // Every launch of the location screen uses request code 870, so onActivityResult
            // handles all of them in one place.
            Intent ubicacionIntent = new Intent(Carro2Activity.this, Ubicacion1Activity.class);
            ubicacionIntent.putExtra("buying", true);
            startActivityForResult(ubicacionIntent, 870);
        }

    }

    /**
     * After the location screen returns, checkReparto decides whether the address can be served.
     * If it can, the old marker is removed and the map reloaded. If it cannot, a dialog offers
     * store pickup or another location, and the second option opens the location screen again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 870) {

            if (CartMenuModel.getInstance().checkReparto(this)) {

                if (marker != null) {
                    marker.remove();
                }
                cargarMapa();

            } else {

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(Carro2Activity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(Carro2Activity.this);
                }

                builder.setTitle(getString(R.string.CART_LO_SENTIMOS))
                    .setMessage(getString(R.string.CART_MSG_ZONA_NO_DISPONIBLE))
                        .setPositiveButton(R.string.CART_RECOGER_TIENDA, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The flag is set just before it is tested, so this branch always
                                // shows the pickup icon.
                                ImageView imageViewRecoger = (ImageView)findViewById(R.id.imageView193);
                                // Choosing store pickup sets the flag and updates only the pickup
                                // icon; textViewEntrega and the address text keep their current
                                // values.
                                CartMenuModel.getInstance().recogerEnTienda = true;
                                if (CartMenuModel.getInstance().recogerEnTienda) {
                                    imageViewRecoger.setVisibility(View.VISIBLE);
                                } else {
                                    imageViewRecoger.setVisibility(View.INVISIBLE);
                                }
                            }
                        })
                        .setNegativeButton(R.string.CAMBIAR_UBICACION, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent ubicacionIntent = new Intent(Carro2Activity.this, Ubicacion1Activity.class);
                                ubicacionIntent.putExtra("buying", true);
                                startActivityForResult(ubicacionIntent, 870);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    /**
     * Returns true only when Google Play services report SUCCESS; any other result shows an alert
     * and returns false.
     */
    protected boolean checkPlayServices() {
        if (this != null) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.ATENCION))
                        .setMessage(getString(R.string.SERVICIOS_NO_DISPONIBLE))
                        .show();
                return false;
            }
            return true;

        } else {
            return false;
        }
    }

    /**
     * Called when the hour picker closes. When hours exist, the picker's value is used as an index
     * into arrHorasDisponibles: the chosen hour fills the hour field, the hour icon and text
     * colour change, and hourHasBeenSelected becomes true.
     */
    public void onDismiss(DialogInterface dialog) {

        Log.v("DialogDismissed", "YEP");

        Singleton.getInstance().metodoSeleccionado = null;

        if (arrHorasDisponibles.size() > 0) {
            imageViewHora.setImageResource(R.drawable.hora01b_circle);
            horaTxtf.setTextColor(Color.parseColor("#98bf37"));
            horaTxtf.setText("" + String.valueOf(arrHorasDisponibles.get(newFragment.picker.getValue())));
            hourHasBeenSelected = true;
        }
    }
}
