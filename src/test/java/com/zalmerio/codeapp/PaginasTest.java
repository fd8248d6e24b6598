/*
 * Robolectric tests of the establishment pages reached from MainActivity: statistics, Wi-Fi, the
 * conditions as web pages, and the gallery. The gallery is tested both as a drawer page and as an
 * activity opened from the home page. Each test seeds client fields or server rows through Ui,
 * signs a user in with DetalleRest.user, launches MainActivity and opens a page by its menu title.
 * It then checks views, or waits with Ui.waitUntil until the server reflects a change. Fields and
 * rows a test adds are deleted or restored in finally blocks.
 */
package com.zalmerio.codeapp;

import static com.zalmerio.codeapp.DetalleRest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The establishment's other pages: gallery, statistics, Wi-Fi and web pages. */
@RunWith(RobolectricTestRunner.class)
public class PaginasTest {

    @Before
    public void setUp() throws Exception {
        Ui.freshProcess();
    }

    @Test
    public void theAdminSeesTheRatings() throws Exception {
        // The summary 30+20+40+10-5 holds four sums and a count of 5. Each expected figure is its
        // sum divided by the count and by 10: 30 gives 0.6, 20 gives 0.4, 40 gives 0.8 and 10
        // gives 0.2. The list's second entry is the date of the last rating.
        Ui.setCliente("{\"valoracion\":[\"30+20+40+10-5\",\"01/02/2026\"],\"valoracion1\":{\"en\":\"Limpieza\"}}");
        try {
            user("{\"surname\":\"Admin\",\"admin\":true}");
            MainActivity main = launch(null);
            View page = DetalleRest.<EstadisticasFragment>open(main, main.getString(R.string.ESTADISTICAS)).getView();
            // The first label comes from valoracion1 and is expected upper-cased.
            assertEquals("LIMPIEZA (0.6)", Ui.text(page, R.id.textView73));
            assertEquals("ATENCIÓN (0.4)", Ui.text(page, R.id.textView74));
            assertEquals("PRECIO (0.8)", Ui.text(page, R.id.textView75));
            assertEquals("INSTALACIONES (0.2)", Ui.text(page, R.id.textView76));
            assertEquals(8, ((ProgressBar) page.findViewById(R.id.progressBar3)).getProgress());
            // 0.5 is the mean of the four figures, (0.6 + 0.4 + 0.8 + 0.2) / 4, and 5 is the
            // count.
            assertEquals("0.5", Ui.text(page, R.id.textView71));
            assertEquals("5", Ui.text(page, R.id.textView72));
            assertEquals(main.getString(R.string.ULTIMA_VALORACION) + " 01/02/2026", Ui.text(page, R.id.textView78));

            // A list with the summary but no date.
            Singleton.getInstance().getCliente().put("valoracion", new ArrayList<>(Arrays.asList("30+20+40+10-5")));
            // With no date entry in the list, the last-rating line ends in nunca.
            page = DetalleRest.<EstadisticasFragment>open(main, main.getString(R.string.ESTADISTICAS)).getView();
            assertEquals(main.getString(R.string.ULTIMA_VALORACION) + " nunca", Ui.text(page, R.id.textView78));
        } finally {
            Ui.setCliente("{\"valoracion\":{\"__op\":\"Delete\"},\"valoracion1\":{\"__op\":\"Delete\"}}");
        }
    }

