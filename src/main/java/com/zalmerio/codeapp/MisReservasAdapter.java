/*
 * Binds a list of Parse records into list rows, choosing one of two layouts per record: shop-cart
 * orders (tiendaCarro true) become a detailed order card with delivery status, totals, address and
 * payment, and every other record becomes a booking card with a strip of offer and product slots
 * plus status-driven buttons and stamps. getView always inflates a fresh row and hands it to
 * getCarroRowView or getRowView, which read fields straight from the ParseObject; the order card's
 * header click flips a visibility flag locally and saves it with saveInBackground. Slot images go
 * through loadLastminuteImage, which reads a cached file from the app's private imageDir and, when
 * the file is missing, downloads it with ImageLoader and writes it back through
 * saveToInternalSorage so later binds find it on disk. Click handlers pass the record or its
 * product list through the Singleton and start activities from Singleton's mainActivity with
 * request code 123.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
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
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Array adapter over Parse records; a row position indexes straight into values, the same list
 * handed to the superclass, so the superclass count and this lookup stay in step.
 */
public class MisReservasAdapter extends ArrayAdapter<ParseObject> {
    private final List<ParseObject> values;
    /**
     * Static, so it holds the context passed to the most recently constructed adapter, and every
     * instance reads that one context for inflating, assets, strings, dialogs and the image
     * directory.
     */
    private static Context context;

    /**
     * item_row is only the superclass default resource; getView never uses it and inflates its own
     * layouts instead.
     */
    public MisReservasAdapter(Context context, List<ParseObject> values) {
        super(context, R.layout.item_row, values);
        this.context = context;
        this.values = values;
    }

    /**
     * Maps the record's estadoEnvio to four step icons and a progress bar: a missing value counts
     * as 0, and a value outside 0 to 4 leaves icons and progress as the layout inflated them.
     * Example: estadoEnvio 2 lights the first three icons and sets progress to 66.
     */
    public void reloadCarroBookingStatus(final View convertView,final ParseObject obj) {

        LinearLayout el = (LinearLayout) convertView.findViewById(R.id.linearEstados);
        ImageView img1 = (ImageView) el.findViewById(R.id.imageView219);
        ImageView img2 = (ImageView) el.findViewById(R.id.imageView220);
        ImageView img3 = (ImageView) el.findViewById(R.id.imageView221);
        ImageView img4 = (ImageView) el.findViewById(R.id.imageView222);
        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progressBar5);

        // Default of 0 is used when estadoEnvio is absent, so a new order shows the first step lit
        // and progress 2.
        int val = 0;

        if (obj.getNumber("estadoEnvio") != null) {
            val = obj.getNumber("estadoEnvio").intValue();
        }

        if (val == 0) {
            img1.setImageResource(R.drawable.iconpedido02_on);
            img2.setImageResource(R.drawable.iconpedido02);
            img3.setImageResource(R.drawable.iconpedido02);
            img4.setImageResource(R.drawable.iconpedido02);
            progress.setProgress(2);
        } else if (val == 1) {
            img1.setImageResource(R.drawable.iconpedido02_on);
            img2.setImageResource(R.drawable.iconpedido02_on);
            img3.setImageResource(R.drawable.iconpedido02);
            img4.setImageResource(R.drawable.iconpedido02);
            progress.setProgress(35);
        } else if (val == 2) {
            img1.setImageResource(R.drawable.iconpedido02_on);
            img2.setImageResource(R.drawable.iconpedido02_on);
            img3.setImageResource(R.drawable.iconpedido02_on);
            img4.setImageResource(R.drawable.iconpedido02);
            progress.setProgress(66);
        } else if (val == 3 || val == 4) {
            img1.setImageResource(R.drawable.iconpedido02_on);
            img2.setImageResource(R.drawable.iconpedido02_on);
            img3.setImageResource(R.drawable.iconpedido02_on);
            img4.setImageResource(R.drawable.iconpedido02_on);
            progress.setProgress(100);
        }

    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ParseObject obj = values.get(position);

