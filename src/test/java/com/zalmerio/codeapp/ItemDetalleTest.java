/*
 * Robolectric tests of the offer detail screens, with a Backend rule on every test and objects
 * named through Backend.unico. Offers and categories are created on the backend, then
 * CatalogoTest.arrancar starts the catalogue. abrir opens a category's list, taps the offer, and
 * builds the detail activity from the intent the list started. Each test reads the detail's texts
 * and checks what the button leaves behind: the item to book in Singleton, the cart lines in
 * Singleton.arrCarrito, or the total in CartMenuModel.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;

/** An offer's detail from a list or a push, its options, and what it adds to the cart or books. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetalleTest {

    @Rule
    public Backend backend = new Backend();

    /** Turns the establishment's cart on (the app has no screen for it) until the test ends. */
    static void conCarro() throws Exception {
        // The record first in orden is read now, so its current carroCompra, or a Delete operation
        // when it has none, can be handed to Backend.cambiar as the value to put back.
        JSONObject cliente = Backend.pedir("GET", "classes/Cliente?order=orden&limit=1", null).getJSONArray("results").getJSONObject(0);
        Backend.cambiar("Cliente", cliente.getString("objectId"), new JSONObject().put("carroCompra",
                new JSONObject().put("carroActivado", true)), new JSONObject().put("carroCompra",
                cliente.has("carroCompra") ? cliente.get("carroCompra") : new JSONObject().put("__op", "Delete")));
    }

    /** Taps the offer in its category's list and opens the detail screen the list starts. */
    static <T extends ItemDetalle> T abrir(Class<T> pantalla, String cat, boolean tienda, String nombre) {
        LastMinuteActivity lm = Robolectric.buildActivity(LastMinuteActivity.class, CatalogoTest.categoria(cat, tienda)).setup().get();
        CatalogoTest.tocar((ListView) lm.findViewById(R.id.listViewItem), nombre);
        // Request code 333 is the list's detail request. The detail activity is built by hand from
        // its intent, because Robolectric does not launch it.
        ShadowActivity.IntentForResult detalle = shadowOf(lm).getNextStartedActivityForResult();
        assertEquals(333, detalle.requestCode);
        T activity = Robolectric.buildActivity(pantalla, detalle.intent).setup().get();
        // The wait ends once the title shows the offer's name.
        Ui.waitUntil("the detail of " + nombre, () -> nombre.equals(texto(activity, R.id.tituloDetalle)));
        return activity;
    }

    static String texto(ItemDetalle detalle, int id) {
        return Ui.text(detalle.getWindow().getDecorView(), id);
    }

    @Test
    public void offerDetailStartsTheBookingWithTheOffer() throws Exception {
        String cat = Backend.categoria(Backend.unico("Cat"), false);
        String corte = Backend.unico("Corte");
        Backend.crear("Lastminute", Backend.oferta(corte, cat).put("descripcion_es", "Corte y peinado").put("condiciones_es", "Solo martes"));

        CatalogoTest.arrancar();
        ItemDetalle detalle = abrir(ItemDetalle.class, cat, false, corte);
        assertEquals("Corte y peinado", texto(detalle, R.id.descripcionDetalle));
        assertEquals("Solo martes", texto(detalle, R.id.condicionesDetalle));
        // The offer built by Backend.oferta is expected to show 10,00 €, with a decimal comma and
        // the euro sign.
        assertEquals("10,00 €", texto(detalle, R.id.precioDetalle));
        assertEquals(detalle.getString(R.string.RESERVAR), texto(detalle, R.id.botonDetalle));

        // Without a session the booking asks for a login first.
        detalle.findViewById(R.id.botonDetalle).performClick();
        assertEquals(LoginMenuActivity.class.getName(), shadowOf(detalle).getNextStartedActivity().getComponent().getClassName());
        // Nothing may be stored for booking while the login is pending.
        assertNull(Singleton.getInstance().objToReservar);

        Backend.entrar(new JSONObject());
        detalle.findViewById(R.id.botonDetalle).performClick();
        assertEquals(ProfesionalesListView.class.getName(), shadowOf(detalle).getNextStartedActivity().getComponent().getClassName());
        // After the login, the same button must store the very detail object, checked by identity,
        // as the one to book.
        assertSame(Singleton.getInstance().objDetalle, Singleton.getInstance().objToReservar);
    }

    @Test
    public void pushOpensTheOfferById() throws Exception {
        String nombre = Backend.unico("Aviso");
        String id = Backend.crear("Lastminute", Backend.oferta(nombre).put("descripcion_es", "Solo hoy"));

        // The push's extras are strings, an id and an orden of "0". The detail is built straight
        // from them, without going through the list.
        Intent push = new Intent().putExtra("objectId", id).putExtra("orden", "0");
        ItemDetalle detalle = Robolectric.buildActivity(ItemDetalle.class, push).setup().get();
        Ui.waitUntil("the offer", () -> nombre.equals(texto(detalle, R.id.tituloDetalle)));
        assertEquals("Solo hoy", texto(detalle, R.id.descripcionDetalle));
    }

    @Test
    public void shopOptionsGoToTheCartAndSameChoicesMerge() throws Exception {
        conCarro();
        String cat = Backend.categoria(Backend.unico("Cat"), true);
        // queso costs 1.5. In Extras, bacon's lmNewPrice of 2 is what the later cart total counts.
        String queso = Backend.crear("Lastminute", Backend.oferta(Backend.unico("Queso")).put("precioahora", 1.5));
        String bacon = Backend.crear("Lastminute", Backend.oferta(Backend.unico("Bacon")));
        JSONObject extras = new JSONObject().put("title_es", "Extras").put("mostrarPrecios", true).put("items", new JSONArray()
                .put(new JSONObject().put("lmID", queso).put("lmIMG", 0))
                .put(new JSONObject().put("lmID", bacon).put("lmIMG", 0).put("lmNewPrice", 2)));
        // The second sauce has no name, so its letter cell stays blank.
        String sinNombre = Backend.crear("Lastminute", Backend.oferta(""));
        JSONObject salsa = new JSONObject().put("title_es", "Salsa").put("items", new JSONArray()
                .put(new JSONObject().put("lmID", bacon).put("lmIMG", 1)).put(new JSONObject().put("lmID", sinNombre).put("lmIMG", 1)));
        // pan is a deep copy of salsa made through a JSON round trip, so renaming it leaves
        // salsa's title unchanged.
        JSONObject pan = new JSONObject(salsa.toString()).put("title_es", "Pan");
        String burger = Backend.unico("Burger");
        Backend.crear("Lastminute", Backend.oferta(burger, cat).put("articuloOnline", true)
                .put("atributos", new JSONArray().put(extras).put(salsa).put(pan)));

        CatalogoTest.arrancar();
        // The first two passes pick queso and bacon in Extras plus the first sauce and bread; the
        // third picks queso alone. Identical choices are expected to merge into one cart line.
        for (int vez = 1; vez <= 3; vez++) {
            DetalleTiendaActivity detalle = abrir(DetalleTiendaActivity.class, cat, true, burger);
            ListView grupos = (ListView) detalle.findViewById(R.id.listAtributos);
            elegir(grupos, 0, 0);
            // The first picked option's cell is expected to show 1.
            assertEquals("1", Ui.text(celda(grupos, 0, 0), R.id.textView258));
            if (vez < 3) {
                elegir(grupos, 0, 1);
                elegir(grupos, 1, 0);
                elegir(grupos, 2, 0);
            }
            assertEquals(detalle.getString(R.string.ANADIR_CARRITO), texto(detalle, R.id.botonDetalle));
            detalle.findViewById(R.id.botonDetalle).performClick();
        }

        // Twice queso + bacon (2,00) + the free sauce and bread, merged; once queso alone. Each
        // group's row, also one reused while scrolling, shows and picks its own options.
        ArrayList<HashMap<String, Object>> carrito = Singleton.getInstance().arrCarrito;
        assertEquals(2, carrito.size());
        assertEquals(2, carrito.get(0).get("count"));
        assertEquals(3.5, (double) carrito.get(0).get("priceExtra"), 0.001);
        assertEquals(4, ((ArrayList) carrito.get(0).get("items")).size());
        assertEquals(1, carrito.get(1).get("count"));
        assertEquals(1.5, (double) carrito.get(1).get("priceExtra"), 0.001);
        assertEquals(2 * 13.5 + 11.5, CartMenuModel.getInstance().precioTotal, 0.001);
    }

    /** Scrolls to a group and taps an option once it has loaded, until its border turns orange. */
    static void elegir(ListView grupos, int grupo, int opcion) {
        // setSelection brings the group's row into view; without it the row may not be a child and
        // celda would return null.
        grupos.setSelection(grupo);
        // The option is tapped only once its cell exists and textView257 has text.
        Ui.waitUntil("the option " + grupo + "/" + opcion, () -> celda(grupos, grupo, opcion) != null
                && Ui.hasText(celda(grupos, grupo, opcion), R.id.textView257));
        celda(grupos, grupo, opcion).performClick();
        // The cell is looked up again instead of kept, because scrolling can recycle rows. The
        // choice counts once the border drawable comes from bg_orange_empty.
        Ui.waitUntil("the choice", () -> celda(grupos, grupo, opcion) != null && shadowOf(((ImageView) celda(grupos, grupo, opcion)
                .findViewById(R.id.imageView225)).getDrawable()).getCreatedFromResId() == R.drawable.bg_orange_empty);
    }

    static View celda(ListView grupos, int grupo, int opcion) {
        // ListView children are only the visible rows, so the group's position is shifted by the
        // first visible one. A group off screen gives null from getChildAt.
        View fila = grupos.getChildAt(grupo - grupos.getFirstVisiblePosition());
        RecyclerView.ViewHolder holder = fila == null ? null
                : ((RecyclerView) fila.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(opcion);
        return holder == null ? null : holder.itemView;
    }

    @Test
    public void shopArticleWithoutOptionsGoesToTheCart() throws Exception {
        conCarro();
        String cat = Backend.categoria(Backend.unico("Cat"), true);
        String taza = Backend.unico("Taza");
        Backend.crear("Lastminute", Backend.oferta(taza, cat).put("articuloOnline", true));

        CatalogoTest.arrancar();
        // An article with no options uses the plain ItemDetalle screen, and its button adds to the
        // cart directly.
        abrir(ItemDetalle.class, cat, true, taza).findViewById(R.id.botonDetalle).performClick();
        assertEquals(1, Singleton.getInstance().arrCarrito.size());
        // The cart line holds the detail object itself, and the total equals the single article's
        // price of 10.
        assertSame(Singleton.getInstance().objDetalle, Singleton.getInstance().arrCarrito.get(0).get("obj"));
        assertEquals(10, CartMenuModel.getInstance().precioTotal, 0.001);
    }
}
