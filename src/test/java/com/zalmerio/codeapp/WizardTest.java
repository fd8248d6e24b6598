/*
 * Drives the last-minute offer list and the multi-screen publishing wizard under Robolectric
 * against a live Parse Server, checking both what the screens show and the rows the backend
 * stores. Every test starts from a fresh Singleton with nobody logged in. Tests that write to the
 * backend undo it in a finally block, through the master-key REST helpers in Ui. pasos walks one
 * wizard run screen by screen, each built from the intent its predecessor started. publicada then
 * waits for the last screen to finish and reads back the single saved row.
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
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue 12: last-minute offers and the publishing wizard, as the establishment's superadmin. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * JUnit runs this before every test, so no test sees a Singleton or a logged-in user left by
     * another.
     */
    @Before
    public void procesoNuevo() throws Exception {
        Ui.freshProcess();
    }

    /** A public offer as the wizard saves it, started and ending in a day. */
    static String oferta(String nombre, String extra) throws Exception {
        // Ends 86400 seconds, one day, from now, written in the ISO-8601 form Parse reads inside a
        // Date object.
        String fin = java.time.Instant.now().plusSeconds(86400).toString();
        // extra is spliced in just before the closing brace, so it must be empty or start with a
        // comma. The prices 50 and 35 are what later give a list row the -30% discount.
        return Ui.create("Lastminute", "{\"nameoferta_es\":\"" + nombre + "\",\"precioantes\":50,\"precioahora\":35,"
                + "\"ocultarpromo\":false,\"cleantheme\":false,\"articuloOnline\":false,\"reservas\":5,\"fechaFinal\":{\"__type\":\"Date\",\"iso\":\"" + fin + "\"}" + extra + "}");
    }

    /**
     * Reads main.fragment on every call, so a lambda polled by waitUntil sees whichever fragment
     * is current when it runs.
     */
    static ListView lista(MainActivity main) {
        return main.fragment.listView;
    }

    @Test
    public void ofertasDesdeElMenuYDesdeUnaCategoria() throws Exception {
        // nanoTime makes the name unique, so contains() below matches only this run's rows.
        String nombre = "Oferta " + System.nanoTime();
        String suelta = oferta(nombre, "");
        // The T offer hides its duration and is in tariff mode; its row is later handed to the
        // adapter for reuse.
        String tarifa = oferta(nombre + " T", ",\"ocultarduracion\":true,\"modoTarifa\":true");
        String sinAntes = oferta(nombre + " S", "");
        // The master key removes precioantes from the S offer with Parse's Delete operator,
        // leaving an offer with no previous price.
        Ui.rest("PUT", "classes/Lastminute/" + sinAntes, "{\"precioantes\":{\"__op\":\"Delete\"}}");
        MainActivity main = Ui.launch();
        Ui.tapDrawerEntry(main, MainActivity.lastminuteTitle);
        // The list loads from the server asynchronously, so this polls until this run's plain
        // offer shows among the row titles.
        Ui.waitUntil("the offer in the list", () -> Pantallas.filas(lista(main), R.id.textView).contains(nombre));
        // A sale offer without a previous price shows no discount; a tariff offer's row, reused
        // for a sale offer, shows the sale's.
        List<String> nombres = Pantallas.filas(lista(main), R.id.textView);
        ListAdapter adaptador = lista(main).getAdapter();
        // A null convertView makes getView inflate a fresh row; for the S offer the discount field
        // must be empty.
        assertEquals("", Ui.text(adaptador.getView(nombres.indexOf(nombre + " S"), null, lista(main)), R.id.textView4));
        // Passes the T offer's row as convertView, so the adapter must rebind it for the plain
        // offer and overwrite whatever the tariff row set.
        View reusada = adaptador.getView(nombres.indexOf(nombre), adaptador.getView(nombres.indexOf(nombre + " T"), null, lista(main)), lista(main));
        assertEquals(View.VISIBLE, reusada.findViewById(R.id.textView4).getVisibility());
        // (50 − 35) / 50 = 0.30, shown as -30%.
        assertEquals("-30%", Ui.text(reusada, R.id.textView4));

        // A throwaway category whose objectId goes into the B offer's categorias array.
        String categoria = Ui.create("Categoria", "{\"title_es\":\"Cat " + nombre + "\",\"imagen\":\"cat.png\","
                + "\"tienda\":false,\"isSubcategory\":false,\"orden\":0}");
        String enCategoria = oferta(nombre + " B", ",\"categorias\":[\"" + categoria + "\"]");
        try {
            MainActivity main2 = Ui.launch();
            // The steps below expect the offers entry to open categoriasFragment, which they rely
            // on once showCategoriasLm is set.
            Ui.waitUntil("the categories switch", () -> Singleton.getInstance().showCategoriasLm);
            Ui.tapDrawerEntry(main2, MainActivity.lastminuteTitle);
            FragmentCategorias categorias = main2.categoriasFragment;
            // Both the loaded category list and the list's adapter must exist before categorias is
            // indexed.
            Ui.waitUntil("the categories", () -> categorias.categorias != null && categorias.listView.getAdapter() != null);
            int fila = 0;
            // Linear search for the created category's row; get() throws if the category never
            // appears.
            while (!categorias.categorias.get(fila).getObjectId().equals(categoria)) {
                fila++;
            }
            categorias.listView.performItemClick(null, fila, 0);
            // Tapping a category starts LastMinuteActivity, which Ui.next checks by class and
            // builds from the started intent.
            LastMinuteActivity ofertas = Ui.next(main2, LastMinuteActivity.class);
            ListView enLista = ofertas.newFragment.listView;
            Ui.waitUntil("the category's offers", () -> Pantallas.filas(enLista, R.id.textView).contains(nombre + " B"));
            // The plain offer has no categorias, so the category's list must not contain it.
            assertFalse(Pantallas.filas(enLista, R.id.textView).contains(nombre));
        } finally {
            // Runs even after a failed assertion, so the category and the offers do not outlive
            // the test.
            Ui.delete("Categoria", categoria);
            Ui.delete("Lastminute", enCategoria, suelta, tarifa, sinAntes);
        }
    }

    /** The offers entry of the drawer, then its add button: the wizard's first screen. */
    static SelectTipoLastminuteActivity nuevaPromo(MainActivity main) {
        Ui.tapDrawerEntry(main, MainActivity.lastminuteTitle);
        // The add button is an options-menu item, present only once the menu is built and the
        // offers screen has made it visible.
        Ui.waitUntil("the add button", () -> main.menu != null && main.menu.findItem(R.id.newPromo) != null
                && main.menu.findItem(R.id.newPromo).isVisible());
        // Robolectric's clickMenuItem delivers the selection to the activity as if the user had
        // chosen it.
        shadowOf(main).clickMenuItem(R.id.newPromo);
        return Ui.next(main, SelectTipoLastminuteActivity.class);
    }

    /** The wizard for that type's button, every step filled (the time bar moved to progreso unless 0), up to its publish button; returns its screens. */
    static Activity[] pasos(MainActivity main, int boton, String titulo, String antes, String ahora, int progreso) throws Exception {
        // Each later screen comes from Ui.next on the intent the previous screen started, so the
        // steps must run in this order.
        SelectTipoLastminuteActivity tipos = nuevaPromo(main);
        tipos.findViewById(boton).performClick();

        NPImageActivity imagen = Ui.next(tipos, NPImageActivity.class);
        Ui.click(Pantallas.vista(imagen), "Elegir imagen");
        Intent galeria = shadowOf(imagen).getNextStartedActivityForResult().intent;
        // The image button must launch a gallery pick; its result is faked below.
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        File png = File.createTempFile("foto", ".png");
        // A 4×4 PNG is written to a temp file and returned as the picker's RESULT_OK data, so no
        // real gallery is needed.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(imagen).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Ui.click(Pantallas.vista(imagen), "Siguiente");

        NPOpcionActivity opcion = Ui.next(imagen, NPOpcionActivity.class);
        // antes may be null; setText(null) leaves the field empty, which is how the type loop
        // publishes without a previous price.
        Ui.type(opcion, R.id.editText22, antes);
        Ui.type(opcion, R.id.editText23, ahora);
        // The time bar shows only for some types. Its label reads progress × 5 minutes with a
        // floor of 5, so progress 3 gives 15 minutes, 6 gives 30 and 0 gives 5.
        if (opcion.findViewById(R.id.seekBar5).getVisibility() == View.VISIBLE) {
            if (progreso > 0) ((SeekBar) opcion.findViewById(R.id.seekBar5)).setProgress(progreso);
            assertEquals(Math.max(5, progreso * 5) + " minutos", Ui.text(Pantallas.vista(opcion), R.id.textView88));
            opcion.findViewById(R.id.checkBox11).performClick();
        }
        // Typed as 7, saved as reservas 7, as the publish test checks.
        Ui.type(opcion, R.id.editText43, "7");
        opcion.findViewById(R.id.checkBox12).performClick();
        opcion.findViewById(R.id.button9).performClick();

        // The duration picker is set to 2 days; the publish test finds contador 172800, which is 2
        // × 86400 seconds.
        NPDuracionActivity duracion = Ui.next(opcion, NPDuracionActivity.class);
        ((NumberPicker) duracion.findViewById(R.id.pickerDias)).setValue(2);
        Ui.click(Pantallas.vista(duracion), "Añadir franja");
        ListView franjas = duracion.findViewById(R.id.listExcluir);
        // The added time slot is the list's first row, built standalone by getView so its field
        // can be clicked and read.
        View fila = franjas.getAdapter().getView(0, null, franjas);
        fila.findViewById(R.id.editText40).performClick();
        // Tapping the slot opens an AlertDialog. Day 5 with slot 3 is shown as Sábado tarde and
        // saved as "5_3" in excluidos.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.dia_picker)).setValue(5);
        ((NumberPicker) picker.findViewById(R.id.tramos_picker)).setValue(3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the positive button's handler has run before the slot text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sábado tarde", Ui.text(fila, R.id.editText40));
        duracion.findViewById(R.id.button9).performClick();

        NPTituloActivity textos = Ui.next(duracion, NPTituloActivity.class);
        Ui.type(textos, R.id.editTextEs, titulo);
        Ui.type(textos, R.id.editText54, "Descripción de " + titulo);
        // Tag "3" switches the text fields to another language; typing into editTextEs again fills
        // that language, saved as nameoferta_en.
        Pantallas.vista(textos).findViewWithTag("3").performClick();
        Ui.type(textos, R.id.editTextEs, "EN " + titulo);
        textos.findViewById(R.id.button9).performClick();

        NPCondicionesActivity condiciones = Ui.next(textos, NPCondicionesActivity.class);
        Ui.type(condiciones, R.id.editTextEs, "Solo hoy");
        Ui.type(condiciones, R.id.editTextLink, "https://oferta.example");
        condiciones.findViewById(R.id.button9).performClick();
        // With the categories module on, the last click opens the categories screen; with it off,
        // it publishes. So the caller decides what comes next.
        return new Activity[]{tipos, imagen, opcion, duracion, textos, condiciones};
    }

    /** Waits for the success message and checks that every screen of the wizard closed. */
    static JSONObject publicada(String titulo, Activity... pantallas) throws Exception {
        // Waits on the last screen given, which in both callers is the one whose button publishes.
        Ui.waitUntil("the wizard closed", () -> pantallas[pantallas.length - 1].isFinishing());
        // The success text is read from the first screen's resources; the toast must carry exactly
        // that string.
        assertEquals(pantallas[0].getString(R.string.EXITO_PROMOCION), ShadowToast.getTextOfLatestToast());
        for (Activity pantalla : pantallas) {
            assertTrue(pantalla.getClass().getSimpleName() + " still open", pantalla.isFinishing());
        }
        // Publishing must leave no object pending edit in the Singleton.
        assertNull(Singleton.getInstance().objToEdit);
        // Exactly one row with this Spanish title must exist, so a double save fails here.
        JSONArray guardadas = Ui.rows("classes/Lastminute", "{\"nameoferta_es\":\"" + titulo + "\"}");
        assertEquals(1, guardadas.length());
        return guardadas.getJSONObject(0);
    }

    @Test
    public void publicarUnaLastMinuteConCategoriasYVerlaEnLaLista() throws Exception {
        Pantallas.usuario(true);
        MainActivity main = Ui.launch();
        String titulo = "Lm " + System.nanoTime();
        try {
            // Type button 17 with previous price 80.50, current price 60 and the bar at 3, which
            // is 15 minutes.
            Activity[] pantallas = pasos(main, R.id.imageButton17, titulo, "80.50", "60", 3);
            // (80.50 − 60) / 80.50 ≈ 25.47%, shown as 25%.
            assertEquals("25%", Ui.text(Pantallas.vista(pantallas[2]), R.id.textView37));

            CategoriasActivity categorias = Ui.next(pantallas[5], CategoriasActivity.class);
            // Waits until the categories fragment has loaded seleccionadas before pressing
            // publish.
            Ui.waitUntil("the categories", () -> categorias.newFragment.seleccionadas != null);
            Ui.click(Pantallas.vista(categorias), categorias.getString(R.string.ADD_BTN_PUBLICAR));
            // All seven screens, the categories screen included, must finish.
            JSONObject o = publicada(titulo, pantallas[0], pantallas[1], pantallas[2], pantallas[3], pantallas[4], pantallas[5], categorias);

            // Copying just these keys leaves out the id, dates and other fields. The expected text
            // lists them in that order, with org.json's escaped slashes: 80.50 comes back as 80.5,
            // tiempoEntreReservas 15 from bar position 3, excluidos from Sábado tarde and contador
            // from 2 days.
            assertEquals("{\"precioantes\":80.5,\"precioahora\":60,\"ocultarduracion\":false,\"modoTarifa\":false,"
                    + "\"articuloOnline\":false,\"tiempoEntreReservas\":15,\"mostrarTiempoDuracion\":true,\"reservas\":7,"
                    + "\"excluidos\":[\"5_3\"],\"contador\":172800,\"condiciones_es\":\"Solo hoy\",\"link\":\"https:\\/\\/oferta.example\"}",
                    new JSONObject(o, new String[]{"precioantes", "precioahora", "ocultarduracion", "modoTarifa", "articuloOnline",
                            "tiempoEntreReservas", "mostrarTiempoDuracion", "reservas", "excluidos", "contador", "condiciones_es", "link"}).toString());
            assertEquals("EN " + titulo, o.getString("nameoferta_en"));
            assertEquals("Descripción de " + titulo, o.getString("descripcion_es"));
            // The picked image is stored in the app's private imageDir under the name saved in
            // imglastminute; a non-empty file shows it was written.
            assertTrue(new File(main.getDir("imageDir", Context.MODE_PRIVATE), o.getString("imglastminute")).length() > 0);

            // The device speaks English here, so the list shows the English title.
            Ui.tapDrawerEntry(main, MainActivity.lastminuteTitle);
            Ui.waitUntil("the new offer in the list", () -> Pantallas.filas(lista(main), R.id.textView).contains("EN " + titulo));
        } finally {
            // Removes the row by its Spanish title even after a failed assertion.
            Ui.deleteWhere("Lastminute", "{\"nameoferta_es\":\"" + titulo + "\"}");
        }
    }

    @Test
    public void publicarCadaTipoSinModuloDeCategorias() throws Exception {
        Pantallas.usuario(true);
        // Kept so the finally block can put categoriasModulo back as it was.
        JSONObject antes = Ui.cliente();
        // With the module off, the conditions screen publishes directly, so publicada gets just
        // the six screens pasos returns.
        Ui.setCliente("{\"categoriasModulo\":false}");
        // One suffix for all four offers; the cleanup matches it with a $regex anchored at the
        // end.
        String prueba = " " + System.nanoTime();
        try {
            MainActivity main = Ui.launch();
            // tipo, its button, the current price typed, the time bar's move (0: left as it opens); then what the
            // offer stores. An untouched bar saves the 5 minutes it shows, even after an offer that moved it.
            Object[][] tipos = {
                    {1, R.id.imageButton16, "30", 6, "{\"precioahora\":30,\"precioantes\":0,\"ocultarduracion\":true,\"modoTarifa\":true,\"articuloOnline\":false,\"tiempoEntreReservas\":30}"},
                    {3, R.id.imageButton18, "25", 0, "{\"precioahora\":25,\"precioantes\":0,\"ocultarduracion\":true,\"modoTarifa\":false,\"articuloOnline\":false,\"tiempoEntreReservas\":5}"},
                    {4, R.id.imageButton19, null, 3, "{\"precioahora\":0,\"precioantes\":0,\"ocultarduracion\":true,\"modoTarifa\":false,\"articuloOnline\":false,\"tiempoEntreReservas\":15}"},
                    {6, R.id.imageButton23, "12", 0, "{\"precioahora\":12,\"precioantes\":0,\"ocultarduracion\":true,\"modoTarifa\":false,\"articuloOnline\":true,\"tiempoEntreReservas\":5}"},
            };
            // Without OneSignal the push goes through Parse (which refuses pushes from the app).
            ((AppDelegate) main.getApplication()).migrada = false;
            // All four types run in one MainActivity, one after another, so a later run starts
            // with the earlier runs' state still in the process.
            for (Object[] tipo : tipos) {
                // A null tipo[2] leaves the current price empty, and that type then stores
                // precioahora 0.
                Activity[] pantallas = pasos(main, (Integer) tipo[1], "Tipo " + tipo[0] + prueba, null, (String) tipo[2], (Integer) tipo[3]);
                assertEquals(tipo[4], new JSONObject(publicada("Tipo " + tipo[0] + prueba, pantallas), new String[]{
                        "precioahora", "precioantes", "ocultarduracion", "modoTarifa", "articuloOnline", "tiempoEntreReservas"}).toString());
            }
        } finally {
            Pantallas.restaurarCliente(antes, "categoriasModulo");
            // The trailing $ anchors the suffix, so only this run's offers are deleted.
            Ui.deleteWhere("Lastminute", "{\"nameoferta_es\":{\"$regex\":\"" + prueba + "$\"}}");
        }
    }

    @Test
    public void botonExpres() throws Exception {
        Pantallas.usuario(true);
        // Saved so the finally block can restore the three button fields this flow writes.
        JSONObject antes = Ui.cliente();
        MainActivity main = Ui.launch();
        try {
            SelectTipoLastminuteActivity tipos = nuevaPromo(main);
            // The express type skips the image and duration steps and opens the options screen
            // directly.
            tipos.findViewById(R.id.imageButton22).performClick();
            NPOpcionActivity opcion = Ui.next(tipos, NPOpcionActivity.class);
            // The button-title field shows only for this type.
            assertEquals(View.VISIBLE, opcion.findViewById(R.id.editText44).getVisibility());
            Ui.type(opcion, R.id.editText44, "Reserva ya");
            opcion.findViewById(R.id.checkBox3).performClick();
            opcion.findViewById(R.id.button9).performClick();
            // Both screens must finish once the establishment is saved.
            Ui.waitUntil("the screens closed", () -> opcion.isFinishing() && tipos.isFinishing());
            JSONObject cliente = Ui.cliente();
            // The Cliente row now has the booking button on, colorAzul set and the typed title.
            assertTrue(cliente.getBoolean("reservarBtn"));
            assertTrue(cliente.getBoolean("colorAzul"));
            assertEquals("Reserva ya", cliente.getString("reservarBtnTitle"));

            // Once the button exists, a second visit to the type screen hides the express choice.
            assertEquals(View.INVISIBLE, nuevaPromo(main).findViewById(R.id.imageButton22).getVisibility());

            // A fresh launch so the home page is built from the updated establishment.
            MainActivity main2 = Ui.launch();
            ((View) AppLauncher.homePage(main2).findViewById(R.id.imageView136).getParent()).performClick();
            // Created only: laying out its offers is the booking screen's own job.
            ReservarActivity reservar = Robolectric.buildActivity(ReservarActivity.class,
                    shadowOf(main2).getNextStartedActivity()).create().get();
            // The booking screen must show the button, titled with the text saved above.
            assertEquals(View.VISIBLE, reservar.findViewById(R.id.button11).getVisibility());
            assertEquals("Reserva ya", Ui.text(Pantallas.vista(reservar), R.id.button11));
        } finally {
            Pantallas.restaurarCliente(antes, "reservarBtn", "reservarBtnTitle", "colorAzul");
        }
    }

    /**
     * The message of the most recent AlertDialog, where these screens report validation errors.
     */
    static String mensaje() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void preciosObligatoriosYTextoEnEspanol() {
        // Built directly with tipo 2, with no earlier wizard step and no server call.
        NPOpcionActivity opcion = Robolectric.buildActivity(NPOpcionActivity.class,
                new Intent().putExtra("tipo", 2)).setup().get();
        Ui.type(opcion, R.id.editText22, "80");
        // With only the previous price filled, the screen refuses with MSG_ERROR_PUBLICAR.
        opcion.findViewById(R.id.button9).performClick();
        assertEquals(opcion.getString(R.string.MSG_ERROR_PUBLICAR), mensaje());
        Ui.type(opcion, R.id.editText22, "");
        Ui.type(opcion, R.id.editText23, "60");
        // With only the current price filled, it refuses with OFER_OFERTA instead and starts no
        // next screen.
        opcion.findViewById(R.id.button9).performClick();
        assertEquals(opcion.getString(R.string.OFER_OFERTA), mensaje());
        assertNull(shadowOf(opcion).getNextStartedActivity());
        // The "Oferta" switch asks only for the current price.
        opcion.findViewById(R.id.switch2).performClick();
        // With the switch on, the current price 60 alone is enough, and the duration screen is
        // started.
        opcion.findViewById(R.id.button9).performClick();
        assertEquals(NPDuracionActivity.class.getName(), shadowOf(opcion).getNextStartedActivity().getComponent().getClassName());

        NPTituloActivity textos = Robolectric.buildActivity(NPTituloActivity.class).setup().get();
        // Fills only the tag-3 language, leaving the Spanish fields empty.
        Pantallas.vista(textos).findViewWithTag("3").performClick();
        Ui.type(textos, R.id.editTextEs, "Title");
        Ui.type(textos, R.id.editText54, "Description");
        textos.findViewById(R.id.button9).performClick();
        // The Spanish description is checked first, so its error shows even though the Spanish
        // title is empty too.
        assertEquals(textos.getString(R.string.ADD_MSG_ERROR_DESCRIPCION), mensaje());
        Pantallas.vista(textos).findViewWithTag("1").performClick();
        // Back on tag "1", the Spanish title field shows empty again.
        assertEquals("", Ui.text(Pantallas.vista(textos), R.id.editTextEs));
        Ui.type(textos, R.id.editText54, "Descripción");
        textos.findViewById(R.id.button9).performClick();
        assertEquals(textos.getString(R.string.ADD_MSG_ERROR_TITULO), mensaje());
        assertNull(shadowOf(textos).getNextStartedActivity());
        Ui.type(textos, R.id.editTextEs, "Título");
        textos.findViewById(R.id.button9).performClick();
        // With both Spanish texts filled, the conditions screen is started.
        assertEquals(NPCondicionesActivity.class.getName(), shadowOf(textos).getNextStartedActivity().getComponent().getClassName());
    }
}
