/*
 * Robolectric tests drive the category screens and the offer editor against rows seeded through
 * Backend, then read the stored rows back to check what the app saved. A test seeds its categories
 * and offers first, opens screens through CatalogoTest's launcher and row helpers, acts on them,
 * and then compares Backend reads with the expected fields. The static helpers here are reusable
 * steps. Some submit the category form, some swipe a row and confirm the dialog, and some renew a
 * hidden offer and save the editor. Lists fill in only after server answers, so every step is
 * polled with Ui.waitUntil rather than asserted at once.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** The catalogue's admin jobs: categories (add, edit, delete) and offers (renew, edit, categories). */
@RunWith(RobolectricTestRunner.class)
public class CatalogoAdminTest {

    /**
     * JUnit applies this rule around each test; the tests themselves call Backend's static methods
     * to seed and read rows.
     */
    @Rule
    public Backend backend = new Backend();

    /** Types the title and taps the form's save button (its last view). */
    static void guardar(AddCategoriaActivity add, String titulo) {
        ((EditText) add.findViewById(R.id.editTextTituloCat)).setText(titulo);
        // The save button is found by position, not by id: it must stay the last child of the
        // title field's parent, or this click lands on another view.
        ViewGroup form = (ViewGroup) add.findViewById(R.id.editTextTituloCat).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // Saving ends by finishing the activity, so isFinishing is the sign the save went through;
        // callers read the stored row straight after.
        Ui.waitUntil("the saved category", add::isFinishing);
    }

