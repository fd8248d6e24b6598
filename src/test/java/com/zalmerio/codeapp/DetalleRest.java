package com.zalmerio.codeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

/**
 * What the establishment's tests do besides using the app: the backend's REST API with the master
 * key (data the app has no screen for), a fresh start per test, the home page and the drawer.
 */
final class DetalleRest {

    private DetalleRest() {
    }

    /** body: JSON text, or a PNG file's bytes. */
    static JSONObject call(String method, String path, Object body) {
        try {
            String base = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
            HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("X-Parse-Application-Id", "codeapp");
            con.setRequestProperty("X-Parse-Master-Key", "codeappMasterKey");
            con.setRequestProperty("Content-Type", body instanceof byte[] ? "image/png" : "application/json");
            if (body != null) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8"));
                }
            }
            boolean ok = con.getResponseCode() < 400;
            String text = new Scanner(ok ? con.getInputStream() : con.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
            if (!ok) {
                throw new AssertionError(method + " " + path + ": " + text);
            }
            return new JSONObject(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String create(String cls, String json) {
        return call("POST", "classes/" + cls, json).optString("objectId");
    }

    static JSONObject get(String cls, String id) {
        return call("GET", "classes/" + cls + "/" + id, null);
    }

    /** The rows of path (a class or "sessions", "installations") matching the JSON constraint. */
    static JSONArray find(String path, String where) {
        return call("GET", path + "?where=" + Uri.encode(where), null).optJSONArray("results");
    }

    static void delete(String cls, String id) {
        call("DELETE", "classes/" + cls + "/" + id, null);
    }

    /** The establishment the home page shows: the first Cliente by orden. */
    static JSONObject cliente() {
        return call("GET", "classes/Cliente?order=orden&limit=1", null).optJSONArray("results").optJSONObject(0);
    }

    /** Sets fields of the shown establishment; the tests restore them. */
    static void setCliente(String json) {
        call("PUT", "classes/Cliente/" + cliente().optString("objectId"), json);
    }

    /** A new user, logged in, with the given fields set by the master key. */
    static ParseUser user(String json) throws Exception {
        ParseUser user = new ParseUser();
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        user.setUsername(name);
        user.setPassword("secreto1");
        user.setEmail(name + "@codeapp.example");
        user.signUp();
        if (json != null) {
            call("PUT", "users/" + user.getObjectId(), json);
            user.fetch();
        }
        return user;
    }

    /** Each test starts with no establishment, user or roles, as a fresh start of the app. */
    static void reset() throws Exception {
        Field instance = Singleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }
    }

    static <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static MainActivity launch(Intent intent) {
        MainActivity main = start(MainActivity.class, intent);
        Ui.waitUntil("the home page", () -> homeReady(main));
        return main;
    }

    static boolean homeReady(MainActivity main) {
        DetalleFragment f = main.detalleFragment;
        return f != null && f.map != null && f.map.getMarkers().size() > 0 && !f.progress.isShowing();
    }

    static View home(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** The picture as the app caches it after a download: a file of "imageDir". */
    static String cachedImage(int width, int height) throws Exception {
        String name = "test-" + UUID.randomUUID() + ".png";
        File dir = RuntimeEnvironment.getApplication().getDir("imageDir", Context.MODE_PRIVATE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(png(width, height));
        }
        return name;
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static int shownWidth(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        Ui.waitUntil("time to pass", () -> System.currentTimeMillis() > end);
    }

    static Intent nextStarted(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the drawer, as its button does, and taps the entry. */
    static <T> T open(MainActivity main, String entry) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.left_drawer), false);
        Ui.waitUntil("the drawer entry " + entry, () -> index(main, entry) >= 0);
        Fragment before = main.getFragmentManager().findFragmentById(R.id.content_frame);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, index(main, entry), 0);
        Ui.waitUntil("the page " + entry, () -> main.getFragmentManager().findFragmentById(R.id.content_frame) != before
                && home(main) != null);
        return (T) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static int index(MainActivity main, String entry) {
        for (int i = 0; i < main.dataList.size(); i++) {
            if (main.dataList.get(i).getItemName().equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            return (Button) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = button(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
