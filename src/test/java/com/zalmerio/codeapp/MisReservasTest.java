/*
 * Robolectric tests of the bookings screen of MainActivity. Each test stores bookings or orders
 * through the static Reservas helpers and opens the screen by its menu title with Reservas.abrir.
 * It then finds a booking's row with Reservas.fila and checks its texts, or drives a swipe, a
 * rating or the ticket button. Afterwards it polls the server with Ui.waitUntil until the saved
 * state shows up. Tests that switch on the client's cart mode, or change its ratings, put them
 * back in a finally block so later tests start from the cart turned off.
 */
package com.zalmerio.codeapp;

import static com.zalmerio.codeapp.Reservas.cuantas;
import static com.zalmerio.codeapp.Reservas.dias;
import static com.zalmerio.codeapp.Reservas.mapa;
import static com.zalmerio.codeapp.Reservas.reserva;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** My bookings (issue 9): the list, cancelling or hiding, rating, the ticket of an order. */
@RunWith(RobolectricTestRunner.class)
public class MisReservasTest {

    /**
     * Five bookings cover the states a row can show: no verificada flag means pending, true means
     * confirmed, false means cancelled. A past booking with gracias and valorada shows the reuse
     * text. Two more carry a gift line, with and without a gift price.
     */
    @Test
    public void listShowsEachStateAndGiftPrices() throws Exception {
        ParseUser yo = Reservas.usuario();
        ParseObject pendiente = reserva("Reserva", yo, dias(3));
        ParseObject confirmada = reserva("Reserva", yo, dias(4), "verificada", true);
        ParseObject cancelada = reserva("Reserva", yo, dias(5), "verificada", false);
        ParseObject agradecida = reserva("Reserva", yo, dias(-2), "verificada", true, "gracias", true,
                "valorada", true);
        // A gift entry as read back from the server: its prices come back as Integer and Double.
        ParseObject regalo = reserva("Reserva", yo, dias(6), "lastminutes", Arrays.asList(
                mapa("nameOferta", mapa("nameoferta_es", "Corte"), "precio", 20, "count", 1,
                        "regalo", true, "precioRegalo", 5.5, "checkin", false)));
        // A gift with no gift price, as a booking saved without the gift list has it.
        ParseObject sinPrecio = reserva("Reserva", yo, dias(7), "lastminutes", Arrays.asList(
                mapa("nameOferta", mapa("nameoferta_es", "Tinte"), "precio", 8, "count", 1, "regalo", true, "checkin", false)));

        MainActivity main = Reservas.abrir(R.string.MIS_RESERVAS);
        ListView list = main.fragmentMisReservas.listView;

        View fila = Reservas.fila(list, pendiente);
        assertEquals("cancelar solicitud", Ui.text(fila, R.id.textView164));
        assertEquals(View.VISIBLE, fila.findViewById(R.id.relativePending).getVisibility());
        assertEquals("cancelar reserva", Ui.text(Reservas.fila(list, confirmada), R.id.textView164));
        fila = Reservas.fila(list, cancelada);
        assertEquals("reserva cancelada", Ui.text(fila, R.id.textView164));
        assertEquals(View.VISIBLE, fila.findViewById(R.id.imageView158).getVisibility());
        fila = Reservas.fila(list, agradecida);
        assertEquals(main.getString(R.string.REUTILIZAR_TERMS), Ui.text(fila, R.id.textView164));
        assertEquals(View.VISIBLE, fila.findViewById(R.id.imageView158).getVisibility());
        fila = Reservas.fila(list, regalo);
        // The gift line shows the normal price 20 with a decimal comma as 20,00 € and then its
        // gift price. Only the start is matched here, and the bare 5.5 is read from textView219.
        assertTrue(Ui.text(fila, R.id.textView138).startsWith("corte (20,00 €) (Precio: 5"));
        assertEquals("5.5", Ui.text(fila, R.id.textView219));
        // With no precioRegalo, the gift line shows only the lower-cased name and the price.
        assertEquals("tinte (8,00 €)", Ui.text(Reservas.fila(list, sinPrecio), R.id.textView138));
    }

