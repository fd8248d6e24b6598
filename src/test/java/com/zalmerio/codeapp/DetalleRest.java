/*
 * Test helpers for setting up what the app itself cannot: they edit backend objects and users
 * through REST paths passed to Ui, place PNG files where the app caches downloads, and build
 * simulated location fixes. The other helpers drive the app through Robolectric. They start
 * activities through the full lifecycle and treat the home page as ready once its map has a marker
 * and its progress dialog is closed. They also open pages by clicking the drawer list, and read
 * back the intents the activity started. The helpers keep no state of their own; what they change
 * lives in the backend, in files and in the Robolectric environment.
 */
package com.zalmerio.codeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * What the establishment's tests do besides using the app: the backend's REST API with the master
 * key (data the app has no screen for), a fresh start per test, the home page and the drawer.
 */
final class DetalleRest {

    private DetalleRest() {
    }

    static JSONObject get(String cls, String id) {
        // Builds the path classes/<cls>/<id> and passes null as the body.
        return Ui.rest("GET", "classes/" + cls + "/" + id, null);
    }

    /** A new user, logged in, with the given fields set by the master key. */
    static ParseUser user(String json) throws Exception {
        // The first eight hex digits of a random UUID give a name such as "u1f3a9c2d". The e-mail
        // is built from the same name, so both differ from test to test.
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        ParseUser user = Ui.signUp(name, "secreto1", name + "@codeapp.example");
        // With null only the sign-up happens. Otherwise the fields are written on the server, and
        // fetch() reloads the object so the local ParseUser carries them too.
        if (json != null) {
            Ui.rest("PUT", "users/" + user.getObjectId(), json);
            user.fetch();
        }
        return user;
    }

    static <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // on screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static MainActivity launch(Intent intent) {
        MainActivity main = start(MainActivity.class, intent);
        // Returns only after homeReady holds, so callers can read the home views straight away.
        Ui.waitUntil("the home page", () -> homeReady(main));
        return main;
    }

    static boolean homeReady(MainActivity main) {
        DetalleFragment f = main.detalleFragment;
        // The && order keeps each step from touching a fragment or map that is still null. Ready
        // means at least one marker on the map and the progress dialog closed.
        return f != null && f.map != null && f.map.getMarkers().size() > 0 && !f.progress.isShowing();
    }

    static View home(MainActivity main) {
        // content_frame holds whichever page the drawer last put there, not necessarily the home
        // fragment, and this returns that page's root view.
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** The picture as the app caches it after a download: a file of "imageDir". */
    static String cachedImage(int width, int height) throws Exception {
        // A random file name keeps each test's image apart in the shared directory. Only the name
        // is returned, because the tests write that name into the establishment's fields.
        String name = "test-" + UUID.randomUUID() + ".png";
        // getDir creates the private directory if it does not exist yet.
        File dir = RuntimeEnvironment.getApplication().getDir("imageDir", Context.MODE_PRIVATE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(png(width, height));
        }
        return name;
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is blank and only its size matters. The PNG format ignores the quality of
        // 100.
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
        // This assumes an ImageView holding a BitmapDrawable; anything else throws
        // ClassCastException. The width is that of the bitmap actually shown, so the home test
        // expects 60 from a file 90 wide.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    static void idle(long millis) {
        // This waits on wall-clock time, not on the Robolectric looper clock. The strict > means
        // at least millis + 1 ms must pass.
        long end = System.currentTimeMillis() + millis;
        Ui.waitUntil("time to pass", () -> System.currentTimeMillis() > end);
    }

    static Intent nextStarted(MainActivity main) {
        // Removes and returns the most recently started intent, or null when none are left, so
        // each call consumes one.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the drawer, as its button does, and taps the entry. */
    static <T> T open(MainActivity main, String entry) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.left_drawer), false);
        // The wait holds once Ui.drawerEntry gives a non-negative position for the entry.
        Ui.waitUntil("the drawer entry " + entry, () -> Ui.drawerEntry(main, entry) >= 0);
        // The current page is kept so the wait below can tell the new page from the old one.
        // Comparing by identity also catches a new instance of the same page.
        Fragment before = main.getFragmentManager().findFragmentById(R.id.content_frame);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, Ui.drawerEntry(main, entry), 0);
        Ui.waitUntil("the page " + entry, () -> main.getFragmentManager().findFragmentById(R.id.content_frame) != before
                && home(main) != null);
        // Unchecked cast: the caller's T must match the fragment the entry shows, or a
        // ClassCastException appears where the caller assigns the result.
        return (T) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