    @Test
    public void newShopSubcategoryFromThePublishingCategories() throws Exception {
        // The parent is seeded as a shop category (flag true), which is the kind this screen lists
        // when started with tienda.
        String padre = Backend.unico("Accesorios");
        String padreId = Backend.categoria(padre, true);
        // The launcher and its home page come first; the category screen is then built directly
        // from an intent, as another screen would open it.
        CatalogoTest.arrancar();

        // As NPCondicionesActivity opens it for a shop article.
        ActivityController<CategoriasActivity> controller = Robolectric.buildActivity(CategoriasActivity.class,
                new Intent().putExtra("tienda", true).putExtra("isConfiguring", true)).setup();
        CategoriasActivity categorias = controller.get();
        ListView lista = (ListView) categorias.findViewById(R.id.dynamicList);
        // Nothing is clicked until the seeded parent has been drawn, since the list fills in after
        // the server answers.
        Ui.waitUntil("the parent", () -> CatalogoTest.posicion(lista, padre) >= 0);
        shadowOf(categorias).clickMenuItem(R.id.newCategory);
        Intent nueva = shadowOf(categorias).getNextStartedActivity();
        // With tienda set, the new-category intent carries articuloOnline=true, which is why the
        // created row is checked below for tienda=true.
        assertTrue(nueva.getBooleanExtra("articuloOnline", false));

        AddCategoriaActivity add = Robolectric.buildActivity(AddCategoriaActivity.class, nueva).setup().get();
        Spinner padres = (Spinner) add.findViewById(R.id.spinnerPadreCat);
        // The spinner holds titles; the loop selects the entry equal to the parent's title and
        // keeps the default selection if none matches.
        for (int i = 0; i < padres.getCount(); i++) {
            if (padre.equals(padres.getItemAtPosition(i))) {
                padres.setSelection(i);
            }
        }
        String hija = Backend.unico("Bolsos");
        guardar(add, hija);

        // The parent gaining a subcategorias field marks the end of the save, so the new child is
        // looked up by title only after that.
        Ui.waitUntil("the parent's child", () -> Backend.leer("Categoria", padreId).has("subcategorias"));
        JSONObject creada = Backend.buscar("Categoria", "title_es", hija).getJSONObject(0);
        Backend.anotar("Categoria", creada.getString("objectId"));
        assertTrue(creada.getBoolean("tienda"));
        assertTrue(creada.getBoolean("isSubcategory"));
        // The parent's subcategorias must start with the new child's id, linking the two rows both
        // ways with isSubcategory.
        assertEquals(creada.getString("objectId"), Backend.leer("Categoria", padreId).getJSONArray("subcategorias").getString(0));

        // Back on the list, the parent can no longer take offers and the child can.
        controller.pause().resume();
        Ui.waitUntil("the new child", () -> CatalogoTest.posicion(lista, hija) >= 0);
        // posicion gives -1 when no row shows the title, so this asserts the parent left the list
        // rather than moved.
        assertEquals(-1, CatalogoTest.posicion(lista, padre));

        // Recreated (a rotation): the screen keeps its fragment and its menu.
        controller.recreate();
        // recreate replaces the activity, so the new instance must be taken from the controller;
        // the old reference points at the destroyed one.
        CategoriasActivity otra = controller.get();
        // The menu is only tried once the restored fragment again holds its categories.
        Ui.waitUntil("the restored list", () -> otra.newFragment != null && otra.newFragment.categorias != null);
        shadowOf(otra).clickMenuItem(R.id.newCategory);
        assertEquals(AddCategoriaActivity.class.getName(), shadowOf(otra).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void superadminEditsACategoryWithALongPress() throws Exception {
        String titulo = Backend.unico("Gorras");
        String id = Backend.crear("Categoria", new JSONObject().put("title_es", titulo).put("tienda", true)
                .put("isSubcategory", false).put("orden", 3));
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Gorra")).put("articuloOnline", true));
        MainActivity main = CatalogoTest.admin();
        ListView lista = CatalogoTest.tienda(main, titulo);

        int i = CatalogoTest.posicion(lista, titulo);
        // The long-press listener is called directly with a freshly drawn row; position and id are
        // both passed as i.
        lista.getOnItemLongClickListener().onItemLongClick(lista, lista.getAdapter().getView(i, null, lista), i, i);
        AddCategoriaActivity add = Robolectric.buildActivity(AddCategoriaActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(titulo, ((EditText) add.findViewById(R.id.editTextTituloCat)).getText().toString());
        // The order field shows the seeded orden of 3 as the text "3".
        assertEquals("3", ((EditText) add.findViewById(R.id.editTextOrdenCat)).getText().toString());
        // Once the form has been set up, Singleton's categoriaToEdit is already null.
        assertNull(Singleton.getInstance().categoriaToEdit);

        String nuevo = Backend.unico("Sombreros");
        guardar(add, nuevo);
        // The row is read by its original id, so the new title shows the save updated that row.
        assertEquals(nuevo, Backend.leer("Categoria", id).getString("title_es"));
    }

    /**
     * Swipes the titled row away, checks and confirms the delete dialog, and returns that dialog
     * so respuesta can wait for the next one.
     */
    static AlertDialog deslizar(DynamicListView lista, String titulo) {
        // The current latest dialog is kept so the wait below can spot a new one by identity.
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        lista.dismiss(CatalogoTest.posicion(lista, titulo));
        Ui.waitUntil("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != antes);
        AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Va a eliminar la categoría, ¿está seguro?", shadowOf(confirmar).getMessage());
        confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return confirmar;
    }

    /**
     * Waits for a dialog other than the confirmation and returns its message, which is how the
     * delete's outcome is shown.
     */
    static String respuesta(AlertDialog confirmar) {
        Ui.waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != confirmar);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void swipeDeletesOnlyEmptyCategories() throws Exception {
        String hija = Backend.unico("Llaveros");
        String hijaId = Backend.crear("Categoria", new JSONObject().put("title_es", hija).put("tienda", true).put("isSubcategory", true));
        String padre = Backend.unico("Regalos");
        String padreId = Backend.crear("Categoria", new JSONObject().put("title_es", padre).put("tienda", true)
                .put("isSubcategory", false).put("subcategorias", new JSONArray().put(hijaId)));
        String llena = Backend.unico("Tazas");
        String llenaId = Backend.categoria(llena, true);
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Taza"), llenaId).put("articuloOnline", true));
        // An offer filed under no category gives the list its unclassified last row, used just
        // below.
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Suelta")).put("articuloOnline", true));
        MainActivity main = CatalogoTest.admin();
        DynamicListView lista = (DynamicListView) CatalogoTest.tienda(main, padre);
        // The unclassified row at the end is no category: a swipe asks nothing.
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        // The last adapter position is that unclassified row.
        lista.dismiss(lista.getAdapter().getCount() - 1);
        // A fixed wait gives any dialog time to appear before asserting that none did.
        calma();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == antes);

        // Two refusals: a parent with a child, then a category with an offer; the next line checks
        // that both rows survive.
        assertEquals("No es posible eliminar la categoría porque contiene subcategorías", respuesta(deslizar(lista, padre)));
        assertEquals("No es posible eliminar la categoría porque contiene promociones", respuesta(deslizar(lista, llena)));
        assertTrue(Backend.existe("Categoria", padreId) && Backend.existe("Categoria", llenaId));

        // The last child goes, and with it the parent's list of children.
        CatalogoTest.tocar(lista, padre);
        // The tap starts sub-categories for a result; its intent is used to build the child
        // screen.
        CategoriasActivity sub = Robolectric.buildActivity(CategoriasActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        DynamicListView subLista = (DynamicListView) sub.findViewById(R.id.dynamicList);
        Ui.waitUntil("the child", () -> CatalogoTest.posicion(subLista, hija) >= 0);
        deslizar(subLista, hija);
        // Deleting the last child removes the parent's subcategorias field outright rather than
        // leaving an empty array.
        Ui.waitUntil("the parent without children", () -> !Backend.leer("Categoria", padreId).has("subcategorias"));
        assertFalse(Backend.existe("Categoria", hijaId));
        assertEquals(-1, CatalogoTest.posicion(subLista, hija));
    }

    /** As a local admin, taps the renew strip of a hidden offer and opens ItemAdd. */
    static ItemAdd renovar(String cat, String nombre) throws Exception {
        // admin logs in with the admin flag, which the renew strip needs.
        CatalogoTest.admin();
        LastMinuteActivity lm = Robolectric.buildActivity(LastMinuteActivity.class, CatalogoTest.categoria(cat, false)).setup().get();
        ListView lista = (ListView) lm.findViewById(R.id.listViewItem);
        Ui.waitUntil("the offer", () -> CatalogoTest.posicion(lista, nombre) >= 0);
        // button33 is the renew control inside the drawn row of the hidden offer.
        lista.getAdapter().getView(CatalogoTest.posicion(lista, nombre), null, lista).findViewById(R.id.button33).performClick();
        ShadowActivity.IntentForResult editar = shadowOf(lm).getNextStartedActivityForResult();
        // The editor is opened for result with request code 129; guardado later expects result
        // code 1.
        assertEquals(129, editar.requestCode);
        return Robolectric.buildActivity(ItemAdd.class, editar.intent).setup().get();
    }

    /** Lets late server answers arrive. */
    static void calma() {
        // The condition only turns true once 3000 ms have passed, so a call at time t returns just
        // after t+3000.
        long fin = System.currentTimeMillis() + 3000;
        Ui.waitUntil("late answers", () -> System.currentTimeMillis() > fin);
    }

    static void guardado(ItemAdd add) {
        shadowOf(add).clickMenuItem(R.id.guardarItem);
        Ui.waitUntil("the saved offer", add::isFinishing);
        // Result code 1 is what the editor returns after a successful save, and objToEdit is
        // cleared by then.
        assertEquals(1, shadowOf(add).getResultCode());
        assertNull(Singleton.getInstance().objToEdit);
    }

    @Test
    public void hiddenOfferIsRenewedAndEdited() throws Exception {
        String cat = Backend.categoria(Backend.unico("Cat"), false);
        String nombre = Backend.unico("Oculta");
        // The offer is hidden and ended a day ago (-86400000 ms), so only an admin's list shows it
        // with a renew strip.
        String id = Backend.crear("Lastminute", Backend.oferta(nombre, cat).put("ocultarpromo", true).put("fechaFinal", Backend.fecha(-86400000)));

        ItemAdd add = renovar(cat, nombre);
        assertEquals(nombre, ((EditText) add.findViewById(R.id.editTextTituloAdd)).getText().toString());
        ((EditText) add.findViewById(R.id.editTextTituloAdd)).setText("Renovada");
        ((EditText) add.findViewById(R.id.editTextPrecioAdd)).setText("8.5");
        ((EditText) add.findViewById(R.id.editTextDiasAdd)).setText("7");
        guardado(add);

        JSONObject guardada = Backend.leer("Lastminute", id);
        assertEquals("Renovada", guardada.getString("nameoferta_es"));
        assertEquals(8.5, guardada.getDouble("precioahora"), 0.001);
        // Renewing makes the offer visible again.
        assertFalse(guardada.getBoolean("ocultarpromo"));
        // contador is stored in seconds: 7 days × 86400 = 604800.
        assertEquals(7 * 86400, guardada.getInt("contador"));
        // The offer's single category is kept unchanged by the renewal.
        assertEquals(new JSONArray().put(cat).toString(), guardada.getJSONArray("categorias").toString());
    }

    static boolean marcada(ListView lista, String titulo) {
        int i = CatalogoTest.posicion(lista, titulo);
        // A visible imageView130 in the drawn row means the category is ticked for the offer.
        return lista.getAdapter().getView(i, null, lista).findViewById(R.id.imageView130).getVisibility() == View.VISIBLE;
    }

    @Test
    public void offerCategoriesAreEditedAndKeptAcrossResumes() throws Exception {
        String a = Backend.unico("Manicura");
        String aId = Backend.categoria(a, false);
        String b = Backend.unico("Pedicura");
        String bId = Backend.categoria(b, false);
        String nombre = Backend.unico("Oculta");
        String id = Backend.crear("Lastminute", Backend.oferta(nombre, aId).put("ocultarpromo", true));
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Suelta")));

        ItemAdd add = renovar(aId, nombre);
        // The categories button opens CategoriasActivity, built below from the started intent.
        add.findViewById(R.id.buttonCategoriasAdd).performClick();
        ActivityController<CategoriasActivity> controller = Robolectric.buildActivity(CategoriasActivity.class,
                shadowOf(add).getNextStartedActivity()).setup();
        ListView lista = (ListView) controller.get().findViewById(R.id.dynamicList);
        Ui.waitUntil("both categories", () -> CatalogoTest.posicion(lista, a) >= 0 && CatalogoTest.posicion(lista, b) >= 0);
        // A fixed wait lets the ticks settle before they are read.
        calma();
        assertTrue(marcada(lista, a));
        assertFalse(marcada(lista, b));
        // No "(N)" row while choosing categories.
        assertTrue(CatalogoTest.filas(lista, R.id.textView131).isEmpty());

        // Leaving and coming back keeps the offer's categories ticked.
        ListAdapter antes = lista.getAdapter();
        // A full stop and restart cycle, unlike the pause alone used earlier.
        controller.pause().stop().restart().start().resume();
        // A new adapter object shows the list was reloaded after the restart.
        Ui.waitUntil("the reloaded list", () -> lista.getAdapter() != antes);
        calma();
        assertTrue(marcada(lista, a));

        CatalogoTest.tocar(lista, b);
        assertTrue(marcada(lista, b));
        controller.get().onBackPressed();
        // Going back stores the choice and shows a toast containing "Guardado".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Guardado"));
        guardado(add);

        JSONArray guardadas = Backend.leer("Lastminute", id).getJSONArray("categorias");
        // The ids are compared as sets, so their stored order does not matter; only the first two
        // elements are read.
        assertEquals(new HashSet<>(Arrays.asList(aId, bId)), new HashSet<>(Arrays.asList(guardadas.getString(0), guardadas.getString(1))));
    }
}
