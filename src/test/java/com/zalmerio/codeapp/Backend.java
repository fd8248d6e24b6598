package com.zalmerio.codeapp;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The test's own rows on the Parse Server of settings.xml, written and read through REST with the
 * master key, and removed again by borrarTodo. Also starts each test with no user and the app's
 * process-wide state empty.
 */
final class Backend {

    private static final List<String> creados = new ArrayList<>();

    private Backend() {
    }

    /** No logged-in user, and Singleton and CartMenuModel as in a new process. */
    static void inicio() throws Exception {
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

    static String unico(String texto) {
        return texto + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A REST call with the master key; an HTTP error fails the test. */
    static JSONObject pedir(String metodo, String ruta, JSONObject cuerpo) {
        try {
            String base = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
            HttpURLConnection con = (HttpURLConnection) new URL(base + ruta).openConnection();
            con.setRequestMethod(metodo);
            con.setRequestProperty("X-Parse-Application-Id", "codeapp");
            con.setRequestProperty("X-Parse-Master-Key", "codeappMasterKey");
            con.setRequestProperty("Content-Type", "application/json");
            if (cuerpo != null) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int codigo = con.getResponseCode();
            try (Scanner s = new Scanner(codigo < 400 ? con.getInputStream() : con.getErrorStream(), "UTF-8")) {
                String texto = s.useDelimiter("\\A").hasNext() ? s.next() : "{}";
                if (codigo >= 400) {
                    throw new AssertionError(metodo + " " + ruta + ": " + codigo + " " + texto);
                }
                return new JSONObject(texto);
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates a row (removed by borrarTodo) and returns its objectId. */
    static String crear(String clase, JSONObject datos) throws Exception {
        String ruta = clase.equals("_User") ? "users" : "classes/" + clase;
        String id = pedir("POST", ruta, datos).getString("objectId");
        creados.add(ruta + "/" + id);
        return id;
    }

    /** A row the app created, removed by borrarTodo too. */
    static void anotar(String clase, String id) {
        creados.add("classes/" + clase + "/" + id);
    }

    static JSONObject leer(String clase, String id) {
        return pedir("GET", "classes/" + clase + "/" + id, null);
    }

    /** The rows of a class that match a where clause. */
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

    static void cambiar(String clase, String id, JSONObject datos) throws Exception {
        pedir("PUT", "classes/" + clase + "/" + id, datos);
    }

    static void borrarTodo() throws Exception {
        for (String ruta : creados) {
            try {
                pedir("DELETE", ruta, null);
            } catch (AssertionError yaBorrado) {
                // removed by the app itself
            }
        }
        creados.clear();
    }

    static JSONObject fecha(long desdeAhoraMs) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", iso.format(new Date(System.currentTimeMillis() + desdeAhoraMs)));
    }

    /** A visible offer of the plain Lastminute class: started an hour ago, ends in a day. */
    static JSONObject oferta(String nombre) throws Exception {
        return new JSONObject().put("nameoferta_es", nombre).put("ocultarpromo", false)
                .put("precioahora", 10).put("precioantes", 20)
                .put("fecha", fecha(-3600000)).put("fechaFinal", fecha(86400000));
    }

    /** Creates a user with these flags, logs in as them and waits for the session. */
    static String entrar(JSONObject flags) throws Exception {
        final String nombre = unico("usuario").replace(" ", "");
        crear("_User", flags.put("username", nombre).put("password", "clave123").put("email", nombre + "@codeapp.example"));
        final ParseUser[] sesion = new ParseUser[1];
        ParseUser.logInInBackground(nombre, "clave123", new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                sesion[0] = user;
            }
        });
        Ui.waitUntil("the login", () -> sesion[0] != null);
        return sesion[0].getObjectId();
    }
}
