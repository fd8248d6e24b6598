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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The shop's and the offers' categories, sub-categories and item lists, as users browse them. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {

    @Before
    public void setUp() throws Exception {
        Backend.inicio();
    }

    @After
    public void tearDown() throws Exception {
        Backend.borrarTodo();
    }

    static MainActivity arrancar() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitUntil("the home page", () -> AppLauncher.homePage(main) != null
                && Ui.hasText(AppLauncher.homePage(main), R.id.txtTitulo));
        return main;
    }

    /** Taps the drawer entry with this title, once the drawer lists it. */
    static Fragment menu(MainActivity main, String titulo) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        Ui.waitUntil("the drawer entry " + titulo, () -> posicion(drawer, titulo) >= 0);
        Fragment antes = main.getFragmentManager().findFragmentById(R.id.content_frame);
        int i = posicion(drawer, titulo);
        drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
        Ui.waitUntil("the section", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) != antes);
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Rows' texts of a list, as the adapter draws them (title views or the "(N)" row). */
    static List<String> filas(ListView lista, int... ids) {
        List<String> textos = new ArrayList<>();
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View fila = adapter.getView(i, null, lista);
            for (int id : ids) {
                if (Ui.text(fila, id) != null) {
                    textos.add(Ui.text(fila, id));
                }
            }
        }
        return textos;
    }

    static int posicion(ListView lista, String texto) {
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View fila = adapter.getView(i, null, lista);
            for (int id : new int[]{R.id.textView132, R.id.textView131, R.id.textView, R.id.textView32, R.id.drawer_itemName}) {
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
        lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
    }

    /** LastMinuteActivity as FragmentCategorias starts it, with its list once the query is back. */
    static ListView lista(Intent intent, String fila) {
        LastMinuteActivity lm = Robolectric.buildActivity(LastMinuteActivity.class, intent).setup().get();
        ListView lista = (ListView) lm.findViewById(R.id.listViewItem);
        Ui.waitUntil("the row " + fila, () -> posicion(lista, fila) >= 0);
        return lista;
    }

    static Intent categoria(String id, boolean tienda) {
        return new Intent().putExtra("categoria", id).putExtra("tienda", tienda);
    }

    @Test
    public void drawerShowsShopAndOfferCategoriesAndUnclassifiedRow() throws Exception {
        String tienda = Backend.unico("Camisetas");
        String ofertas = Backend.unico("Masajes");
        String gorra = Backend.unico("Gorra");
        Backend.crear("Categoria", new JSONObject().put("title_es", tienda).put("tienda", true)
                .put("isSubcategory", false).put("orden", 1));
        Backend.crear("Categoria", new JSONObject().put("title_es", ofertas).put("tienda", false)
                .put("isSubcategory", false).put("orden", 1).put("imagen", "masajes.jpg"));
        Backend.crear("Lastminute", Backend.oferta(gorra).put("articuloOnline", true));

        MainActivity main = arrancar();
        Ui.waitUntil("the category switches", () -> Singleton.getInstance().showCategoriasTienda
                && Singleton.getInstance().showCategoriasLm);
        Fragment f = menu(main, main.getString(R.string.TIENDA));
        assertTrue(f instanceof FragmentCategorias);
        ListView lista = (ListView) f.getView().findViewById(R.id.dynamicList);
        Ui.waitUntil("the category " + tienda, () -> posicion(lista, tienda) >= 0);
        assertEquals(-1, posicion(lista, ofertas));

        // The last row counts the shop articles filed under no category and lists them.
        List<String> conteo = filas(lista, R.id.textView131);
        assertEquals(1, conteo.size());
        tocar(lista, conteo.get(0));
        Intent sinClasificar = shadowOf(main).getNextStartedActivity();
        assertEquals("Sin_Clasificar", sinClasificar.getStringExtra("categoria"));
        lista(sinClasificar, gorra);

        ListView ofertasLista = (ListView) menu(main, MainActivity.lastminuteTitle).getView().findViewById(R.id.dynamicList);
        Ui.waitUntil("the category " + ofertas, () -> posicion(ofertasLista, ofertas) >= 0);
        assertEquals(-1, posicion(ofertasLista, tienda));
    }

    @Test
    public void shopSubcategoriesKeepTheShopFlag() throws Exception {
        String padre = Backend.unico("Ropa");
        String hija = Backend.unico("Pantalones");
        String vaquero = Backend.unico("Vaquero");
        String cinturon = Backend.unico("Cinturon");
        String hijaId = Backend.crear("Categoria", new JSONObject().put("title_es", hija).put("tienda", true)
                .put("isSubcategory", true).put("orden", 1));
        String padreId = Backend.crear("Categoria", new JSONObject().put("title_es", padre).put("tienda", true)
                .put("isSubcategory", false).put("orden", 1).put("subcategorias", new JSONArray().put(hijaId)));
        Backend.crear("Lastminute", Backend.oferta(vaquero).put("articuloOnline", true)
                .put("categorias", new JSONArray().put(hijaId)));
        Backend.crear("Lastminute", Backend.oferta(cinturon).put("articuloOnline", true)
                .put("categorias", new JSONArray().put(padreId)));

        MainActivity main = arrancar();
        Ui.waitUntil("shop categories", () -> Singleton.getInstance().showCategoriasTienda);
        ListView lista = (ListView) menu(main, main.getString(R.string.TIENDA)).getView().findViewById(R.id.dynamicList);
        tocar(lista, padre);

        CategoriasActivity sub = Robolectric.buildActivity(CategoriasActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListView subLista = (ListView) sub.findViewById(R.id.dynamicList);
        Ui.waitUntil("the sub-category", () -> posicion(subLista, hija) >= 0 && filas(subLista, R.id.textView131).size() == 1);
        // The parent's own articles, shop ones included, make the "(N)" row.
        assertEquals("(1)", filas(subLista, R.id.textView131).get(0));
        assertEquals(2, subLista.getAdapter().getCount());

        tocar(subLista, hija);
        Intent items = shadowOf(sub).getNextStartedActivity();
        assertTrue(items.getBooleanExtra("tienda", false));
        lista(items, vaquero);
    }

    @Test
    public void usersSeeOnlyLiveOffersAndLocalAdminsSeeAll() throws Exception {
        String cat = Backend.crear("Categoria", new JSONObject().put("title_es", Backend.unico("Cat"))
                .put("tienda", false).put("isSubcategory", false));
        JSONArray en = new JSONArray().put(cat);
        String viva = Backend.unico("Viva");
        String oculta = Backend.unico("Oculta");
        String caducada = Backend.unico("Caducada");
        String futura = Backend.unico("Futura");
        String articulo = Backend.unico("Articulo");
        Backend.crear("Lastminute", Backend.oferta(viva).put("categorias", en));
        Backend.crear("Lastminute", Backend.oferta(oculta).put("categorias", en).put("ocultarpromo", true));
        Backend.crear("Lastminute", Backend.oferta(caducada).put("categorias", en).put("fechaFinal", Backend.fecha(-60000)));
        Backend.crear("Lastminute", Backend.oferta(futura).put("categorias", en).put("fechaVisible", Backend.fecha(3600000)));
        Backend.crear("Lastminute", Backend.oferta(articulo).put("categorias", en).put("articuloOnline", true));

        arrancar();
        ListView lista = lista(categoria(cat, false), viva);
        assertEquals(1, lista.getAdapter().getCount());

        Backend.entrar(new JSONObject().put("admin", true));
        arrancar();
        Ui.waitUntil("the admin flags", () -> Singleton.getInstance().localAdmin);
        ListView admin = lista(categoria(cat, false), oculta);
        assertEquals(4, admin.getAdapter().getCount());
        View fila = admin.getAdapter().getView(posicion(admin, oculta), null, admin);
        assertEquals(View.VISIBLE, fila.findViewById(R.id.relativeRenovar).getVisibility());
    }

    @Test
    public void shopArticlesHiddenFromTheShopOnlyForUsers() throws Exception {
        String cat = Backend.crear("Categoria", new JSONObject().put("title_es", Backend.unico("Cat"))
                .put("tienda", true).put("isSubcategory", false));
        String visible = Backend.unico("Visible");
        String retirado = Backend.unico("Retirado");
        Backend.crear("Lastminute", Backend.oferta(visible).put("articuloOnline", true).put("categorias", new JSONArray().put(cat)));
        Backend.crear("Lastminute", Backend.oferta(retirado).put("articuloOnline", true).put("ocultarTienda", true)
                .put("categorias", new JSONArray().put(cat)));
        Backend.crear("Lastminute", Backend.oferta(Backend.unico("Oferta")).put("categorias", new JSONArray().put(cat)));

        arrancar();
        assertEquals(1, lista(categoria(cat, true), visible).getAdapter().getCount());
        Backend.entrar(new JSONObject().put("admin", true));
        arrancar();
        Ui.waitUntil("the admin flags", () -> Singleton.getInstance().localAdmin);
        assertEquals(2, lista(categoria(cat, true), retirado).getAdapter().getCount());
    }

    @Test
    public void searchNarrowsTheListByTheNamesShown() throws Exception {
        String cat = Backend.crear("Categoria", new JSONObject().put("title_es", Backend.unico("Cat"))
                .put("tienda", false).put("isSubcategory", false));
        String corte = Backend.unico("Corte de pelo");
        String tinte = Backend.unico("Tinte");
        Backend.crear("Lastminute", Backend.oferta(corte).put("categorias", new JSONArray().put(cat)));
        // Titled in English too, and listed last: its row shows the English name.
        Backend.crear("Lastminute", Backend.oferta(tinte).put("nameoferta_en", "Dye " + tinte)
                .put("categorias", new JSONArray().put(cat)).put("fechaFinal", Backend.fecha(2 * 86400000)));

        arrancar();
        ListView lista = lista(categoria(cat, false), corte);
        Ui.waitUntil("both offers", () -> lista.getAdapter().getCount() == 2);
        assertEquals(1, posicion(lista, "Dye " + tinte));
        EditText buscar = (EditText) ((View) lista.getParent()).findViewById(R.id.editText77);
        buscar.setText("CORTE");
        Ui.waitUntil("the filtered list", () -> lista.getAdapter().getCount() == 1);
        assertEquals(0, posicion(lista, corte));
        buscar.setText("dye");
        Ui.waitUntil("the other offer", () -> posicion(lista, "Dye " + tinte) == 0);
        buscar.setText("");
        Ui.waitUntil("the whole list", () -> lista.getAdapter().getCount() == 2);
    }

    @Test
    public void linkOffersOpenTheBrowser() throws Exception {
        String cat = Backend.crear("Categoria", new JSONObject().put("title_es", Backend.unico("Cat"))
                .put("tienda", false).put("isSubcategory", false));
        String enlace = Backend.unico("Enlace");
        Backend.crear("Lastminute", Backend.oferta(enlace).put("categorias", new JSONArray().put(cat))
                .put("linkDirecto", true).put("link", "codeapp.example/promo"));

        arrancar();
        LastMinuteActivity lm = Robolectric.buildActivity(LastMinuteActivity.class, categoria(cat, false)).setup().get();
        ListView lista = (ListView) lm.findViewById(R.id.listViewItem);
        tocar(lista, enlace);
        Intent web = shadowOf(lm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://codeapp.example/promo", web.getDataString());
    }
}
