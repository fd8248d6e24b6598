/*
 * Robolectric tests browse the shop and offer category lists, their sub-categories and the offer
 * lists, as users and as admins. Rows are seeded through Backend, then MainActivity or
 * LastMinuteActivity is started and its lists are read. The static helpers here are reused by
 * other test classes. They find a row by drawing each one through the adapter's getView and
 * matching its texts, so checks see what the adapter draws. Because lists fill in after server
 * answers, each lookup or tap first waits with Ui.waitUntil until the row appears.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The shop's and the offers' categories, sub-categories and item lists, as users browse them. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {

    @Rule
    public Backend backend = new Backend();

    static MainActivity arrancar() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both must hold: the home page exists and its title text has been filled in.
        Ui.waitUntil("the home page", () -> AppLauncher.homePage(main) != null
                && Ui.hasText(AppLauncher.homePage(main), R.id.txtTitulo));
        return main;
    }

    /** The launcher with an admin of the establishment logged in. */
    static MainActivity admin() throws Exception {
        // The session is set up with the admin flag before the launcher starts.
        Backend.entrar(new JSONObject().put("admin", true));
        MainActivity main = arrancar();
        // The launcher is only returned once Singleton has set both admin flags.
        Ui.waitUntil("the admin flags", () -> Singleton.getInstance().superadmin && Singleton.getInstance().localAdmin);
        return main;
    }

    /** Taps the drawer entry with this title, once the drawer lists it, and returns its section. */
    static Fragment menu(MainActivity main, String titulo) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The current fragment is kept so its replacement can be detected by identity after the
        // tap.
        Fragment antes = main.getFragmentManager().findFragmentById(R.id.content_frame);
        tocar(drawer, titulo);
        Ui.waitUntil("the section", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) != antes);
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The shop's category list from the drawer, once it lists this category. */
    static ListView tienda(MainActivity main, String titulo) {
        // The shop entry is tapped only once Singleton says shop categories are shown.
        Ui.waitUntil("shop categories", () -> Singleton.getInstance().showCategoriasTienda);
        Fragment f = menu(main, main.getString(R.string.TIENDA));
        assertTrue(f instanceof FragmentCategorias);
        ListView lista = (ListView) f.getView().findViewById(R.id.dynamicList);
        Ui.waitUntil("the category " + titulo, () -> posicion(lista, titulo) >= 0);
        return lista;
    }

    /** The texts of this view in the rows the adapter draws. */
    static List<String> filas(ListView lista, int id) {
        List<String> textos = new ArrayList<>();
        ListAdapter adapter = lista.getAdapter();
        // A null adapter gives an empty list; rows where Ui.text finds no text for the id are
        // skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            String texto = Ui.text(adapter.getView(i, null, lista), id);
            if (texto != null) {
                textos.add(texto);
            }
        }
        return textos;
    }

    /** The row showing this text as a category, "(N)", offer or drawer title; -1 if none. */
    static int posicion(ListView lista, String texto) {
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View fila = adapter.getView(i, null, lista);
            // Each row is checked for category title, "(N)" count, offer name and drawer title, in
            // that order; the first matching row wins.
            for (int id : new int[]{R.id.textView132, R.id.textView131, R.id.textView, R.id.drawer_itemName}) {
                if (texto.equals(Ui.text(fila, id))) {
                    return i;
                }
            }
        }
        return -1;
    }

    static void tocar(ListView lista, String texto) {
        Ui.waitUntil("the row " + texto, () -> posicion(lista, texto) >= 0);
        int i = posicion(lista, texto);
        // The tap goes through performItemClick with a freshly drawn row, and position and id are
        // both i.
        lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
    }

    static Intent categoria(String id, boolean tienda) {
        // The extras LastMinuteActivity reads: the category id, or "Sin_Clasificar" for
        // unclassified, and whether it is a shop category.
        return new Intent().putExtra("categoria", id).putExtra("tienda", tienda);
    }

    /** LastMinuteActivity as FragmentCategorias starts it, once its list shows this row. */
    static ListView lista(Intent intent, String fila) {
        LastMinuteActivity lm = Robolectric.buildActivity(LastMinuteActivity.class, intent).setup().get();
        ListView lista = (ListView) lm.findViewById(R.id.listViewItem);
        Ui.waitUntil("the row " + fila, () -> posicion(lista, fila) >= 0);
        return lista;
    }

    @Test
    public void drawerShowsShopAndOfferCategoriesAndUnclassifiedRow() throws Exception {
        String tienda = Backend.unico("Camisetas");
        String ofertas = Backend.unico("Masajes");
        String gorra = Backend.unico("Gorra");
        Backend.categoria(tienda, true);
        Backend.crear("Categoria", new JSONObject().put("title_es", ofertas).put("tienda", false)
                .put("isSubcategory", false).put("imagen", "masajes.jpg"));
        Backend.crear("Lastminute", Backend.oferta(gorra).put("articuloOnline", true));

        MainActivity main = arrancar();
        ListView lista = tienda(main, tienda);
        // The shop list leaves out categories whose tienda flag is false.
        assertEquals(-1, posicion(lista, ofertas));
        // The last row counts the shop articles filed under no category and lists them.
        List<String> conteo = filas(lista, R.id.textView131);
        // Only one row, the last, draws textView131.
        assertEquals(1, conteo.size());
        tocar(lista, conteo.get(0));
        Intent sinClasificar = shadowOf(main).getNextStartedActivity();
        // The unclassified row opens the item list with the category "Sin_Clasificar".
        assertEquals("Sin_Clasificar", sinClasificar.getStringExtra("categoria"));
        lista(sinClasificar, gorra);

        Ui.waitUntil("offer categories", () -> Singleton.getInstance().showCategoriasLm);
        ListView lm = (ListView) menu(main, MainActivity.lastminuteTitle).getView().findViewById(R.id.dynamicList);
        Ui.waitUntil("the category " + ofertas, () -> posicion(lm, ofertas) >= 0);
        // The offers list likewise leaves out shop categories.
        assertEquals(-1, posicion(lm, tienda));
    }

    @Test
    public void shopSubcategoriesKeepTheShopFlag() throws Exception {
        String padre = Backend.unico("Ropa");
        String hija = Backend.unico("Pantalones");
        String vaquero = Backend.unico("Vaquero");
        String hijaId = Backend.crear("Categoria", new JSONObject().put("title_es", hija).put("tienda", true).put("isSubcategory", true));
        String padreId = Backend.crear("Categoria", new JSONObject().put("title_es", padre).put("tienda", true)
                .put("isSubcategory", false).put("subcategorias", new JSONArray().put(hijaId)));
        Backend.crear("Lastminute", Backend.oferta(vaquero, hijaId).put("articuloOnline", true));
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Cinturon"), padreId).put("articuloOnline", true));

        MainActivity main = arrancar();
        tocar(tienda(main, padre), padre);
        CategoriasActivity sub = Robolectric.buildActivity(CategoriasActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListView subLista = (ListView) sub.findViewById(R.id.dynamicList);
        // The parent's own shop articles make the "(N)" row.
        Ui.waitUntil("the sub-category", () -> posicion(subLista, hija) >= 0 && posicion(subLista, "(1)") == 1);
        assertEquals(2, subLista.getAdapter().getCount());

        tocar(subLista, hija);
        Intent items = shadowOf(sub).getNextStartedActivity();
        // The tienda flag passes from the sub-category screen on to the item list.
        assertTrue(items.getBooleanExtra("tienda", false));
        lista(items, vaquero);
    }

    @Test
    public void usersSeeOnlyLiveOffersAndLocalAdminsSeeAll() throws Exception {
        String cat = Backend.categoria(Backend.unico("Cat"), false);
        String viva = Backend.unico("Viva");
        String oculta = Backend.unico("Oculta");
        Backend.crear("Lastminute", Backend.oferta(viva, cat));
        Backend.crear("Lastminute", Backend.oferta(oculta, cat).put("ocultarpromo", true));
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Caducada"), cat).put("fechaFinal", Backend.fecha(-60000)));
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Futura"), cat).put("fechaVisible", Backend.fecha(3600000)));
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Articulo"), cat).put("articuloOnline", true));
        String shop = Backend.categoria(Backend.unico("Cat"), true);
        String visible = Backend.unico("Visible");
        String retirado = Backend.unico("Retirado");
        Backend.crear("Lastminute", Backend.oferta(visible, shop).put("articuloOnline", true));
        Backend.crear("Lastminute", Backend.oferta(retirado, shop).put("articuloOnline", true).put("ocultarTienda", true));

        arrancar();
        // Of the five offers seeded in cat, a plain user sees one: the hidden, expired (−60000
        // ms), not-yet-visible (+3600000 ms) and shop article offers are all left out.
        assertEquals(1, lista(categoria(cat, false), viva).getAdapter().getCount());
        // ocultarTienda leaves the withdrawn article out of a user's shop list.
        assertEquals(1, lista(categoria(shop, true), visible).getAdapter().getCount());

        admin();
        ListView todas = lista(categoria(cat, false), oculta);
        // An admin sees four of the five, the hidden one among them.
        assertEquals(4, todas.getAdapter().getCount());
        View fila = todas.getAdapter().getView(posicion(todas, oculta), null, todas);
        // Admins get the renew strip on the hidden offer's row.
        assertEquals(View.VISIBLE, fila.findViewById(R.id.relativeRenovar).getVisibility());
        // In the shop list an admin also sees the withdrawn article, so two rows.
        assertEquals(2, lista(categoria(shop, true), retirado).getAdapter().getCount());
    }

    @Test
    public void searchNarrowsTheListByTheNamesShown() throws Exception {
        String cat = Backend.categoria(Backend.unico("Cat"), false);
        String corte = Backend.unico("Corte de pelo");
        // The English name starts with "Dye", so the search below can match text that only the
        // shown row has.
        String tinte = "Dye " + Backend.unico("Tinte");
        Backend.crear("Lastminute", Backend.oferta(corte, cat));
        // Titled in English too, and listed last: its row shows the English name.
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Tinte"), cat).put("nameoferta_en", tinte)
                .put("fechaFinal", Backend.fecha(2 * 86400000)));

        arrancar();
        ListView lista = lista(categoria(cat, false), tinte);
        assertEquals(2, lista.getAdapter().getCount());
        EditText buscar = (EditText) ((View) lista.getParent()).findViewById(R.id.editText77);
        // "CORTE" finds "Corte de pelo", so the search ignores case.
        buscar.setText("CORTE");
        Ui.waitUntil("the filtered list", () -> lista.getAdapter().getCount() == 1 && posicion(lista, corte) == 0);
        // "dye" matches only the English name, so the search looks at the names shown.
        buscar.setText("dye");
        Ui.waitUntil("the other offer", () -> lista.getAdapter().getCount() == 1 && posicion(lista, tinte) == 0);
        // Clearing the search brings back both rows.
        buscar.setText("");
        Ui.waitUntil("the whole list", () -> lista.getAdapter().getCount() == 2);
    }

    @Test
    public void linkOffersOpenTheBrowser() throws Exception {
        String cat = Backend.categoria(Backend.unico("Cat"), false);
        String enlace = Backend.unico("Enlace");
        Backend.crear("Lastminute", Backend.oferta(enlace, cat).put("linkDirecto", true).put("link", "codeapp.example/promo"));

        arrancar();
        LastMinuteActivity lm = Robolectric.buildActivity(LastMinuteActivity.class, categoria(cat, false)).setup().get();
        tocar((ListView) lm.findViewById(R.id.listViewItem), enlace);
        Intent web = shadowOf(lm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://codeapp.example/promo", web.getDataString());
    }
}