    @Test
    public void ordersInCartModeShowLinesTotalsAndFold() throws Exception {
        ParseUser yo = Reservas.usuario();
        ParseObject pedido = reserva("ReservaTienda", yo, dias(1), "tiendaCarro", true, "lastminutes", Arrays.asList(
                mapa("nameOferta", mapa("nameoferta_es", "Champú"), "precio", 10, "count", 2, "priceExtra", 0),
                mapa("nameOferta", mapa("nameoferta_es", "Tinte"), "precio", 4, "count", 1, "priceExtra", 0.5)),
                "gastosEnvio", 3.5, "numeroPedido", "P-9", "estadoEnvio", 1, "notas", "Sin perfume",
                "userGeo", mapa("direccion", "Calle Mayor 5, 28013 Madrid, España", "piso", "2A"));
        // An order stored with no lastminutes list must still get a row that shows its number.
        ParseObject sinLista = reserva("ReservaTienda", yo, dias(1.5), "tiendaCarro", true, "numeroPedido", "P-10");
        // Cart mode must be on in the client before the orders screen opens; the finally block
        // turns it off again.
        Ui.setCliente("{\"carroCompra\":{\"carroActivado\":true}}");
        try {
            MainActivity main = Reservas.abrir(R.string.CART_SIDEBAR_MENU_MIS_PEDIDOS);
            assertEquals("Num. Pedido P-10", Ui.text(Reservas.fila(main.fragmentMisReservas.listView, sinLista), R.id.textView237));
            View fila = Reservas.fila(main.fragmentMisReservas.listView, pedido);
            assertEquals("Num. Pedido P-9", Ui.text(fila, R.id.textView237));
            // The expected address is the part of direccion before its first comma, followed by
            // the piso.
            assertEquals("Calle Mayor 5 2A", Ui.text(fila, R.id.textView253));
            assertEquals("Sin perfume", Ui.text(fila, R.id.textView260));
            assertEquals(35, ((ProgressBar) fila.findViewById(R.id.progressBar5)).getProgress());
            ListView lineas = fila.findViewById(R.id.listViewProductos);
            // Two stored lines give two adapter entries. Waiting for two children lets the nested
            // list lay them out before the second is read.
            assertEquals(2, lineas.getAdapter().getCount());
            Ui.waitUntil("the lines drawn", () -> lineas.getChildCount() == 2);
            assertEquals("tinte", Ui.text(lineas.getChildAt(1), R.id.textView244));
            // Subtotal: 10 × 2 + 0 plus 4 × 1 + 0.5 = 24.50. Either decimal mark is accepted.
            assertTrue(Ui.text(fila, R.id.textView250).matches(".*24[.,]50.*"));
            // The total adds gastosEnvio to the subtotal: 24.50 + 3.5 = 28.00.
            assertTrue(Ui.text(fila, R.id.textView265).matches(".*28[.,]00.*"));
            // Drawing the last line again (a scroll back) keeps the totals.
            lineas.getAdapter().getView(1, lineas.getChildAt(1), lineas);
            // If redrawing a line added its amount a second time, the subtotal would grow past
            // 24.50 and this would fail.
            assertTrue(Ui.text(fila, R.id.textView250).matches(".*24[.,]50.*"));

            View contenido = fila.findViewById(R.id.relativeContent);
            assertEquals(View.VISIBLE, contenido.getVisibility());
            // Each click on the header flips the content between GONE and VISIBLE.
            fila.findViewById(R.id.linearLayout28).performClick();
            assertEquals(View.GONE, contenido.getVisibility());
            fila.findViewById(R.id.linearLayout28).performClick();
            assertEquals(View.VISIBLE, contenido.getVisibility());
        } finally {
            Ui.setCliente("{\"carroCompra\":{\"carroActivado\":false}}");
        }
    }

    @Test
    public void swipeCancelsFutureBookingNotifiesAdminsAndGivesGiftCheckinsBack() throws Exception {
        // An admin user with a player id is stored first, so the cancellation has an admin to
        // notify.
        Reservas.usuario("admin", true, "playerid", "\"admin-player\"");
        ParseUser yo = Reservas.usuario();
        // A gift product without its number of check-ins gives none back.
        ParseObject reserva = reserva("Reserva", yo, dias(2), "regalo", true, "checkins", 2,
                "productosSeleccionados", Arrays.asList("x|+|Pizza|+|p.jpg|+|true|+|3.5"));
        // misReservas holds another id besides this booking, so the check at the end shows that
        // only this booking's id is removed.
        yo.put("misReservas", new ArrayList<>(Arrays.asList("otra", reserva.getObjectId())));
        yo.save();
        // Three disabled check-ins belong to the user. The booking's checkins count of 2 should
        // turn exactly two of them back on, leaving one disabled.
        for (int i = 0; i < 3; i++) {
            ParseObject checkin = new ParseObject("Checkin");
            checkin.put("userId", yo.getObjectId());
            checkin.put("disabled", true);
            checkin.save();
        }
        ((AppDelegate) RuntimeEnvironment.getApplication()).conMulticheckin = true;

        MainActivity main = Reservas.abrir(R.string.MIS_RESERVAS);
        ListView list = main.fragmentMisReservas.listView;
        // Swiping a future booking asks whether to cancel it, not hide it.
        assertEquals(main.getString(R.string.CANCELAR_RESERVA), deslizar(list, reserva));

        // A position of -1 means the row has already left the list once the answer is given.
        assertEquals(-1, Reservas.posicion(list, reserva));
        Ui.waitUntil("the booking deleted", () -> cuantas(ParseQuery.getQuery("Reserva")
                .whereEqualTo("objectId", reserva.getObjectId())) == 0);
        Ui.waitUntil("the gift check-ins back", () -> cuantas(ParseQuery.getQuery("Checkin")
                .whereEqualTo("userId", yo.getObjectId()).whereEqualTo("disabled", false)) == 2);
        // The admin notification is expected to end in OneSignal's failure callback here. A log
        // entry under the Failure tag marks that the call has finished.
        Ui.waitUntil("OneSignal's failure callback", () -> !ShadowLog.getLogsForTag("Failure").isEmpty());
        Ui.waitUntil("misReservas saved", () -> Arrays.asList("otra").equals(
                Reservas.servidor(yo).getList("misReservas")));
    }

