/*
 * Renders booking ParseObjects as rows of an admin list and carries out the admin actions on them.
 * getView picks one of two layouts per row from the "tiendaCarro" flag: getCarroRowView builds a
 * cart order and getRowView builds a booking. Buttons on each row confirm, reject, thank, check in
 * or advance the delivery state. Each action writes the ParseObject with saveInBackground, may
 * create or delete "Notification" objects, and ends in the four-argument sendPushToUser, which
 * posts a OneSignal notification. Images come first from a private "imageDir" cache, with a
 * download through ImageLoader that is written back to it. The static context field is shared by
 * every instance.
 */
package com.zalmerio.codeapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.onesignal.OneSignal;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class AdapterAdminReservas extends ArrayAdapter<ParseObject> {
    /**
     * The same list handed to ArrayAdapter's constructor, so the adapter's count and this field
     * agree; setCheckin indexes it with the position stored in a slot's tag.
     */
    private final List<ParseObject> values;
    /**
     * Static, so every instance of the adapter reads whichever context the most recently
     * constructed instance stored; row builders, dialogs, resource lookups and the image cache all
     * go through it.
     */
    private static Context context;
    /**
     * Owning fragment, used for getActivity() when confirming or thanking, for its reservas list
     * when rejecting, and for its adapter when a checkin is granted.
     */
    private AdminReservasFragment fragment;
    /**
     * When true, getRowView hides the whole confirm/reject/thanks bar (linearLay) of booking rows;
     * cart rows ignore it.
     */
    boolean hideButtons = false;
    /**
     * ParseUsers keyed by objectId, looked up with a booking's "userId" to show the profile
     * picture; a missing key falls back to a placeholder image.
     */
    private HashMap<String, ParseUser> usuariosDict;

    /**
     * The row layout passed to super is only a default; getView inflates its own layout for every
     * row.
     */
    public AdapterAdminReservas(Context context, List<ParseObject> values, AdminReservasFragment fragment, boolean hideButtons, HashMap<String, ParseUser> usuariosDict) {
        super(context, R.layout.row_admin_reservas, values);
        this.context = context;
        this.values = values;
        this.fragment = fragment;
        this.hideButtons = hideButtons;
        this.usuariosDict = usuariosDict;
        Log.v("tag", "usuariosDict adapter"+usuariosDict);
    }

    /**
     * Shorthand for message types that need no delivery state; passes state 0, which only message
     * type 4 reads.
     */
    public void sendPushToUser(String userId, int messageType) {
        sendPushToUser(userId, messageType, 0);

    }

    /**
     * Copies the current Configuration before setting the locale so the context's own
     * configuration is left unchanged, then builds a configuration context whose Resources resolve
     * strings in that locale. sendPushToUser calls it three times to fetch one string id in ca, en
     * and es.
     */
    @NonNull
    Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }


    /**
     * Adds isMiniBooking = false and forwards to the full overload, where the message is built and
     * sent.
     */
    public void sendPushToUser(String userId, int messageType, int estadoRecepcion) {
        sendPushToUser(userId, messageType, false, estadoRecepcion);
    }

    /**
     * Builds the value for the "en" key of the push's contents as a ready JSON fragment, including
     * its quotes. Types 0–3 are fixed texts; type 4 is a delivery-state text in three languages;
     * any other type gives null. The user's OneSignal player id is then looked up asynchronously,
     * so the push leaves after this method returns.
     */
    public void sendPushToUser(String userId, int messageType, boolean isMiniBooking, int estadoRecepcion) {
        String msg;
        if (messageType == 0) {
            // The surrounding escaped quotes make each text a JSON string literal, because it is
            // pasted unquoted after "en": in the payload.
            msg = "\"Su reserva ha sido aceptada. Hasta ahora!\"";
        } else if (messageType == 1)  {
            msg = "\"Su solicitud no ha podido ser aceptada por motivos de disponibilidad. Si necesita más información rogamos se ponga en contacto con nosotros.\"";
        } else if (messageType==2) {
            msg = "\"Gracias por su visita! Puede ayudarnos a mejorar dejando su opinion en nuestro cuestionario. Muchas Gracias.\"";
            // With the cart mode on, the same thanks text is sent with "visita" replaced by
            // "pedido".
            if (Singleton.getInstance().carroCompra){
                msg = "\"Gracias por su visita! Puede ayudarnos a mejorar dejando su opinion en nuestro cuestionario. Muchas Gracias.\"" .replace("visita","pedido");
            }
        } else if (messageType==3) {
            msg = "\"¡Enhorabuena! ¡Acabas de recibir un checkin!\"";
        }else if (messageType==4) {
            //Estados de recepcion
            int stringID = 0;
            String enStr ="";
            String caStr ="";
            String esStr ="";

            // Delivery states 1, 2 and 3 pick the preparing, in-delivery and delivered strings;
            // updateEstadoPedido passes the new estadoEnvio here.
            if(estadoRecepcion==1){//En preparacion
                stringID = R.string.MSG_PEDIDO_PREPARACION;
            } else if(estadoRecepcion==2){//En reparto
                stringID = R.string.MSG_PEDIDO_EN_REPARTO;
            } else if(estadoRecepcion==3){//Entregado
                stringID = R.string.MSG_PEDIDO_ENTREGADO;
            }
            // The ca and es parts carry their own keys, while the en part has none because it
            // follows the "en": already written in the payload template.
            caStr+= "\"ca\": \"" + getLocalizedResources(context, new Locale("ca", "ES")).getString(stringID) + "\"";
            enStr+= "\"" + getLocalizedResources(context, new Locale("en", "US")).getString(stringID) + "\"";
            esStr+= "\"es\": \"" + getLocalizedResources(context, new Locale("es", "ES")).getString(stringID) + "\"";

            // Example: with English "Delivered" and matching ca/es texts, contents becomes {"en":
            // "Delivered","ca": "...","es": "..."}, a valid three-language object.
            msg = enStr+","+caStr+","+esStr;
        } else {
            msg = null;

        }
        // The callback below can only capture an effectively final value, so msg is copied once
        // all branches have assigned it.
        final String finalMsg = msg;
        // The push is addressed by the stored "playerid" of the user with this objectId, so one
        // query per push is needed.
        ParseQuery<ParseUser> userquery = ParseUser.getQuery();
        userquery.whereEqualTo("objectId", userId);
        userquery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                // No push when the query fails or the user is gone. The stored "playerid" is
                // inserted as-is into the JSON array, so it must already be a valid JSON array
                // element.
                if (e != null || list.isEmpty()) {
                    return;
                }
                // The request body is assembled by string concatenation: app id from resources,
                // the single player id, the contents built above and an iOS badge that is
                // increased by 1.
                final String str = "{\n" +
                        "  \"app_id\": \"" +context.getString(R.string.ONESIGNAL_API) +"\",\n" +
                        "  \"include_player_ids\": [" +list.get(0).getString("playerid") +"],\n" +
                        "  \"contents\": {\"en\": " + finalMsg + "},\n" +
                        "  \"ios_badgeType\": 'Increase',\n" +
                        "  \"ios_badgeCount\": 1\n" +
                        "}";
                Log.v("tag", "Push 4 | " + str);
                // Success and failure responses are only logged; no retry or UI feedback follows.
                OneSignal.postNotification(str, new OneSignal.PostNotificationResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Log.v("Success", "Push 5: " + response.toString());
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.v("Failure", "Push 5: " + response.toString());
                    }

                });



            }
        });
    }




    /**
     * Inflates a new row on every call without using convertView, so each builder starts from the
     * layout's defaults and must set every view it depends on.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        ParseObject reserva = values.get(position);

        // Cart orders marked "tiendaCarro" get the cart layout; everything else uses the booking
        // layout.
        if (reserva.getBoolean("tiendaCarro")) {
            rowView = inflater.inflate(R.layout.row_mis_reservas_carro, parent, false);
            return getCarroRowView(rowView, reserva, inflater, position);

        } else{
            rowView = inflater.inflate(R.layout.row_admin_reservas, parent, false);
            return getRowView(rowView, reserva, inflater, position);

        }
    }




    /**
     * Fills a cart-order row: collapsible content, customer data, delivery mode and status icons,
     * product list with totals in the client's currency, address, payment method, notes and
     * call/map buttons. Reads the ParseObject's fields directly, and writes to it only when the
     * bar is tapped or a status icon advances the state.
     */
    public View getCarroRowView(final View rowView, final ParseObject obj, LayoutInflater inflater, int position) {

        LinearLayout layoutBar = (LinearLayout) rowView.findViewById(R.id.linearLayout28);

        final RelativeLayout relativeLayoutContent = (RelativeLayout) rowView.findViewById(R.id.relativeContent);

        // Tapping the bar flips the visibility flag and saves it. "tienda" orders use
        // "visibleUser" (true shows the content) and others use "hiddenUser" (true hides it), so
        // the two flags have opposite meanings. The flag is read back after put, so the view
        // follows the new value before the background save ends.
        layoutBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (obj.getBoolean("tienda")) {
                    obj.put("visibleUser", !obj.getBoolean("visibleUser"));
                    obj.saveInBackground();
                    if (obj.getBoolean("visibleUser"))
                        relativeLayoutContent.setVisibility(View.VISIBLE);
                    else
                        relativeLayoutContent.setVisibility(View.GONE);
                } else {
                    obj.put("hiddenUser", !obj.getBoolean("hiddenUser"));
                    obj.saveInBackground();
                    if (!obj.getBoolean("hiddenUser"))
                        relativeLayoutContent.setVisibility(View.VISIBLE);
                    else
                        relativeLayoutContent.setVisibility(View.GONE);
                }
            }
        });

        // Same rule as the click handler, applied to the stored value when the row is built; also
        // passed on to AdapterProductosCelda.
        boolean mostrar;

        if (obj.getBoolean("tienda")) {
            mostrar = obj.getBoolean("visibleUser");
        } else {
            mostrar = !obj.getBoolean("hiddenUser");
        }

        if (mostrar)
            relativeLayoutContent.setVisibility(View.VISIBLE);
        else
            relativeLayoutContent.setVisibility(View.GONE);
        TextView textoTotalPedido = (TextView) rowView.findViewById(R.id.textView276);
        TextView textoHorasRestantes = (TextView) rowView.findViewById(R.id.textView277);
        TextView textoMinRestantes = (TextView) rowView.findViewById(R.id.textView278);
        TextView textoMinutos = (TextView) rowView.findViewById(R.id.textView279);
        TextView txtFechaReserva = (TextView) rowView.findViewById(R.id.textView236);
        TextView txtNumPedido = (TextView) rowView.findViewById(R.id.textView235);
        TextView txtPrecioTotal = (TextView) rowView.findViewById(R.id.textView232);



        //Rellenar datos.
        HashMap<String, String> userData = (HashMap<String, String>) obj.get("userData");
        // The name and phone come from the order's "userData" map; the same map supplies the
        // number dialled by the call button.
        final TextView txtName = (TextView) rowView.findViewById(R.id.textView252);
        TextView txtTelefono = (TextView) rowView.findViewById(R.id.textView256);

        txtName.setText(userData.get("nombre"));
        txtTelefono.setText(userData.get("telefono"));
        // No locale or time zone is given, so dates are formatted in the device's default zone,
        // e.g. 25/12/2023-style "dd/MM/yyyy".
        SimpleDateFormat stf = new SimpleDateFormat("dd/MM/yyyy");


        txtFechaReserva.setText(stf.format(obj.getDate("fecha")) + "");
        txtNumPedido.setText(obj.getString("numeroPedido") + "");
        // Left blank until AdapterProductosCelda reports the product total through the handler
        // below.
        txtPrecioTotal.setText("");


        //Estados.


        RelativeLayout layoutEstados = (RelativeLayout) rowView.findViewById(R.id.relativeEstado);


        // The status bar is shown only for orders that are delivered, not picked up in store.
        if (obj.getBoolean("recogerEnTienda")) {
            layoutEstados.setVisibility(View.GONE);
        } else {
            layoutEstados.setVisibility(View.VISIBLE);


        }





        //Carro
        final TextView txtTituloCarro = (TextView) rowView.findViewById(R.id.textView229);
        if (obj.getBoolean("recogerEnTienda"))
            txtTituloCarro.setText("Recogida en tienda");
        else
            txtTituloCarro.setText("Envío a domicilio");

        TextView textoVCompra = (TextView) rowView.findViewById(R.id.textView237);

        textoVCompra.setText("Num. Pedido " + obj.getString("numeroPedido") + "");

        TextView textoEnvio = (TextView) rowView.findViewById(R.id.textView238);

        String hora = "";


        // A non-empty "horaTitle" is shown instead of the plain "hora".
        if (obj.getString("horaTitle") != null && obj.getString("horaTitle").length() > 0)
            hora = obj.getString("horaTitle");
        else
            hora = obj.getString("hora");

        // Three cases: modoEnvio 1 shows the admin delivery title with the status icons; home
        // delivery shows date and time, the status icons and, in cart mode, tap-to-advance icons;
        // store pickup shows only the pickup text.
        if (obj.getInt("modoEnvio") == 1) {

            textoEnvio.setText(obj.getString("titleEntregaAdmin"));
            reloadCarroBookingStatus(rowView,obj);

        } else if (!obj.getBoolean("recogerEnTienda")) {

            textoEnvio.setText("Envío a domicilio el " + stf.format(obj.getDate("fecha")) + " " + hora);
            reloadCarroBookingStatus(rowView,obj);
            //Control total envios.
            LinearLayout layoutTotal = (LinearLayout) rowView.findViewById(R.id.linearEstados);
            final ImageView totalP1 = (ImageView) layoutTotal.findViewById(R.id.imageView219);
            final ImageView totalP2 = (ImageView) layoutTotal.findViewById(R.id.imageView220);
            final ImageView totalP3 = (ImageView) layoutTotal.findViewById(R.id.imageView221);
            final ImageView totalP4 = (ImageView) layoutTotal.findViewById(R.id.imageView222);


            // Tapping the icons advances the state only when carroCompra is set and the booking's
            // "recogerEnTienda" is false.
            if(Singleton.getInstance().carroCompra) {
                if(obj.getBoolean("recogerEnTienda")){
                }else{
                    // All four icons call the same method, so a tap on any of them advances
                    // estadoEnvio by exactly one step, whichever icon was tapped.
                    totalP1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateEstadoPedido(rowView,obj);
                        }
                    });
                    totalP2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateEstadoPedido(rowView,obj);
                        }
                    });
                    totalP3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateEstadoPedido(rowView,obj);
                        }
                    });
                    totalP4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateEstadoPedido(rowView,obj);
                        }
                    });
                }

            }

        } else if(obj.getBoolean("recogerEnTienda")){
            textoEnvio.setText("Recogida en tienda el " + stf.format(obj.getDate("fecha")) + " " + hora);
        }

        TextView txtEnvioEntregaTotal = (TextView) rowView.findViewById(R.id.textView263);
        TextView txtSubTotal = (TextView) rowView.findViewById(R.id.textView265);
        TextView txtCompraTotal = (TextView) rowView.findViewById(R.id.textView250);


        // The client's "currency" field picks the currency; empty or missing means euros.
        String wantedCurrency = Singleton.getInstance().getCliente().getString("currency");

        if (wantedCurrency == null || wantedCurrency.length() == 0)
            wantedCurrency = "€";

        // Fixed separators give amounts like 1.234,50 whatever the device language; the symbol's
        // position still follows the default locale's currency pattern.
        DecimalFormatSymbols formatSimbols = new DecimalFormatSymbols();
        formatSimbols.setDecimalSeparator(',');
        formatSimbols.setGroupingSeparator('.');


        // Only the € and $ symbols are mapped; any other value must already be an ISO 4217 code,
        // because Currency.getInstance throws IllegalArgumentException for an unknown code.
        if (wantedCurrency.equals("€"))
            wantedCurrency = "EUR";
        else if (wantedCurrency.equals("$"))
            wantedCurrency = "USD";

        Currency currency = Currency.getInstance(wantedCurrency);
        Log.v("CURRENCY OBJ", "CURRENCYOBJ: " + currency.getCurrencyCode());
        final DecimalFormat fm = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        fm.setDecimalFormatSymbols(formatSimbols);
        fm.setCurrency(currency);


        // Only a positive "gastosEnvio" is charged and shown; missing or zero shipping reads
        // "Gratis" and adds 0 to the totals.
        double gastosEnvio = 0;

        if (obj.getNumber("gastosEnvio") != null && obj.getNumber("gastosEnvio").floatValue()>0) {
            gastosEnvio = obj.getNumber("gastosEnvio").doubleValue();

            txtEnvioEntregaTotal.setText(fm.format(obj.getNumber("gastosEnvio").doubleValue()));

        } else {
            txtEnvioEntregaTotal.setText("Gratis");
        }


        ListView listViewProductos = (ListView) rowView.findViewById(R.id.listViewProductos);
        ArrayList<HashMap<String, Object>> originalLastminutes = (ArrayList<HashMap<String, Object>>) obj.<HashMap<String, Object>>getList("lastminutes");
        // A shallow copy: the row's adapter gets its own list, but the maps inside are still the
        // ParseObject's.
        ArrayList<HashMap<String, Object>> lastminutes = originalLastminutes == null ? null : new ArrayList<>(originalLastminutes);
        if (lastminutes == null) {
            lastminutes = new ArrayList<HashMap<String, Object>>();
        }



        // The handler runs later inside an anonymous class, so it needs a final copy of the
        // shipping cost.
        final double finalGastosEnvio = gastosEnvio;

        // The handler gets the product total from AdapterProductosCelda. The purchase line shows
        // it alone, while the header price and subtotal add shipping. Example: products 20,00 and
        // shipping 3,50 give 20,00 and 23,50.
        AdapterProductosCelda adapter = new AdapterProductosCelda(lastminutes, context,
                new AdapterProductosCelda.handlerPrecioTotal() {
                    @Override
                    public void handle(final double total) {
                        txtCompraTotal.setText(fm.format(total));
                        txtPrecioTotal.setText(fm.format(total + finalGastosEnvio));
                        txtSubTotal.setText(fm.format(total + finalGastosEnvio));


                    }
                }, mostrar);
        listViewProductos.setAdapter(adapter);
        // The product list's height is set from its content: 60 dp per product plus 25 dp per
        // "itemCount". Example: 3 products and itemCount 4 give 180 + 100 = 280 dp, converted to
        // pixels for the screen density.
        ViewGroup.LayoutParams params = listViewProductos.getLayoutParams();
        int numProductos = lastminutes.size();
        int sizeInProduct = numProductos * 60;
        int sizeInOpc = 25 * obj.getInt("itemCount");

        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInProduct + sizeInOpc, context.getResources().getDisplayMetrics());
        listViewProductos.setLayoutParams(params);

        // The address comes from "userGeo": its "direccion" is split on commas. The first piece,
        // followed by "piso", becomes the street line, and the rest becomes the city line.
        final HashMap<String, String> userGeo = (HashMap<String, String>) obj.get("userGeo");
        String[] direccionSplit = new String[0];
        if (userGeo != null) {
            direccionSplit = userGeo.get("direccion").split(",");
        }
        HashMap<String, String> direccion = userGeo;
        // With no "userGeo", an empty map stands in so the "piso" lookup below returns null
        // instead of failing.
        if (userGeo == null) {
            direccion = new HashMap<>();
        }

        String direccionPiso = "";
        if (direccion.get("piso") != null && direccion.get("piso").length() > 0) {
            direccionPiso = direccion.get("piso");
        }



        String direccionCalle = "";
        if (direccionSplit.length > 0) {
            direccionCalle = direccionSplit[0] + " " + direccionPiso;
        }

        String direccionCiudad = "";
        // The city line needs at least three comma pieces and takes the text after the first piece
        // and its separator. Example: "Calle Mayor 1, 28001, Madrid" splits into three; the first
        // piece has 13 characters, so substring(15) gives "28001, Madrid".
        if (direccionSplit.length > 2) {
            String text = direccion.get("direccion");

            int separator = 2;
            if (text.length() <= direccionSplit[0].length()) {
                separator = 1;
            }
            String ciudadYPostal = text.substring(direccionSplit[0].length() + separator);
            if (ciudadYPostal.substring(1).equals(" ")) {
                ciudadYPostal = ciudadYPostal.substring(1);
            }
            direccionCiudad = ciudadYPostal;

        }
        TextView txtCalle= (TextView) rowView.findViewById(R.id.textView253);
        TextView txtCiudad = (TextView) rowView.findViewById(R.id.textView254);


        txtCalle.setText(direccionCalle);
        txtCiudad.setText(direccionCiudad);


        //Formas de pago

        TextView txtFormaPago = (TextView) rowView.findViewById(R.id.textView261);

        // The payment line reads "cash": true gives the cash text, false or missing gives the card
        // text.
        if (obj.getBoolean("cash") == true)
            txtFormaPago.setText(context.getString(R.string.CART_PAGO_EN_EFECTIVO_2));
        else
            txtFormaPago.setText(context.getString(R.string.CART_TARJETA_CREDITO_2));


        //Comentarios

        TextView txtComentarios = (TextView) rowView.findViewById(R.id.textView260);
        RelativeLayout layCometarios = (RelativeLayout) rowView.findViewById(R.id.relComentarios);
        // The notes panel appears only for a non-empty "notas".
        if (obj.getString("notas") != null && obj.getString("notas").length() > 0) {
            layCometarios.setVisibility(View.VISIBLE);
            txtComentarios.setText(obj.getString("notas"));
        } else {
            layCometarios.setVisibility(View.GONE);
        }


        //Fuentes.
        Typeface typefaceCondensed = Typeface.createFromAsset(context.getAssets(), "AvenirNextLTPro-Cn.otf");
        Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), "AvenirNextCondensed-DemiBold.ttf");


        txtName.setTypeface(typefaceCondensed);
        txtNumPedido.setTypeface(typefaceBold);
        txtPrecioTotal.setTypeface(typefaceBold);
        txtTelefono.setTypeface(typefaceBold);
        txtTituloCarro.setTypeface(typefaceCondensed);
        textoVCompra.setTypeface(typefaceCondensed);
        textoEnvio.setTypeface(typefaceCondensed);
        txtCompraTotal.setTypeface(typefaceCondensed);
        txtComentarios.setTypeface(typefaceCondensed);
        txtFormaPago.setTypeface(typefaceCondensed);
        txtEnvioEntregaTotal.setTypeface(typefaceCondensed);
        txtSubTotal.setTypeface(typefaceBold);

        txtCalle.setTypeface(typefaceCondensed);
        txtCiudad.setTypeface(typefaceCondensed);
        txtFechaReserva.setTypeface(typefaceBold);
        textoTotalPedido.setTypeface(typefaceCondensed);
        textoHorasRestantes.setTypeface(typefaceCondensed);
        textoMinRestantes.setTypeface(typefaceCondensed);
        textoMinutos.setTypeface(typefaceCondensed);



        // The four countdown labels get a fixed 14 sp size after their typeface.
        textoTotalPedido.setTextSize(14);
        textoHorasRestantes.setTextSize(14);
        textoMinRestantes.setTextSize(14);
        textoMinutos.setTextSize(14);




        TextView tituloProductos = (TextView)  rowView.findViewById(R.id.textView239);
        TextView tituloDireccion = (TextView)  rowView.findViewById(R.id.textView240);
        TextView tituloFormaPago = (TextView)  rowView.findViewById(R.id.textView241);

        TextView tituloSubtotal = (TextView)  rowView.findViewById(R.id.textView249);
        TextView tituloComentarios = (TextView)  rowView.findViewById(R.id.textView262);
        TextView tituloTotal = (TextView) rowView.findViewById(R.id.textView264);
        TextView tituloEnvio = (TextView) rowView.findViewById(R.id.textView242);


        tituloProductos.setTypeface(typefaceCondensed);
        tituloDireccion.setTypeface(typefaceCondensed);
        tituloFormaPago.setTypeface(typefaceCondensed);
        tituloSubtotal.setTypeface(typefaceCondensed);
        tituloComentarios.setTypeface(typefaceCondensed);
        tituloTotal.setTypeface(typefaceBold);
        tituloEnvio.setTypeface(typefaceCondensed);

        //mapa


        Button buttonMapa = (Button) rowView.findViewById(R.id.button30);
        // Opens the customer's position in a maps app through a "geo:lat,lng?q=lat,lng(piso
        // direccion)" URI, restricted to one package. If no activity resolves the intent, nothing
        // happens.
        buttonMapa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Object latitude = ((HashMap<String, Object>) obj.get("userGeo")).get("latitud");
                Object longitude = ((HashMap<String, Object>) obj.get("userGeo")).get("longitud");

                String uriBegin = "geo:" + latitude + "," + longitude;
                String query = latitude + "," + longitude + "(" + ((HashMap<String, Object>) obj.get("userGeo")).get("piso") + " " + ((HashMap<String, Object>) obj.get("userGeo")).get("direccion") + ")";

                String uriString = uriBegin + "?q=" + query;
                Log.v("NOS VAMOS", "ADIOOOOH: " + uriString);
                Uri uri = Uri.parse(uriString);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        });


        Button buttonLlamar = (Button) rowView.findViewById(R.id.button66);
        // Asks for confirmation before dialling. ACTION_CALL needs the CALL_PHONE permission;
        // without it the handler returns silently and does not request it.
        buttonLlamar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("Atención");
                dialog.setMessage("¿Llamar al usuario?");

                dialog.setPositiveButton(R.string.LLAMAR, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + userData.get("telefono")));

                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) // El usuario no dió permiso
                            return;


                        context.startActivity(callIntent);


                    }
                });
                dialog.setNegativeButton(R.string.CANCELAR, null);
                dialog.show();



            }
        });

        return rowView;
    }

    /**
     * Advances the delivery state of a cart order. increment changes the local value at once, so
     * getInt below already reads the new state while the save runs in the background. Example: 0 →
     * 1 redraws two icons and pushes "in preparation"; 2 → 3 lights all icons, pushes "delivered"
     * and opens the thanks dialog; 3 → 4 sends no push but opens the thanks dialog again.
     */
    public void updateEstadoPedido(final View view, final ParseObject obj){
        obj.increment("estadoEnvio");
        obj.saveInBackground();
        reloadCarroBookingStatus(view,obj);
        if (obj.getInt("estadoEnvio") <=3) {
            sendPushToUser(obj.getString("userId"), 4, true,obj.getInt("estadoEnvio") );
        }

        if (obj.getInt("estadoEnvio") >=3){
            onClickGraciasAction(view,obj);
        }

    }


    /**
     * Draws estadoEnvio onto the four icons and the progress bar: 0 lights one icon (progress 2),
     * 1 lights two (35), 2 lights three (66), and 3 or 4 light all four (100). A missing value
     * counts as 0; any other value leaves the views as inflated.
     */
    public void reloadCarroBookingStatus(View view,ParseObject obj){
        LinearLayout layoutTotal = (LinearLayout) view.findViewById(R.id.linearEstados);
        ImageView totalP1 = (ImageView) layoutTotal.findViewById(R.id.imageView219);
        ImageView totalP2 = (ImageView) layoutTotal.findViewById(R.id.imageView220);
        ImageView totalP3 = (ImageView) layoutTotal.findViewById(R.id.imageView221);
        ImageView totalP4 = (ImageView) layoutTotal.findViewById(R.id.imageView222);
        ProgressBar progresoBarEnvio = (ProgressBar) view.findViewById(R.id.progressBar5);

        int estadoEnvio =0;
        if(obj.getNumber("estadoEnvio")!=null){
            estadoEnvio = obj.getNumber("estadoEnvio").intValue();
        }

        if(estadoEnvio == 0){//Pedido en espera
            totalP1.setImageResource(R.drawable.iconpedido02_on);
            totalP2.setImageResource(R.drawable.iconpedido02);
            totalP3.setImageResource(R.drawable.iconpedido02);
            totalP4.setImageResource(R.drawable.iconpedido02);
            progresoBarEnvio.setProgress(2);

        }else if(estadoEnvio == 1){//En preparacion
            totalP1.setImageResource(R.drawable.iconpedido02_on);
            totalP2.setImageResource(R.drawable.iconpedido02_on);
            totalP3.setImageResource(R.drawable.iconpedido02);
            totalP4.setImageResource(R.drawable.iconpedido02);
            progresoBarEnvio.setProgress(35);

        }else if(estadoEnvio == 2){//En reparto
            totalP1.setImageResource(R.drawable.iconpedido02_on);
            totalP2.setImageResource(R.drawable.iconpedido02_on);
            totalP3.setImageResource(R.drawable.iconpedido02_on);
            totalP4.setImageResource(R.drawable.iconpedido02);
            progresoBarEnvio.setProgress(66);
        }else if(estadoEnvio == 3 || estadoEnvio == 4){//Entregado
            totalP1.setImageResource(R.drawable.iconpedido02_on);
            totalP2.setImageResource(R.drawable.iconpedido02_on);
            totalP3.setImageResource(R.drawable.iconpedido02_on);
            totalP4.setImageResource(R.drawable.iconpedido02_on);
            progresoBarEnvio.setProgress(100);
        }
    }


    /**
     * Fills a booking row. First it lays out one slot per item in linearLayoutPromos and adds up
     * precioTotal: an offer or the "lastminutes" entries, then each "productosSeleccionados"
     * entry, then an optional shipping slot. Next it appends a total summary for shop orders. Last
     * it sets button states from "verificada" and "gracias" and wires the call, confirm, thanks,
     * reject, notes and map actions.
     */
    public View getRowView(View rowView, final ParseObject obj, LayoutInflater inflater, final int position) {

        LinearLayout linearNotas = (LinearLayout) rowView.findViewById(R.id.elLinearNotas);
        linearNotas.setVisibility(View.GONE);

        DecimalFormat decimal = new DecimalFormat("0.00");


        final TextView textViewNotas = (TextView) rowView.findViewById(R.id.textViewNotas);


        String lang = Locale.getDefault().getLanguage();


        LinearLayout linearLayout = (LinearLayout) rowView.findViewById(R.id.linearLayoutPromos);


        // A missing list is replaced by an empty one so the counts below work.
        ArrayList<HashMap<String, Object>> lastminutes = (ArrayList<HashMap<String, Object>>) obj.<HashMap<String, Object>>getList("lastminutes");

        if (lastminutes == null) {
            lastminutes = new ArrayList<HashMap<String, Object>>();
        }

        boolean lastminuteOK = (lastminutes.size() > 0);

        //Productos
        ArrayList<String> productosSeleccionados = (ArrayList<String>) obj.<String>getList("productosSeleccionados");

        if (productosSeleccionados == null) {
            productosSeleccionados = new ArrayList<String>();
        }


        // Slot counting: a "nameOferta" means one offer slot built from the object's own fields,
        // with "lastminutes" ignored. With no offer and no lastminutes, one offer slot is still
        // reserved. Otherwise there is one slot per lastminute.
        boolean ofertaOK = false;
        int numeroDeLastminutes = 0;
        numeroDeLastminutes = lastminutes.size();

        Log.v("pero buuuuuueno", "hey: " + obj.get("nameOferta"));
        if (obj.get("nameOferta") != null) {
            ofertaOK = true;
            lastminuteOK = false;
            numeroDeLastminutes = 1;
            Log.v("hey!", "lmcount1 : " + numeroDeLastminutes);

        } else if (numeroDeLastminutes == 0) {
            numeroDeLastminutes++;
            ofertaOK = true;
        }

        Log.v("hey!", "lmcount2 : " + numeroDeLastminutes);


        // The shipping slot is added only for "tienda" orders that are not picked up in store.
        int nLayoutTiendas = 1;

        if (obj.getBoolean("recogerEnTienda"))
            nLayoutTiendas = 0;
        if (!obj.getBoolean("tienda"))
            nLayoutTiendas = 0;


        // Example: no nameOferta, 2 lastminutes, 3 products and home delivery give 2 + 3 + 1 = 6
        // slots.
        int viewReq = numeroDeLastminutes + productosSeleccionados.size() + nLayoutTiendas;
        Log.v("oyeee", "view required: " + viewReq);

        int i = 0;
        double precioTotal = 0;

        int lastminuteViews = 0;

        while (i < viewReq) {
            RelativeLayout layoutNuevo;
            // An existing child at index i is reused only if it contains imageView117; anything
            // else gets a freshly inflated slot inserted at i, pushing the other child down.
            if (i < linearLayout.getChildCount()) {
                layoutNuevo = (RelativeLayout) linearLayout.getChildAt(i);


                if (layoutNuevo.findViewById(R.id.imageView117) == null) {
                    layoutNuevo = (RelativeLayout) inflater.inflate(R.layout.view_lastminute_admin, linearLayout, false);
                    layoutNuevo.setId(View.generateViewId());
                    linearLayout.addView(layoutNuevo, i, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
            } else {
                layoutNuevo = (RelativeLayout) inflater.inflate(R.layout.view_lastminute_admin, linearLayout, false);
                layoutNuevo.setId(View.generateViewId());
                linearLayout.addView(layoutNuevo, i, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }


            RoundedImageView imageView = (RoundedImageView) layoutNuevo.findViewById(R.id.imageView117);

            if (imageView != null) {
                imageView.setImageResource(R.drawable.imgnofotopack);
            }

            // setCheckin reads these tags back: the slot's tag is the row position and the gift
            // button's tag is the slot index. It reads the slot as the button's direct parent.
            layoutNuevo.setTag(position);
            ImageButton regalo = (ImageButton) layoutNuevo.findViewById(R.id.imageButton26);
            regalo.setImageResource(R.drawable.btnnone);
            regalo.setTag(i);
            TextView textViewCount = (TextView) layoutNuevo.findViewById(R.id.textView220);
            textViewCount.setText("");
            // Offer slot (index 0). "count" defaults to 1, and a value above 1 shows as "xN". The
            // price added is precio × count.
            if (ofertaOK && i == 0) {
                lastminuteViews += 1;
                TextView textView = (TextView) layoutNuevo.findViewById(R.id.textView138);


                int count = 1;
                if(obj.getInt("count")>0)
                    count=obj.getInt("count");

                if (count > 1) {
                    textViewCount.setText("x" + count + " ");
                }

                precioTotal += obj.getDouble("precio") * count;


                HashMap<String, String> nameOferta = (HashMap<String, String>) obj.get("nameOferta");

                //Mirar si el objeto ok.
                if (nameOferta != null) {
                    // The name is lowercased and followed by the unit price; a missing name or "a
                    // la carta" is replaced by the app's genericoReservas text when one is set.
                    textView.setText(getNameOferta(nameOferta));
                    textView.setText(textView.getText().toString().toLowerCase());
                    textView.setText(textView.getText().toString().toLowerCase().concat(" (" + Singleton.priceFromDouble(obj.getDouble("precio")) + ")"));
                }

                Log.v("nitalmal", "jejenitanmal");


                if (textView.getText().toString().equals("a la carta") || nameOferta == null) {
                    AppDelegate appDelegate = (AppDelegate) Singleton.getInstance().mainActivity.getApplication();
                    if (appDelegate.genericoReservas != null) {
                        textView.setText(appDelegate.genericoReservas);



                    }
                }


                // Gift and checkin display for the offer. A NullPointerException anywhere in this
                // block is caught, so the row still renders with whatever state the button
                // reached.
                try {
                    boolean isCheckin = obj.getBoolean("checkin");
                    regalo.setOnClickListener(null);
                    if (obj.getBoolean("regalo")) {
                        regalo.setImageResource(R.drawable.imgregalo);
                        regalo.setImageResource(R.drawable.imgregalo);

                        // A gift with a non-zero "precioRegalo" replaces the slot's amount: it
                        // adds precioRegalo and removes the precio × count added above. Example:
                        // precio 10, count 2, precioRegalo 5: +20, then +5 − 20, net 5.
                        if (obj.getLong("precioRegalo") != 0) {
                            String concat = " (Precio: " + Singleton.priceFromDouble(((Number) obj.get("precioRegalo")).floatValue()).replace(",00", "") + ")";


                            Log.v("Text", "concat : " + concat);
                            precioTotal += ((Number) obj.get("precioRegalo")).floatValue() - (obj.getDouble("precio") * count);
                            textView.setText(textView.getText().toString() + concat);
                            regalo.setImageResource(R.drawable.imgregalop);
                        }
                    } else if (isCheckin) {
                        // The checkin button is active only for a verified booking that is not yet
                        // checked; otherwise it shows the off image and has no listener.
                        if (!obj.getBoolean("checked") && obj.getBoolean("verificada")) {
                            Log.v("position", "we set position: " + regalo.getTag());
                            regalo.setImageResource(R.drawable.btnmulticheckon);

                            regalo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setCheckin(v);

                                }
                            });

                        } else {
                            regalo.setImageResource(R.drawable.btnmulticheckoff);
                        }
                    } else {
                        regalo.setImageResource(R.drawable.btnnone);
                    }


                } catch (NullPointerException ex) {

                }

                // The offer image is "imageProf", or "imglastminute" when that is absent; with
                // neither, the placeholder set above stays.
                String imgProfM = obj.getString("imageProf");
                if(imgProfM==null){
                    imgProfM = obj.getString("imglastminute");

                }
                if (imgProfM != null) {
                    loadLastminuteImage(imgProfM, imageView);
                }
            } else if (lastminuteOK && i < obj.getList("lastminutes").size()) {
                lastminuteViews += 1;


                ArrayList<HashMap<String, Object>> lastminutes2 = (ArrayList<HashMap<String, Object>>) obj.<HashMap<String, Object>>getList("lastminutes");

                Log.v("mirals", "els lastminute" + lastminutes2);

                HashMap<String, Object> lastminute = lastminutes2.get(i);
                TextView textView = (TextView) layoutNuevo.findViewById(R.id.textView138);

                // Image priority: "imageProf", then the first of "imglastminutes", then
                // "imglastminute"; with none, the image is cleared.
                String URLPath = (String) lastminute.get("imageProf");
                if(URLPath==null){
                    URLPath = (String) lastminute.get("imglastminute");
                    List<String> imgArr  = (List<String>) lastminute.get("imglastminutes");
                    if(imgArr!=null && imgArr.size()>0){
                        URLPath = imgArr.get(0);
                    }

                }

                if (URLPath != null) {
                    loadLastminuteImage(URLPath, imageView);
                } else {
                    imageView.setImageBitmap(null);
                }

                int count = 1;

                // "count" must be stored as an Integer for these casts; missing or non-positive
                // counts stay at 1.
                if(lastminute.get("count")!=null && (int)lastminute.get("count")>0){
                    count = (int) lastminute.get("count");
                }
                if (count > 1) {

                    textViewCount.setText("x" + count+" ");
                }

                textView.setText(getNameOferta((HashMap<String, String>) lastminute.get("nameOferta")));
                textView.setText(textView.getText().toString().toLowerCase());
                if (lastminute.get("precio") != null) {
                    int precioEntero = 0;
                    double precioDecimal = 0;
                    // "precio" may come back boxed as Integer or as Double. Only one of
                    // precioEntero or precioDecimal is set, so their sum is the price itself. Any
                    // other type leaves both at 0, and the slot adds nothing to the total.
                    if (lastminute.get("precio").getClass() == Integer.class) {
                        precioEntero = (int) lastminute.get("precio");
                    } else if (lastminute.get("precio").getClass() == Double.class) {
                        precioDecimal = (double) lastminute.get("precio");
                    }

                    textView.setText(textView.getText().toString().toLowerCase().concat(" (" + Singleton.priceFromDouble(precioEntero + precioDecimal) + ")"));
                    // Example: a Double precio of 7.5 with count 3 adds 22.5 to the running total.
                    precioTotal += (precioEntero * count) + (precioDecimal * count);

                }


                try {
                    // Unboxing a missing "checkin" throws before the gift check is reached; the
                    // catch below then leaves the button at btnnone.
                    boolean isCheckin = (boolean) lastminute.get("checkin");

                    if (lastminute.get("regalo")!=null && (boolean) lastminute.get("regalo")) {
                        regalo.setImageResource(R.drawable.imgregalo);

                        // Same netting as for the offer: a paid gift adds precioRegalo and removes
                        // precio × count.
                        if (((Number) lastminute.get("precioRegalo")).floatValue() != 0) {
                            String concat = " (Precio: " + Singleton.priceFromDouble(((Number) lastminute.get("precioRegalo")).floatValue()) + ")";
                            textView.setText(textView.getText().toString() + concat);
                            precioTotal += ((Number) lastminute.get("precioRegalo")).floatValue() - (((Number) lastminute.get("precio")).doubleValue() * count);
                            regalo.setImageResource(R.drawable.imgregalop);
                        }
                    } else if (isCheckin) {

                        if (!(boolean) lastminute.get("checked") && (boolean) lastminute.get("verificada")) {

                            Log.v("position", "we set position: " + regalo.getTag());
                            regalo.setImageResource(R.drawable.btnmulticheckon);

                            regalo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setCheckin(v);

                                }
                            });

                        } else {
                            regalo.setImageResource(R.drawable.btnmulticheckoff);
                        }

                    } else {
                        regalo.setImageResource(R.drawable.btnnone);
                    }
                } catch (NullPointerException ex) {

                }
            } else if (i < lastminuteViews + productosSeleccionados.size()) {
                regalo.setImageResource(R.drawable.btnshop);


                String producto = (String) obj.getList("productosSeleccionados").get(i - lastminuteViews);
                Log.v("splitting", "\\|\\+\\|");
                // Every entry needs at least two fields, or indexing [1] throws
                // ArrayIndexOutOfBoundsException.
                String prodStr = producto.split("\\|\\+\\|")[1];
                Log.v("splitting", prodStr);
                TextView textView = (TextView) layoutNuevo.findViewById(R.id.textView138);
                textView.setText(prodStr);


                //checking regalo

                boolean regaloOk = false;
                float precio = 0;

                if (producto.split("\\|\\+\\|").length >= 5) {

                    //Regalo.
                    regaloOk = Boolean.valueOf(producto.split("\\|\\+\\|")[3]);
                    precio = Float.valueOf(producto.split("\\|\\+\\|")[4]);
                }

                // A gift adds only its own price, and a free gift adds nothing.
                if (regaloOk) {
                    regalo.setImageResource(R.drawable.imgregalo);
                    if (precio != 0) {
                        textView.setText(textView.getText().toString().concat(" (Precio: " + Singleton.priceFromDouble(precio) + ")"));
                        regalo.setImageResource(R.drawable.imgregalop);
                        precioTotal += precio;
                    }


                } else {
                    // A non-gift price is read from the text: split at "€)", then split the first
                    // part at "(" and add every piece that parses as a double. Example: "Pizza
                    // (12.5€) x" gives "Pizza (12.5", then "Pizza " (skipped) and "12.5" (added).
                    // A comma decimal like "12,5" does not parse and adds 0.
                    String[] splitEuro = prodStr.split("€\\)");
                    if (splitEuro != null && splitEuro.length > 1) {

                        String[] precioS = splitEuro[0].split("\\(");
                        if (precioS != null && precioS.length > 0) {
                            for (String s : precioS) {
                                double precioLeido = 0;
                                try {

                                    precioLeido = Double.parseDouble(s);
                                    precioTotal += precioLeido;
                                } catch (NumberFormatException Ex) {

                                }
                            }
                        }
                    }
                }

                // The image path is field [2], loaded only when the entry has it.
                if (producto.split("\\|\\+\\|").length > 2) {
                    loadLastminuteImage(producto.split("\\|\\+\\|")[2], imageView);
                }
            } else if (i < lastminuteViews + productosSeleccionados.size() + nLayoutTiendas) {
                //Meter gastos de envio
                TextView txtGastosEnvio = (TextView) layoutNuevo.findViewById(R.id.textView138);
                double gastosdeenvio = obj.getDouble("gastosEnvio");
                if (gastosdeenvio == 0) {
                    txtGastosEnvio.setText("Gastos de envío gratuitos");
                } else if (gastosdeenvio > 0) {
                    txtGastosEnvio.setText("Gastos de envío: " + Singleton.priceFromDouble(gastosdeenvio));
                }
                if (obj.getBoolean("recogerEnTienda")) {
                    imageView.setImageResource(R.drawable.iconstoreadmin);
                    txtGastosEnvio.setText("Recogida en tienda");
                } else {
                    imageView.setImageResource(R.drawable.iconvespaadmin);
                }

            }

            i += 1;

            // Once the last slot is filled, children beyond viewReq are removed.
            if (i == viewReq && i < linearLayout.getChildCount()) {
                for (int j = i; j < linearLayout.getChildCount(); j++) {
                    linearLayout.removeView(linearLayout.getChildAt(j));
                }
            }
        }
        Typeface typefaceGothic = Typeface.createFromAsset(context.getAssets(), "LeagueGothic-Regular.otf");
        Typeface typefaceCondensed = Typeface.createFromAsset(context.getAssets(), "AvenirNextLTPro-Cn.otf");

        Log.v("DEBUGGINGPREV:", "Pedido: " + obj.get("numberReservas") + " Views: " + linearLayout.getChildCount() + " viewReq: " + viewReq + " nLayoutTiendas: " + nLayoutTiendas);
        // Trims from the end until no more than viewReq children remain.
        while (true) {
            if (linearLayout.getChildCount() > viewReq) {
                linearLayout.removeViewAt(linearLayout.getChildCount() - 1);
            } else {
                break;
            }
        }
        Log.v("DEBUGGING:", "Pedido: " + obj.get("numberReservas") + " Views: " + linearLayout.getChildCount() + " viewReq: " + viewReq + " nLayoutTiendas: " + nLayoutTiendas);

        // Shop orders get a summary slot at the end. Its total is precioTotal plus "gastosEnvio".
        // Example: offer 20, product 12.5 and shipping 3 give 35.5. The text also shows the
        // delivery mode and the payment method.
        if (obj.getBoolean("tienda")) {

            RelativeLayout layoutNuevo;
            if (linearLayout.getChildCount() > viewReq) {
                layoutNuevo = (RelativeLayout) linearLayout.getChildAt(linearLayout.getChildCount() - 1);
            } else {
                layoutNuevo = (RelativeLayout) inflater.inflate(R.layout.view_admin_carro_layout, linearLayout, false);
                layoutNuevo.setId(View.generateViewId());
                linearLayout.addView(layoutNuevo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            // Tag 1000 marks the summary slot, apart from item slots tagged with the row position.
            layoutNuevo.setTag(1000);

            ImageView imageView = (ImageView) layoutNuevo.findViewById(R.id.imageView118);
            TextView txtTitulo = (TextView) layoutNuevo.findViewById(R.id.textView221);
            TextView txtTotal = (TextView) layoutNuevo.findViewById(R.id.textView222);
            TextView txtEntrega = (TextView) layoutNuevo.findViewById(R.id.textView223);
            double gastosDeEnvio = obj.getDouble("gastosEnvio");

            txtTitulo.setTypeface(typefaceCondensed);
            txtEntrega.setTypeface(typefaceCondensed);
            txtTotal.setTypeface(typefaceGothic);
            txtTotal.setText(context.getString(R.string.CART_TOTAL_PEDIDO) + ": " + Singleton.priceFromDouble(precioTotal + gastosDeEnvio));
            if (obj.getBoolean("recogerEnTienda")) {
                imageView.setImageResource(R.drawable.iconstoreadmin);
                txtTitulo.setText("Recogida en tienda");
            } else {
                imageView.setImageResource(R.drawable.iconvespaadmin);
                txtTitulo.setText("Envío a domicilio");
            }


            //Pago en efectivo
            if (obj.getBoolean("cash") == true)
                txtEntrega.setText(context.getString(R.string.CART_PAGO_EN_EFECTIVO));
            else
                txtEntrega.setText(context.getString(R.string.CART_TARJETA_CREDITO));

        }


        final ImageButton imageLayoutNotas = (ImageButton) rowView.findViewById(R.id.imageButton20);
        Button buttonConfirmar = (Button) rowView.findViewById(R.id.button67);
        Button buttonRechazar = (Button) rowView.findViewById(R.id.button68);
        Button buttonGracias = (Button) rowView.findViewById(R.id.button69);

        ImageView iconConfirmar = (ImageView) rowView.findViewById(R.id.imageView205);
        ImageView iconRechazar = (ImageView) rowView.findViewById(R.id.imageView206);
        ImageView iconGracias = (ImageView) rowView.findViewById(R.id.imageView207);
        final ImageView ImageCalendar = (ImageView) rowView.findViewById(R.id.imageView121);
        TextView txtViewTelefono = (TextView) rowView.findViewById(R.id.textView137);
        TextView txtViewPeople = (TextView) rowView.findViewById(R.id.textView135);
        TextView txtViewDate = (TextView) rowView.findViewById(R.id.textView133);
        TextView txtViewHora = (TextView) rowView.findViewById(R.id.textViewHora);


        TextView txtViewName = (TextView) rowView.findViewById(R.id.textView136);
        TextView txtViewPAX = (TextView) rowView.findViewById(R.id.textView134);

        // Buttons start enabled and gray; the rules below then disable them in order, and
        // "gracias" overrides everything before it.
        buttonConfirmar.setEnabled(true);
        buttonGracias.setEnabled(true);
        buttonRechazar.setEnabled(true);

        buttonConfirmar.setBackgroundResource(R.drawable.rectanglegray);
        buttonGracias.setBackgroundResource(R.drawable.rectanglegray);
        buttonRechazar.setBackgroundResource(R.drawable.rectanglegray);


        iconConfirmar.setImageResource(R.drawable.rectangleverde);
        iconRechazar.setImageResource(R.drawable.rectanglerojo);
        iconGracias.setImageResource(R.drawable.rectanglenaranja);


        if (hideButtons) {
            LinearLayout linearLay = (LinearLayout) rowView.findViewById(R.id.linearLay);
            Log.v("linearLay", "linearLay HIDDEN");
            linearLay.setVisibility(View.GONE);
        } else {
            LinearLayout linearLay = (LinearLayout) rowView.findViewById(R.id.linearLay);
            linearLay.setVisibility(View.VISIBLE);
            Log.v("linearButtons", "linearButtons VISIBLE");

        }


        //Logica para el tema de checkin y en general verificada.
        if (obj.get("verificada") == null) {
            buttonGracias.setEnabled(false);
            buttonGracias.setBackgroundResource(R.drawable.bgbtndisable01);
            iconGracias.setImageResource(R.drawable.bgbtndisable02);


        } else {

            if (obj.getBoolean("verificada") == true) {
                buttonConfirmar.setEnabled(false);
                buttonGracias.setEnabled(true);
                buttonRechazar.setEnabled(false);

                buttonConfirmar.setBackgroundResource(R.drawable.bgbtndisable01);
                iconConfirmar.setImageResource(R.drawable.bgbtndisable02);
                buttonRechazar.setBackgroundResource(R.drawable.bgbtndisable01);
                iconRechazar.setImageResource(R.drawable.bgbtndisable02);


            } else {
                buttonGracias.setBackgroundResource(R.drawable.bgbtndisable01);
                iconGracias.setImageResource(R.drawable.bgbtndisable02);
                buttonGracias.setEnabled(false);

            }
        }


        // The notes and calendar icons appear only when the booking has selected products.
        if(obj.getList("productosSeleccionados")==null || obj.getList("productosSeleccionados").size()<=0){
            imageLayoutNotas.setVisibility(View.GONE);
            ImageCalendar.setVisibility(View.GONE);
        }else{
            imageLayoutNotas.setVisibility(View.VISIBLE);
            ImageCalendar.setVisibility(View.VISIBLE);

        }


        if ( obj.get("gracias") != null && obj.getBoolean("gracias")) {
            buttonConfirmar.setEnabled(false);
            buttonGracias.setEnabled(false);
            buttonRechazar.setEnabled(false);
            buttonGracias.setBackgroundResource(R.drawable.bgbtndisable01);
            buttonRechazar.setBackgroundResource(R.drawable.bgbtndisable01);
            buttonConfirmar.setBackgroundResource(R.drawable.bgbtndisable01);
            iconRechazar.setImageResource(R.drawable.bgbtndisable02);
            iconConfirmar.setImageResource(R.drawable.bgbtndisable02);
            iconGracias.setImageResource(R.drawable.bgbtndisable02);

        }


        //logica notaviews
        final ImageButton buttonNotas = (ImageButton) rowView.findViewById(R.id.imageView203);

        // Opens a read-only dialog with the notes, using the Material alert theme on API 21 and
        // later; with empty notes the tap does nothing.
        buttonNotas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (obj.getString("notas") != null && obj.getString("notas").length() > 0) {

                    AlertDialog.Builder alert;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alert = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        alert = new AlertDialog.Builder(context);
                    }

                    alert.setTitle(context.getString(R.string.CART_ADMIN_PEDIDOS_NOTAS))
                            .setMessage("" + obj.getString("notas"))
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }
            }
        });


        final RoundedImageView imageViewProfile = (RoundedImageView) rowView.findViewById(R.id.imageView116);

        // The profile picture comes from the user's "imgPerfil" file when the user is in
        // usuariosDict; otherwise a placeholder is shown.
        ParseUser user = usuariosDict.get(obj.get("userId"));

        Log.v("tag", "usuariosDictt: " + usuariosDict);


        if (user != null) {
            ParseFile img = user.getParseFile("imgPerfil");

            if (img == null) {
                imageViewProfile.setImageResource(R.drawable.userprofile);
                Log.v("tag", "no image file");

            } else {
                Log.v("tag", "loading img");
                loadImages(img, imageViewProfile);
            }
        } else {
            imageViewProfile.setImageResource(R.drawable.userprofile);
            Log.v("tag", "no usuariosDict");

        }

        final HashMap<String, String> userData = (HashMap<String, String>) obj.get("userData");

        //Botones
        ImageButton llamarButton = (ImageButton) rowView.findViewById(R.id.button28);
        llamarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("Atención");
                dialog.setMessage("¿Llamar al usuario?");

                dialog.setPositiveButton(R.string.LLAMAR, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + userData.get("telefono")));

                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) // El usuario no dió permiso
                            return;


                        context.startActivity(callIntent);

                    }
                });
                dialog.setNegativeButton(R.string.CANCELAR, null);
                dialog.show();

            }
        });

        // buttonConfirmar confirms the booking. It sets verificada to true,
        // schedules the reminder notifications and sends push type 0.
        buttonConfirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The dialog is built on the main activity held by Singleton, not on the adapter's
                // context.
                AlertDialog alertDialog = new AlertDialog.Builder(Singleton.getInstance().mainActivity).setTitle(Singleton.getInstance().mainActivity.getString(R.string.ATENCION)).setMessage(Singleton.getInstance().mainActivity.getString(R.string.ACEPTAR_MSG)).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        obj.put("verificada", true);
                        obj.saveInBackground();

                        // The fragment must still be attached, since getActivity() supplies the
                        // application whose flags decide which notifications are scheduled.
                        AppDelegate appDelegate = (AppDelegate) fragment.getActivity().getApplication();

                        Calendar mCalendar = Calendar.getInstance();
                        TimeZone mTimeZone = mCalendar.getTimeZone();

                        // getRawOffset ignores daylight saving. Each fireDate is shifted back by
                        // the zone's standard offset in seconds. Example: at UTC+1 (3600 s), the
                        // thanks notice fires at fecha + 86400 − 3600 s, 23 hours after fecha.
                        int offset = mTimeZone.getRawOffset() / 1000; // convert from milliseconds to seconds

                        if (appDelegate.graciasAutomatico) {
                            ParseObject notification = new ParseObject("Notification");
                            notification.put("username", ParseUser.getCurrentUser().getUsername());
                            notification.put("alert_es", "¡Gracias por su visita! Puede ayudarnos a mejorar dejando su feedback accediendo a su reserva. Muchas Gracias.");
                            notification.put("alert_ca", "Gràcies per la seva visita! Pot ajudar-nos a millorar deixant el seu feedback accedint al seu servei. Moltes Gràcies.");
                            notification.put("alert_en", "Thank you for your visit! You can help us improve leaving your feedback accessing your booking. Thank you so much.");
                            notification.put("reservaClassname", obj.getClassName());
                            // Notifications store the booking's objectId under "reserva";
                            // onClickGraciasAction queries that key to delete them.
                            notification.put("reserva", obj.getObjectId());
                            final Calendar c = Calendar.getInstance();
                            c.setTime(obj.getDate("fecha"));
                            System.out.println("Original = " + c.getTime());
                            c.add(Calendar.SECOND, 60 * 60 * 24 - offset);
                            notification.put("fireDate", c.getTime());
                            notification.saveInBackground();
                        }

                        if (appDelegate.recordatorioAuto) {
                            ParseObject notification = new ParseObject("Notification");
                            notification.put("username", ParseUser.getCurrentUser().getUsername());
                            notification.put("alert_es", "En 2 horas tiene reserva en " +
                                    Singleton.getInstance().getCliente().getString("name"));
                            notification.put("alert_ca", "En 2 hores té reserva en " +
                                    Singleton.getInstance().getCliente().getString("name"));
                            notification.put("alert_en", "In two hours you have booking in " +
                                    Singleton.getInstance().getCliente().getString("name"));
                            notification.put("reservaClassname", obj.getClassName());
                            notification.put("reserva", obj.getObjectId());
                            final Calendar c = Calendar.getInstance();
                            c.setTime(obj.getDate("fecha"));
                            System.out.println("Original = " + c.getTime());
                            // The two reminders fire 2 hours and 24 hours before "fecha", each
                            // also shifted by the raw offset.
                            c.add(Calendar.SECOND, -60 * 60 * 2 - offset);
                            notification.put("fireDate", c.getTime());
                            notification.saveInBackground();

                            ParseObject notification2 = new ParseObject("Notification");
                            notification2.put("username", ParseUser.getCurrentUser().getUsername());
                            notification2.put("alert_es", "Mañana tiene reserva en " + Singleton.getInstance().getCliente().getString("name"));
                            notification2.put("alert_ca", "Demà té reserva en " + Singleton.getInstance().getCliente().getString("name") + ". Si per qualsevol causa no pot assistir, si us plau cancel·li la reserva.");
                            notification2.put("alert_en", "Tomorrow you have a booking for " + Singleton.getInstance().getCliente().getString("name") + ". If for any reason you can not attend, please cancel the booking.");
                            notification2.put("reservaClassname", obj.getClassName());
                            notification2.put("reserva", obj.getObjectId());
                            final Calendar c2 = Calendar.getInstance();
                            c2.setTime(obj.getDate("fecha"));
                            System.out.println("Original = " + c2.getTime());
                            c2.add(Calendar.SECOND, -60 * 60 * 24 - offset);
                            notification2.put("fireDate", c2.getTime());
                            System.out.println("Final = " + c2.getTime());
                            notification2.saveInBackground();
                        }

                        sendPushToUser(obj.getString("userId"), 0);

                        // Redraws the list so the row's buttons reflect the new "verificada"
                        // value.
                        notifyDataSetChanged();

                    }
                }).show();
            }
        });


        // buttonGracias opens the thank-you dialog. It does not change
        // verificada.
        buttonGracias.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                onClickGraciasAction(v,obj);

            }
        });

        // buttonRechazar rejects the booking. It sets verificada to false, hides
        // the booking from admins, returns gift checkins and sends push type 1.
        buttonRechazar.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {

                AlertDialog alertDialog = new AlertDialog.Builder(Singleton.getInstance().mainActivity).setTitle(Singleton.getInstance().mainActivity.getString(R.string.ATENCION)).setMessage(Singleton.getInstance().mainActivity.getString(R.string.RECHAZAR_MSG)).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        obj.put("verificada", false);
                        obj.put("ocultarParaAdmin", true);


                        //cojo los checkins del usuario.

                        AppDelegate appDelegate = (AppDelegate) ((MainActivity) context).getApplication();

                        // With multi-checkin enabled, gift checkins spent on this booking are
                        // given back. The count is the booking's own "checkins" for a gift
                        // booking; otherwise it is the sum over gift lastminutes with positive
                        // "checkins". Products with at least six fields and a true gift flag add
                        // their quantity field [5]. Example: gift lastminutes with 2 and 1 plus a
                        // gift product of 3 give 6.
                        if (appDelegate.conMulticheckin) {
                            int pedCount = 0;

                            if (obj.getBoolean("regalo")){
                                pedCount = obj.getInt("checkins");
                            }else if (obj.getList("lastminutes") != null && obj.getList("lastminutes").size() > 0) {

                                for (HashMap<String, Object> lastminute : (ArrayList<HashMap<String, Object>>) obj.<HashMap<String, Object>>getList("lastminutes")) {
                                    boolean regaloOk = (boolean) lastminute.get("regalo");
                                    int checkins = ((int) lastminute.get("checkins"));
                                    if (regaloOk && checkins > 0) {
                                        pedCount += checkins;

                                    }
                                }
                            }

                            if (obj.get("productosSeleccionados") != null) {
                                ArrayList<String> productosSeleccionados = (ArrayList<String>) obj.<String>getList("productosSeleccionados");

                                for (String p : productosSeleccionados) {

                                    boolean regaloOk = false;
                                    int cantidad = 0;


                                    if (p.split("\\|\\+\\|").length >= 6) {

                                        //Regalo.
                                        regaloOk = Boolean.valueOf(p.split("\\|\\+\\|")[3]);
                                    }
                                    if (regaloOk == true) {
                                        // Only an entry with a sixth field gets here; that field
                                        // must hold an integer quantity, or this line throws.
                                        cantidad = Integer.valueOf(p.split("\\|\\+\\|")[5]);
                                        pedCount += cantidad;
                                    }
                                }
                            }


                            // Up to pedCount of the user's disabled Checkin objects are
                            // re-enabled, one background save each; a query error only prints its
                            // stack trace.
                            if (pedCount > 0) {
                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Checkin");
                                query.setLimit(pedCount);//Cantidad de checkins.
                                query.whereEqualTo("disabled", true);
                                query.whereEqualTo("userId", obj.getString("userId"));
                                query.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> checkins, ParseException e) {
                                        if (e != null) {
                                            e.printStackTrace();
                                            return;
                                        }

                                        for (ParseObject checkin : checkins) {
                                            checkin.put("disabled", false);
                                            checkin.saveInBackground();

                                        }
                                    }
                                });
                            }
                        }

                        // The booking is saved with both flags, then removed from the fragment's
                        // list at the position captured when this row was built.
                        obj.saveInBackground();
                        fragment.reservas.remove(position);


                        sendPushToUser(obj.getString("userId"), 1);

                        notifyDataSetChanged();


                    }
                }).show();
            }
        });

        Typeface fontDecline = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface fontAccept = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");

        buttonConfirmar.setTypeface(typefaceGothic);
        buttonGracias.setTypeface(typefaceGothic);
        buttonRechazar.setTypeface(typefaceGothic);


        // Button labels are uppercased from the layout's text on every build.
        buttonConfirmar.setText(buttonConfirmar.getText().toString().toUpperCase());
        buttonGracias.setText(buttonGracias.getText().toString().toUpperCase());
        buttonRechazar.setText(buttonRechazar.getText().toString().toUpperCase());


        txtViewName.setTypeface(typefaceGothic);
        txtViewTelefono.setTypeface(typefaceGothic);
        txtViewHora.setTypeface(typefaceGothic);
        txtViewPeople.setTypeface(typefaceGothic);
        txtViewDate.setTypeface(typefaceGothic);
        txtViewPAX.setTypeface(typefaceGothic);
        textViewNotas.setTypeface(typefaceGothic);

        if(obj.getString("profName")!=null && obj.getString("profName").length()>0){
            obj.getString("profName");

        }

        RelativeLayout relativeMapa = (RelativeLayout) rowView.findViewById(R.id.relativeMapa);
        ImageView imageMapa = (ImageView) rowView.findViewById(R.id.imageView209);


        // The map area is shown only when the booking has "userGeo".
        if(obj.get("userGeo")!=null){
            relativeMapa.setVisibility(View.VISIBLE);
            imageMapa.setVisibility(View.VISIBLE);

        }else{
            relativeMapa.setVisibility(View.GONE);
            imageMapa.setVisibility(View.GONE);
        }
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");

        // The date and time views use the device's default time zone.
        txtViewDate.setText("DÍA: " + fmt.format(obj.getDate("fecha")));


        txtViewName.setText(userData.get("nombre"));
        txtViewTelefono.setText(userData.get("telefono"));
        txtViewPeople.setText("" + obj.getInt("numberReservas"));

        // PAX reads "personas" followed by "+ninos". Example: "4" and "2" give "PAX: 4+2", an
        // empty ninos gives "PAX: 4", and both empty leave the field blank.
        String ninos2 = "+" + obj.getString("ninos");

        if (obj.getString("ninos") == null || obj.getString("ninos").equals("")) {
            ninos2 = "";

        }

        String msg = "";

        String personas2 = "";


        if (obj.getString("personas") == null || obj.getString("personas").equals("")) {
            personas2 = "";
        }else{
            personas2 = obj.getString("personas");

        }

        msg = personas2 + ninos2;


        String  PAXContent = "PAX: " +  msg ;
        Log.v("PAXCONTENT", "ninos: " + ninos2 +" "+msg);


        if(msg.length() > 0){
            txtViewPAX.setText(PAXContent);

        }else{
            txtViewPAX.setText("");

        }

        // Shop orders show "horaTitle" or "HORA:" plus "hora", get a working map button, and show
        // the notes area instead of PAX, with an on or off notes icon depending on "notas".
        if(obj.getBoolean("tienda")){
            if(obj.getString("horaTitle")!=null){
                txtViewHora.setText(obj.getString("horaTitle"));
            }else{
                txtViewHora.setText("HORA: " + obj.getString("hora"));
            }

            Button buttonMapa = (Button) rowView.findViewById(R.id.button70);
            buttonMapa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Object latitude = ((HashMap<String, Object>) obj.get("userGeo")).get("latitud");
                    Object longitude = ((HashMap<String, Object>) obj.get("userGeo")).get("longitud");

                    String uriBegin = "geo:" + latitude + "," + longitude;
                    String query = latitude + "," + longitude + "(" + ((HashMap<String, Object>) obj.get("userGeo")).get("piso") + " " + ((HashMap<String, Object>) obj.get("userGeo")).get("direccion") + ")";

                    String uriString = uriBegin + "?q=" + query;
                    Log.v("NOS VAMOS", "ADIOOOOH: " + uriString);
                    Uri uri = Uri.parse(uriString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
            });


            linearNotas.setVisibility(View.VISIBLE);
            txtViewPAX.setVisibility(View.GONE);

            if (obj.getString("notas") != null && obj.getString("notas").length() > 0) {
                buttonNotas.setImageResource(R.drawable.infonota);
            } else {
                buttonNotas.setImageResource(R.drawable.infonota_off);
            }

        }else{
            txtViewHora.setText("HORA: " + obj.getString("hora"));
            linearNotas.setVisibility(View.GONE);
            txtViewPAX.setVisibility(View.VISIBLE);
        }


        return rowView;
    }


    /**
     * Called from the thanks button and when a cart order reaches the delivered state. The message
     * depends on "tienda". On accept it sets "gracias", deletes the booking's scheduled
     * Notifications when automatic thanks is on, sends push type 2 and redraws.
     */
    public void onClickGraciasAction(final View v,final ParseObject obj){
        int stringRes = R.string.GRACIAS_MSG;
        if (obj.getBoolean("tienda")) {
            stringRes = R.string.GRACIAS_MSG_PEDIDO;
        }


        AlertDialog alertDialog = new AlertDialog.Builder(Singleton.getInstance().mainActivity).setTitle(Singleton.getInstance().mainActivity.getString(R.string.ATENCION)).setMessage(Singleton.getInstance().mainActivity.getString(stringRes)).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                obj.put("gracias", true);
                obj.saveInBackground();

                AppDelegate appDelegate = (AppDelegate) fragment.getActivity().getApplication();

                if (appDelegate.graciasAutomatico) {
                    ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Notification");
                    // Matches the "reserva" field written when the booking was confirmed, so every
                    // reminder and thanks notice for this booking is deleted.
                    query1.whereEqualTo("reserva", obj.getObjectId());

                    query1.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e != null) {
                                e.printStackTrace();
                                return;
                            }
                            for (ParseObject notification : objects) {
                                notification.deleteInBackground();
                            }
                        }
                    });
                }

                sendPushToUser(obj.getString("userId"), 2, true,0);

                notifyDataSetChanged();

            }
        }).show();
    }

    /**
     * Grants a checkin for a slot's button. The row position comes from the button's parent tag
     * and the slot index from the button's own tag, as set in getRowView.
     */
    public void setCheckin(final View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(Singleton.getInstance().mainActivity).setTitle(Singleton.getInstance().mainActivity.getString(R.string.ATENCION)).setMessage(Singleton.getInstance().mainActivity.getString(R.string.CHECKIN)).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("Conceder", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Meter en la posición.
                int position = (int) ((ViewGroup) view.getParent()).getTag();
                int y = (int) view.getTag();
                final ParseObject reserva = values.get(position);

                if (reserva.getInt("lastminutes") != 0 || reserva.get("nameOferta") == null) {
                    reserva.get("imglastminute");
                }

                // A new Checkin records the user, a class name and the booking's "lmObjectId" as
                // parent. With multipuesto and a positive client "orden", the class name gets that
                // number appended. Example: orden 2 gives "Lastminute2".
                ParseObject checkin = ParseObject.create("Checkin");

                checkin.put("userId", reserva.get("userId"));
                checkin.put("username", reserva.get("username"));
                String clasName = "Lastminute";
                AppDelegate appDelegate = (AppDelegate) ((MainActivity) context).getApplication();

                if (appDelegate.multipuesto) {
                    if (Singleton.getInstance().getCliente().getInt("orden") > 0) {
                        clasName += Singleton.getInstance().getCliente().getInt("orden");
                    }
                }


                checkin.put("classname", clasName);
                checkin.put("parentObjectId", reserva.getString("lmObjectId"));


                checkin.put("fecha", new Date());
                // "checked" is set before the redraw, so the button turns off at once. The booking
                // is saved only after the Checkin save calls back, whatever its result.
                reserva.put("checked", true);
                sendPushToUser(reserva.getString("userId"), 3);


                checkin.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        reserva.saveInBackground();
                    }
                });


                fragment.adapter.notifyDataSetChanged();
                Log.v("position", "estamos en " + position);
                Log.v("y", "estamos en " + y);


            }
        }).show();
    }

    /**
     * Picks the offer name in the device language, falling back to en, then es, then "". Example:
     * language "fr" with no fr entry, an empty en and es "Menú" gives "Menú". When the language
     * entry exists but is empty, es is tried only if an en entry is also present.
     */
    public String getNameOferta(HashMap<String, String> nameOferta) {

        String lang = Locale.getDefault().getLanguage();


        if (nameOferta != null) {
            if (nameOferta.get("nameoferta_" + lang) != null) {

                if (nameOferta.get("nameoferta_" + lang).length() != 0) {

                    return nameOferta.get("nameoferta_" + lang);
                } else {
                    if (nameOferta.get("nameoferta_en") != null) {
                        if (nameOferta.get("nameoferta_en").length() != 0) {
                            return nameOferta.get("nameoferta_en");
                        } else if (nameOferta.get("nameoferta_es") != null && nameOferta.get("nameoferta_es").length() != 0) {
                            return nameOferta.get("nameoferta_es");
                        }
                    }
                }
            } else if (nameOferta.get("nameoferta_en") != null) {
                if (nameOferta.get("nameoferta_en").length() != 0) {
                    return nameOferta.get("nameoferta_en");
                } else if (nameOferta.get("nameoferta_es") != null && nameOferta.get("nameoferta_es").length() != 0) {
                    return nameOferta.get("nameoferta_es");
                }
            } else if (nameOferta.get("nameoferta_es") != null && nameOferta.get("nameoferta_es").length() != 0) {
                return nameOferta.get("nameoferta_es");
            }
        }
        return "";
    }



    /**
     * Loads an image from the private "imageDir" cache by relative path. A missing file, or a path
     * that resolves outside the directory, raises FileNotFoundException and downloads the image
     * instead.
     */
    public void loadLastminuteImage(final String URLPath, final ImageView imageView) {
        if (URLPath != null) {
            try {

                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                File mypath = new File(directory, URLPath);
                if (!isInsideDirectory(directory, mypath)) {
                    throw new FileNotFoundException(URLPath);
                }
                FileInputStream fis = new FileInputStream(mypath);
                Bitmap b = BitmapFactory.decodeStream(fis);
                fis.close();


                // Cached files over 100000 bytes are shrunk by 1/1.5 after decoding. Example:
                // 1200×900 becomes 800×600.
                if (mypath.length() > 100000) {
                    float scaledwidth = (float) (b.getWidth() / 1.5);
                    float scaledheight = (float) (b.getHeight() / 1.5);

                    Log.v("Resize", "ScaledHeight: " + scaledheight + "ScaledWidth: " + scaledwidth);

                    b = Bitmap.createScaledBitmap(b, (int) scaledwidth, (int) scaledheight, true);
                }
                imageView.setImageBitmap(b);
                Log.v("Adapter", "Leyendo...");

            } catch (FileNotFoundException e) {
                // Not cached locally yet: download it and keep a copy
                String path = "http://storage.example/galerias/" + URLPath;
                Log.v("Img Download", "Downloading from: " + path);
                // The download is asynchronous: the image is shown and cached only if a bitmap
                // arrives. The ImageView may by then belong to a rebuilt row.
                ImageLoader.getInstance().loadImage(path, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        if (loadedImage != null) {

                            imageView.setImageBitmap(loadedImage);
                            saveToInternalSorage(loadedImage, URLPath);
                        }


                    }
                });

                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //Funcion que carga la imagen
    private void loadImages(ParseFile file, final ImageView img) {

        // Fetches the file's bytes in the background and decodes them into the view; errors are
        // only printed.
        file.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {
                if (e == null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    img.setImageBitmap(bmp);

                } else {
                    e.printStackTrace();
                }
            }
        });
    }


    //Para guardar imagenes
    public String saveToInternalSorage(Bitmap mBitmap, String path) {

        // Writes the bitmap as JPEG to imageDir under the given relative path. It returns the
        // directory's absolute path in every case, and returns without writing when the path would
        // resolve outside the directory.
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());

        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, path);
        if (!isInsideDirectory(directory, mypath)) {
            return directory.getAbsolutePath();
        }

        int calidad = 100;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;


        // length() is the size of any file already at that path, 0 if none. Overwriting a file
        // over 100000 bytes uses quality 80; a first save uses 100.
        if (mypath.length() > 100000) {
            Log.v("Size", "Más de 100000 - " + mypath.length());

            calidad = 80;
            format = Bitmap.CompressFormat.JPEG;
        }


        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            mBitmap.compress(format, calidad, fos);
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
     * stops a sibling such as "imageDir2" from matching the prefix. Example: "../x.jpg" resolves
     * outside and gives false; an IOException also gives false.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


}