    @Test
    public void theAdminChangesTheWifiKeyAndEveryoneCanSeeItAndItsTerms() throws Exception {
        // The client is read before any change so its Wi-Fi key can be restored at the end.
        JSONObject c = Ui.cliente();
        Ui.setCliente("{\"urlWifi\":\"https://codeapp.example/wifi\"}");
        // A random key means the wait below can only succeed on this run's own save.
        String key = "clave-" + UUID.randomUUID().toString().substring(0, 6);
        try {
            user("{\"surname\":\"Admin\",\"admin\":true}");
            MainActivity main = launch(null);
            WifiFragment wifi = open(main, main.getString(R.string.WIFI));
            assertEquals(View.VISIBLE, wifi.editarBtn.getVisibility());
            // The edit button works in two steps: the first click shows the key field, the second
            // saves its text.
            wifi.editarBtn.performClick();
            assertEquals(View.VISIBLE, wifi.editClave.getVisibility());
            wifi.editClave.setText(key);
            wifi.editarBtn.performClick();
            Ui.waitUntil("the saved key", () -> key.equals(Ui.cliente().optString("wifi")));
            Ui.waitUntil("the toast", () -> "Clave WIFI actualizada con éxito.".equals(ShadowToast.getTextOfLatestToast()));

            // Ticking the box reveals the key and then disables the box.
            wifi.checkBox.performClick();
            assertEquals(key, Ui.text(wifi.getView(), R.id.textView9));
            assertFalse(wifi.checkBox.isEnabled());

            wifi.btnTerminos.performClick();
            Intent terms = nextStarted(main);
            WebViewActivity web = start(WebViewActivity.class, terms);
            assertEquals("https://codeapp.example/wifi", shadowOf(web.webView).getLastLoadedUrl());
        } finally {
            // The old key is written back as a quoted JSON string, or the field is deleted if the
            // client had none.
            Ui.setCliente("{\"urlWifi\":{\"__op\":\"Delete\"},\"wifi\":" + (c.has("wifi") ? JSONObject.quote(c.getString("wifi")) : "{\"__op\":\"Delete\"}") + "}");
        }
    }

    @Test
    public void theConditionsOpenAsWebPagesAndAUserIsNoAdmin() throws Exception {
        Ui.setCliente("{\"carroCompra\":{\"carroActivado\":true},\"linkCondiciones\":\"https://codeapp.example/condiciones\","
                + "\"linkCondicionesTienda\":\"https://codeapp.example/tienda\"}");
        try {
            user("{\"surname\":\"Cliente\"}");
            MainActivity main = launch(null);
            WebViewFragment page = open(main, main.getString(R.string.CONDICIONES));
            assertEquals("https://codeapp.example/condiciones", shadowOf(page.webView).getLastLoadedUrl());
            page = open(main, main.getString(R.string.CONDICIONES_TIENDA));
            assertEquals("https://codeapp.example/tienda", shadowOf(page.webView).getLastLoadedUrl());

            // A user without admin has no statistics entry in the drawer, and sees the Wi-Fi edit
            // button hidden.
            assertTrue(Ui.drawerEntry(main, main.getString(R.string.ESTADISTICAS)) < 0);
            WifiFragment wifi = open(main, main.getString(R.string.WIFI));
            assertEquals(View.INVISIBLE, wifi.editarBtn.getVisibility());
        } finally {
            Ui.setCliente("{\"carroCompra\":{\"carroActivado\":false},\"linkCondiciones\":{\"__op\":\"Delete\"},"
                    + "\"linkCondicionesTienda\":{\"__op\":\"Delete\"}}");
        }
    }

    @Test
    public void theAdminSeesAddsAndDeletesGalleryImages() throws Exception {
        // A 30 × 20 PNG is uploaded and a Galeria row pointing at it is created. rows tracks every
        // row the finally block must delete.
        String file = Ui.rest("POST", "files/galeria.png", png(30, 20)).getString("name");
        String mine = Ui.create("Galeria", "{\"imagen\":{\"__type\":\"File\",\"name\":\"" + file + "\"}}");
        List<String> rows = new ArrayList<>(Arrays.asList(mine));
        try {
            user("{\"surname\":\"Admin\",\"admin\":true}");
            MainActivity main = launch(null);
            // Waits until MainActivity has counted at least one gallery image before the gallery
            // is opened.
            Ui.waitUntil("the gallery count", () -> main.imagenesCount > 0);
            GaleriaFragment galeria = open(main, main.getString(R.string.GALLERY));
            Ui.waitUntil("the images", () -> loaded(galeria) && position(galeria, mine) >= 0);
            GridView grid = galeria.gridView;
            View cell = grid.getAdapter().getView(position(galeria, mine), null, grid);
            // Both the grid cell and the full-size dialog show the uploaded width of 30.
            assertEquals(30, shownWidth(cell.findViewById(R.id.image)));
            cell.findViewById(R.id.image).performClick();
            assertEquals(30, shownFull());

            // Add: the picked picture becomes a new row.
            assertTrue(main.menu.findItem(R.id.newImage).isVisible());
            main.menu.performIdentifierAction(R.id.newImage, 0);
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            Uri picked = Uri.parse("content://media/external/images/media/7");
            shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(40, 30)));
            // before is the row count ahead of the add, so the new row is expected at index
            // before.
            int before = galeria.imagenes.size();
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
            Ui.waitUntil("the added image", () -> galeria.imagenes.size() == before + 1 && loaded(galeria));
            String added = galeria.imagenes.get(before).getObjectId();
            rows.add(added);
            // The picked picture is stored under a name ending in galeria.jpg, and its item holds
            // the 40-pixel-wide bitmap.
            assertTrue(get("Galeria", added).getJSONObject("imagen").getString("name").endsWith("galeria.jpg"));
            assertEquals(40, galeria.items.get(before).getImage().getWidth());

