/*
 * Robolectric tests of the admin bookings list and the agenda built on it. Each test stores a
 * client user and its bookings on the server through the Reservas helpers, gives the user that
 * opens the screen a role field with Reservas.usuario(field, value), and opens the drawer entry
 * with Reservas.abrir. It then finds a booking's row with Reservas.fila, presses a row button,
 * answers the dialog with Reservas.aceptar, and polls the stored booking (Reservas.servidor) or a
 * count of related objects (cuantas) until the server reflects the action. Booking times are fixed
 * minute offsets from LEJOS, made by en. Shared app settings that a test changes, such as the
 * shopping cart setting, are restored in a finally block.
 */
package com.zalmerio.codeapp;

import static com.zalmerio.codeapp.Reservas.cuantas;
import static com.zalmerio.codeapp.Reservas.LEJOS;
import static com.zalmerio.codeapp.Reservas.mapa;
import static com.zalmerio.codeapp.Reservas.reserva;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

/** Admin bookings (issue 10): the list, its actions, the order states and the agenda. */
@RunWith(RobolectricTestRunner.class)
public class AdminReservasTest {

    /**
     * Converts minutes to milliseconds as a long, so the product cannot overflow int; en(3) is
     * LEJOS + 180000 ms.
     */
    private static Date en(int minutos) {
        return new Date(LEJOS + minutos * 60000L);
    }

    /** Which of confirm, reject and thank are enabled on the row, as "110". */
    private static String botones(View fila) {
        // Builds one digit per button in the order confirm (button67), reject (button68), thank
        // (button69); a pending row with confirm and reject enabled and thank disabled gives
        // "110".
        String r = "";
        for (int boton : new int[]{R.id.button67, R.id.button68, R.id.button69}) {
            r += fila.findViewById(boton).isEnabled() ? "1" : "0";
        }
        return r;
    }

    /** Presses the row's button and answers yes. */
    private static void accion(ListView list, ParseObject reserva, int boton) {
        // Every row action asks for confirmation first; aceptar answers it yes.
        Reservas.fila(list, reserva).findViewById(boton).performClick();
        Reservas.aceptar();
    }