    @Test
    public void swipeHidesPastThankedBookingOfUserWithoutMisReservas() throws Exception {
        // A past booking that is verified and thanked is hidden rather than deleted. This user was
        // stored with no misReservas list.
        ParseUser yo = Reservas.usuario();
        ParseObject reserva = reserva("Reserva", yo, dias(-3), "verificada", true, "gracias", true);

        MainActivity main = Reservas.abrir(R.string.MIS_RESERVAS);
        ListView list = main.fragmentMisReservas.listView;
        assertEquals(main.getString(R.string.OCULTAR_RESERVA), deslizar(list, reserva));

        assertEquals(-1, Reservas.posicion(list, reserva));
        // Hiding keeps the row on the server and sets ocultarUser on it.
        Ui.waitUntil("the booking hidden", () -> Reservas.servidor(reserva).getBoolean("ocultarUser"));
    }

    @Test
    public void swipeCancelsWithParsePushWhenNotMigrada() throws Exception {
        ParseUser yo = Reservas.usuario();
        // With migrada off, the cancellation goes through Parse push. The test only checks that
        // the booking is still deleted.
        ParseObject reserva = reserva("Reserva", yo, dias(1));
        ((AppDelegate) RuntimeEnvironment.getApplication()).migrada = false;

        MainActivity main = Reservas.abrir(R.string.MIS_RESERVAS);
        ListView list = main.fragmentMisReservas.listView;
        deslizar(list, reserva);

        Ui.waitUntil("the booking deleted", () -> cuantas(ParseQuery.getQuery("Reserva")
                .whereEqualTo("objectId", reserva.getObjectId())) == 0);
    }

