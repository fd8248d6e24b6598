/*
 * Fills one ticket screen on one of two paths, chosen in onCreate by whether the intent carries
 * "numeroPedido". The read-only path lists Singleton.arrProductos and passes the intent's extras
 * straight to mostrar. The placing path copies the cart and builds a ReservaTienda from it, from
 * the CartMenuModel totals and from the open checkout screen's fields, then saves it in the
 * background. The header and totals are filled by mostrar only once the save succeeds; a failed
 * save leaves them unfilled and shows an alert. The static nombres helper turns an offer into the
 * plain map of its titles stored with each line.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The order's ticket. From Carro3Activity it places the order: it saves the cart and the choices
 * of the checkout (Singleton.solicitarReservaActivity) as a ReservaTienda, then empties the cart,
 * closes the cart screens and shows the ticket with the order number. From MisReservasAdapter it
 * shows a saved order read-only, from the extras and the order's lines in Singleton.arrProductos.
 */
public class ResumenTicketActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resumen_ticket);

        ListView lista = (ListView) findViewById(R.id.listViewTicket);

        // A new order from Carro3Activity never carries this extra, so the save further down runs
        // only on that path.
        if (getIntent().hasExtra("numeroPedido")) {
            // The adapter gets no cart and a copy of arrProductos, so later changes to the
            // singleton's list do not reach this screen.
            lista.setAdapter(new TicketListAdapter(null, new ArrayList<Object>(Singleton.getInstance().arrProductos), this));
            // MisReservasAdapter's precioTotal is the lines' total, without the shipping.
            double gastosEnvio = getIntent().getDoubleExtra("gastosEnvio", 0);
            mostrar(getIntent().getStringExtra("numeroPedido"), getIntent().getBooleanExtra("recogerEnTienda", false),
                    (Date) getIntent().getSerializableExtra("fecha"), getIntent().getStringExtra("tramoTitle"),
                    getIntent().getIntExtra("metodoEnvio", 0), getIntent().getStringExtra("titleEntrega"),
                    getIntent().getBooleanExtra("cash", false), gastosEnvio,
                    getIntent().getDoubleExtra("precioTotal", 0) + gastosEnvio);
            // Returning here keeps the read-only path from building or saving an order.
            return;
        }

        // The copy keeps the ticket's lines after a successful save replaces Singleton.arrCarrito
        // with an empty list.
        final ArrayList<HashMap<String, Object>> carrito = new ArrayList<>(Singleton.getInstance().arrCarrito);
        lista.setAdapter(new TicketListAdapter(carrito, null, this));

        // The checkout screen's fields are read directly below, so this path expects it to still
        // be registered in the singleton.
        final SolicitarReservaActivity pedido = Singleton.getInstance().solicitarReservaActivity;
        final CartMenuModel carro = CartMenuModel.getInstance();
        final int modoEnvio = getIntent().getIntExtra("modoEnvio", 0);
        final String tramoTitle = getIntent().getStringExtra("tramoTitle");
        // The total has the shipping in it only when a shipping method was chosen.
        final double gastosEnvio = Singleton.getInstance().metodoSeleccionado != null ? carro.gastosEnvio : 0;
        // Both totals are taken before the save, so the ticket shows the amounts the order was
        // placed with, not whatever the cart holds after it is emptied.
        final double precioTotal = carro.precioTotal;

        ParseUser user = ParseUser.getCurrentUser();
        ParseObject cliente = Singleton.getInstance().getCliente();
        // Same class as MisReservasFragment reads.
        final ParseObject reserva = ParseObject.create("ReservaTienda" + (cliente.getInt("orden") > 0 ? cliente.getInt("orden") : ""));
        // The order number is the current time in milliseconds in base 36, upper case:
        // 1700000000000 gives "LOYW3V28".
        final String numeroPedido = Long.toString(System.currentTimeMillis(), 36).toUpperCase();

        HashMap<String, Object> userData = new HashMap<>();
        // Name and surname are joined with no space between them; a missing part counts as empty.
        userData.put("nombre", (user.getString("name") != null ? user.getString("name") : "") + (user.getString("surname") != null ? user.getString("surname") : ""));
        userData.put("telefono", pedido.telefonoStr);

        // The lines are stored as plain maps: ParseObjects would come back as empty pointers.
        ArrayList<HashMap<String, Object>> lastminutes = new ArrayList<>();
        // Counts the sub-items of all lines, not the lines: two lines with three and zero items
        // give 3.
        int itemCount = 0;
        for (HashMap<String, Object> linea : carrito) {
            ParseObject obj = (ParseObject) linea.get("obj");
            HashMap<String, Object> lastminute = new HashMap<>();
            lastminute.put("nameOferta", nombres(obj));
            lastminute.put("precio", obj.getDouble("precioahora"));
            // A line without an extra price stores 0.0, so the stored map always has the key.
            lastminute.put("priceExtra", linea.get("priceExtra") != null ? linea.get("priceExtra") : 0.0);
            lastminute.put("count", linea.get("count"));
            List<HashMap<String, Object>> items = (List<HashMap<String, Object>>) linea.get("items");
            if (items != null && items.size() > 0) {
                ArrayList<HashMap<String, Object>> atributos = new ArrayList<>();
                for (HashMap<String, Object> item : items) {
                    HashMap<String, Object> atributo = new HashMap<>();
                    // An item holding its offer object stores that offer's title map; otherwise
                    // its own "nameOferta" value is copied as it is.
                    atributo.put("nameOferta", item.get("lastminute") != null ? nombres((ParseObject) item.get("lastminute")) : item.get("nameOferta"));
                    atributo.put("count", item.get("count"));
                    atributo.put("precio", item.get("precio"));
                    atributos.add(atributo);
                }
                lastminute.put("items", atributos);
                itemCount += atributos.size();
            }
            lastminutes.add(lastminute);
        }

        reserva.put("tienda", pedido.tienda);
        reserva.put("tiendaCarro", true);
        reserva.put("userId", user.getObjectId());
        reserva.put("username", user.getUsername());
        reserva.put("userData", userData);
        // The date and the texts come from the checkout screen; ponerTexto skips any text that is
        // null.
        reserva.put("fecha", pedido.selectedDate);
        Singleton.ponerTexto(reserva, "horaTitle", tramoTitle);
        reserva.put("numeroPedido", numeroPedido);
        reserva.put("recogerEnTienda", carro.recogerEnTienda);
        reserva.put("modoEnvio", modoEnvio);
        // The same value is written under both keys; the read-only path reads it back from the
        // "metodoEnvio" extra.
        reserva.put("metodoEnvio", modoEnvio);
        reserva.put("estadoEnvio", 0);
        Singleton.ponerTexto(reserva, "titleEntrega", pedido.titleEntrega);
        Singleton.ponerTexto(reserva, "titleEntregaAdmin", pedido.titleEntregaAdmin);
        reserva.put("gastosEnvio", gastosEnvio);
        reserva.put("cash", pedido.cash);
        Singleton.ponerTexto(reserva, "notas", pedido.notas);
        // The user's location is attached only to home deliveries, and only when the user has a
        // "geo" value.
        if (!carro.recogerEnTienda && user.get("geo") != null) {
            reserva.put("userGeo", user.get("geo"));
        }
        // The user's and the admin's lists ask for these != true, which on this backend matches only
        // once the field exists.
        reserva.put("ocultarUser", false);
        reserva.put("ocultarParaAdmin", false);
        reserva.put("itemCount", itemCount);
        reserva.put("lastminutes", lastminutes);

        reserva.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    // The cart stays as it was, so the order can be sent again.
                    new AlertDialog.Builder(ResumenTicketActivity.this)
                            .setTitle(getString(R.string.ATENCION))
                            .setMessage(getString(R.string.CART_PEDIDO_NO_ENVIADO))
                            .setPositiveButton(R.string.ACEPTAR, null)
                            .show();
                    return;
                }
                // The cart is emptied only after the save succeeds, and before updateCart, so the
                // cart model is refreshed from the empty list.
                Singleton.getInstance().arrCarrito = new ArrayList<>();
                CartMenuModel.updateCart();
                // Each cart screen is closed if it was registered; null handles are skipped.
                for (Activity activity : new Activity[]{Singleton.getInstance().carro1Activity, Singleton.getInstance().carro2Activity, Singleton.getInstance().carro3Activity}) {
                    if (activity != null) {
                        activity.finish();
                    }
                }
                // All values here were captured before the save, so none depend on the singleton's
                // state after it.
                mostrar(numeroPedido, carro.recogerEnTienda, pedido.selectedDate, tramoTitle, modoEnvio,
                        pedido.titleEntrega, pedido.cash, gastosEnvio, precioTotal);
            }
        });
    }

    /** The offer's "nameoferta_*" texts, as TicketListAdapter and the order lists read them. */
    static HashMap<String, Object> nombres(ParseObject obj) {
        // Only keys starting with "nameoferta_" are copied, for example "nameoferta_es" and
        // "nameoferta_en"; an offer with none gives an empty map.
        HashMap<String, Object> nombres = new HashMap<>();
        for (String key : obj.keySet()) {
            if (key.startsWith("nameoferta_")) {
                nombres.put(key, obj.getString(key));
            }
        }
        return nombres;
    }

    /** The ticket's header and totals: shipping method orders show their delivery title. */
    void mostrar(String numeroPedido, boolean recogerEnTienda, Date fecha, String tramoTitle, int modoEnvio,
                 String titleEntrega, boolean cash, double gastosEnvio, double total) {
        // Pickup or home delivery label, " el ", the date as dd/MM/yyyy and the slot title; a null
        // slot title leaves a trailing space.
        String entrega = getString(recogerEnTienda ? R.string.CART_RECOGER_TIENDA : R.string.CART_DOMICILIO)
                + " el " + new SimpleDateFormat("dd/MM/yyyy").format(fecha) + " " + (tramoTitle != null ? tramoTitle : "");
        // Only shipping-method orders (mode 1) that are delivered and have a delivery title
        // replace the whole text with that title.
        if (modoEnvio == 1 && !recogerEnTienda && titleEntrega != null) {
            entrega = titleEntrega;
        }
        ((TextView) findViewById(R.id.textViewPedido)).setText(getString(R.string.CART_NUM_PEDIDO, numeroPedido));
        ((TextView) findViewById(R.id.textViewEntrega)).setText(entrega);
        ((TextView) findViewById(R.id.textViewPago)).setText(getString(cash ? R.string.CART_PAGO_EN_EFECTIVO : R.string.CART_TARJETA_CREDITO));
        ((TextView) findViewById(R.id.textViewGastosEnvio)).setText(getString(R.string.CART_GASTOS_ENVIO) + ": "
                + (gastosEnvio > 0 ? Singleton.priceFromDouble(gastosEnvio) : getString(R.string.GRATIS)));
        ((TextView) findViewById(R.id.textViewTotal)).setText(getString(R.string.CART_TOTAL_PEDIDO) + ": " + Singleton.priceFromDouble(total));
    }

    /**
     * Closing this screen is all that is left to do, since the cart screens were already finished
     * on success.
     */
    public void volver(View view) {
        finish();
    }
}
