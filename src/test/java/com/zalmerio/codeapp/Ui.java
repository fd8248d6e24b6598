package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: running the main looper while the app talks to the Parse Server, the
 * screens' views, a fresh start of the app, and the backend's REST API with the master key.
 */
final class Ui {

    private Ui() {
    }

    static void waitUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    static boolean hasText(View root, int id) {
        String t = text(root, id);
        return t != null && !t.isEmpty();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The first view of that type (depth first) showing exactly this text, or null. */
    static <T extends TextView> T find(View v, String text, Class<T> type) {
        if (type.isInstance(v) && text.equals(((TextView) v).getText().toString())) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), text, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view showing exactly this text, then runs what the click posted. */
    static void click(View root, String text) {
        View v = find(root, text, TextView.class);
        assertNotNull("no view shows \"" + text + "\"", v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    /** Builds the activity that from started last, after checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The position of the drawer entry with that title, or -1. */
    static int drawerEntry(MainActivity main, String title) {
        for (int i = 0; i < main.dataList.size(); i++) {
            if (main.dataList.get(i).getItemName().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the drawer entry with that title. */
    static void tapDrawerEntry(MainActivity main, String title) {
        int i = drawerEntry(main, title);
        if (i < 0) {
            throw new AssertionError("no drawer entry " + title + " in " + main.dataList);
        }
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As a fresh process: a new Singleton, with none of the state other tests left in it. */
    static void newSingleton() throws Exception {
        Field instance = Singleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A fresh process: no Singleton state and nobody logged in. */
    static void freshProcess() throws Exception {
        newSingleton();
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }
    }

    /** The launcher, once the home page shows the establishment. */
    static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the home page", () -> AppLauncher.homePage(main) != null
                && hasText(AppLauncher.homePage(main), R.id.txtTitulo));
        return main;
    }

    /** Signs up a new user with those fields (name, value, ...); the user is then logged in. */
    static ParseUser signUp(String username, String password, String email, Object... fields) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(password);
        if (email != null) {
            user.setEmail(email);
        }
        for (int i = 0; i < fields.length; i += 2) {
            user.put((String) fields[i], fields[i + 1]);
        }
        user.signUp();
        return user;
    }

    /**
     * Parse Server's REST API with the master key (rows the app has no screen for); an HTTP error
     * fails the test. body: JSON text, or a PNG file's bytes.
     */
    static JSONObject rest(String method, String path, Object body) {
        return call(method, path, body, true);
    }

    /** A GET whose error answer is returned, not failed on: for conditions polled by waitUntil. */
    static JSONObject restQuietly(String path) {
        return call("GET", path, null, false);
    }

    private static JSONObject call(String method, String path, Object body, boolean failOnError) {
        try {
            String base = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", "codeapp");
            c.setRequestProperty("X-Parse-Master-Key", "codeappMasterKey");
            c.setRequestProperty("Content-Type", body instanceof byte[] ? "image/png" : "application/json");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            boolean ok = c.getResponseCode() < 400;
            String text = new Scanner(ok ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
            if (!ok && failOnError) {
                throw new AssertionError(method + " " + path + ": " + text);
            }
            return new JSONObject(text);
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A new row of that class; returns its objectId. */
    static String create(String cls, String json) {
        return rest("POST", "classes/" + cls, json).optString("objectId");
    }

    /** The rows of path (a class as "classes/X", or "sessions", "installations") matching the JSON constraint. */
    static JSONArray rows(String path, String where) {
        try {
            return rest("GET", path + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void delete(String cls, String... ids) {
        for (String id : ids) {
            rest("DELETE", "classes/" + cls + "/" + id, null);
        }
    }

    /** Deletes the rows of a class that match a where clause (JSON). */
    static void deleteWhere(String cls, String where) {
        JSONArray found = rows("classes/" + cls, where);
        for (int i = 0; i < found.length(); i++) {
            delete(cls, found.optJSONObject(i).optString("objectId"));
        }
    }

    /** The establishment the home page shows: the first Cliente by orden. */
    static JSONObject cliente() {
        return rest("GET", "classes/Cliente?order=orden&limit=1", null).optJSONArray("results").optJSONObject(0);
    }

    /** Sets fields of the shown establishment with the master key; the tests restore them. */
    static void setCliente(String json) {
        rest("PUT", "classes/Cliente/" + cliente().optString("objectId"), json);
    }
}
