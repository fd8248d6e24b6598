/*
 * Robolectric tests that drive the booking screens against a live Parse Server, with the Ui
 * helpers for REST calls and waiting. Each test signs in a fresh user with usuario and seeds a
 * category and offers with datosOfertas or crear. Every row made is recorded in creados, and every
 * Cliente field changed through cliente() is recorded in clienteAntes, so tearDown can delete the
 * rows and put the client back. The screen helpers (inicio, reservar, elegirDia, horas,
 * elegirHora) open activities directly or follow their started intents, and they read results back
 * from the server with reservaDe.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.DateGridFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import hirondelle.date4j.DateTime;

/**
 * Bookings (issue 8): browsing the bookable offers, the express button, choosing a professional,
 * choosing several offers, and requesting the booking, against the Parse Server.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * Used as the username and as a suffix on every category, offer and professional name, so name
     * assertions match only this run's rows and a new run never reuses a username.
     */
    final String id = "bk" + System.nanoTime();
    /**
     * REST paths such as "users/<objectId>" or "classes/Lastminute/<objectId>", in creation order;
     * tearDown sends a DELETE for each one.
     */
    final List<String> creados = new ArrayList<>();
    /**
     * For each key changed through cliente(), the value the Cliente row had before, or
     * JSONObject.NULL when the row had no such field.
     */
    final JSONObject clienteAntes = new JSONObject();
    /**
     * Read in every setUp; cliente(), cargarCliente and tearDown all work on this row.
     */
    String clienteId;
    /**
     * Set only by datosOfertas, which must run before oferta() or reservar() read it.
     */
    String catId;

    @Before
    public void setUp() throws Exception {
        Ui.newSingleton();
        // The Cliente id is read after the reset, so it is ready before any test changes the row.
        clienteId = Ui.cliente().getString("objectId");
    }

    @After
    public void tearDown() throws Exception {
        // Signs out the user that usuario() logged in, before its row is deleted below.
        ParseUser.logOut();
        Ui.newSingleton();
        for (String path : creados) {
            Ui.rest("DELETE", path, null);
        }
        // Works on a copy built from clienteAntes's text, so the loop below can add to restaurar
        // while it reads clienteAntes.
        JSONObject restaurar = new JSONObject(clienteAntes.toString());
        for (String clave : iterable(clienteAntes.keys())) {
            // A field that did not exist before gets Parse's {"__op":"Delete"} so it is removed,
            // not set to null; e.g. cliente("{\"reservarBtn\":true}") on a row without reservarBtn
            // restores as {"reservarBtn":{"__op":"Delete"}}.
            if (clienteAntes.get(clave) == JSONObject.NULL) {
                restaurar.put(clave, new JSONObject().put("__op", "Delete"));
            }
        }
        // If no test called cliente(), nothing is sent.
        if (restaurar.length() > 0) {
            Ui.rest("PUT", "classes/Cliente/" + clienteId, restaurar.toString());
        }
    }

    /** Job 1: home page → Reservar → category (booking mode) → the offers a user may book; search. */
    @Test
    public void browsesBookableOffersOfACategoryFromTheHomePage() throws Exception {
        usuario(false);
        datosOfertas();
        MainActivity main = inicio();
        // The Reservar tile is tapped only once the home page has loaded its categories flag.
        Ui.waitUntil("the categories count", () -> Singleton.getInstance().showCategoriasLm);
        ((View) AppLauncher.homePage(main).findViewById(R.id.imageView136).getParent()).performClick();

        CategoriasActivity categorias = Ui.next(main, CategoriasActivity.class);
        FragmentCategorias lista = categorias.newFragment;
        // posicion returns -1 until the list holds this run's category, so the wait also covers
        // loading.
        Ui.waitUntil("my category", () -> lista.adapterCategorias != null && posicion(lista.categorias, catId) >= 0);
        // Clicks the row at the category's own position, as a user tap would.
        lista.listView.performItemClick(null, posicion(lista.categorias, catId), 0);

        ReservarActivity reservar = Ui.next(categorias, ReservarActivity.class);
        Ui.waitUntil("the offers", () -> reservar.adapter != null);
        // Of the six offers datosOfertas makes, only the two bookable ones are listed, with Corte
        // first.
        assertEquals("[Corte " + id + ", Tinte " + id + "]", nombres(reservar));

        // A null view opens the search field; the lowercase query "tinte" must still find "Tinte
        // <id>".
        reservar.searchAction(null);
        ((EditText) reservar.findViewById(R.id.editText77)).setText("tinte");
        Ui.waitUntil("the search", () -> reservar.adapter.getCount() == 1);
        assertEquals("[Tinte " + id + "]", nombres(reservar));

        // After the search the single row is Tinte, so the detail screen gets it through
        // Singleton.objDetalle.
        reservar.listView.performItemClick(null, 0, 0);
        Intent detalle = shadowOf(reservar).getNextStartedActivity();
        assertEquals(ItemDetalle.class.getName(), detalle.getComponent().getClassName());
        assertEquals("Tinte " + id, Singleton.getInstance().objDetalle.getString("nameoferta_es"));
    }

    /** Jobs 2, 3 and 5: express button → a professional → date, hour, guests and notes → saved. */
    @Test
    public void requestsABookingWithAProfessionalFromTheExpressButton() throws Exception {
        ParseUser user = usuario(false);
        datosOfertas();
        // orden 1 and an image give the professional a full list row.
        String prof = crear("Profesional", "{\"titulo\":\"Eva " + id + "\",\"image\":\"eva.jpg\",\"orden\":1}");
        cliente("{\"reservarBtn\":true}");
        // Re-reads the Cliente into the Singleton so the reservarBtn change just sent to the
        // server takes effect.
        cargarCliente();
        ReservarActivity reservar = reservar(false);
        Button express = (Button) reservar.findViewById(R.id.button11);
        assertEquals(View.VISIBLE, express.getVisibility());
        express.performClick();
        // The express path books without a chosen offer, so nothing is put in objToReservar.
        assertNull(Singleton.getInstance().objToReservar);

        ProfesionalesListView profesionales = Ui.next(reservar, ProfesionalesListView.class);
        Ui.waitUntil("the professionals", () -> profesionales.adapter != null);
        profesionales.listView.performItemClick(null, posicion(profesionales.profesionales, prof), 0);
        SolicitarReservaActivity solicitar = Ui.next(profesionales, SolicitarReservaActivity.class);
        // A named professional was tapped, so the request screen gets indiferente=false (true is
        // the default, so a missing extra would fail).
        assertFalse(solicitar.getIntent().getBooleanExtra("indiferente", true));

        Date manana = diasDesdeHoy(1);
        elegirDia(solicitar, manana);
        elegirHora(solicitar, "10:00");
        Ui.type(solicitar, R.id.editTextPersonas, "2");
        Ui.type(solicitar, R.id.editTextNinos, "1");
        Ui.type(solicitar, R.id.editTextTelefono, "600000000");
        Ui.type(solicitar, R.id.editTextNotas, "Ventana");
        solicitar.findViewById(R.id.buttonSolicitar).performClick();
        // The request screen finishes itself once the save is done, so finishing stands for
        // success.
        Ui.waitUntil("the booking saved", solicitar::isFinishing);

        JSONObject reserva = reservaDe(user);
        assertEquals("10:00", reserva.getString("hora"));
        Calendar diezEnPunto = Calendar.getInstance();
        diezEnPunto.setTime(manana);
        diezEnPunto.set(Calendar.HOUR_OF_DAY, 10);
        diezEnPunto.set(Calendar.MINUTE, 0);
        // Both sides are compared up to minutes ("yyyy-MM-ddTHH:mm", 16 characters) in UTC, since
        // fecha() formats in UTC; the expected side is tomorrow at 10:00 local time.
        assertEquals(new JSONObject(fecha(diezEnPunto.getTime())).getString("iso").substring(0, 16), reserva.getJSONObject("fecha").getString("iso").substring(0, 16));
        // numberReservas counts guests: 2 adults plus 1 child gives 3.
        assertEquals(3, reserva.getInt("numberReservas"));
        assertEquals("2", reserva.getString("personas"));
        assertEquals("1", reserva.getString("ninos"));
        assertEquals("Ventana", reserva.getString("notas"));
        // usuario stores name "Ana" and surname " López" with a leading space, so simple joining
        // gives "Ana López".
        assertEquals("Ana López", reserva.getJSONObject("userData").getString("nombre"));
        assertEquals("600000000", reserva.getJSONObject("userData").getString("telefono"));
        assertEquals("Eva " + id, reserva.getString("profName"));
        assertEquals(prof, reserva.getString("profesional"));
        assertFalse(reserva.has("verificada"));
        // The user's misReservas array is written after the booking, so the test waits for it; it
        // must then hold exactly this booking's id.
        Ui.waitUntil("the user's bookings", () -> Ui.rest("GET", "users/" + user.getObjectId(), null).optJSONArray("misReservas") != null);
        assertEquals("[\"" + reserva.getString("objectId") + "\"]", Ui.rest("GET", "users/" + user.getObjectId(), null).getJSONArray("misReservas").toString());
        // Today's counter in MyPreferences, keyed by yyyy-MM-dd, is the one the daily cap test
        // sets to 11; a single booking leaves it at 1.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getInt(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 0));
        // Saving also closes the list and professional screens.
        assertTrue(reservar.isFinishing());
        assertTrue(profesionales.isFinishing());
    }

    /** Job 2: a local admin swipes the express button away, for every user. */
    @Test
    public void localAdminSwipeHidesTheExpressButton() throws Exception {
        usuario(true);
        datosOfertas();
        // The title and colorAzul are set too, so the test can see that the swipe clears them.
        cliente("{\"reservarBtn\":true,\"reservarBtnTitle\":\"Cita ya\",\"colorAzul\":true}");
        inicio();
        // The local admin flag comes from the signed-in user's admin field, which usuario(true)
        // set.
        Ui.waitUntil("the admin rights", () -> Singleton.getInstance().localAdmin);
        ReservarActivity reservar = reservar(false);
        Button express = (Button) reservar.findViewById(R.id.button11);
        assertEquals("Cita ya", express.getText().toString());

        long t = SystemClock.uptimeMillis();
        // A synthetic leftward swipe at y=10: down at x=300, move to 200 after 30 ms, up at 20
        // after 60 ms, 280 px in all. The confirmation dialog it opens is accepted next.
        express.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        express.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200, 10, 0));
        express.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 10, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted to the main looper before the visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, express.getVisibility());
        // optBoolean also gives false for a missing field, so the wait ends once the server no
        // longer has reservarBtn true.
        Ui.waitUntil("the client saved", () -> !Ui.rest("GET", "classes/Cliente/" + clienteId, null).optBoolean("reservarBtn"));
        JSONObject cliente = Ui.rest("GET", "classes/Cliente/" + clienteId, null);
        assertEquals("", cliente.getString("reservarBtnTitle"));
        assertFalse(cliente.getBoolean("colorAzul"));
    }

    /** Job 3 (G1): "any professional" is offered, and an offer's excluded professionals are not. */
    @Test
    public void booksAnOfferWithAnyProfessional() throws Exception {
        ParseUser user = usuario(false);
        String corte = datosOfertas();
        String eva = crear("Profesional", "{\"titulo\":\"Eva " + id + "\",\"orden\":1}");
        String luis = crear("Profesional", "{\"titulo\":\"Luis " + id + "\",\"orden\":1}");
        // Luis is excluded from Corte only, and Corte's hour steps become 45 minutes.
        Ui.rest("PUT", "classes/Lastminute/" + corte, "{\"excluirProf\":[\"" + luis + "\"],\"tiempoEntreReservas\":45}");
        cargarCliente();
        // ItemDetalle's booking step: the offer to book, then the professionals.
        Singleton.getInstance().objToReservar = ParseQuery.getQuery("Lastminute").get(corte);
        // Opened directly with objToReservar already set, as ItemDetalle's booking step leaves it.
        ProfesionalesListView profesionales = Robolectric.buildActivity(ProfesionalesListView.class).setup().get();
        Ui.waitUntil("the professionals", () -> profesionales.adapter != null);
        assertTrue(posicion(profesionales.profesionales, eva) >= 0);
        // Eva is listed and Luis, excluded by the offer, is not.
        assertEquals(-1, posicion(profesionales.profesionales, luis));

        Button indiferente = (Button) profesionales.findViewById(R.id.buttonP21);
        assertEquals(View.VISIBLE, indiferente.getVisibility());
        indiferente.performClick();
        SolicitarReservaActivity solicitar = Ui.next(profesionales, SolicitarReservaActivity.class);
        assertTrue(solicitar.getIntent().getBooleanExtra("indiferente", false));
        // Choosing "any professional" leaves no professional in the Singleton, so the booking
        // below has no profesional field.
        assertNull(Singleton.getInstance().profesional);

        elegirDia(solicitar, diasDesdeHoy(2));
        // Hours follow the offer's time between bookings.
        assertEquals("00:45", horas(solicitar).get(1));
        // 09:45 is a 45-minute step: 13 × 45 = 585 minutes from 00:00.
        elegirHora(solicitar, "09:45");
        solicitar.findViewById(R.id.buttonSolicitar).performClick();
        Ui.waitUntil("the booking saved", solicitar::isFinishing);

        JSONObject reserva = reservaDe(user);
        assertEquals("Corte " + id, reserva.getJSONObject("nameOferta").getString("nameoferta_es"));
        // precio is the offer's precioahora of 20, which oferta() gives every offer.
        assertEquals(20, reserva.getDouble("precio"), 0);
        assertEquals(corte, reserva.getString("lmObjectId"));
        assertFalse(reserva.has("profesional"));
    }

    /** Job 4: several offers chosen in the list are booked together as lastminutes. */
    @Test
    public void booksSeveralChosenOffersInOneBooking() throws Exception {
        ParseUser user = usuario(false);
        datosOfertas();
        cargarCliente();
        // Multi-select mode, where choosing rows shows the booking button instead of opening the
        // detail screen.
        ReservarActivity reservar = reservar(true);
        Button boton = (Button) reservar.findViewById(R.id.button40);
        assertEquals(View.GONE, boton.getVisibility());
        // Rows 0 and 1 are the two bookable offers; the third argument is only the row id.
        reservar.listView.performItemClick(null, 0, 0);
        reservar.listView.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, boton.getVisibility());
        boton.performClick();

        JSONArray lastminutes = reservaTrasLista(reservar, user).getJSONArray("lastminutes");
        assertEquals(2, lastminutes.length());
        assertTrue(lastminutes.toString().contains("Corte " + id));
        assertTrue(lastminutes.toString().contains("Tinte " + id));
        // No gift groups are set in this test, so no line is a gift.
        assertFalse(lastminutes.getJSONObject(0).getBoolean("regalo"));
    }

    /** Gift groups: a group of one gift makes only the first chosen offer a gift (G12). */
    @Test
    public void giftGroupGivesNoMoreGiftsThanItsMax() throws Exception {
        ParseUser user = usuario(false);
        datosOfertas();
        cargarCliente();
        Singleton s = Singleton.getInstance();
        // What cargarDatos and the gift list leave for a full card "tarjeta" of 3 check-ins that
        // gives one gift: Corte or Tinte for 5.
        s.arrPromosRegalo = new ArrayList<>();
        // Finds this run's Corte and Tinte by their unique names.
        for (ParseObject oferta : ParseQuery.getQuery("Lastminute").whereContainedIn("nameoferta_es",
                java.util.Arrays.asList("Corte " + id, "Tinte " + id)).find()) {
            ParseObject regalo = ParseObject.createWithoutData("Promocion", "r" + oferta.getObjectId());
            regalo.put("pointer", oferta);
            regalo.put("max", 1);
            regalo.put("parentObjectId", "tarjeta");
            regalo.put("precioRegalo", 5);
            s.arrPromosRegalo.add(regalo);
        }
        ParseObject tarjeta = new ParseObject("Lastminute");
        // An unsaved card with 3 check-ins, stored under the same key the gifts name as their
        // parent.
        tarjeta.put("cCheckins", 3);
        s.dictConCheckins.put("tarjeta", tarjeta);
        s.dictSelected = new HashMap<>();
        HashMap<String, Object> grupo = new HashMap<>();
        // The selection group for the card allows one gift.
        grupo.put("max", 1);
        s.dictSelected.put("tarjeta", grupo);

        // One at a time, the second offer chosen is no gift either.
        ReservarActivity una = reservar(false, true);
        // In the single-select screen with conMulticheckin, tapping both offers must leave only
        // one entry in the group's "actual" map.
        una.listView.performItemClick(null, 0, 0);
        una.listView.performItemClick(null, 1, 1);
        assertEquals(1, ((HashMap) s.dictSelected.get("tarjeta").get("actual")).size());
        // Puts the group map back under "tarjeta" before the multi-select screen.
        s.dictSelected.put("tarjeta", grupo);

        ReservarActivity reservar = reservar(true, true);
        // Before any choice, row 1 shows the gift price, formatted as euros with a decimal comma.
        assertEquals("5,00 €", Ui.text(reservar.adapter.getView(1, null, reservar.listView), R.id.textViewPrecio));
        reservar.listView.performItemClick(null, 0, 0);
        reservar.listView.performItemClick(null, 1, 1);
        // After Corte (row 0) takes the only gift, Tinte (row 1) shows its full price of 20.
        assertEquals("20,00 €", Ui.text(reservar.adapter.getView(1, null, reservar.listView), R.id.textViewPrecio));
        reservar.findViewById(R.id.button40).performClick();

        JSONArray lineas = reservaTrasLista(reservar, user).getJSONArray("lastminutes");
        JSONObject corte = lineas.getJSONObject(0), tinte = lineas.getJSONObject(1);
        // The lines may come back in either order, so the test picks Corte by its name.
        if (!corte.toString().contains("Corte")) {
            corte = lineas.getJSONObject(1);
            tinte = lineas.getJSONObject(0);
        }
        // The first offer chosen carries the gift, its 5 gift price and the card's 3 check-ins;
        // the second carries neither.
        assertTrue(corte.getBoolean("regalo"));
        assertEquals(5, corte.getInt("precioRegalo"));
        assertEquals(3, corte.getInt("checkins"));
        assertFalse(tinte.getBoolean("regalo"));
        assertEquals(0, tinte.getInt("checkins"));
    }

    /**
     * A request needs a day and an hour. Open days and hours come from the schedule; closed
     * weekdays and holidays cannot be picked.
     */
    @Test
    public void calendarAndHoursFollowTheScheduleAndHolidays() throws Exception {
        // The Monday used as a holiday, at least two days ahead, so it never falls on today or
        // tomorrow.
        Date lunes = proximo(Calendar.MONDAY);
        JSONArray horario = new JSONArray();
        for (int dia = 0; dia < 7; dia++) {
            // Index 6 is closed; the Sunday assertion below takes it as Sunday. Every other day is
            // open 9:30–14:00 and 16:30–20:30.
            horario.put(dia == 6 ? new JSONObject("{\"cerrado\":true,\"horarios\":[]}")
                    : new JSONObject("{\"cerrado\":false,\"horarios\":[\"9:30\",\"14:00\",\"16:30\",\"20:30\"]}"));
        }
        // The holiday is written as yyyy-MM-dd, the same format the daily counter key uses.
        cliente(new JSONObject().put("arrHorario", horario)
                .put("diasFestivos", new JSONArray().put(new SimpleDateFormat("yyyy-MM-dd").format(lunes))).toString());
        usuario(false);
        cargarCliente();
        SolicitarReservaActivity solicitar = Robolectric.buildActivity(SolicitarReservaActivity.class).setup().get();
        // With no day or hour chosen, the request shows the CART_POPUP_MSG_SELECT alert.
        solicitar.findViewById(R.id.buttonSolicitar).performClick();
        assertEquals(solicitar.getString(R.string.CART_POPUP_MSG_SELECT), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        elegirDia(solicitar, proximo(Calendar.SUNDAY));
        // A closed weekday leaves the date field empty.
        assertEquals("", solicitar.fechaTxtf.getText().toString());
        elegirDia(solicitar, lunes);
        // The holiday Monday is refused in the same way.
        assertEquals("", solicitar.fechaTxtf.getText().toString());
        // Tuesday is 24 hours after the Monday, and it is shown as dd/MM/yyyy.
        Date martes = new Date(lunes.getTime() + 24 * 3600 * 1000L);
        elegirDia(solicitar, martes);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(martes), solicitar.fechaTxtf.getText().toString());

        List<String> horas = horas(solicitar);
        // 30-minute starts: 09:30 to 13:30 makes 9 (indexes 0–8) and 16:30 to 20:00 makes 8
        // (indexes 9–16), 17 in all; the last start of each range is 30 minutes before it closes.
        assertEquals(17, horas.size());
        assertEquals("09:30", horas.get(0));
        assertEquals("13:30", horas.get(8));
        assertEquals("16:30", horas.get(9));
        assertEquals("20:00", horas.get(16));
    }

    /** The daily cap: more than 10 bookings made today block a new one from the home page and "Mis reservas". */
    @Test
    public void dailyCapBlocksBookingFromTheHomePage() throws Exception {
        usuario(false);
        // 11 bookings counted today is over the cap of 10.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putInt(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 11).commit();
        MainActivity main = inicio();
        ((View) AppLauncher.homePage(main).findViewById(R.id.imageView136).getParent()).performClick();
        // The home tile starts no activity and shows MAX_RESERVAS.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.MAX_RESERVAS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Clears the recorded dialogs so the next check sees only the one the second path shows.
        ShadowAlertDialog.reset();
        for (int i = 0; i < main.dataList.size(); i++) {
            if (main.dataList.get(i).getItemName().equals(main.getString(R.string.MIS_RESERVAS))) {
                // Selects the drawer entry whose label is MIS_RESERVAS, at whatever index it has.
                main.SelectItem(i);
            }
        }
        // Lets the selected screen and its options menu settle before menu item 0 is used.
        shadowOf(Looper.getMainLooper()).idle();
        main.reservarMisReservas(shadowOf(main).getOptionsMenu().getItem(0));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.MAX_RESERVAS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // --- the app's screens ---

    MainActivity inicio() {
        // Ready once the home page shows a title and the Singleton has its Cliente.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitUntil("the home page", () -> AppLauncher.homePage(main) != null
                && Ui.hasText(AppLauncher.homePage(main), R.id.txtTitulo) && Singleton.getInstance().getCliente() != null);
        return main;
    }

    /** ReservarActivity as a category in booking mode opens it (FragmentCategorias). */
    ReservarActivity reservar(boolean multiseleccion, boolean... conMulticheckin) {
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        app.multiseleccion = multiseleccion;
        // Any extra argument turns conMulticheckin on, whatever its value: reservar(false, true)
        // and reservar(false, false) both set it.
        app.conMulticheckin = conMulticheckin.length > 0;
        // A new map, so choices from an earlier screen in the same test do not carry over.
        Singleton.getInstance().multiseleccionDict = new HashMap<>();
        // The same extras a category in booking mode passes: the category id and regalo=false.
        Intent intent = new Intent(app, ReservarActivity.class).putExtra("categoria", catId).putExtra("regalo", false);
        ReservarActivity reservar = Robolectric.buildActivity(ReservarActivity.class, intent).setup().get();
        Ui.waitUntil("the offers", () -> reservar.adapter != null);
        return reservar;
    }

    /** The chosen offers booked for tomorrow at 12:00 on the request screen the list opened. */
    JSONObject reservaTrasLista(ReservarActivity reservar, ParseUser user) throws Exception {
        SolicitarReservaActivity solicitar = Ui.next(reservar, SolicitarReservaActivity.class);
        // The request screen must have been opened by the list's booking button, which sets
        // multiseleccion.
        assertTrue(solicitar.getIntent().getBooleanExtra("multiseleccion", false));
        elegirDia(solicitar, diasDesdeHoy(1));
        elegirHora(solicitar, "12:00");
        solicitar.findViewById(R.id.buttonSolicitar).performClick();
        Ui.waitUntil("the booking saved", solicitar::isFinishing);
        return reservaDe(user);
    }

    /** Opens the calendar and taps the day's cell. */
    static void elegirDia(SolicitarReservaActivity solicitar, Date dia) {
        solicitar.findViewById(R.id.editTextFecha).performClick();
        // Waits until the date dialog has built its month pages and their grids.
        Ui.waitUntil("the calendar", () -> solicitar.calendario.getFragments() != null && solicitar.calendario.getFragments().get(0).getGridView() != null);
        solicitar.calendario.moveToDate(dia);
        shadowOf(Looper.getMainLooper()).idle();
        Calendar c = Calendar.getInstance();
        c.setTime(dia);
        // date4j months are 1-based, while Calendar's are 0-based, so 1 is added; the cell is
        // matched at midnight.
        DateTime celda = new DateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
        for (DateGridFragment grid : solicitar.calendario.getFragments()) {
            CaldroidGridAdapter adapter = grid.getGridAdapter();
            // Caldroid keeps pages for several months, and this picks the one whose cell 15 is in
            // the target month. Cell 15 is in the third row of the 7-column grid, and day 1 sits
            // in the first row, so that cell is always day 9 to 16 of the page's own month.
            if (adapter.getDatetimeList().get(15).getMonth() == c.get(Calendar.MONTH) + 1) {
                GridView vista = grid.getGridView();
                // indexOf finds the cell by equal date fields, so the time must be all zeros as
                // built above.
                vista.performItemClick(vista, adapter.getDatetimeList().indexOf(celda), 0);
                break;
            }
        }
        // Closes the dialog if the tap did not close it, so the next helper starts from the
        // activity.
        if (solicitar.calendario.getDialog() != null && solicitar.calendario.getDialog().isShowing()) {
            solicitar.calendario.dismiss();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> horas(SolicitarReservaActivity solicitar) {
        // Opens the hour picker, copies its displayed values and closes the picker again.
        solicitar.findViewById(R.id.editTextHora).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> horas = Arrays.asList(solicitar.horasPicker.picker.getDisplayedValues());
        ShadowAlertDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return horas;
    }

    static void elegirHora(SolicitarReservaActivity solicitar, String hora) {
        // Reads the hours first to find the picker index of the wanted hour, then opens the picker
        // again to choose it.
        int i = horas(solicitar).indexOf(hora);
        assertTrue(hora, i >= 0);
        solicitar.findViewById(R.id.editTextHora).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        solicitar.horasPicker.picker.setValue(i);
        // Confirming with the positive button copies the picked hour into horaTxtf, and the assert
        // below checks it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hora, solicitar.horaTxtf.getText().toString());
    }

    static String nombres(ReservarActivity reservar) {
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < reservar.adapter.getCount(); i++) {
            // Each row is rendered with getView and its promo text is read, so the names are the
            // ones the user sees; the result is printed like "[a, b]".
            nombres.add(Ui.text(reservar.adapter.getView(i, null, reservar.listView), R.id.textViewPromo));
        }
        return nombres.toString();
    }

    static int posicion(List<ParseObject> lista, String objectId) {
        // A null list gives -1, so waitUntil can poll this before the list has loaded.
        for (int i = 0; lista != null && i < lista.size(); i++) {
            if (lista.get(i).getObjectId().equals(objectId)) {
                return i;
            }
        }
        return -1;
    }

    // --- data on the server ---

    /** A user with name and surname (no profile dialog), signed in. */
    ParseUser usuario(boolean admin) throws Exception {
        // The account is made over REST so admin can be set, and then the test signs in with the
        // same credentials through the SDK.
        JSONObject u = Ui.rest("POST", "users", new JSONObject().put("username", id).put("password", "clave1")
                .put("email", id + "@example.com").put("name", "Ana").put("surname", " López").put("admin", admin).toString());
        // The user row is deleted in tearDown.
        creados.add("users/" + u.getString("objectId"));
        return ParseUser.logIn(id, "clave1");
    }

    /**
     * A category (as the publishing wizard writes offers: cleantheme and articuloOnline false)
     * with two bookable offers (Corte ends first, then Tinte) and four it must not
     * list: ended, not yet visible, engine off, none left. Returns Corte's id.
     */
    String datosOfertas() throws Exception {
        // The category is shown in the store (tienda false) as a top-level category.
        catId = crear("Categoria", "{\"name_es\":\"Cat " + id + "\",\"imagen\":\"cat.jpg\",\"tienda\":false,\"isSubcategory\":false,\"orden\":1000}");
        // The second argument is how many days from today fechaFinal falls: Corte ends in 10 days
        // and Tinte in 20.
        String corte = oferta("Corte", 10, "");
        oferta("Tinte", 20, "");
        // -1 puts the end yesterday, so the offer has ended.
        oferta("Acabada", -1, "");
        // Visible only from 5 days ahead.
        oferta("Futura", 20, ",\"fechaVisible\":" + fecha(5));
        oferta("Apagada", 20, ",\"desactivarMotor\":true");
        // The appended "reservas":0 follows the default "reservas":5 in the same JSON text.
        oferta("Agotada", 20, ",\"reservas\":0");
        return corte;
    }

    String oferta(String nombre, int dias, String mas) throws Exception {
        // Every offer starts yesterday, and `mas` is put just before the closing brace, so it must
        // be empty or begin with a comma.
        return crear("Lastminute", "{\"nameoferta_es\":\"" + nombre + " " + id + "\",\"precioahora\":20,\"ocultarpromo\":false,\"cleantheme\":false,\"articuloOnline\":false,\"reservas\":5"
                + ",\"fecha\":" + fecha(-1) + ",\"fechaFinal\":" + fecha(dias) + ",\"categorias\":[\"" + catId + "\"]" + mas + "}");
    }

    void cargarCliente() throws Exception {
        // Replaces the Singleton's Cliente with a fresh fetch, so later screens see server changes
        // made by this test.
        Singleton.getInstance().cliente = ParseQuery.getQuery("Cliente").get(clienteId);
    }

    /** Changes the client on the server; tearDown puts the old values back. */
    void cliente(String cambios) throws Exception {
        // The row is read before the PUT, so clienteAntes gets the old values.
        JSONObject antes = Ui.rest("GET", "classes/Cliente/" + clienteId, null);
        JSONObject nuevos = new JSONObject(cambios);
        for (String clave : iterable(nuevos.keys())) {
            clienteAntes.put(clave, antes.has(clave) ? antes.get(clave) : JSONObject.NULL);
        }
        Ui.rest("PUT", "classes/Cliente/" + clienteId, cambios);
    }

    String crear(String clase, String json) throws Exception {
        String objectId = Ui.create(clase, json);
        // Recorded so tearDown deletes the row.
        creados.add("classes/" + clase + "/" + objectId);
        return objectId;
    }

    JSONObject reservaDe(ParseUser user) throws Exception {
        // Finds the bookings made by this user; exactly one is allowed, and it is recorded for
        // deletion.
        JSONArray r = Ui.rows("classes/Reserva", "{\"userId\":\"" + user.getObjectId() + "\"}");
        assertEquals(1, r.length());
        creados.add("classes/Reserva/" + r.getJSONObject(0).getString("objectId"));
        return r.getJSONObject(0);
    }

    static String fecha(int dias) {
        return fecha(diasDesdeHoy(dias));
    }

    /**
     * Parse's Date JSON, in UTC with milliseconds; Locale.US keeps the digits ASCII.
     */
    static String fecha(Date dia) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return "{\"__type\":\"Date\",\"iso\":\"" + iso.format(dia) + "\"}";
    }

    static Date diasDesdeHoy(int dias) {
        // Keeps the current time of day and moves only the date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        return c.getTime();
    }

    /** The next such weekday after tomorrow. */
    static Date proximo(int diaSemana) {
        Calendar c = Calendar.getInstance();
        // The search starts at the day after tomorrow, so the result is 2 to 8 days ahead, at the
        // current time of day.
        c.add(Calendar.DAY_OF_MONTH, 2);
        while (c.get(Calendar.DAY_OF_WEEK) != diaSemana) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTime();
    }

    static <T> Iterable<T> iterable(java.util.Iterator<T> it) {
        List<T> l = new ArrayList<>();
        // Copies the iterator into a list, so it can be used in a for-each loop and the loop does
        // not depend on later changes to the JSONObject.
        it.forEachRemaining(l::add);
        return l;
    }

}