    @Test
    public void adminEntryByRoleAndRowButtonsByState() throws Exception {
        // The client whose bookings are listed; its profile picture is then saved on the server so
        // the row can show it.
        ParseUser cliente = Reservas.usuario();
        ParseFile foto = new ParseFile("foto.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        // The file is saved before the user refers to it, so the user's save stores a link to an
        // existing file.
        foto.save();
        cliente.put("imgPerfil", foto);
        cliente.save();
        // One booking per state, at minutes 0 to 4: pending, confirmed, thanked, hidden for
        // admins, and one holding a gift offer.
        ParseObject pendiente = reserva("Reserva", cliente, en(1));
        ParseObject confirmada = reserva("Reserva", cliente, en(2), "verificada", true);
        ParseObject agradecida = reserva("Reserva", cliente, en(3), "verificada", true, "gracias", true);
        ParseObject oculta = reserva("Reserva", cliente, en(4), "ocultarParaAdmin", true);
        ParseObject regalo = reserva("Reserva", cliente, en(0), "lastminutes", Arrays.asList(
                mapa("nameOferta", mapa("nameoferta_es", "Corte"), "precio", 20, "regalo", true,
                        "precioRegalo", 5.5, "checkin", false)));

        MainActivity main = Reservas.lanzar();
        // -1 means no drawer entry, so a user with no role field does not see the admin bookings.
        assertEquals(-1, Ui.drawerEntry(main, main.getString(R.string.ADMIN_RESERVAS)));

        // Setting the profesional list is enough to bring the entry into the drawer.
        Reservas.usuario("profesional", Arrays.asList("prof1"));
        main = Reservas.lanzar();
        assertTrue(Ui.drawerEntry(main, main.getString(R.string.ADMIN_RESERVAS)) >= 0);

        // verReservas opens the list, but the row's action area linearLay stays GONE.
        Reservas.usuario("verReservas", true);
        ListView list = Reservas.abrir(R.string.ADMIN_RESERVAS).adminFragment.listView;
        assertEquals(View.GONE, Reservas.fila(list, pendiente).findViewById(R.id.linearLay).getVisibility());

        // With admin set, the same row shows its actions.
        Reservas.usuario("admin", true);
        main = Reservas.abrir(R.string.ADMIN_RESERVAS);
        list = main.adminFragment.listView;
        View fila = Reservas.fila(list, pendiente);
        assertEquals(View.VISIBLE, fila.findViewById(R.id.linearLay).getVisibility());
        assertEquals("Cliente " + cliente.getUsername(), Ui.text(fila, R.id.textView136));
        ImageView perfil = fila.findViewById(R.id.imageView116);
        // The picture loads asynchronously; the wait ends when the image view holds a rounded
        // drawable whose bitmap is 1 pixel wide.
        Ui.waitUntil("the user's picture", () -> perfil.getDrawable() instanceof RoundedDrawable
                && ((RoundedDrawable) perfil.getDrawable()).getSourceBitmap().getWidth() == 1);
        assertEquals("110", botones(fila));
        // A confirmed booking can only be thanked ("001"), and a thanked one has no action left
        // ("000").
        assertEquals("001", botones(Reservas.fila(list, confirmada)));
        assertEquals("000", botones(Reservas.fila(list, agradecida)));
        // A booking with ocultarParaAdmin is not in the list at all.
        assertEquals(-1, Reservas.posicion(list, oculta));
        // The gift price 5.5 is shown with a comma and two decimals, as "(Precio: 5,50".
        assertTrue(Ui.text(Reservas.fila(list, regalo), R.id.textView138).contains("(Precio: 5,50"));
    }

    @Test
    public void confirmSavesVerificadaSchedulesNotificationsAndPushes() throws Exception {
        // The client has a push id, so confirming also tries to send a push.
        ParseUser cliente = Reservas.usuario("playerid", "\"cliente-player\"");
        ParseObject reserva = reserva("Reserva", cliente, en(5));
        Reservas.usuario("admin", true);

        ListView list = Reservas.abrir(R.string.ADMIN_RESERVAS).adminFragment.listView;
        accion(list, reserva, R.id.button67);

        Ui.waitUntil("verificada saved", () -> Reservas.servidor(reserva).getBoolean("verificada"));
        // Confirming stores three Notification objects pointing at the booking's objectId: one
        // thanks message and two reminders.
        Ui.waitUntil("thanks and two reminders", () -> cuantas(ParseQuery.getQuery("Notification")
                .whereEqualTo("reserva", reserva.getObjectId())) == 3);
        assertEquals("001", botones(Reservas.fila(list, reserva)));
        // The push cannot be delivered in the test, and its failure callback logs under the tag
        // "Failure"; that log shows the send was attempted.
        Ui.waitUntil("OneSignal's failure callback", () -> !ShadowLog.getLogsForTag("Failure").isEmpty());
    }

    @Test
    public void rejectHidesBookingAndGivesGiftCheckinsBack() throws Exception {
        ParseUser cliente = Reservas.usuario();
        // A gift booking that used one check-in; the two disabled check-ins below give the reject
        // something to re-enable.
        ParseObject reserva = reserva("Reserva", cliente, en(6), "regalo", true, "checkins", 1,
                "productosSeleccionados", Arrays.asList("x|+|Pizza|+|p.jpg|+|true|+|3.5"));
        for (int i = 0; i < 2; i++) {
            ParseObject checkin = new ParseObject("Checkin");
            checkin.put("userId", cliente.getObjectId());
            checkin.put("disabled", true);
            checkin.save();
        }
        Reservas.usuario("admin", true);
        ((AppDelegate) RuntimeEnvironment.getApplication()).conMulticheckin = true;

        ListView list = Reservas.abrir(R.string.ADMIN_RESERVAS).adminFragment.listView;
        accion(list, reserva, R.id.button68);

        // The row is removed from the list at once, before the server answers.
        assertEquals(-1, Reservas.posicion(list, reserva));
        Ui.waitUntil("rejected and hidden", () -> {
            ParseObject r = Reservas.servidor(reserva);
            return !r.getBoolean("verificada") && r.getBoolean("ocultarParaAdmin");
        });
        // Exactly one of the two disabled check-ins is enabled again, matching the booking's
        // checkins count of 1.
        Ui.waitUntil("the gift check-in back", () -> cuantas(ParseQuery.getQuery("Checkin")
                .whereEqualTo("userId", cliente.getObjectId()).whereEqualTo("disabled", false)) == 1);
    }

    @Test
    public void thankSetsGraciasAndDeletesScheduledNotifications() throws Exception {
        ParseUser cliente = Reservas.usuario();
        ParseObject reserva = reserva("Reserva", cliente, en(7), "verificada", true);
        // Its userId belongs to no user, so thanking it must still save gracias without a push.
        ParseObject deBaja = reserva("Reserva", cliente, en(11), "verificada", true, "userId", "deBaja");
        // Two scheduled notifications for the booking; thanking must delete both.
        for (int i = 0; i < 2; i++) {
            ParseObject aviso = new ParseObject("Notification");
            aviso.put("reserva", reserva.getObjectId());
            aviso.save();
        }
        Reservas.usuario("admin", true);

        ListView list = Reservas.abrir(R.string.ADMIN_RESERVAS).adminFragment.listView;
        // The user of this one is gone: no push to send.
        accion(list, deBaja, R.id.button69);
        accion(list, reserva, R.id.button69);

        Ui.waitUntil("gracias saved", () -> Reservas.servidor(reserva).getBoolean("gracias")
                && Reservas.servidor(deBaja).getBoolean("gracias"));
        Ui.waitUntil("the notifications deleted", () -> cuantas(ParseQuery.getQuery("Notification")
                .whereEqualTo("reserva", reserva.getObjectId())) == 0);
        // After thanks no button is left enabled.
        assertEquals("000", botones(Reservas.fila(list, reserva)));
    }

    @Test
    public void grantCheckinCreatesCheckinAndMarksBooking() throws Exception {
        ParseUser cliente = Reservas.usuario();
        // A unique offer id, so the check-in count below sees only the check-in this run creates.
        String oferta = "lm" + System.nanoTime();
        ParseObject reserva = reserva("Reserva", cliente, en(8), "verificada", true, "checkin", true,
                "nameOferta", mapa("nameoferta_es", "Corte"), "precio", 12, "lmObjectId", oferta);
        Reservas.usuario("admin", true);

        ListView list = Reservas.abrir(R.string.ADMIN_RESERVAS).adminFragment.listView;
        // imageButton26 is the row's check-in button; its dialog must show the CHECKIN text before
        // it is accepted.
        Reservas.fila(list, reserva).findViewById(R.id.imageButton26).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.CHECKIN),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Reservas.aceptar();

        // The check-in is stored for this user with the offer as parentObjectId and classname
        // "Lastminute".
        Ui.waitUntil("the check-in", () -> cuantas(ParseQuery.getQuery("Checkin").whereEqualTo("parentObjectId", oferta)
                .whereEqualTo("userId", cliente.getObjectId()).whereEqualTo("classname", "Lastminute")) == 1);
        Ui.waitUntil("checked saved", () -> Reservas.servidor(reserva).getBoolean("checked"));
    }