    @Test
    public void rateThankedBookingSavesValoradaAndClientRatings() throws Exception {
        ParseUser yo = Reservas.usuario();
        ParseObject reserva = reserva("Reserva", yo, dias(-1), "verificada", true, "gracias", true);
        // The client's current ratings are kept so the expected sums can be built on them and
        // written back in the finally block.
        List<Object> antes = Reservas.cliente().getList("valoracion");
        try {
            MainActivity main = Reservas.abrir(R.string.MIS_RESERVAS);
            ListView list = main.fragmentMisReservas.listView;
            View fila = Reservas.fila(list, reserva);
            assertEquals("valora este servicio", Ui.text(fila, R.id.textView164));
            fila.findViewById(R.id.button41).performClick();

            ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
            // The rating form is started for a result with request code 123, the same code the
            // ticket button uses.
            assertEquals(123, pedido.requestCode);
            Cuestionario1Activity c1 = Robolectric.buildActivity(Cuestionario1Activity.class, pedido.intent)
                    .setup().get();
            ((SeekBar) c1.findViewById(R.id.seekBar)).setProgress(80);
            assertEquals("5.8", Ui.text(c1.findViewById(android.R.id.content), R.id.textView66));
            Ui.click(c1, "Siguiente");
            Cuestionario2Activity c2 = Robolectric.buildActivity(Cuestionario2Activity.class,
                    shadowOf(c1).getNextStartedActivity()).setup().get();
            Ui.click(c2, "Enviar");
            assertTrue(c1.isFinishing() && c2.isFinishing());
            // The result comes back as cancelled with no data, yet the row must still change to
            // the thanks stamp.
            shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);

            Ui.waitUntil("the thanks stamp", () -> main.getString(R.string.REUTILIZAR_TERMS)
                    .equals(Ui.text(Reservas.fila(list, reserva), R.id.textView164)));
            Ui.waitUntil("valorada saved", () -> Reservas.servidor(reserva).getBoolean("valorada"));
            // previo stays all zeros when the client had no ratings yet.
            int[] previo = {0, 0, 0, 0, 0};
            if (antes != null) {
                // A stored summary looks like 30+20+40+10-5: four sums joined by + and a count
                // after -, so splitting on either sign gives five numbers.
                String[] partes = ((String) antes.get(0)).split("[+-]");
                for (int i = 0; i < 5; i++) {
                    previo[i] = Integer.parseInt(partes[i]);
                }
            }
            // The slider's 80 is added to the first sum, each of the three other sums is expected
            // to grow by 50, and the count by 1. From an empty start this gives 80+50+50+50-1.
            String esperado = (previo[0] + 80) + "+" + (previo[1] + 50) + "+" + (previo[2] + 50) + "+"
                    + (previo[3] + 50) + "-" + (previo[4] + 1);
            Ui.waitUntil("the ratings saved", () -> {
                try {
                    // Before the save lands, the field may be missing or empty, so any exception
                    // here counts as not yet.
                    return esperado.equals(Reservas.cliente().getList("valoracion").get(0));
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            // If there were no ratings before, the field is deleted; otherwise the old list is
            // written back as a JSON array.
            Ui.setCliente("{\"valoracion\":" + (antes == null ? "{\"__op\":\"Delete\"}" : new JSONArray(antes)) + "}");
        }
    }

    @Test
    public void ticketButtonOfAnOrderOpensTheReadOnlyTicket() throws Exception {
        ParseUser yo = Reservas.usuario();
        List<HashMap<String, Object>> lineas = Arrays.asList(
                mapa("nameOferta", mapa("nameoferta_es", "Champú"), "precio", 10, "count", 2, "priceExtra", 0),
                mapa("nameOferta", mapa("nameoferta_es", "Laca"), "precio", 4.5, "count", 1, "priceExtra", 0));
        ParseObject pedido = reserva("ReservaTienda", yo, dias(2), "tienda", true, "lastminutes", lineas,
                "gastosEnvio", 3.5, "cash", true, "horaTitle", "Por la mañana", "numeroPedido", "P-77",
                "recogerEnTienda", false, "titleEntrega", "Envío estándar", "metodoEnvio", 1);
        Ui.setCliente("{\"carroCompra\":{\"carroActivado\":true}}");
        try {
            MainActivity main = Reservas.abrir(R.string.CART_SIDEBAR_MENU_MIS_PEDIDOS);
            View fila = Reservas.fila(main.fragmentMisReservas.listView, pedido);
            // For an order, the action button reads as see ticket instead of offering a rating.
            assertEquals(main.getString(R.string.CART_VER_TICKET), Ui.text(fila, R.id.textView164));
            fila.findViewById(R.id.button41).performClick();

            ShadowActivity.IntentForResult ticket = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(123, ticket.requestCode);
            assertEquals(ResumenTicketActivity.class.getName(), ticket.intent.getComponent().getClassName());
            Bundle extras = ticket.intent.getExtras();
            assertTrue(extras.getBoolean("cash"));
            // The order's horaTitle reaches the ticket under the key tramoTitle.
            assertEquals("Por la mañana", extras.getString("tramoTitle"));
            assertEquals(3.5, extras.getDouble("gastosEnvio"), 0);
            // precioTotal covers the lines alone: 10 × 2 + 4.5 × 1 = 24.5. Shipping travels
            // separately in gastosEnvio.
            assertEquals(24.5, extras.getDouble("precioTotal"), 0);
            assertEquals(pedido.getDate("fecha"), extras.getSerializable("fecha"));
            assertEquals("P-77", extras.getString("numeroPedido"));
            assertFalse(extras.getBoolean("recogerEnTienda"));
            assertEquals("Envío estándar", extras.getString("titleEntrega"));
            assertEquals(1, extras.getInt("metodoEnvio"));
            // The product lines reach the ticket through the Singleton's arrProductos rather than
            // through the intent extras.
            assertEquals(lineas, Singleton.getInstance().arrProductos);
        } finally {
            Ui.setCliente("{\"carroCompra\":{\"carroActivado\":false}}");
        }
    }

    /** Swipes the booking's row away and answers yes; returns the question. */
    static String deslizar(ListView list, ParseObject reserva) {
        Reservas.fila(list, reserva);
        // The dialog shown before the swipe is remembered, so the wait below can tell the new
        // question from an older dialog left over from an earlier step.
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        ((DynamicListView) list).dismiss(Reservas.posicion(list, reserva));
        Ui.waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != antes);
        String pregunta = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        Reservas.aceptar();
        return pregunta;
    }
}