        Log.v("MisReservas","Mis reservas");
        // getBoolean yields false when the field is absent, so records without tiendaCarro take
        // the booking layout.
        if(obj.getBoolean("tiendaCarro")) {

            // Passing the parent with attach false gives the row the parent's layout params
            // without adding it; the ListView adds the returned view itself.
            convertView = inflater.inflate(R.layout.row_mis_reservas_carro, parent, false);
            convertView = getCarroRowView(convertView,obj,inflater,position);

        } else {
            convertView = inflater.inflate(R.layout.row_mis_reservas_new, parent, false);
            convertView = getRowView(convertView,obj,inflater);
        }
        return convertView;
    }

    /**
     * Fills the shop order card: header toggle, customer data, dates, delivery mode and status, a
     * nested product list whose adapter reports the products total through a callback, the address
     * split into two lines, payment type and notes. Price text for subtotal and total stays empty
     * until that callback fires.
     */
    public View getCarroRowView(final View convertView,final ParseObject obj,final LayoutInflater inflater,int position) {

        LinearLayout layClick = (LinearLayout) convertView.findViewById(R.id.linearLayout28);
        final RelativeLayout relativeLayoutContent = (RelativeLayout) convertView.findViewById(R.id.relativeContent);

        // Tapping the header flips the record's own visibility flag and saves it in the
        // background; the view is updated from the new local value at once, without waiting for
        // the save.
        layClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shop records use visibleUser (absent means hidden), the others use hiddenUser
                // (absent means shown), so the two kinds default to opposite states.
                if(obj.getBoolean("tienda")) {
                    // put changes the local copy immediately, which is why the getBoolean just
                    // below already reads the flipped value.
                    obj.put("visibleUser", !obj.getBoolean("visibleUser"));
                    obj.saveInBackground();
                    if(obj.getBoolean("visibleUser")) {
                        relativeLayoutContent.setVisibility(View.VISIBLE);
                    } else {
                        relativeLayoutContent.setVisibility(View.GONE);
                    }
                } else {
                    obj.put("hiddenUser", !obj.getBoolean("hiddenUser"));
                    obj.saveInBackground();
                    if(!obj.getBoolean("hiddenUser")) {
                        relativeLayoutContent.setVisibility(View.VISIBLE);
                    } else {
                        relativeLayoutContent.setVisibility(View.GONE);
                    }

                }
            }
        });
        // Same rule as the click handler, so a rebuilt row shows whatever the last toggle left;
        // the result is also passed to the product adapter.
        boolean mostrarContenido = false;
        if(obj.getBoolean("tienda")) {
           mostrarContenido = obj.getBoolean("visibleUser");
        } else {
            mostrarContenido = !obj.getBoolean("hiddenUser");
        }

        if(mostrarContenido) {
            relativeLayoutContent.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutContent.setVisibility(View.GONE);
        }

        final TextView txtComenObj =  (TextView) convertView.findViewById(R.id.textView276);
        final TextView txtPersonasObj =  (TextView) convertView.findViewById(R.id.textView277);
        final TextView txtLabelClub =  (TextView) convertView.findViewById(R.id.textView278);
        final TextView txtNombreUsuarioArriba =  (TextView) convertView.findViewById(R.id.textView279);
        final TextView txtFecha = (TextView) convertView.findViewById(R.id.textView236);
        final TextView txtNumeroPedido =  (TextView) convertView.findViewById(R.id.textView235);
        final TextView txtRecibe =  (TextView) convertView.findViewById(R.id.textView232);

        // userData is a map carrying at least nombre and telefono, both cast to String for
        // display.
        final HashMap userData = (HashMap) obj.get("userData");

        TextView nombreUsuario = (TextView) convertView.findViewById(R.id.textView252);
        TextView telefonoUsuario= (TextView) convertView.findViewById(R.id.textView256);

        nombreUsuario.setText((String) userData.get("nombre"));
        telefonoUsuario.setText((String) userData.get("telefono"));

        // Day/month/year pattern used for the date field and for the delivery sentence below.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        txtFecha.setText(""+simpleDateFormat.format(obj.getDate("fecha")));
        txtNumeroPedido.setText(""+obj.getString("numeroPedido"));
        // Cleared here and filled later by the price handler once the product adapter reports a
        // total.
        txtRecibe.setText("");

        RelativeLayout relEstado = (RelativeLayout) convertView.findViewById(R.id.relativeEstado);
        // Store pickup hides the status block, and the delivery label below is chosen from the
        // same flag.
        if(obj.getBoolean("recogerEnTienda")) {
            relEstado.setVisibility(View.GONE);
        } else {
            relEstado.setVisibility(View.VISIBLE);
        }

        TextView tipoEntrega = (TextView) convertView.findViewById(R.id.textView229);
        if(obj.getBoolean("recogerEnTienda")) {
            tipoEntrega.setText("Recogida en tienda");
        } else {
            tipoEntrega.setText("Envío a domicilio");
        }

        //Cambiar los txtIds;
        TextView numPedido = (TextView) convertView.findViewById(R.id.textView237);
        numPedido.setText("Num. Pedido "+obj.getString("numeroPedido"));

        TextView entregaPedido = (TextView) convertView.findViewById(R.id.textView238);

        // horaTitle wins when it is non-empty; otherwise the raw hora value is used, which may
        // itself be null and then prints as text.
        String textoHora = null;
        if(obj.getString("horaTitle") != null && obj.getString("horaTitle").length() > 0) {
            textoHora = obj.getString("horaTitle");
        } else {
            textoHora = obj.getString("hora");
        }

        // Branch order matters: modoEnvio 1 takes precedence even for pickup orders and shows the
        // admin delivery title with status; home delivery shows date, time and status; pickup
        // shows only the sentence, since its status block is hidden above.
        if(obj.getInt("modoEnvio") == 1) {
                reloadCarroBookingStatus(convertView,obj);
                entregaPedido.setText(obj.getString("titleEntregaAdmin"));
        } else if(!obj.getBoolean("recogerEnTienda")) {
                entregaPedido.setText("Envío a domicilio el "+simpleDateFormat.format(obj.getDate("fecha"))+" "+textoHora);
                reloadCarroBookingStatus(convertView,obj);
        } else if(obj.getBoolean("recogerEnTienda")) {
                entregaPedido.setText("Recogida en tienda el "+simpleDateFormat.format(obj.getDate("fecha"))+" "+textoHora);
        }
        final TextView txtGastosEnvio = (TextView) convertView.findViewById(R.id.textView263);
        final TextView txtSubtotal = (TextView) convertView.findViewById(R.id.textView265);
        final TextView txtSubtotal2 = (TextView) convertView.findViewById(R.id.textView250);

        // The client's currency comes from the Singleton; missing or empty means the euro sign,
        // and the two symbols handled are mapped to ISO 4217 codes because Currency.getInstance
        // accepts only codes and throws IllegalArgumentException otherwise.
        String currency = Singleton.getInstance().getCliente().getString("currency");
        if(currency == null || currency.length() == 0) {
            currency = "€";
        }

        // Comma for decimals and dot for grouping regardless of device locale, e.g. 1234.5 is
        // written with digits 1.234,50 and the currency symbol placed where the locale's pattern
        // puts it.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator('.');

        if(currency.equals("€")) {
            currency = "EUR";
        } else if(currency.equals("$")) {
            currency = "USD";
        }

        final Currency currencyObj = Currency.getInstance(currency);
        Log.v("CURRENCY OBJ","CURRENCYOBJ: "+currencyObj.getCurrencyCode());

        // The currency pattern comes from the default locale, then its symbols and currency are
        // replaced with the ones built above.
        final DecimalFormat formatPrice = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        formatPrice.setDecimalFormatSymbols(otherSymbols);
        formatPrice.setCurrency(currencyObj);

        // Only a positive shipping amount is charged; zero, negative or missing shows "Gratis" and
        // adds 0 to the totals.
        double gastosEnvio = 0;
        if(obj.getNumber("gastosEnvio") != null && obj.getNumber("gastosEnvio").floatValue() > 0) {
            gastosEnvio = obj.getNumber("gastosEnvio").doubleValue();
            txtGastosEnvio.setText(formatPrice.format(obj.getNumber("gastosEnvio").doubleValue()));
        } else {
           txtGastosEnvio.setText("Gratis");
        }


        // Effectively final copy so the anonymous handler below can read the shipping amount.
        final double finalGastosEnvio = gastosEnvio;

        ListView productos = (ListView) convertView.findViewById(R.id.listViewProductos);
        // The lastminutes list is copied so the product adapter owns its own list; an order
        // without lastminutes gets an empty one.
        ArrayList<HashMap<ParseObject, Integer>> lmList = (ArrayList<HashMap<ParseObject, Integer>>) obj.<HashMap<ParseObject, Integer>>getList("lastminutes");
        ArrayList<HashMap<ParseObject, Integer>> copyLmList = lmList == null ? new ArrayList<HashMap<ParseObject, Integer>>() : new ArrayList<HashMap<ParseObject, Integer>>(lmList);
        Log.v("NumeroDeLastminutes",""+copyLmList.size());

        // Callback from the product adapter: the subtotal shows the products alone and both total
        // fields add shipping. Example: products 20 and shipping 3.5 show 20,00 and 23,50 with the
        // currency symbol.
        AdapterProductosCelda.handlerPrecioTotal myHandle = new AdapterProductosCelda.handlerPrecioTotal() {
            @Override
            public void handle(double total) {
               Log.v("Values","Precio Total: "+total+finalGastosEnvio);
               txtSubtotal2.setText(formatPrice.format(total));
               txtRecibe.setText(formatPrice.format(total+finalGastosEnvio));
               txtSubtotal.setText(formatPrice.format(total+finalGastosEnvio));
            }
        };

        // The adapter receives the copied list, the shared context, the price callback and the
        // current expand state.
        AdapterProductosCelda adapter = new AdapterProductosCelda((ArrayList) copyLmList,context,myHandle,mostrarContenido);

        productos.setAdapter(adapter);
        ViewGroup.LayoutParams params = productos.getLayoutParams();
        // The product list gets a fixed height in dp: 60 per lastminute entry plus 25 per
        // itemCount, then converted to pixels. Example: 2 entries and itemCount 3 give 195 dp.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(60 * copyLmList.size())+(25 * obj.getInt("itemCount")),context.getResources().getDisplayMetrics());
        params.height = height;
        productos.setLayoutParams(params);

        // userGeo may be absent; an empty map makes both address lines empty instead of failing on
        // the lookups below.
        HashMap<String,Object> geo = (HashMap<String,Object>) obj.get("userGeo");
        if(geo == null) {
            geo= new HashMap<String, Object>();
        }

        String delimiter = ",";
        String direccionCompleta = (String) geo.get("direccion");
        if(direccionCompleta == null) {
            direccionCompleta = "";
        }
        // The address is split on commas; the first part plus the floor/door (piso) forms the
        // first line.
        String[] partes = direccionCompleta.split(delimiter);

        String piso = "";
        if(geo.get("piso") != null && ((String) geo.get("piso")).length() > 0) {
            piso = (String) geo.get("piso");
        }

        String linea1 = "";
        // split always returns at least one element, so an empty address still yields a first line
        // made of a space followed by piso.
        if(partes.length > 0) {
            linea1 = partes[0]+" "+piso;
        }

        String linea2 = "";
        // With three or more comma parts, the second line is everything after the first part,
        // skipping the comma and the space after it. Example: "Calle Mayor 5, 28013, Madrid" gives
        // "Calle Mayor 5 " plus piso and "28013, Madrid".
        if(partes.length > 2) {
              String miStr =(String) geo.get("direccion");
              int aux = 2;
              if(miStr.length() <= partes[0].length()) {
                  aux = 1;
              }
              linea2 = miStr.substring(partes[0].length() + aux);
              if (linea2.substring(1).equals(" ")) {
                  linea2 = linea2.substring(1);
              }
        }

        TextView direccion1 = (TextView) convertView.findViewById(R.id.textView253);
        TextView direccion2 = (TextView) convertView.findViewById(R.id.textView254);
        direccion1.setText(linea1);
        direccion2.setText(linea2);

        TextView txtTipoPago = (TextView) convertView.findViewById(R.id.textView261);
        // Payment label comes from the cash flag; a missing flag shows the card label.
        if(obj.getBoolean("cash")) {
            txtTipoPago.setText(context.getString(R.string.CART_PAGO_EN_EFECTIVO_2));
        } else {
            txtTipoPago.setText(context.getString(R.string.CART_TARJETA_CREDITO_2));
        }

        TextView comentarios = (TextView) convertView.findViewById(R.id.textView260);
        RelativeLayout relComentarios = (RelativeLayout) convertView.findViewById(R.id.relComentarios);
        // The notes block appears only for non-empty notas; null or empty hides the whole block.
        if(obj.getString("notas") != null && obj.getString("notas").length() > 0) {
            relComentarios.setVisibility(View.VISIBLE);
            comentarios.setText(obj.getString("notas"));
        } else {
            relComentarios.setVisibility(View.GONE);
        }


        // Loading fonts...
        Typeface Font1 = Typeface.createFromAsset(context.getAssets(), "AvenirNextLTPro-Cn.otf");
        // Both typefaces are read from assets on every bind of this row layout.
        Typeface Font2 = Typeface.createFromAsset(context.getAssets(), "AvenirNextCondensed-DemiBold.ttf");

        nombreUsuario.setTypeface(Font1);
        txtNumeroPedido.setTypeface(Font2);
        txtRecibe.setTypeface(Font2);
        telefonoUsuario.setTypeface(Font2);
        tipoEntrega.setTypeface(Font1);
        numPedido.setTypeface(Font2);
        entregaPedido.setTypeface(Font2);
        txtSubtotal2.setTypeface(Font1);
        comentarios.setTypeface(Font1);
        txtTipoPago.setTypeface(Font1);
        txtGastosEnvio.setTypeface(Font1);
        txtSubtotal.setTypeface(Font2);
        direccion1.setTypeface(Font1);
        direccion2.setTypeface(Font1);
        txtFecha.setTypeface(Font2);
        txtNombreUsuarioArriba.setTypeface(Font1);
        txtPersonasObj.setTypeface(Font1);
        txtLabelClub.setTypeface(Font1);
        txtComenObj.setTypeface(Font1);

        // LETRAS INGLESAS MIS RESERVAS
        TextView vueltos = (TextView) convertView.findViewById(R.id.textView239);
        TextView fecha = (TextView) convertView.findViewById(R.id.textView240);
        TextView recibe = (TextView) convertView.findViewById(R.id.textView241);
        TextView propina = (TextView) convertView.findViewById(R.id.textView249);
        TextView comentariosLabel = (TextView) convertView.findViewById(R.id.textView262);
        TextView subtotalLabel = (TextView) convertView.findViewById(R.id.textView264);
        TextView envioLabel = (TextView) convertView.findViewById(R.id.textView242);

        vueltos.setTypeface(Font1);
        fecha.setTypeface(Font1);
        recibe.setTypeface(Font1);
        propina.setTypeface(Font1);
        comentariosLabel.setTypeface(Font1);
        subtotalLabel.setTypeface(Font2);
        envioLabel.setTypeface(Font1);

        //TEXTO ARRIBA, TABLA CARS
        txtComenObj.setTextSize(14);
        // setTextSize with a bare number uses scaled pixels.
        txtPersonasObj.setTextSize(14);
        txtLabelClub.setTextSize(14);
        txtNombreUsuarioArriba.setTextSize(14);

        // Returns the same view it was given, now populated.
        return convertView;
    }

    /**
     * Fills the booking card. First builds a strip of slots in linearLayoutPromos: one leading
     * slot for the booking itself or one per lastminute entry, then one per productosSeleccionados
     * entry, reusing children already in the strip and inflating more as needed while summing
     * totalPrice. Then sets status images, colours, action text and click handlers from
     * verificada, gracias, valorada, tienda, modoEnvio and the Singleton statistics flag.
     */
    public View getRowView(final View convertView,final ParseObject obj,final LayoutInflater inflater) {

        //Count
        final TextView txtTotal = (TextView) convertView.findViewById(R.id.textView219);
        // Two-letter device language, used to pick language-specific cancel and thanks images.
        String idioma = Locale.getDefault().getLanguage();

        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.linearLayoutPromos);



        LinearLayout linearNotas = (LinearLayout) convertView.findViewById(R.id.elLinearNotas);
        LinearLayout linearContenido = (LinearLayout) convertView.findViewById(R.id.elLinear);
        // The notes column starts hidden and is shown only for shop records further down.
        linearNotas.setVisibility(View.GONE);
        linearContenido.setVisibility(View.VISIBLE);

        // Need to add lastminutes for view...
        List<HashMap<String,Object>> mHashList = obj.getList("lastminutes");
        // A missing lastminutes list is treated as empty so the counts below work.
        if(mHashList == null) {
            mHashList = new ArrayList<HashMap<String,Object>>();
        }

        // conLastminutes is a 0/1 flag for drawing lastminute slots. lmcount is the number of
        // leading slots.
        int conLastminutes = 0;

        if(mHashList.size() > 0) {
            conLastminutes = 1;
        }


        ImageButton imgButtonNotas = (ImageButton) convertView.findViewById(R.id.imageView203);
        // The notes button opens a dialog only when notas is non-empty; otherwise the tap does
        // nothing. The Material alert theme is requested on API 21 and above.
        imgButtonNotas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(obj.getString("notas") != null && obj.getString("notas").length() > 0) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(context,android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(context);
                    }

                    builder
                            .setTitle(context.getString(R.string.CART_ADMIN_PEDIDOS_NOTAS))
                            .setMessage(""+obj.getString("notas"))
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }

            }
        });


        // Each entry is a string split on the literal "|+|": index 1 is the display name, index 2
        // an image file name, index 3 a gift flag and index 4 a gift price; index 0 is not read
        // here.
        List<String> productosSeleccionados = obj.<String>getList("productosSeleccionados");

        if(productosSeleccionados == null) {
            productosSeleccionados = new ArrayList<String>();
        }

        // Starts as the lastminute count and is adjusted below to the number of leading slots.
        int lmcount = mHashList.size();

        // Set when the first row shows the booking itself rather than a lastminute of the list
        int singleItem;

        Log.v("pero buuuuuueno","hey: "+obj.get("nameOferta"));
        // A nameOferta means the booking itself is the only leading slot and lastminutes are not
        // drawn; with no lastminutes there is still one leading slot for the booking; otherwise
        // every lastminute gets a slot. Example: 2 lastminutes, 3 products, no nameOferta give
        // lmcount 2, singleItem 0 and 5 slots.
        if(obj.get("nameOferta") != null) {
           Log.v("hey!","lmcount1 : "+1);
           singleItem = 1;
           lmcount = 1;
           conLastminutes = 0;
        } else if (lmcount == 0) {
                lmcount++;
                singleItem = 1;
        } else {
                singleItem = 0;
        }


        DecimalFormat df = new DecimalFormat("0.00");
        Log.v("hey!","lmcount2 : "+lmcount);

        // lmcount is at least 1 on every path, so at least one slot is always bound.
        int viewsRequired = lmcount + productosSeleccionados.size();
        Log.v("oyeee","view required: "+viewsRequired);

        // Counts slots filled from the booking or lastminutes, so product slots can index their
        // list as i - filasOferta.
        int filasOferta = 0;
        double totalPrice = 0;

        // Slot i reuses the strip's existing child at i when there is one; otherwise a new slot is
        // inflated and appended with weight 1 and match_parent in both directions.
        for(int i = 0; i < viewsRequired; i++) {
            RelativeLayout view = null;
            if(i < layout.getChildCount()) {
                view = (RelativeLayout) layout.getChildAt(i);
            } else {
                view = (RelativeLayout) inflater.inflate(R.layout.view_lastminute_admin, layout, false);
                // generateViewId gives the new slot an id unique among generated ones; the method
                // needs API 17 or later.
                view.setId(View.generateViewId());
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                layout.addView(view, param);
            }

            // Each slot is reset to placeholder image, no checker icon and no amount, so a branch
            // that fills only some fields leaves defaults in the rest.
            RoundedImageView img = (RoundedImageView) view.findViewById(R.id.imageView117);
            img.setImageResource(R.drawable.imgnofotopack);
            ImageButton checker = (ImageButton) view.findViewById(R.id.imageButton26);
            checker.setImageResource(R.drawable.btnnone);
            TextView amount = (TextView) view.findViewById(R.id.textView220);
            amount.setText("");

            // Leading booking slot: count (at least 1) multiplies the price, and the "xN" amount
            // appears only when N is above 1.
            if(singleItem == 1 && i == 0 ) {

                filasOferta++;

                TextView txtNombre = (TextView) view.findViewById(R.id.textView138);

                int imgCount = 1;
                if(obj.getInt("count") > 0) {
                    imgCount = obj.getInt("count");
                }

                if(imgCount > 1) {
                    amount.setText("x"+imgCount+" ");
                }


                // Adds precio times count, e.g. precio 12.5 and count 2 add 25.
                if(obj.getDouble("precio") != 0) {
                    totalPrice += obj.getDouble("precio")*imgCount;
                }

                // imageProf is preferred; imglastminute is the fallback, and with neither the
                // placeholder stays.
                String finalImglastminute = obj.getString("imageProf");

                if (finalImglastminute == null) {
                    finalImglastminute = obj.getString("imglastminute");
                }

                if (finalImglastminute != null) {
                    loadLastminuteImage(finalImglastminute,img);
                }


                HashMap<String,String> nameOferta = (HashMap<String,String>) obj.get("nameOferta");

                if(nameOferta != null) {
                    // The localized name is lowercased and then the formatted price from
                    // Singleton.priceFromDouble is appended in parentheses.
                    txtNombre.setText(getNameOferta(nameOferta));
                    txtNombre.setText(txtNombre.getText().toString().toLowerCase());
                    txtNombre.setText(txtNombre.getText().toString().toLowerCase().concat(" ("+ Singleton.priceFromDouble(obj.getDouble("precio")) +")"));
                }

                Log.v("nitalmal","jejenitanmal");

                // Without nameOferta, or when the text equals "a la carta", the app-wide
                // genericoReservas text from the application object is used if it is set.
                if(txtNombre.getText().toString().equals("a la carta") || nameOferta == null) {
                    AppDelegate delegate = (AppDelegate) Singleton.getInstance().mainActivity.getApplication();
                    if(delegate.genericoReservas != null) {
                        txtNombre.setText(delegate.genericoReservas);
                    }
                }

                final boolean checkin = obj.getBoolean("checkin");

                // The checker gets no click behaviour here; it only shows gift, check-in or empty
                // state.
                checker.setOnClickListener(null);
                // For gifts the price is swapped: precio times count was already added, so adding
                // precioRegalo minus that leaves precioRegalo in the total. Example: precio 10,
                // count 2, precioRegalo 15 add 20 and then -5.
                if(obj.getBoolean("regalo")) {
                    checker.setImageResource(R.drawable.imgregalo);
                    if(obj.getLong("precioRegalo") != 0) {
                        double precioNormal = obj.getDouble("precio")*imgCount;
                        // %.2f follows the default locale, and removing ",00" drops whole-unit
                        // cents only where the decimal separator is a comma, e.g. 15 becomes
                        // "15,00" and then "15".
                        String concat = " (Precio: "+String.format("%.2f",((Number) obj.get("precioRegalo")).floatValue()).replace(",00","")+")";
                        Log.v("Text","concat : "+concat);
                        totalPrice += ((Number) obj.get("precioRegalo")).floatValue() - precioNormal;
                        txtNombre.setText(txtNombre.getText().toString()+concat);
                        checker.setImageResource(R.drawable.imgregalop);
                    }
                } else if(checkin) {
                    if(!obj.getBoolean("checked")) {
                        checker.setImageResource(R.drawable.btnmulticheckoff);
                    } else {
                        Log.v("position","we set position: "+checker.getTag());
                        checker.setImageResource(R.drawable.btnmulticheckon);
                    }
                } else {
                    checker.setImageResource(R.drawable.btnnone);
                }

            } else if (conLastminutes == 1 && i < obj.getList("lastminutes").size()) {

                filasOferta++;

                HashMap<String,Object> oferta = (HashMap<String, Object>) obj.getList("lastminutes").get(i);

                TextView txtNombre = (TextView) view.findViewById(R.id.textView138);

                // Load image...
                String finalImglastminute = (String) oferta.get("imageProf");

                // Get lastminuteImg
                if(finalImglastminute == null) {
                    finalImglastminute = (String) oferta.get("imglastminute");

                    // A non-empty imglastminutes list on the record overrides the entry's own
                    // imglastminute with its first element.
                    List<String> aux = obj.getList("imglastminutes");
                    if(aux != null && aux.size() > 0) {
                        finalImglastminute = aux.get(0);
                    }
                }
                if(finalImglastminute != null) {
                    loadLastminuteImage(finalImglastminute,img);
                } else {
                    // No image name at all clears the bitmap, replacing the placeholder with
                    // nothing.
                    img.setImageBitmap(null);
                }

                // VALOR NOMBRE

                txtNombre.setText(getNameOferta((HashMap<String,String>) oferta.get("nameOferta")));
                txtNombre.setText(txtNombre.getText().toString().toLowerCase());


                int imgCount = 1;
                // count is cast to Integer; missing or non-positive counts as 1.
                if(oferta.get("count") != null && (int) oferta.get("count") > 0) {
                    imgCount = (int) oferta.get("count");
                }

                if(imgCount > 1) {
                    amount.setText("x"+imgCount+" ");
                }


                if(oferta.get("precio") != null) {
                    int integer = 0;
                    double doubleV = 0;
                    // precio may be stored as Integer or Double; any other Number class leaves
                    // both parts 0, so nothing is added and the label shows a zero price. Example:
                    // Integer 8 with count 3 adds 24.
                    if(oferta.get("precio").getClass() == Integer.class) {
                        integer = (int) oferta.get("precio");
                    } else if (oferta.get("precio").getClass() == Double.class) {
                        doubleV = (double) oferta.get("precio");
                    }

                    double finalPrice = integer + doubleV;
                    txtNombre.setText(txtNombre.getText().toString().toLowerCase().concat(" ("+Singleton.priceFromDouble(finalPrice)+")"));

                    totalPrice += integer*imgCount;
                    totalPrice += doubleV*imgCount;
                }


                // Gift entries follow the same swap as the booking slot: the total ends up holding
                // precioRegalo instead of precio times count.
                if(oferta != null && oferta.get("regalo") != null && (Boolean) oferta.get("regalo")) {
                    checker.setImageResource(R.drawable.imgregalo);
                    if(oferta.get("precioRegalo") != null && ((Number) oferta.get("precioRegalo")).floatValue() != 0) {
                        double precioNormal = ((Number) oferta.get("precio")).doubleValue()*imgCount;
                        String concat = " (Precio: "+ String.format("%.2f",((Number) oferta.get("precioRegalo")).floatValue()).replace(",00","") +")";
                        totalPrice += ((Number) oferta.get("precioRegalo")).floatValue() - precioNormal;
                        txtNombre.setText(txtNombre.getText().toString()+concat);
                        checker.setImageResource(R.drawable.imgregalop);
                    }
                } else {
                    checker.setImageResource(R.drawable.btnnone);
                }
            } else if (i < (filasOferta+productosSeleccionados.size())){

                // Products get a shop icon unless the gift branch below replaces it.
                checker.setImageResource(R.drawable.btnshop);

                String item = obj.<String>getList("productosSeleccionados").get(i-filasOferta);
                Log.v("splitting","\\|\\+\\|");
                // The name is the second "|+|" field, so every entry needs at least two fields.
                String nombre = item.split("\\|\\+\\|")[1];
                Log.v("splitting",nombre);
                TextView textView = (TextView) view.findViewById(R.id.textView138);
                textView.setText(nombre);


                float precioRegalo = 0;
                boolean esRegalo = false;
                // Gift fields are read only when there are five or more fields; Boolean.valueOf is
                // true only for "true" in any letter case.
                if(item.split("\\|\\+\\|").length >= 5) {
                    esRegalo = Boolean.valueOf(item.split("\\|\\+\\|")[3]);
                    precioRegalo = Float.valueOf(item.split("\\|\\+\\|")[4]);
                }


                // A gift product adds its gift price; a gift price of 0 adds nothing and keeps the
                // plain gift icon.
                if(esRegalo) {
                    checker.setImageResource(R.drawable.imgregalo);
                    if(precioRegalo != 0) {
                        textView.setText(textView.getText().toString().concat(" (Precio: "+String.format("%.2f",(precioRegalo)).replace(",00","")+")"));
                        checker.setImageResource(R.drawable.imgregalop);
                        totalPrice += precioRegalo;
                    }
                } else {
                    // Non-gift prices are read from the name: the text before "€)" is split on "("
                    // and each piece that parses as a double is added. split drops trailing empty
                    // strings, so this runs only when text follows "€)". Example: "Vino (4.5€)
                    // tinto" adds 4.5; comma decimals do not parse and are skipped.
                    String[] testStrings = nombre.split("€\\)");
                    if(testStrings != null && testStrings.length > 1) {
                        String[] priceObj = testStrings[0].split("\\(");
                        if(priceObj != null && priceObj.length > 0) {
                            for(String aString : priceObj) {
                                try {
                                    double newPrice = Double.parseDouble(aString);
                                    totalPrice += newPrice;
                                } catch (NumberFormatException e) {
                                    // NaN
                                }

                            }
                        }
                    }
                }

                // A third field names the product image, loaded through the same disk-or-download
                // path.
                if(item.split("\\|\\+\\|").length > 2) {
                    //Load image
                    loadLastminuteImage(item.split("\\|\\+\\|")[2],img);

                }

            }

            // At the end of it always check if else...
            if(i+1 == viewsRequired) {
                // Runs only after the last required slot and walks child indices from
                // viewsRequired upward, removing the child found at each index.
                if(i+1 < layout.getChildCount()) {
                    int n = i+1;
                    for(int a = n; a < layout.getChildCount(); a++) {
                        layout.removeView(layout.getChildAt(a));
                    }
                }
             }

        }


        ImageView bg = (ImageView) convertView.findViewById(R.id.imageView154);

        // Header background differs for shop records.
        if(obj.getBoolean("tienda")) {
            bg.setImageResource(R.drawable.bgheaderreservascarro);
        } else {
            bg.setImageResource(R.drawable.bgdatahourname4);
        }


        ImageView handleft = (ImageView) convertView.findViewById(R.id.imageView156);
        ImageView ticketLeft = (ImageView) convertView.findViewById(R.id.imageViewTickerLeft);
        ImageView btnCancel = (ImageView) convertView.findViewById(R.id.imageView155);
        TextView txtAction = (TextView) convertView.findViewById(R.id.textView164);
        ImageView gracias = (ImageView) convertView.findViewById(R.id.imageView158);

        TextView numberBook = (TextView) convertView.findViewById(R.id.textView157);
        TextView fecha = (TextView) convertView.findViewById(R.id.textView159);
        TextView hora = (TextView) convertView.findViewById(R.id.textView161);
        TextView nombreUser = (TextView) convertView.findViewById(R.id.textView24);

        TextView dayText = (TextView) convertView.findViewById(R.id.textView158);
        TextView txtPersonas = (TextView) convertView.findViewById(R.id.textView163);
        TextView entrega = (TextView) convertView.findViewById(R.id.textView160);
        TextView dePersonas = (TextView) convertView.findViewById(R.id.textView162);
        TextView notas = (TextView) convertView.findViewById(R.id.textViewNotas);

        LinearLayout linearEnvio = (LinearLayout) convertView.findViewById(R.id.linearEnvio);

        // Delivery mode 1 hides date, time and people labels with INVISIBLE (their space is kept)
        // and shows a shipping status image and text for estadoEnvio 0 to 3; other values keep the
        // layout defaults.
        if(obj.getInt("modoEnvio") == 1) {
            dayText.setVisibility(View.INVISIBLE);
            fecha.setVisibility(View.INVISIBLE);
            entrega.setVisibility(View.INVISIBLE);
            dePersonas.setVisibility(View.INVISIBLE);
            hora.setVisibility(View.INVISIBLE);
            linearEnvio.setVisibility(View.VISIBLE);

            ImageView img = (ImageView) convertView.findViewById(R.id.imageView208);
            TextView txt = (TextView) convertView.findViewById(R.id.textView231);

            if(obj.getInt("estadoEnvio") == 0) {
                img.setImageResource(R.drawable.pedido_recibido);
                txt.setText("RECIBIDO");
            } else if(obj.getInt("estadoEnvio") == 1) {
                img.setImageResource(R.drawable.en_preparacion);
                txt.setText("EN PREPARACIÓN");
            } else if(obj.getInt("estadoEnvio") == 2) {
                img.setImageResource(R.drawable.en_transito);
                txt.setText("EN TRÁNSITO");
            } else if(obj.getInt("estadoEnvio") == 3) {
                img.setImageDrawable(null);
                txt.setText("ENTREGADO");
            }

        } else {
            dayText.setVisibility(View.VISIBLE);
            fecha.setVisibility(View.VISIBLE);
            entrega.setVisibility(View.VISIBLE);
            dePersonas.setVisibility(View.VISIBLE);
            hora.setVisibility(View.VISIBLE);
            linearEnvio.setVisibility(View.INVISIBLE);
        }

        // TEXTO TXT vs OWNER ( LABELs)
        if(obj.getBoolean("tienda")) {
            entrega.setText("entrega");
            // For shops the time shows horaTitle when non-null, otherwise the raw hora with a
            // prefix; non-shop records get their time near the end.
            if(obj.getString("horaTitle") != null) {
                hora.setText(obj.getString("horaTitle"));
            } else {
                hora.setText("HORA: "+obj.getString("hora"));
            }
        }

        //Reservas, Notas
        txtTotal.setText(""+totalPrice);

        // Pending and statistics panels start hidden and are shown only by the status branches
        // below.
        RelativeLayout pending =  (RelativeLayout) convertView.findViewById(R.id.relativePending);
        RelativeLayout estadistica =  (RelativeLayout) convertView.findViewById(R.id.relativeEstadisticas);

        //RELLENAR PALABRAS FECHA HORA NOMBRE
        Typeface Font1 = Typeface.createFromAsset(context.getAssets(), "LeagueGothic-Regular.otf");
        Typeface Font2 = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface FontLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");


        txtAction.setTypeface(Font2);
        fecha.setTypeface(Font1);
        numberBook.setTypeface(FontLight);
        hora.setTypeface(Font1);
        nombreUser.setTypeface(Font2);
        txtPersonas.setTypeface(Font1);
        dayText.setTypeface(Font1);

        entrega.setTypeface(Font1);
        dePersonas.setTypeface(Font1);
        notas.setTypeface(Font1); //TEXTO PLANO APARTIR DE AQUI

        Button ratePressedBtn = (Button) convertView.findViewById(R.id.button41);
        Button ratePressedBtn2 = (Button) convertView.findViewById(R.id.button42);

        // The ticket icon stays hidden unless the shop branch later swaps it in place of the hand
        // icon.
        ticketLeft.setVisibility(View.GONE);


        // VIEW TO UP...
        fecha.setTextColor(Color.parseColor("#e4c16d"));
        hora.setTextColor(Color.parseColor("#e4c16d"));
        txtPersonas.setTextColor(Color.parseColor("#e4c16d"));
        pending.setVisibility(View.GONE);
        estadistica.setVisibility(View.GONE);
        gracias.setVisibility(View.INVISIBLE);


        // verificada has three states: absent means pending with a cancel-request label; true
        // allows cancelling the booking; false marks it cancelled, shows a stamp for es, en or ca,
        // and makes the stamp view visible even for other languages.
        if(obj.get("verificada") == null) {
            pending.setVisibility(View.VISIBLE);
            btnCancel.setImageResource(R.drawable.bgcancelarreserva01);
            handleft.setImageResource(R.drawable.handleft);
            txtAction.setText("cancelar solicitud");
        } else if (obj.getBoolean("verificada")) {
            btnCancel.setImageResource(R.drawable.bgcancelarreserva01);
            handleft.setImageResource(R.drawable.handleft);
            txtAction.setText("cancelar reserva");
        } else if(!obj.getBoolean("verificada")) {

            if(idioma.equals("es")) {
                gracias.setImageResource(R.drawable.rsvcancel_es);
            } else if(idioma.equals("en")) {
                gracias.setImageResource(R.drawable.rsvcancel_en);
            } else if(idioma.equals("ca")) {
                gracias.setImageResource(R.drawable.rsvcancel_ca);
            }


            btnCancel.setImageResource(R.drawable.bgcancelarreserva01);
            handleft.setImageDrawable(null);
            txtAction.setText("reserva cancelada");
            gracias.setVisibility(View.VISIBLE);
        }

        // Shop records always show the see-ticket label, overriding the status labels just set.
        if(obj.getBoolean("tienda")) {
            txtAction.setText(context.getString(R.string.CART_VER_TICKET));
        }


        // The strip starts white on each bind and turns grey only for rated bookings.
        layout.setBackgroundColor(Color.WHITE);


        // Finished bookings (gracias) that were rated are greyed out, get a thanks stamp (six
        // languages for shops, three otherwise) and a reuse label; unrated ones offer rating only
        // when statistics are enabled.
        if(obj.getBoolean("gracias")) {
            if(obj.getBoolean("valorada")) {
                // ACTUALIZAR A GRACIAS
                layout.setBackgroundColor(Color.parseColor("#FFA9A9A9"));

                if(obj.getBoolean("tienda")) {
                    if(idioma.equals("es")) {
                        gracias.setImageResource(R.drawable.gracias_es_shop);
                    } else if(idioma.equals("en")) {
                        gracias.setImageResource(R.drawable.gracias_en_shop);
                    } else if(idioma.equals("ca")) {
                        gracias.setImageResource(R.drawable.gracias_ca_shop);
                    } else if(idioma.equals("fr")) {
                        gracias.setImageResource(R.drawable.gracias_fr_shop);
                    } else if(idioma.equals("it")) {
                        gracias.setImageResource(R.drawable.gracias_it_shop);
                    } else if(idioma.equals("de")) {
                        gracias.setImageResource(R.drawable.gracias_de_shop);
                    }
                } else {
                    if(idioma.equals("es")) {
                        gracias.setImageResource(R.drawable.gracias_es_stamp);
                    } else if(idioma.equals("en")) {
                        gracias.setImageResource(R.drawable.gracias_en_stamp);
                    } else if(idioma.equals("ca")) {
                        gracias.setImageResource(R.drawable.gracias_ca_stamp);
                    }
                }


                fecha.setTextColor(Color.parseColor("#bbbbbb"));
                hora.setTextColor(Color.parseColor("#bbbbbb"));
                txtPersonas.setTextColor(Color.parseColor("#bbbbbb"));

                btnCancel.setImageResource(R.drawable.bgreservacaducada);
                handleft.setImageResource(R.drawable.handleft);
                txtAction.setText(context.getString(R.string.REUTILIZAR_TERMS));
                gracias.setVisibility(View.VISIBLE);
            } else {

                // With statistics disabled an unrated finished booking keeps the labels chosen
                // above.
                if (Singleton.getInstance().conEstadisticas) {

                        estadistica.setVisibility(View.VISIBLE);

                        // onClick poner el cuestionario
                        ratePressedBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both rating buttons pass the record through Singleton.objToRate
                                // and open the questionnaire with request code 123.
                                Intent intent = new Intent(Singleton.getInstance().mainActivity, Cuestionario1Activity.class);
                                Singleton.getInstance().objToRate = obj;
                                Singleton.getInstance().mainActivity.startActivityForResult(intent, 123);
                            }
                        });

                        ratePressedBtn2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Singleton.getInstance().mainActivity, Cuestionario1Activity.class);
                                Singleton.getInstance().objToRate = obj;
                                Singleton.getInstance().mainActivity.startActivityForResult(intent, 123);
                            }
                        });

                        btnCancel.setImageResource(R.drawable.bgvalorarreserva01);
                        handleft.setImageResource(R.drawable.hand);
                        txtAction.setText("valora este servicio");

                }
            }
        }

        // Action text colour is reset to light here; the shop branch below darkens it.
        txtAction.setTextColor(Color.parseColor("#f0f0f0"));
        dePersonas.setVisibility(View.VISIBLE);
        txtPersonas.setVisibility(View.VISIBLE);

        RelativeLayout envioView = (RelativeLayout) convertView.findViewById(R.id.envioView);
        // The delivery banner is hidden for modoEnvio 0 and otherwise shown only when titleEntrega
        // is non-empty.
        if(obj.getInt("modoEnvio") == 0) {
            envioView.setVisibility(View.GONE);
        } else {
            TextView txt = (TextView) envioView.findViewById(R.id.textView227);
            if(obj.getString("titleEntrega") != null && obj.getString("titleEntrega").length() > 0) {
                envioView.setVisibility(View.VISIBLE);
                txt.setText(obj.getString("titleEntrega"));
            } else {
                envioView.setVisibility(View.GONE);
            }
        }


        // Shops get a notes icon reflecting whether notas is set, the ticket icon, the notes
        // column, and a ticket action on the first rate button that replaces any questionnaire
        // listener set above.
        if(obj.getBoolean("tienda")) {

            if(obj.getString("notas") != null && obj.getString("notas").length() > 0) {
                imgButtonNotas.setImageResource(R.drawable.infonota);
            } else {
                imgButtonNotas.setImageResource(R.drawable.infonota_off);
            }

                // If it's a shop because of colors, I have to make this, does it's not nice at all
                // each color comes from font
                handleft.setVisibility(View.GONE);
                ticketLeft.setVisibility(View.VISIBLE);
                btnCancel.setImageResource(R.drawable.btnmisfacturas);
                txtAction.setText(context.getString(R.string.CART_VER_TICKET));
                txtAction.setTextColor(Color.parseColor("#2D2D2D"));

                linearNotas.setVisibility(View.VISIBLE);
                linearContenido.setVisibility(View.VISIBLE);
                ratePressedBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // INTENT TO SEE TICKET

                        Intent intent = new Intent(Singleton.getInstance().mainActivity, ResumenTicketActivity.class);
                        // The product list goes through Singleton.arrProductos, while scalar
                        // fields travel as intent extras.
                        ArrayList<HashMap<ParseObject, Integer>> productos = (ArrayList<HashMap<ParseObject, Integer>>) obj.<HashMap<ParseObject, Integer>>getList("lastminutes");
                        Singleton.getInstance().arrProductos = productos;
                        double precioENvio = obj.getDouble("gastosEnvio");
                        intent.putExtra("cash", obj.getBoolean("cash"));
                        intent.putExtra("tramoTitle",obj.getString("horaTitle"));
                        intent.putExtra("gastosEnvio", precioENvio);
                        // txtTotal holds Double.toString of totalPrice, which parseDouble reads
                        // back exactly, e.g. "23.5".
                        intent.putExtra("precioTotal", Double.parseDouble(txtTotal.getText().toString()));
                        // A Date is put as a Serializable extra.
                        intent.putExtra("fecha", obj.getDate("fecha"));
                        intent.putExtra("numeroPedido", obj.getString("numeroPedido"));
                        intent.putExtra("recogerEnTienda", obj.getBoolean("recogerEnTienda"));
                        intent.putExtra("titleEntrega", obj.getString("titleEntrega"));
                        intent.putExtra("metodoEnvio", obj.getInt("metodoEnvio"));

                        Singleton.getInstance().mainActivity.startActivityForResult(intent, 123);
                    }
                });


        }

        //ajustar las palabras
        HashMap userData = (HashMap) obj.get("userData");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Date as day/month/year and weekday name in the default locale, e.g. "lunes" on a Spanish
        // device.
        fecha.setText(simpleDateFormat.format(obj.getDate("fecha")));


        SimpleDateFormat sdf = new SimpleDateFormat("EEEE",  Locale.getDefault());
        dayText.setText(sdf.format(obj.getDate("fecha")));
        // userData must exist on the record; its nombre is shown as the guest name.
        nombreUser.setText((String) userData.get("nombre"));
        numberBook.setTypeface(Font1);
        numberBook.setText(""+obj.getInt("numberReservas"));

        // Non-shop bookings show the raw hora; shops already got theirs from the branch above.
        if(!obj.getBoolean("tienda")) {
            hora.setText(obj.getString("hora"));
        }

        // Children are appended after a plus sign, e.g. personas "4" and ninos "2" show "4+2"; a
        // missing or empty ninos shows just "4".
        String txtNinos =  "+"+obj.getString("ninos");
        if(obj.getString("ninos") == null || obj.getString("ninos").equals("")) {
            txtNinos = "";
        }

        if(obj.getString("personas") != null && obj.getString("personas").length() > 0) {
             txtPersonas.setText(obj.getString("personas")+txtNinos);
        } else {
            txtPersonas.setText("");
        }

        Log.v("txtComen","txtComen: "+txtPersonas.getText().toString()+" l: "+txtPersonas.getText().toString().length());

        // The "people" label is hidden whenever the count text ends up empty.
        if(txtPersonas.getText().toString().length() == 0) {
            dePersonas.setVisibility(View.GONE);
        } else  {
            dePersonas.setVisibility(View.VISIBLE);
        }

        return convertView;

    }

    /**
     * Picks a localized offer name from keys "nameoferta_" plus a language code: a non-empty entry
     * for the device language wins, then the en and es entries are tried as the nested checks
     * below allow; a null map or no usable entry yields an empty string. Example: device "ca" with
     * no ca key and en "menu" returns "menu".
     */
    public String getNameOferta(HashMap<String, String> nameOferta) {
        String idioma = Locale.getDefault().getLanguage();
        if(nameOferta == null) {
            return "";
        }
        if(nameOferta.get("nameoferta_"+idioma) != null) {
            if(nameOferta.get("nameoferta_"+idioma).length() != 0) {
                return nameOferta.get("nameoferta_"+idioma);
            } else if(nameOferta.get("nameoferta_en") != null) {
                if(nameOferta.get("nameoferta_en").length() != 0) {
                    return nameOferta.get("nameoferta_en");
                } else if(nameOferta.get("nameoferta_es") != null && nameOferta.get("nameoferta_es").length() != 0) {
                    return nameOferta.get("nameoferta_es");
                }
            }
        } else if(nameOferta.get("nameoferta_en") != null) {
            if(nameOferta.get("nameoferta_en").length() != 0) {
                return nameOferta.get("nameoferta_en");
            } else if(nameOferta.get("nameoferta_es") != null && nameOferta.get("nameoferta_es").length() != 0) {
                return nameOferta.get("nameoferta_es");
            }
        } else if(nameOferta.get("nameoferta_es") != null && nameOferta.get("nameoferta_es").length() != 0) {
            return nameOferta.get("nameoferta_es");
        }

        return "";
    }

    /**
     * Loads a slot image by file name: first from the app's private imageDir, and on
     * FileNotFoundException by downloading it asynchronously and caching it. Other I/O errors are
     * only printed and leave the image unchanged.
     */
    public void loadLastminuteImage(final String finalImglastminute, final ImageView img) {
        if (finalImglastminute != null) {

            try {

                // getDir creates imageDir under the app's private storage when it does not exist
                // yet.
                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                File path = new File(directory, finalImglastminute);
                FileInputStream fis = new FileInputStream(path);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                fis.close();

                // Files over 100000 bytes on disk are scaled by 1/1.5 in each dimension, e.g.
                // 1200x900 becomes 800x600; the check is on file size, not pixel size.
                if(path.length() > 100000) {

                    float minify = 1.5f;
                    float img_width = (float) (bitmap.getWidth()/minify);
                    float img_height = (float) (bitmap.getHeight()/minify);

                    Log.v("Resize","ScaledHeight: "+img_height+"ScaledWidth: "+img_width);
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) img_width, (int)img_height, true);

                }


                img.setImageBitmap(bitmap);
                Log.v("Adapter", "Leyendo...");

            } catch (FileNotFoundException e) {

                // The download location is a fixed gallery base plus the same file name used on
                // disk.
                String location = "http://images.example/galerias/" + finalImglastminute;
                Log.v("Img Download", "Downloading from: " + location);

                //This is where you would do the download logic
                ImageLoader.getInstance().loadImage(location, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            img.setImageBitmap(loadedImage);
                            saveToInternalSorage(loadedImage, finalImglastminute);
                        }
                    }
                });


                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Fetches a Parse file's bytes in the background and decodes them into the view; on error only
     * the stack trace is printed.
     */
    private void loadImages(ParseFile file, final ImageView img) {
        file.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {
                if (e == null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    img.setImageBitmap(bitmap);
                } else {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * Writes the bitmap as JPEG into imageDir under the given name, replacing any file already
     * there, and returns the directory path rather than the file path. Failures are printed and
     * the path is still returned.
     */
    public String saveToInternalSorage(Bitmap bitmapImage, String name) {

        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());

        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        Bitmap.CompressFormat typeCompression = Bitmap.CompressFormat.JPEG;
        File mypath = new File(directory, name);
        int quality = 100;

        // length() is 0 for a missing file, so quality 80 applies only when a file of that name
        // already exists there and exceeds 100000 bytes; otherwise quality is 100.
        if(mypath.length() > 100000) {
            typeCompression = Bitmap.CompressFormat.JPEG;
            Log.v("Size", "Más de 100000 - " + (mypath.length()));
            quality = 80;
        }



        FileOutputStream fos = null;
        try {

            // Opening the stream truncates an existing file before compress writes the new data.
            fos = new FileOutputStream(mypath);

            bitmapImage.compress(typeCompression, quality, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }
}
