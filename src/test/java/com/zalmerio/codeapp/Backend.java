package com.zalmerio.codeapp;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The test's own rows on the Parse Server of settings.xml, written and read through REST with the
 * master key. As a rule, each test starts with no user and the app's process-wide state empty, and
 * ends removing its rows and restoring what it changed.
 */
final class Backend extends ExternalResource {

    private static final List<String[]> alFinal = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        ParseUser.logOut();
        for (Class<?> c : new Class<?>[]{Singleton.class, CartMenuModel.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @Override
    protected void after() {
        for (int i = alFinal.size() - 1; i >= 0; i--) {
            String[] paso = alFinal.get(i);
            try {
                pedir(paso[0], paso[1], paso[2] == null ? null : new JSONObject(paso[2]));
            } catch (AssertionError | JSONException yaBorrado) {
                // removed by the app itself
            }
        }
        alFinal.clear();
    }

    static String unico(String texto) {
        return texto + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A REST call with the master key; an HTTP error fails the test. */
    static JSONObject pedir(String metodo, String ruta, JSONObject cuerpo) {
        return Ui.rest(metodo, ruta, cuerpo);
    }

    /** Creates a row, removed at the end, and returns its objectId. */
    static String crear(String clase, JSONObject datos) {
        String ruta = clase.equals("_User") ? "users" : "classes/" + clase;
        String id = pedir("POST", ruta, datos).optString("objectId");
        alFinal.add(new String[]{"DELETE", ruta + "/" + id, null});
        return id;
    }

    /** A row the app created, removed at the end too. */
    static void anotar(String clase, String id) {
        alFinal.add(new String[]{"DELETE", "classes/" + clase + "/" + id, null});
    }

    /** Changes a row until the end of the test, when antes is written back. */
    static void cambiar(String clase, String id, JSONObject datos, JSONObject antes) {
        pedir("PUT", "classes/" + clase + "/" + id, datos);
        alFinal.add(new String[]{"PUT", "classes/" + clase + "/" + id, antes.toString()});
    }

    static JSONObject leer(String clase, String id) {
        return pedir("GET", "classes/" + clase + "/" + id, null);
    }

    static JSONArray buscar(String clase, String campo, String valor) {
        try {
            String donde = URLEncoder.encode(new JSONObject().put(campo, valor).toString(), "UTF-8");
            return pedir("GET", "classes/" + clase + "?where=" + donde, null).getJSONArray("results");
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean existe(String clase, String id) {
        return buscar(clase, "objectId", id).length() > 0;
    }

    static JSONObject fecha(long desdeAhoraMs) throws JSONException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", iso.format(new Date(System.currentTimeMillis() + desdeAhoraMs)));
    }

    /** A category row (not a sub-category), with its title. */
    static String categoria(String titulo, boolean tienda) throws JSONException {
        return crear("Categoria", new JSONObject().put("title_es", titulo).put("tienda", tienda).put("isSubcategory", false));
    }

    /**
     * A live offer as the publishing wizard writes it (started an hour ago, ends in a day, 10 € instead
     * of 20 €), in these categories (none when cats is empty).
     */
    static JSONObject oferta(String nombre, String... cats) throws JSONException {
        JSONObject o = new JSONObject().put("nameoferta_es", nombre).put("ocultarpromo", false)
                .put("cleantheme", false).put("articuloOnline", false).put("precioahora", 10).put("precioantes", 20)
                .put("fecha", fecha(-3600000)).put("fechaFinal", fecha(86400000));
        return cats.length == 0 ? o : o.put("categorias", new JSONArray(cats));
    }

    /** Creates a user with these flags and logs in as them. */
    static void entrar(JSONObject flags) throws Exception {
        String nombre = unico("usuario").replace(" ", "");
        crear("_User", flags.put("username", nombre).put("password", "clave123"));
        ParseUser.logIn(nombre, "clave123");
    }
}