            // Delete: a long press shows the check boxes and the trash; the checked rows go.
            grid.getAdapter().getView(0, null, grid).findViewById(R.id.image).performLongClick();
            assertTrue(main.menu.findItem(R.id.action_trash3).isVisible());
            View fila = null;
            for (String id : rows) {  // the second row is the first one recycled
                // Passing the previous view back as the convert view checks that a recycled cell
                // does not keep the earlier tick.
                fila = grid.getAdapter().getView(position(galeria, id), fila, grid);
                assertFalse(((CheckBox) fila.findViewById(R.id.checkBox2)).isChecked());
                fila.findViewById(R.id.checkBox2).performClick();
            }
            main.menu.performIdentifierAction(R.id.action_trash3, 0);
            // Both tracked rows go: before + 1 rows after the add, minus 2, leaves before - 1.
            Ui.waitUntil("the deleted images", () -> position(galeria, mine) < 0 && galeria.imagenes.size() == before - 1);
            assertFalse(main.menu.findItem(R.id.action_trash3).isVisible());
            assertEquals(0, Ui.rows("classes/Galeria", "{\"objectId\":\"" + added + "\"}").length());
            // Emptying rows stops the finally block from deleting rows that are already gone.
            rows.clear();
        } finally {
            for (String id : rows) {
                Ui.delete("Galeria", id);
            }
        }
    }

    @Test
    public void theHomePageOpensTheEstablishmentsPictures() throws Exception {
        // Two cached pictures, 90 × 60 and 60 × 90, so the cell at index 1 should show width 60.
        Ui.setCliente("{\"imagenes\":[\"" + cachedImage(90, 60) + "\",\"" + cachedImage(60, 90) + "\"]}");
        try {
            MainActivity main = launch(null);
            Ui.find(home(main), "Galería", Button.class).performClick();
            GaleriaActivty galeria = start(GaleriaActivty.class, nextStarted(main));
            // The gallery activity takes the client's name as its title.
            assertEquals(Ui.cliente().getString("name"), galeria.getTitle().toString());
            assertEquals(2, galeria.items.size());
            GridView grid = (GridView) galeria.findViewById(R.id.gridView);
            View cell = grid.getAdapter().getView(1, null, grid);
            assertEquals(60, shownWidth(cell.findViewById(R.id.image)));
            cell.findViewById(R.id.image).performClick();
            assertEquals(60, shownFull());
        } finally {
            Ui.setCliente("{\"imagenes\":{\"__op\":\"Delete\"}}");
        }
    }

    /** The width of the picture shown full size. */
    static int shownFull() {
        // The full-size picture is the first child of the latest dialog's content view.
        return shownWidth(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0));
    }

    /**
     * Linear search by objectId over the loaded rows; returns -1 when the row is not listed.
     */
    static int position(GaleriaFragment galeria, String id) {
        for (int i = 0; i < galeria.imagenes.size(); i++) {
            if (galeria.imagenes.get(i).getObjectId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** Every row's image has arrived. */
    static boolean loaded(GaleriaFragment galeria) {
        // Any item still without a bitmap means loading is not done. The size check also fails
        // while fewer items than rows exist, though two empty lists count as loaded.
        for (ImageItem item : galeria.items) {
            if (item.getImage() == null) {
                return false;
            }
        }
        return galeria.items.size() == galeria.imagenes.size();
    }
}