    @Test
    public void callUserOpenAddressOnMapAndReadNotes() throws Exception {
        ParseUser cliente = Reservas.usuario();
        ParseObject reserva = reserva("Reserva", cliente, en(9), "tienda", true, "notas", "Timbre roto",
                "userGeo", mapa("latitud", 40.4, "longitud", -3.7, "direccion", "Calle Mayor 5", "piso", "2A"));
        Reservas.usuario("admin", true);
        // With CALL_PHONE granted the call intent is started directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // An activity that accepts ACTION_VIEW with geo URIs is registered, so the address intent
        // resolves in the test's package manager.
        ComponentName mapas = new ComponentName("com.google.android.apps.maps", "Maps");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mapas);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mapas, geo);

        MainActivity main = Reservas.abrir(R.string.ADMIN_RESERVAS);
        View fila = Reservas.fila(main.adminFragment.listView, reserva);
        // button28 calls the client after confirmation; the number is the telefono entry of the
        // booking's userData.
        fila.findViewById(R.id.button28).performClick();
        Reservas.aceptar();
        Intent llamada = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:" + ((java.util.Map) reserva.get("userData")).get("telefono"), llamada.getDataString());

        fila.findViewById(R.id.button70).performClick();
        Intent mapa = shadowOf(main).getNextStartedActivity();
        // The geo URI holds the coordinates twice, the second time as a query labelled with piso
        // and direccion: "2A Calle Mayor 5".
        assertEquals("geo:40.4,-3.7?q=40.4,-3.7(2A Calle Mayor 5)", mapa.getDataString());

        // imageView203 shows the booking's notes in a dialog.
        fila.findViewById(R.id.imageView203).performClick();
        assertEquals("Timbre roto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void orderMovesThroughItsStatesToTheThanks() throws Exception {
        ParseUser cliente = Reservas.usuario();
        // A shop order in state 0 with one product; sinLista below has no product list and no
        // estadoEnvio, and is still listed with its order number.
        ParseObject pedido = reserva("ReservaTienda", cliente, en(10), "tienda", true, "tiendaCarro", true,
                "visibleUser", true, "estadoEnvio", 0,
                "numeroPedido", "P-1", "lastminutes", Arrays.asList(
                        mapa("nameOferta", mapa("nameoferta_es", "Champú"), "precio", 8, "count", 1, "priceExtra", 0)));
        ParseObject sinLista = reserva("ReservaTienda", cliente, en(12), "tienda", true, "tiendaCarro", true,
                "visibleUser", true, "numeroPedido", "P-2");
        Reservas.usuario("admin", true);
        // Turning the cart on makes the drawer offer the orders entry; the finally block turns it
        // off again.
        Ui.setCliente("{\"carroCompra\":{\"carroActivado\":true}}");
        try {
            ListView list = Reservas.abrir(R.string.CART_SIDEBAR_MENU_PEDIDOS).adminFragment.listView;
            assertEquals("Num. Pedido P-2", Ui.text(Reservas.fila(list, sinLista), R.id.textView237));
            View fila = Reservas.fila(list, pedido);
            ProgressBar progreso = fila.findViewById(R.id.progressBar5);
            // The bar tracks the delivery state: 2 at the start, then 35, 66 and 100 as the three
            // state icons are tapped.
            assertEquals(2, progreso.getProgress());
            fila.findViewById(R.id.imageView219).performClick();
            assertEquals(35, progreso.getProgress());
            fila.findViewById(R.id.imageView220).performClick();
            assertEquals(66, progreso.getProgress());
            // Keeping the previous dialog proves the last state opens a new one, the thanks
            // message.
            AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
            fila.findViewById(R.id.imageView221).performClick();
            assertEquals(100, progreso.getProgress());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() != antes);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.GRACIAS_MSG_PEDIDO),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            Reservas.aceptar();

            // Delivered is state 3 on the server, saved together with gracias.
            Ui.waitUntil("delivered and thanked", () -> {
                ParseObject p = Reservas.servidor(pedido);
                return p.getInt("estadoEnvio") == 3 && p.getBoolean("gracias");
            });
        } finally {
            Ui.setCliente("{\"carroCompra\":{\"carroActivado\":false}}");
        }
    }

    @Test
    public void agendaShowsTheChosenDayAndItsActionsWork() throws Exception {
        ParseUser cliente = Reservas.usuario();
        Calendar dia = Calendar.getInstance();
        // Noon, ten days before LEJOS; the second booking is one calendar day later, and dia is
        // moved back so the picker gets the first booking's day.
        dia.setTimeInMillis(LEJOS - 10L * 24 * 3600000);
        dia.set(Calendar.HOUR_OF_DAY, 12);
        ParseObject ese = reserva("Reserva", cliente, dia.getTime());
        dia.add(Calendar.DAY_OF_MONTH, 1);
        ParseObject siguiente = reserva("Reserva", cliente, dia.getTime());
        dia.add(Calendar.DAY_OF_MONTH, -1);
        Reservas.usuario("admin", true);

        MainActivity main = Reservas.abrir(R.string.ADMIN_RESERVAS);
        // The activity menu is built asynchronously; the wait ends when its first item is
        // "Agenda".
        Ui.waitUntil("the admin menu", () -> main.menu != null && main.menu.size() > 0
                && "Agenda".equals(main.menu.getItem(0).getTitle().toString()));
        MenuItem agenda = main.menu.getItem(0);
        main.menu.performIdentifierAction(agenda.getItemId(), 0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Confirming the date only records the start of AgendaListViewActivity under the test
        // runner, so the activity is built here from that intent.
        Ui.waitUntil("the agenda started", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AgendaListViewActivity.class.getName(), intent.getComponent().getClassName());
        AgendaListViewActivity agendaActivity = Robolectric.buildActivity(AgendaListViewActivity.class, intent)
                .setup().get();
        Ui.waitUntil("the agenda", () -> agendaActivity.getFragmentManager().findFragmentById(R.id.content_frame) != null);
        ListView list = ((AdminReservasFragment) agendaActivity.getFragmentManager()
                .findFragmentById(R.id.content_frame)).listView;
        // The chosen day's booking has a row, while the next day's booking is missing.
        Reservas.fila(list, ese);
        assertEquals(-1, Reservas.posicion(list, siguiente));

        accion(list, ese, R.id.button68);
        Ui.waitUntil("rejected from the agenda", () -> Reservas.servidor(ese).getBoolean("ocultarParaAdmin"));
        // Rejecting from the agenda hides only that booking on the server; the next day's booking
        // is untouched.
        assertFalse(Reservas.servidor(siguiente).getBoolean("ocultarParaAdmin"));
    }
}
