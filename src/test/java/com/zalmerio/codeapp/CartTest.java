/*
 * Robolectric tests that drive the shop cart of the app against a live Parse Server, from filling
 * the cart to a saved order and its ticket. Each test first seeds settings on the shared Cliente
 * row over REST and signs up a fresh user. It then fills the Singleton's cart list the way the
 * catalogue would and walks the screens Carro1, Carro2, Carro3, the conditions screen and
 * ResumenTicket by clicking views and handing activity results back by hand. Singleton and
 * CartMenuModel statics are cleared in setUp. Rows made through articulo and metodo go into
 * creados and are deleted in tearDown, and changed Cliente fields are put back from clienteAntes.
 * Tests that change Cliente do so before abrirApp.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** The cart and checkout, from the toolbar's cart to the placed order, against the Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * objectId of the Cliente row returned by Ui.cliente(); every seed and the final restore PUT
     * to this row.
     */
    String clienteId;
    /**
     * Holds, for each Cliente key that cliente() changed, the value it had before setUp. tearDown
     * PUTs it back as one object.
     */
    JSONObject clienteAntes;
    /**
     * A base-36 nanoTime suffix that makes usernames, article names and the conditions text unique
     * to this run, so assertions such as "Champú " + tag or "Condiciones " + tag only match this
     * test's data.
     */
    String tag = Long.toString(System.nanoTime(), 36);
    MainActivity main;

    /** Sets fields of the seeded Cliente; @After puts back what was there. */
    void cliente(String json) throws Exception {
        JSONObject cambios = new JSONObject(json);
        for (Iterator<String> it = cambios.keys(); it.hasNext(); ) {
            String key = it.next();
            // Only the first change of a key is recorded. clienteActual is the snapshot from
            // setUp, so when setUp and then a test both set a key, the saved value is still the
            // one from before setUp.
            if (!clienteAntes.has(key)) {
                // A key the row lacked is restored as a Parse Delete operation, so tearDown
                // removes it instead of leaving the seeded value.
                clienteAntes.put(key, clienteActual.has(key) ? clienteActual.get(key) : new JSONObject("{\"__op\":\"Delete\"}"));
            }
        }
        // The PUT carries only the given keys; other fields of the row are left as they are.
        Ui.rest("PUT", "classes/Cliente/" + clienteId, json);
    }

    /**
     * Snapshot of the Cliente row read once in setUp; cliente() uses it as the source of
     * before-values.
     */
    JSONObject clienteActual;

    @Before
    public void setUp() throws Exception {
        // Must come before the first cliente() call, which reads clienteActual and clienteAntes.
        clienteActual = Ui.cliente();
        clienteId = clienteActual.getString("objectId");
        clienteAntes = new JSONObject();
        // Turns the cart on and allows pickup and home delivery, each with cash and card. It sets
        // modoEnvio 0 and a tagged conditions text that shopConditionsAcceptedRejectedAndReadOnly
        // reads back.
        cliente("{\"carroCompra\":{\"carroActivado\":true},\"recogerEnTienda\":true,\"envioADomicilio\":true,"
                + "\"recogerEnTiendaCash\":true,\"recogerEnTiendaCredit\":true,\"envioADomicilioCash\":true,"
                + "\"envioADomicilioCredit\":true,\"modoEnvio\":0,\"condiciones_tienda_es\":\"Condiciones " + tag + "\"}");
        // The Singleton outlives a single test in the same JVM, so cart lines and a chosen
        // shipping method from an earlier test would otherwise carry over.
        Singleton.getInstance().arrCarrito = null;
        Singleton.getInstance().metodoSeleccionado = null;
        // A new user for each run, so "my orders" starts empty and the order query by userId finds
        // only this test's order. placeOrder expects the saved name as "Ana López".
        Ui.signUp("cart" + tag, "secreto1", "cart" + tag + "@example.com", "name", "Ana", "surname", " López");
        // Grants fine location to the Robolectric application, so permission checks for it pass in
        // every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Each entry is "Class/objectId", which makes the REST path directly.
        for (String objeto : creados) {
            Ui.rest("DELETE", "classes/" + objeto, null);
        }
        Ui.rest("PUT", "classes/Cliente/" + clienteId, clienteAntes.toString());
        // Ends the session, so the next test's signUp starts with no current user.
        ParseUser.logOut();
    }

    /** A shop article on the server, read back through the Parse SDK. */
    ParseObject articulo(String nombre, double precio) throws Exception {
        // Creates the article as an online offer with the tagged name and the given price.
        String id = Ui.rest("POST", "classes/Lastminute", "{\"nameoferta_es\":\"" + nombre + " " + tag + "\",\"precioahora\":" + precio
                + ",\"articuloOnline\":true}").getString("objectId");
        // Recorded before the read-back, so the row is still deleted if the get fails.
        creados.add("Lastminute/" + id);
        // The SDK read gives a real ParseObject, which cart lines carry under "obj".
        return ParseQuery.getQuery("Lastminute").get(id);
    }

    /** As the catalogue adds a line: appended with count 1, then the cart is merged (CartMenuModel). */
    void anadir(ParseObject obj, String atributosID, double priceExtra) {
        // The list is created on first use, because setUp leaves it null.
        if (Singleton.getInstance().arrCarrito == null) {
            Singleton.getInstance().arrCarrito = new ArrayList<>();
        }
        HashMap<String, Object> linea = new HashMap<>();
        linea.put("obj", obj);
        // Every call appends a line with count 1; updateMenuItem is what merges equal lines. The
        // first test expects two plain Champú lines to become one line with count 2.
        linea.put("count", 1);
        // A line with options gets one item list, atributosID and priceExtra. The first test
        // expects it to stay separate from the plain line of the same article, e.g. Champú plain
        // ×2 and Champú "lavanda" ×1 give two rows.
        if (atributosID != null) {
            ArrayList<HashMap<String, Object>> items = new ArrayList<>();
            HashMap<String, Object> item = new HashMap<>();
            HashMap<String, Object> nombre = new HashMap<>();
            nombre.put("nameoferta_es", "Extra " + atributosID);
            item.put("nameOferta", nombre);
            item.put("count", 1);
            item.put("precio", priceExtra);
            items.add(item);
            linea.put("items", items);
            linea.put("atributosID", atributosID);
            linea.put("priceExtra", priceExtra);
        }
        Singleton.getInstance().arrCarrito.add(linea);
        // Uses main.menu, so abrirApp must have run before anadir.
        CartMenuModel.updateMenuItem(main.menu);
    }

    void abrirApp() {
        // setup() takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the home page shows its title, the cart flag is on and the options menu
        // exists; abrirCarro and anadir both need the menu.
        Ui.waitUntil("the home page with the cart on", () -> AppLauncher.homePage(main) != null
                && Ui.hasText(AppLauncher.homePage(main), R.id.txtTitulo) && Singleton.getInstance().carroCompra && main.menu != null);
    }

    /** The toolbar's cart button, and the screen it opens. */
    Carro1Activity abrirCarro() {
        // Rebuilds the menu so the cart action reflects the lines just added, then idles so the
        // rebuild actually runs before the click.
        main.invalidateOptionsMenu();
        idle();
        main.menu.findItem(R.id.action_carro).getActionView().performClick();
        // Ui.next returns the activity the click started.
        return Ui.next(main, Carro1Activity.class);
    }

    static void idle() {
        // Runs every task posted to the main looper; under Robolectric's paused looper, clicks and
        // dialogs need this before their effects show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        // The currency formats of the cart screens put a no-break space before the symbol.
        return Ui.text(a.getWindow().getDecorView(), id).replace('\u00a0', ' ');
    }

    /** Taps the day in the calendar's page of its month. */
    static void elegirDia(com.roomorama.caldroid.CaldroidFragment cal, java.util.Calendar dia) {
        hirondelle.date4j.DateTime fecha = com.roomorama.caldroid.CalendarHelper.convertDateToDateTime(dia.getTime());
        // The virtual page position modulo the page count gives the index of the adapter that
        // holds the visible month.
        int pagina = cal.getCurrentVirtualPosition() % com.roomorama.caldroid.CaldroidFragment.NUMBER_OF_PAGES;
        int pos = cal.getDatePagerAdapters().get(pagina).getDatetimeList().indexOf(fecha);
        // Calls the calendar's own click listener at the date's grid position, with no parent or
        // view.
        cal.getDateItemClickListener().onItemClick(null, null, pos, 0);
        idle();
    }

    @Test
    public void cartFromToolbarMergesLinesAndEditsQuantities() throws Exception {
        abrirApp();
        ParseObject champu = articulo("Champú", 8.5);
        anadir(champu, null, 0);
        anadir(champu, null, 0);
        anadir(champu, "lavanda", 1.5);
        // Badge total: Champú 8.5 × 2 = 17, Champú with lavanda 8.5 + 1.5 = 10, and Peine 3, which
        // gives 30.
        anadir(articulo("Peine", 3), null, 0);
        // The toolbar's badge shows the merged total without ",00".
        assertEquals("30 €", Ui.text(main.menu.findItem(R.id.action_carro).getActionView(), R.id.textView197));

        Carro1Activity c1 = abrirCarro();
        // Rows: Champú plain, Champú with lavanda, Peine.
        ListView lista = (ListView) c1.findViewById(R.id.listView);
        // The same article with and without options stays two lines.
        assertEquals(3, lista.getAdapter().getCount());
        // textView6 is the money total and textView5 the unit count: 2 + 1 + 1 = 4.
        assertEquals("30,00 €", text(c1, R.id.textView6));
        assertEquals("4", text(c1, R.id.textView5));
        View plain = fila(lista, 0);
        assertEquals("2", Ui.text(plain, R.id.textView200));
        // A row's price is unit price times count: 8.5 × 2 = 17.
        assertEquals("17,00 €", Ui.text(plain, R.id.textView202));
        // The options row counts the extra in its unit price: 8.5 + 1.5 = 10.
        assertEquals("10,00 €", Ui.text(fila(lista, 1), R.id.textView202));

        // imageButton28 adds one to the options row: 30 + 10 = 40, and 4 + 1 = 5 units.
        fila(lista, 1).findViewById(R.id.imageButton28).performClick();
        assertEquals("40,00 €", text(c1, R.id.textView6));
        assertEquals("5", text(c1, R.id.textView5));
        // imageButton27 on Peine, which has count 1, removes the row: 40 − 3 = 37, with 4 units in
        // 2 rows.
        fila(lista, 2).findViewById(R.id.imageButton27).performClick();
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("37,00 €", text(c1, R.id.textView6));
        assertEquals("4", text(c1, R.id.textView5));
    }

    @Test
    public void linesAddedBeforeAMergeJoinTheirOwnFirstCopy() throws Exception {
        // No activity is opened here; updateCart is called directly on a list built without
        // anadir.
        ParseObject champu = articulo("Champú", 8.5);
        ParseObject peine = articulo("Peine", 3);
        Singleton.getInstance().arrCarrito = new ArrayList<>();
        for (ParseObject obj : new ParseObject[] {champu, champu, peine, peine}) {
            HashMap<String, Object> linea = new HashMap<>();
            linea.put("obj", obj);
            linea.put("count", 1);
            Singleton.getInstance().arrCarrito.add(linea);
        }
        // Two Champú and two Peine lines merge into one line of each: 8.5 × 2 + 3 × 2 = 23 over 4
        // units.
        assertEquals(23, CartMenuModel.updateCart(), 0);
        assertEquals(4, CartMenuModel.getInstance().countTotal);
        assertEquals(2, Singleton.getInstance().arrCarrito.size());
    }

    @Test
    public void pickupOrHomeDeliveryByZoneAddressAndMinimum() throws Exception {
        // Postcode rules for delivery: "28X:2.5" and "08X", with a default cost of 4 and a minimum
        // order of 15.
        cliente("{\"cps\":[\"28X:2.5\",\"08X\"],\"gastosEnvio\":4,\"importeMinimo\":15}");
        abrirApp();
        anadir(articulo("Peine", 3), null, 0);
        Carro1Activity c1 = abrirCarro();

        // Under the minimum, delivery is refused and pickup offered instead.
        c1.findViewById(R.id.button63).performClick();
        android.app.AlertDialog alerta = ultimoDialogo();
        assertTrue(mensaje(alerta).startsWith("El pedido mínimo es de 15,00 €"));
        // Accepting the dialog goes on to Carro2 as a pickup order.
        alerta.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Carro2Activity.class.getName(), shadowOf(c1).getNextStartedActivity().getComponent().getClassName());
        assertTrue(CartMenuModel.getInstance().recogerEnTienda);

        // 3 + 14 = 17 reaches the minimum, so the next check moves on to the address.
        anadir(articulo("Champú", 14), null, 0);
        // Without an address the location picker opens first.
        c1.findViewById(R.id.button63).performClick();
        // The user has no geo yet, so request 870 opens the location picker.
        assertEquals(870, shadowOf(c1).getNextStartedActivityForResult().requestCode);
        // Robolectric queues a for-result start in both lists; taking it off the plain list too
        // keeps later getNextStartedActivity calls from returning it.
        shadowOf(c1).getNextStartedActivity();

        // The address is put on the current user only locally; it is what the delivery check reads
        // next.
        ParseUser.getCurrentUser().put("geo", geo("46001"));
        c1.findViewById(R.id.button63).performClick();
        assertEquals("No hacemos envíos a tu zona.", mensaje(ultimoDialogo()));
        assertTrue(shadowOf(c1).getNextStartedActivity() == null);

        // The test expects 08001 to match "08X", which has no cost of its own, so the default of 4
        // applies.
        ParseUser.getCurrentUser().put("geo", geo("08001"));
        c1.findViewById(R.id.button63).performClick();
        assertEquals(Carro2Activity.class.getName(), shadowOf(c1).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4.0, CartMenuModel.getInstance().gastosEnvio, 0);
        // The test expects 28013 to match "28X:2.5", so the zone's 2.5 replaces the default, and
        // choosing delivery clears pickup.
        ParseUser.getCurrentUser().put("geo", geo("28013"));
        c1.findViewById(R.id.button63).performClick();
        assertTrue(shadowOf(c1).getNextStartedActivity() != null);
        assertEquals(2.5, CartMenuModel.getInstance().gastosEnvio, 0);
        assertTrue(!CartMenuModel.getInstance().recogerEnTienda);
    }

    @Test
    public void pickupDateAndHourFromTheSchedule() throws Exception {
        // recoger seeds six open days and a closed last one. The test expects the closed entry to
        // be Sunday and the open ones to include Monday.
        Carro2Activity c2 = recoger();
        java.util.Calendar domingo = proximo(java.util.Calendar.SUNDAY);
        c2.findViewById(R.id.editText74).performClick();
        // Closed days can't be chosen.
        elegirDia(calendario(c2), domingo);
        // Tapping a closed day leaves selectedDate unset.
        assertEquals(null, c2.solicitarReservaActivity.selectedDate);
        java.util.Calendar lunes = proximo(java.util.Calendar.MONDAY);
        elegirDia(calendario(c2), lunes);
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(lunes.getTime()), text(c2, R.id.editText74));
        // The test expects the seeded times 9:00, 11:00, 17:00 and 17:30 to give these three
        // bookable hours.
        assertEquals("[9:00, 10:00, 17:00]", String.valueOf(c2.arrHorasDisponibles));

        // Position 2 of the hour list is 17:00.
        Carro3Activity c3 = hora(c2, 2);
        assertEquals("17:00", c3.tramoTitle);
        // The pickup screen shows the address from geo("28013").
        assertEquals("Calle Mayor 1, 28013 Madrid", text(c3, R.id.textView198));
    }

    @Test
    public void shippingMethodCostsAndFreeShipping() throws Exception {
        // Shipping-method mode with one zone costing 2.5 and free economy shipping from 20.
        cliente("{\"modoEnvio\":1,\"cps\":[\"28X:2.5\"],\"gastosEnvioGratis\":20}");
        // Seven open days for the two methods that deliver.
        String dias = "\"arrDias\":[" + "{\"cerrado\":false},".repeat(6) + "{\"cerrado\":false}]";
        String urgente = metodo("{\"title\":\"envioUrgente\",\"subtitle\":\"entregaPrevista\",\"extraCost\":4,\"min\":0,"
                + "\"max\":1,\"minTitle\":\"dias\",\"maxTitle\":\"dias\"," + dias + "}");
        String economico = metodo("{\"title\":\"envioEconomico\",\"subtitle\":\"entregaPrevista\",\"extraCost\":1,\"min\":2,"
                + "\"max\":4,\"minTitle\":\"dias\",\"maxTitle\":\"dias\"," + dias + "}");
        // A method closed on every day, used to check that a delivery date is still shown.
        String cerrado = metodo("{\"title\":\"envioUrgente\",\"subtitle\":\"entregaPrevista\",\"extraCost\":2,\"min\":0,"
                + "\"max\":1,\"minTitle\":\"dias\",\"maxTitle\":\"dias\",\"arrDias\":[" + "{\"cerrado\":true},".repeat(6) + "{\"cerrado\":true}]}");
        abrirApp();
        // The methods load into Singleton.metodosEnvio after the app starts, and posicion needs
        // them there.
        Ui.waitUntil("the shipping methods", () -> posicion(economico) >= 0);
        ParseUser.getCurrentUser().put("geo", geo("28013"));
        anadir(articulo("Champú", 10.5), null, 0);
        Carro1Activity c1 = abrirCarro();
        c1.findViewById(R.id.button63).performClick();
        // Built from the started intent instead of through Ui.next, so this screen can be torn
        // down before the second pass opens a new Carro2.
        org.robolectric.android.controller.ActivityController<Carro2Activity> visita =
                Robolectric.buildActivity(Carro2Activity.class, shadowOf(c1).getNextStartedActivity()).setup();
        ListView metodos = (ListView) visita.get().findViewById(R.id.listViewMetodos);
        // Under the free-shipping amount the postcode's cost is added to the method's extra.
        assertEquals("+ 3,50 €", Ui.text(fila(metodos, posicion(economico)), R.id.textView233));
        pulsar(metodos, posicion(economico));
        // 10.5 + 3.5 = 14.
        assertEquals("14,00 €", text(visita.get(), R.id.textView6));
        visita.pause().stop().destroy();

        // Above it the economy method is free and the others pay only their extra.
        fila((ListView) c1.findViewById(R.id.listView), 0).findViewById(R.id.imageButton28).performClick();
        // The cart is now 21, which is above the free-shipping amount of 20.
        c1.findViewById(R.id.button63).performClick();
        Carro2Activity c2 = Ui.next(c1, Carro2Activity.class);
        metodos = (ListView) c2.findViewById(R.id.listViewMetodos);
        // Economy is free and urgent pays only its extra of 4.
        assertEquals("+ 0,00 €", Ui.text(fila(metodos, posicion(economico)), R.id.textView233));
        assertEquals("+ 4,00 €", Ui.text(fila(metodos, posicion(urgente)), R.id.textView233));
        pulsar(metodos, posicion(economico));
        // 21 + 0 = 21, and with urgent 21 + 4 = 25.
        assertEquals("21,00 €", text(c2, R.id.textView6));
        assertTrue(text(c2, R.id.textView206).startsWith("Entrega prevista del "));
        // The delivery text above is formatted in the default locale, and the screen keeps it.
        assertEquals(java.util.Locale.getDefault(), c2.getResources().getConfiguration().locale);
        // A method that never delivers still shows a date instead of hanging.
        pulsar(metodos, posicion(cerrado));
        assertTrue(text(c2, R.id.textView206).startsWith("Entrega prevista el "));
        pulsar(metodos, posicion(urgente));
        assertEquals("25,00 €", text(c2, R.id.textView6));
        assertTrue(text(c2, R.id.textView206).startsWith("Entrega prevista el "));
        // button59 goes on to Carro3, which keeps mode 1 and the 25 total.
        c2.findViewById(R.id.button59).performClick();
        Carro3Activity c3 = Ui.next(c2, Carro3Activity.class);
        assertEquals(1, c3.modoEnvio);
        assertEquals("25,00 €", text(c3, R.id.textView6));
    }

    @Test
    public void contactAndOnlinePaymentThroughTheDropIn() throws Exception {
        // Pickup at position 0, which is 9:00.
        Carro3Activity c3 = hora(recogerConFecha(), 0);
        ((android.widget.EditText) c3.findViewById(R.id.editText76)).setText("Sin bolsa");
        // button60 is the final step and checks the payment choice first, then the phone.
        c3.findViewById(R.id.button60).performClick();
        assertEquals("Elige un método de pago.", mensaje(ultimoDialogo()));
        // imageButton30 selects online payment, which the test reads back as selected 2.
        c3.findViewById(R.id.imageButton30).performClick();
        c3.findViewById(R.id.button60).performClick();
        assertEquals("Indica tu teléfono.", mensaje(ultimoDialogo()));
        ((android.widget.EditText) c3.findViewById(R.id.editText74)).setText("600123456");
        c3.findViewById(R.id.button60).performClick();

        // With online payment the conditions come with request 101; the cash paths use 100.
        CondicionesTiendaActivity condiciones = paraResultado(c3, CondicionesTiendaActivity.class, 101);
        condiciones.findViewById(R.id.button31).performClick();
        devolver(c3, condiciones);
        // The Drop-in stand-in answers unpaid: the user stays here with the choice kept.
        com.braintreepayments.api.dropin.DropInActivity dropIn = paraResultado(c3, com.braintreepayments.api.dropin.DropInActivity.class, 1234);
        devolver(c3, dropIn);
        // No further screen opens, and phone, notes and the payment choice stay stored in the
        // Singleton.
        assertEquals(null, shadowOf(c3).getNextStartedActivity());
        assertEquals(2, c3.selected);
        assertEquals("600123456", Singleton.getInstance().solicitarReservaActivity.telefonoStr);
        assertEquals("Sin bolsa", Singleton.getInstance().solicitarReservaActivity.notas);

        // Paid (set by the test): the order summary opens with the nonce.
        c3.findViewById(R.id.button60).performClick();
        // The second tap starts Drop-in again; its request intent is kept so the result below can
        // be matched to it.
        Intent pago = shadowOf(c3).getNextStartedActivityForResult().intent;
        shadowOf(c3).getNextStartedActivity();
        Intent pagado = new Intent().putExtra(com.braintreepayments.api.dropin.DropInResult.EXTRA_DROP_IN_RESULT,
                new com.braintreepayments.api.dropin.DropInResult(new com.braintreepayments.api.models.PaymentMethodNonce("nonce", "Visa")));
        // An OK result carrying a nonce and "Visa" opens the ticket with that nonce, paid online.
        shadowOf(c3).receiveResult(pago, Activity.RESULT_OK, pagado);
        Intent resumen = shadowOf(c3).getNextStartedActivity();
        assertEquals(ResumenTicketActivity.class.getName(), resumen.getComponent().getClassName());
        assertEquals("nonce", resumen.getStringExtra("paymentNonce"));
        assertTrue(!Singleton.getInstance().solicitarReservaActivity.cash);

        // Paid on a new instance of the screen: the conditions come first, then the summary.
        Carro3Activity otra = Robolectric.buildActivity(Carro3Activity.class, c3.getIntent()).setup().get();
        otra.onActivityResult(1234, Activity.RESULT_OK, pagado);
        condiciones = paraResultado(otra, CondicionesTiendaActivity.class, 10);
        condiciones.findViewById(R.id.button31).performClick();
        devolver(otra, condiciones);
        assertEquals("nonce", shadowOf(otra).getNextStartedActivity().getStringExtra("paymentNonce"));
    }

    @Test
    public void shopConditionsAcceptedRejectedAndReadOnly() throws Exception {
        // Cash pickup at 9:00 ends at the conditions screen with request 100.
        Carro3Activity c3 = pagarEnEfectivo(hora(recogerConFecha(), 0));
        CondicionesTiendaActivity condiciones = paraResultado(c3, CondicionesTiendaActivity.class, 100);
        assertEquals("Condiciones " + tag, text(condiciones, R.id.textView226));
        // button65 rejects the conditions: nothing opens and condiciones_tienda is saved as false
        // on the user row.
        condiciones.findViewById(R.id.button65).performClick();
        devolver(c3, condiciones);
        assertEquals(null, shadowOf(c3).getNextStartedActivity());
        Ui.waitUntil("the rejection saved", () -> Boolean.FALSE.equals(servidor().opt("condiciones_tienda")));

        c3.findViewById(R.id.button60).performClick();
        condiciones = paraResultado(c3, CondicionesTiendaActivity.class, 100);
        // button31 accepts: the ticket opens and the flag becomes true.
        condiciones.findViewById(R.id.button31).performClick();
        devolver(c3, condiciones);
        assertEquals(ResumenTicketActivity.class.getName(), shadowOf(c3).getNextStartedActivity().getComponent().getClassName());
        Ui.waitUntil("the acceptance saved", () -> Boolean.TRUE.equals(servidor().opt("condiciones_tienda")));

        // From the drawer the conditions are only read.
        Ui.tapDrawerEntry(main, getString(R.string.CONDICIONES_TIENDA));
        CondicionesTiendaActivity lectura = Ui.next(main, CondicionesTiendaActivity.class);
        assertEquals(View.GONE, lectura.findViewById(R.id.linearLayoutButtons).getVisibility());
        assertEquals("Condiciones " + tag, text(lectura, R.id.textView226));
    }

    @Test
    public void placeOrderSavesItEmptiesTheCartAndShowsTheTicket() throws Exception {
        Carro2Activity c2 = recogerConFecha();
        Carro1Activity c1 = Singleton.getInstance().carro1Activity;
        // Pickup at position 1, which is 10:00, paid in cash.
        Carro3Activity c3 = pagarEnEfectivo(hora(c2, 1));
        CondicionesTiendaActivity condiciones = paraResultado(c3, CondicionesTiendaActivity.class, 100);
        condiciones.findViewById(R.id.button31).performClick();
        devolver(c3, condiciones);
        ResumenTicketActivity ticket = Ui.next(c3, ResumenTicketActivity.class);
        // Waits until the ticket shows an order number, or until it finishes and stops the wait.
        Ui.waitUntil("the order saved", () -> ticket.isFinishing() || text(ticket, R.id.textViewPedido).length() > 0);

        JSONObject pedido = Ui.rest("GET", "classes/ReservaTienda?where=" + java.net.URLEncoder.encode(
                "{\"userId\":\"" + ParseUser.getCurrentUser().getObjectId() + "\"}", "UTF-8"), null).getJSONArray("results").getJSONObject(0);
        assertEquals("Pedido nº " + pedido.getString("numeroPedido"), text(ticket, R.id.textViewPedido));
        assertTrue(pedido.getBoolean("tiendaCarro") && pedido.getBoolean("tienda") && pedido.getBoolean("cash") && pedido.getBoolean("recogerEnTienda"));
        assertEquals("Ana López", pedido.getJSONObject("userData").getString("nombre"));
        assertEquals("600123456", pedido.getJSONObject("userData").getString("telefono"));
        assertEquals("10:00", pedido.getString("horaTitle"));
        // Pickup orders carry no shipping cost.
        assertEquals(0, pedido.getDouble("gastosEnvio"), 0);
        JSONArray lineas = pedido.getJSONArray("lastminutes");
        assertEquals(2, lineas.length());
        assertEquals("Champú " + tag, lineas.getJSONObject(0).getJSONObject("nameOferta").getString("nameoferta_es"));
        assertEquals(2, lineas.getJSONObject(0).getInt("count"));
        assertEquals(8.5, lineas.getJSONObject(0).getDouble("precio"), 0);
        assertEquals(1.5, lineas.getJSONObject(1).getDouble("priceExtra"), 0);
        assertEquals(1, pedido.getInt("itemCount"));

        // 17 + 10 = 27.
        assertEquals("Total: 27,00 €", text(ticket, R.id.textViewTotal));
        assertEquals(2, ((ListView) ticket.findViewById(R.id.listViewTicket)).getAdapter().getCount());
        // Placing the order empties the cart, zeroes the total and finishes all three cart
        // screens.
        assertEquals(0, Singleton.getInstance().arrCarrito.size());
        assertEquals(0, CartMenuModel.getInstance().precioTotal, 0);
        assertTrue(c1.isFinishing() && c2.isFinishing() && c3.isFinishing());

        // The order is in the user's list.
        Ui.tapDrawerEntry(main, getString(R.string.CART_SIDEBAR_MENU_MIS_PEDIDOS));
        Ui.waitUntil("my orders", () -> main.fragmentMisReservas.adapter != null);
        ListView lista = (ListView) main.fragmentMisReservas.getView().findViewById(R.id.dynamicList);
        // The new user has only this order, so the list has one row.
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Num. Pedido " + pedido.getString("numeroPedido"), Ui.text(fila(lista, 0), R.id.textView237));
    }

    @Test
    public void savedOrderTicketFromMyOrders() throws Exception {
        // An order written straight to the server, so the ticket is read from saved data alone;
        // this row is not put in creados.
        Ui.rest("POST", "classes/ReservaTienda", "{\"tienda\":true,\"ocultarUser\":false,\"userId\":\"" + ParseUser.getCurrentUser().getObjectId() + "\","
                + "\"userData\":{\"nombre\":\"Ana\"},\"fecha\":{\"__type\":\"Date\",\"iso\":\"2026-03-02T10:00:00.000Z\"},"
                + "\"numeroPedido\":\"T" + tag + "\",\"horaTitle\":\"10:00\",\"recogerEnTienda\":false,\"gastosEnvio\":2.5,\"cash\":true,"
                + "\"lastminutes\":[{\"nameOferta\":{\"nameoferta_es\":\"Peine\"},\"precio\":3,\"count\":2}]}");
        abrirApp();
        Ui.tapDrawerEntry(main, getString(R.string.CART_SIDEBAR_MENU_MIS_PEDIDOS));
        Ui.waitUntil("my orders", () -> main.fragmentMisReservas.adapter != null);
        ListView lista = (ListView) main.fragmentMisReservas.getView().findViewById(R.id.dynamicList);
        fila(lista, 0).findViewById(R.id.button41).performClick();
        ResumenTicketActivity ticket = Ui.next(main, ResumenTicketActivity.class);
        assertEquals("Pedido nº T" + tag, text(ticket, R.id.textViewPedido));
        // recogerEnTienda false makes the ticket describe home delivery.
        assertEquals("Envío a domicilio el 02/03/2026 10:00", text(ticket, R.id.textViewEntrega));
        assertEquals("Gastos de envío: 2,50 €", text(ticket, R.id.textViewGastosEnvio));
        // Peine 3 × 2 = 6 plus 2.5 shipping gives 8.5; the row shows "6 €".
        assertEquals("Total: 8,50 €", text(ticket, R.id.textViewTotal));
        assertEquals("6 €", Ui.text(fila((ListView) ticket.findViewById(R.id.listViewTicket), 0), R.id.textView212));
    }

    // ---- paths through the screens

    Carro2Activity recoger() throws Exception {
        // Six open days with the four seeded times and a seventh day that is closed with no hours.
        cliente("{\"arrHorario\":[" + "{\"cerrado\":false,\"horarios\":[\"9:00\",\"11:00\",\"17:00\",\"17:30\"]},".repeat(6)
                + "{\"cerrado\":true,\"horarios\":[]}]}");
        // With a 28013 address set before the cart opens, the later screens show it as the pickup
        // address.
        ParseUser.getCurrentUser().put("geo", geo("28013"));
        abrirApp();
        ParseObject champu = articulo("Champú", 8.5);
        anadir(champu, null, 0);
        anadir(champu, null, 0);
        anadir(champu, "lavanda", 1.5);
        Carro1Activity c1 = abrirCarro();
        // button62 is pickup; button63 in other tests is home delivery.
        c1.findViewById(R.id.button62).performClick();
        return Ui.next(c1, Carro2Activity.class);
    }

    Carro2Activity recogerConFecha() throws Exception {
        Carro2Activity c2 = recoger();
        c2.findViewById(R.id.editText74).performClick();
        // Opens the calendar and picks the next Monday, a day the seeded schedule leaves open.
        elegirDia(calendario(c2), proximo(java.util.Calendar.MONDAY));
        return c2;
    }

    /** Chooses the hour from the picker and goes on. */
    static Carro3Activity hora(Carro2Activity c2, int posicion) {
        c2.findViewById(R.id.editText75).performClick();
        idle();
        // Sets the picker to the index in the hour list, then confirms the dialog and continues
        // with button59.
        c2.newFragment.picker.setValue(posicion);
        ultimoDialogo().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        c2.findViewById(R.id.button59).performClick();
        return Ui.next(c2, Carro3Activity.class);
    }

    static Carro3Activity pagarEnEfectivo(Carro3Activity c3) {
        ((android.widget.EditText) c3.findViewById(R.id.editText74)).setText("600123456");
        c3.findViewById(R.id.imageButton29).performClick();
        c3.findViewById(R.id.button60).performClick();
        return c3;
    }

    // ---- helpers

    String metodo(String json) throws Exception {
        // Each method is recorded for deletion, and its objectId is what posicion looks up.
        String id = Ui.rest("POST", "classes/MetodoEnvio", json).getString("objectId");
        creados.add("MetodoEnvio/" + id);
        return id;
    }

    /** Rows the test made ("Class/objectId"), deleted afterwards. */
    ArrayList<String> creados = new ArrayList<>();

    static int posicion(String metodoId) {
        java.util.List<ParseObject> lista = Singleton.getInstance().metodosEnvio;
        // Returns −1 while the methods are not loaded or the id is absent; shippingMethodCosts
        // waits for a value of 0 or more.
        for (int i = 0; lista != null && i < lista.size(); i++) {
            if (lista.get(i).getObjectId().equals(metodoId)) {
                return i;
            }
        }
        return -1;
    }

    static HashMap<String, Object> geo(String postcode) {
        HashMap<String, Object> geo = new HashMap<>();
        // Only the postcode varies; the address text is what the pickup screen shows at 243.
        geo.put("direccion", "Calle Mayor 1, " + postcode + " Madrid");
        geo.put("piso", "2A");
        geo.put("postcode", postcode);
        geo.put("latitud", 40.41);
        geo.put("longitud", -3.70);
        return geo;
    }

    static java.util.Calendar proximo(int diaSemana) {
        java.util.Calendar dia = java.util.Calendar.getInstance();
        do {
            // Steps at least one day, so the result is one to seven days ahead and never today; on
            // a Monday, proximo(MONDAY) gives the Monday after.
            dia.add(java.util.Calendar.DAY_OF_MONTH, 1);
        } while (dia.get(java.util.Calendar.DAY_OF_WEEK) != diaSemana);
        return dia;
    }

    static com.roomorama.caldroid.CaldroidFragment calendario(Carro2Activity c2) {
        // Idles first so the calendar's fragment transaction is committed before it is looked up
        // by tag.
        idle();
        return (com.roomorama.caldroid.CaldroidFragment) c2.getSupportFragmentManager().findFragmentByTag("calendario");
    }

    JSONObject servidor() {
        // The user row as the server has it, for checking what the app saved.
        return Ui.rest("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null);
    }

    String getString(int id) {
        return main.getString(id);
    }

    static View fila(ListView lista, int posicion) {
        // A view built fresh by the adapter, not the row on screen; its texts and buttons reflect
        // the adapter's data at the time of the call.
        View fila = lista.getAdapter().getView(posicion, null, lista);
        return fila;
    }

    static void pulsar(ListView lista, int posicion) {
        // Clicks through the list's item listener with id 0, then idles so the screen updates.
        lista.performItemClick(fila(lista, posicion), posicion, 0);
        idle();
    }

    static <T extends Activity> T paraResultado(Activity from, Class<T> type, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult pedido = shadowOf(from).getNextStartedActivityForResult();
        // Drops the same start from the plain list so the two Robolectric queues stay aligned.
        shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), pedido.intent.getComponent().getClassName());
        assertEquals(requestCode, pedido.requestCode);
        // The screen is built from the exact intent that was started, which devolver needs to
        // match the result.
        return Robolectric.buildActivity(type, pedido.intent).setup().get();
    }

    /** Hands the finished screen's result back to the one that started it. */
    static void devolver(Activity to, Activity from) {
        // Only a finished screen has a result to hand back.
        assertTrue(from.isFinishing());
        // receiveResult finds the request code from the screen's original intent, so from must
        // have been built from the started intent, as paraResultado does.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    static android.app.AlertDialog ultimoDialogo() {
        // Idles so a dialog shown by a posted task exists before the latest one is taken.
        idle();
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    static String mensaje(android.app.AlertDialog alerta) {
        return shadowOf(alerta).getMessage().toString();
    }
}
