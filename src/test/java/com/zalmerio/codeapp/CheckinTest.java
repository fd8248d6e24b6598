/*
 * Robolectric tests of the check-in card. The tests scan codes through a result intent, check the
 * card's stamps and sounds, and check how gifts show on the card and in the offers list. Rows are
 * created through Ui's REST helpers and deleted in finally blocks. Client settings are changed
 * there too and restored afterwards. Before each test the process is reset, and every
 * MediaPlayer's data source becomes a string built from its asset's offset, so sono can tell which
 * asset played last. The client's cCheckins and duracionCheckin decide how many stamp slots show
 * and how old a stamp may be.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Issue 13: check-ins with QR codes, the stamp card's gifts, and multi-check-in gifts in the lists. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    /** The sound players the app created, each named by its asset's offset. */
    final List<ShadowMediaPlayer> sonidos = new ArrayList<>();

    @Before
    public void procesoNuevo() throws Exception {
        // Each test starts from a fresh process, so no state is left over from an earlier launch.
        Ui.freshProcess();
        // An asset's file descriptor becomes the text "asset@<offset>", the same form sono builds
        // to compare.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source is reported as 200 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Each new player's shadow is collected in creation order, so the last one is the latest
        // sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sonidos.add(shadow));
    }

    /** Whether the last sound started is that asset. */
    boolean sono(String asset) throws Exception {
        // An asset's start offset inside the packaged assets identifies it, matching the transform
        // set before each test.
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset();
        ShadowMediaPlayer ultimo = sonidos.get(sonidos.size() - 1);
        return ultimo.getState() == ShadowMediaPlayer.State.STARTED
                && ultimo.getDataSource().equals(DataSource.toDataSource("asset@" + offset));
    }

    /** The stamp card of the drawer's check-in entry. */
    static View tarjeta(MainActivity main) {
        Ui.tapDrawerEntry(main, main.getString(R.string.CHECKIN));
        return main.checkinRegaloFragment.getView();
    }

    /** Scan button, then the scanner app's answer with that code. */
    static void escanear(MainActivity main, String codigo) {
        // The scan starts an external scanner for a result; the test answers it directly with
        // RESULT_OK and SCAN_RESULT.
        Ui.click(main.checkinRegaloFragment.getView(), "Escanear código QR");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codigo));
    }

    static boolean sellado(View tarjeta, int id) {
        Drawable d = ((ImageButton) tarjeta.findViewById(id)).getDrawable();
        // A slot counts as stamped only when its image was created from R.drawable.checkon.
        return d != null && shadowOf(d).getCreatedFromResId() == R.drawable.checkon;
    }

    static String puntero(String oferta) {
        // A JSON pointer to a Lastminute row, used by gifts that refer to an offer.
        return "{\"__type\":\"Pointer\",\"className\":\"Lastminute\",\"objectId\":\"" + oferta + "\"}";
    }

    static String dia(int haceDias) {
        // The long multiplier avoids int overflow: 40 × 86400000 = 3456000000 exceeds the int
        // maximum of 2147483647.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - haceDias * 86400000L));
    }

    @Test
    public void checkinConCodigoQr() throws Exception {
        ParseUser user = Pantallas.usuario(false);
        String codigo = "QR-" + System.nanoTime();
        String checkin = Ui.create("Checkin", "{\"code\":\"" + codigo + "\"}");
        // A code users may read but not write: its check-in cannot be stored.
        String soloLectura = Ui.create("Checkin", "{\"code\":\"" + codigo + "-L\",\"ACL\":{\"*\":{\"read\":true}}}");
        JSONObject antes = Ui.cliente();
        // With cCheckins 3 the card shows slots 1 to 3, so qr3 is visible and qr4 is not.
        Ui.setCliente("{\"cCheckins\":3,\"duracionCheckin\":30}");
        try {
            MainActivity main = Ui.launch();
            View tarjeta = tarjeta(main);
            assertEquals(View.VISIBLE, tarjeta.findViewById(R.id.qr3).getVisibility());
            assertEquals(View.INVISIBLE, tarjeta.findViewById(R.id.qr4).getVisibility());

            escanear(main, codigo);
            Ui.waitUntil("the first stamp", () -> sellado(tarjeta, R.id.qr1));
            assertTrue(sono("song04.mp3"));
            JSONArray usuarios = Ui.rest("GET", "classes/Checkin/" + checkin, null).getJSONArray("users");
            assertEquals(1, usuarios.length());
            // A check-in is stored as "userId||dd/MM/yyyy||username" in the row's users array.
            assertEquals(user.getObjectId() + "||" + dia(0) + "||" + user.getUsername(), usuarios.getString(0));

            escanear(main, codigo);
            // Scanning the same code again is refused with a toast, and no second stamp appears.
            Ui.waitUntil("the used-code message", () -> "Ya ha realizado este Check-in anteriormente.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(sellado(tarjeta, R.id.qr2));
            assertTrue(sono("alert.mp3"));

            escanear(main, "QR-desconocido-" + System.nanoTime());
            Ui.waitUntil("the unknown-code message", () -> "El Check-in no es válido.".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(sono("alert.mp3"));
            // Three scans so far, one player each: the first stamp sound and two alerts.
            assertEquals(3, sonidos.size());

            escanear(main, codigo + "-L");
            // The write to the read-only row fails with some other message, and the card stays
            // unchanged.
            Ui.waitUntil("the save error", () -> !"El Check-in no es válido.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(sellado(tarjeta, R.id.qr2));
        } finally {
            // The client settings are restored and both rows deleted even when an assertion fails.
            Pantallas.restaurarCliente(antes, "cCheckins", "duracionCheckin");
            Ui.delete("Checkin", checkin, soloLectura);
        }
    }

    @Test
    public void regalosYDetalleConLaTarjetaLlena() throws Exception {
        ParseUser user = Pantallas.usuario(false);
        String prueba = " " + System.nanoTime();
        // %s takes the stamp's date; user id and username are fixed around it.
        String sello = "\"" + user.getObjectId() + "||%s||" + user.getUsername() + "\"";
        // Two stamps of today and one of 40 days ago, past the card's 30 days.
        int[] dias = {0, 0, 40};
        String[] checkins = new String[3];
        for (int i = 0; i < 3; i++) {
            checkins[i] = Ui.create("Checkin", "{\"code\":\"" + i + prueba + "\",\"users\":[" + String.format(sello, dia(dias[i])) + "]}");
        }
        String oferta = WizardTest.oferta("Masaje" + prueba, "");
        String[] regalos = {
                Ui.create("Promocion", "{\"nameoferta_es\":\"Corte gratis" + prueba + "\",\"condiciones_es\":\"Un corte por tarjeta\"}"),
                Ui.create("Promocion", "{\"pointer\":" + puntero(oferta) + "}"),
        };
        JSONObject antes = Ui.cliente();
        Ui.setCliente("{\"cCheckins\":3,\"duracionCheckin\":30}");
        try {
            MainActivity main = Ui.launch();
            View tarjeta = tarjeta(main);
            GridView grid = tarjeta.findViewById(R.id.gridView2);
            Ui.waitUntil("the gifts", () -> Pantallas.filas(grid, R.id.textView120).contains("Masaje" + prueba));
            // Slots 1 and 2 hold today's two stamps; the 40-day-old one is outside 30 days, so
            // slot 3 stays empty.
            Ui.waitUntil("the stamps", () -> sellado(tarjeta, R.id.qr2));
            assertTrue(sellado(tarjeta, R.id.qr1));
            assertFalse(sellado(tarjeta, R.id.qr3));

            List<String> nombres = Pantallas.filas(grid, R.id.textView120);
            grid.performItemClick(null, nombres.indexOf("Corte gratis" + prueba), 0);
            DetalleRegaloActivity detalle = Ui.next(main, DetalleRegaloActivity.class);
            assertEquals("Corte gratis" + prueba, Ui.text(Pantallas.vista(detalle), R.id.textViewNombreRegalo));
            assertEquals("Un corte por tarjeta", Ui.text(Pantallas.vista(detalle), R.id.textViewCondicionesRegalo));
            // With two valid stamps on a card of three, the gift cannot be chosen yet.
            assertEquals(View.GONE, detalle.findViewById(R.id.buttonElegirRegalo).getVisibility());

            // Two valid stamps fill a card of two: the gift can be chosen, and is booked as a gift.
            Ui.setCliente("{\"cCheckins\":2}");
            MainActivity main2 = Ui.launch();
            GridView grid2 = tarjeta(main2).findViewById(R.id.gridView2);
            Ui.waitUntil("the gifts", () -> Pantallas.filas(grid2, R.id.textView120).contains("Masaje" + prueba)
                    && main2.checkinRegaloFragment.buttonEnabled);
            grid2.performItemClick(null, Pantallas.filas(grid2, R.id.textView120).indexOf("Masaje" + prueba), 0);
            DetalleRegaloActivity elegir = Ui.next(main2, DetalleRegaloActivity.class);
            elegir.findViewById(R.id.buttonElegirRegalo).performClick();
            Intent reserva = shadowOf(elegir).getNextStartedActivity();
            assertEquals(ItemDetalle.class.getName(), reserva.getComponent().getClassName());
            // The gift opens the booking screen flagged as a gift, with the pointed offer as
            // Singleton's objDetalle.
            assertTrue(reserva.getBooleanExtra("regalo", false));
            assertEquals(oferta, Singleton.getInstance().objDetalle.getObjectId());
        } finally {
            Pantallas.restaurarCliente(antes, "cCheckins", "duracionCheckin");
            Ui.delete("Checkin", checkins);
            Ui.delete("Promocion", regalos);
            Ui.delete("Lastminute", oferta);
        }
    }

    @Test
    public void regalosDeMulticheckinEnLaListaDeOfertas() throws Exception {
        ParseUser user = Pantallas.usuario(false);
        String prueba = " " + System.nanoTime();
        String sellos = WizardTest.oferta("Bono" + prueba, ",\"checkin\":true,\"cCheckins\":2");
        String regalo = WizardTest.oferta("Tinte" + prueba, "");
        // A gift of this offer with price 0, which the offers list shows as GRATIS.
        String promocion = Ui.create("Promocion", "{\"parentObjectId\":\"" + sellos + "\",\"precioRegalo\":0,"
                + "\"pointer\":" + puntero(regalo) + "}");
        // The two check-ins of the user's bookings of the offer that collects them. "disabled"
        // (set when a gift uses them) is written so that PostgreSQL knows the column the app's
        // "not disabled" query names; a column it has never seen matches no row there.
        String checkin = "{\"userId\":\"" + user.getObjectId() + "\",\"classname\":\"Lastminute\",\"parentObjectId\":\""
                + sellos + "\",\"disabled\":false}";
        String[] checkins = {Ui.create("Checkin", checkin), Ui.create("Checkin", checkin)};
        ((AppDelegate) RuntimeEnvironment.getApplication()).conMulticheckin = true;
        try {
            MainActivity main = Ui.launch();
            // The launcher and the home page each load the gifts; leaving the home page before its
            // load ends crashes it (DetalleFragment's callback needs its activity).
            // Either load may end first: wait until the gifts have been loaded and stay unchanged.
            Object[] ultima = {null};
            long[] desde = {0};
            Ui.waitUntil("both gift loads", () -> {
                Object ahora = Singleton.getInstance().arrPromosRegalo;
                if (ahora != ultima[0]) {
                    ultima[0] = ahora;
                    desde[0] = System.currentTimeMillis();
                }
                // The load counts as settled once arrPromosRegalo is non-null and the same
                // reference for over 2000 ms; each replacement restarts the clock.
                return ahora != null && System.currentTimeMillis() - desde[0] > 2000;
            });
            Ui.tapDrawerEntry(main, MainActivity.lastminuteTitle);
            ListView lista = main.fragment.listView;
            Ui.waitUntil("the offers", () -> Pantallas.filas(lista, R.id.textView).contains("Tinte" + prueba));
            List<String> nombres = Pantallas.filas(lista, R.id.textView);
            assertEquals(main.getString(R.string.GRATIS), Pantallas.filas(lista, R.id.textView3).get(nombres.indexOf("Tinte" + prueba)));
            // The collecting offer's row counts both check-ins against its two needed, as "2/2".
            assertEquals("2/2", Pantallas.filas(lista, R.id.textView173).get(nombres.indexOf("Bono" + prueba)));
        } finally {
            Ui.delete("Promocion", promocion);
            Ui.delete("Checkin", checkins);
            Ui.delete("Lastminute", sellos, regalo);
        }
    }
}
