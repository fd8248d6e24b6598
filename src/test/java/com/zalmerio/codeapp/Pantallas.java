package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Moving through the app's screens as a user, and the backend's rows a test sets up. */
final class Pantallas {

    /** A fresh process: no Singleton state and nobody logged in. */
    static void procesoNuevo() throws Exception {
        Field instance = Singleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ParseUser.logOut();
    }

    /** Parse Server's REST API with the master key (rows the app has no screen for). */
    static JSONObject rest(String method, String path, String body) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "codeapp");
        c.setRequestProperty("X-Parse-Master-Key", "codeappMasterKey");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        int code = c.getResponseCode();
        String text = new Scanner(code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
        if (code >= 400) {
            throw new AssertionError(method + " " + path + ": " + text);
        }
        return new JSONObject(text);
    }

    static String crear(String clase, String json) throws Exception {
        return rest("POST", "classes/" + clase, json).getString("objectId");
    }

    /** The rows of a class that match a where clause (JSON). */
    static JSONArray buscar(String clase, String where) throws Exception {
        return rest("GET", "classes/" + clase + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    static void borrar(String clase, String... ids) throws Exception {
        for (String id : ids) {
            rest("DELETE", "classes/" + clase + "/" + id, null);
        }
    }

    /** Deletes the rows of a class that match a where clause (JSON). */
    static void borrarDonde(String clase, String where) throws Exception {
        JSONArray rows = buscar(clase, where);
        for (int i = 0; i < rows.length(); i++) {
            borrar(clase, rows.getJSONObject(i).getString("objectId"));
        }
    }

    /** The establishment's row, whose switches a test sets and puts back. */
    static JSONObject cliente() throws Exception {
        return rest("GET", "classes/Cliente?order=orden&limit=1", null).getJSONArray("results").getJSONObject(0);
    }

    static void cambiarCliente(String json) throws Exception {
        rest("PUT", "classes/Cliente/" + cliente().getString("objectId"), json);
    }

    /** Takes those fields of the establishment back to how they were (absent ones removed). */
    static void restaurarCliente(JSONObject antes, String... campos) throws Exception {
        JSONObject cambios = new JSONObject();
        for (String campo : campos) {
            cambios.put(campo, antes.has(campo) ? antes.get(campo) : new JSONObject().put("__op", "Delete"));
        }
        cambiarCliente(cambios.toString());
    }

    /** Signs up and logs in a new user; with admin, the establishment's superadmin. */
    static ParseUser usuario(boolean admin) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("u" + System.nanoTime() + "@test.example");
        user.setEmail(user.getUsername());
        user.setPassword("secreto1");
        user.put("name", "Prueba");
        user.put("surname", "Usuario");
        user.put("admin", admin);
        user.signUp();
        return user;
    }

    /** The launcher, once the home page shows the establishment. */
    static MainActivity lanzar() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitUntil("the home page", () -> AppLauncher.homePage(main) != null
                && Ui.hasText(AppLauncher.homePage(main), R.id.txtTitulo));
        return main;
    }

    /** Taps the drawer entry with that title. */
    static void menu(MainActivity main, String titulo) {
        int i = 0;
        while (!main.dataList.get(i).getItemName().equals(titulo)) {
            i++;
        }
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the last one started, created as Android would. */
    static <T extends Activity> T abrir(Activity desde, Class<T> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertNotNull("no screen started after " + desde.getClass().getSimpleName(), intent);
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    static View vista(Activity a) {
        return a.getWindow().getDecorView();
    }

    static void escribir(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    /** Taps the view that shows that text. */
    static void pulsar(View raiz, String texto) {
        View v = buscarTexto(raiz, texto);
        assertNotNull("no \"" + texto + "\" on screen", v);
        v.performClick();
    }

    private static View buscarTexto(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = buscarTexto(((ViewGroup) v).getChildAt(i), texto);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text a list's (or grid's) rows show in that view, row by row. */
    static List<String> filas(AbsListView lista, int id) {
        List<String> textos = new ArrayList<>();
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            textos.add(Ui.text(adapter.getView(i, null, lista), id));
        }
        return textos;
    }
}
