/*
 * Robolectric tests of the establishment's home page, each preceded by Ui.freshProcess. Some tests
 * edit the establishment's record through Ui.setCliente and put values back in finally; others
 * create temporary Cliente objects or users on the backend. Each then launches MainActivity,
 * mostly through launch(), and drives it with clicks, dialogs, permission results and simulated
 * locations. The checks cover views, the intents the activity started, and what the backend
 * stored.
 */
package com.zalmerio.codeapp;

import static com.zalmerio.codeapp.DetalleRest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The establishment's home page (DetalleFragment, drawer entry 1). */
@RunWith(RobolectricTestRunner.class)
public class DetalleTest {

    @Before
    public void setUp() throws Exception {
        Ui.freshProcess();
    }

    @Test
    public void homePageShowsTheEstablishment() throws Exception {
        // The record is read before any change, so the expected texts come from its stored values
        // rather than fixed strings.
        JSONObject c = Ui.cliente();
        // Only the images field is set, to one cached file name. The finally block removes the
        // field with a Delete operation, even when an assertion fails.
        Ui.setCliente("{\"imagenes\":[\"" + cachedImage(90, 60) + "\"]}");
        try {
            MainActivity main = launch(null);
            View home = home(main);
            assertEquals(c.getString("name"), Ui.text(home, R.id.txtTitulo));
            assertEquals(c.getString("desc_en"), Ui.text(home, R.id.txtDesc));
            assertEquals(c.getString("horario1_en") + "\n" + c.getString("horario2_en"), Ui.text(home, R.id.textView182));
            assertEquals(c.getString("link"), Ui.text(home, R.id.txtLink));
            // No banner is set here, so the banner image is expected GONE while the title and
            // description show.
            assertEquals(View.GONE, home.findViewById(R.id.imageView172).getVisibility());
            // The 90×60 file is expected at a shown bitmap width of 60.
            assertEquals(60, shownWidth(home.findViewById(R.id.imageView4)));

            // The first marker must carry the record's latitude and name, and the camera must sit
            // at exactly zoom 12.
            Marker marker = main.detalleFragment.map.getMarkers().get(0);
            assertEquals(c.getJSONObject("location").getDouble("latitude"), marker.getPosition().latitude, 0);
            assertEquals(c.getString("name"), marker.getTitle());
            assertEquals(12, main.detalleFragment.map.getCameraPosition().zoom, 0);

            // Bookings on: the Reservar block with its label; with no user it starts the login.
            assertEquals(View.VISIBLE, home.findViewById(R.id.linearLayout5).getVisibility());
            // linearLayout holds the call and share buttons. With bookings on it is INVISIBLE,
            // which keeps its space, not GONE.
            assertEquals(View.INVISIBLE, home.findViewById(R.id.linearLayout).getVisibility());
            assertEquals(c.getString("textReservarDetalle_en"), Ui.text(home, R.id.textView129));
            ((View) home.findViewById(R.id.textView129).getParent()).performClick();
            // The login intent must also carry terminate=true.
            Intent login = nextStarted(main);
            assertEquals(LoginMenuActivity.class.getName(), login.getComponent().getClassName());
            assertTrue(login.getBooleanExtra("terminate", false));

            // Not an admin: the long press opens no card editor.
            home.findViewById(R.id.button).performLongClick();
            // The login intent was already consumed above, so null here means the long press
            // started nothing.
            assertNull(nextStarted(main));
        } finally {
            Ui.setCliente("{\"imagenes\":{\"__op\":\"Delete\"}}");
        }
    }

    @Test
    public void theBannerReplacesTitleAndDescription() throws Exception {
        // The banner needs bannerOn true beside it. The finally block deletes the banner and sets
        // the flag back to false.
        Ui.setCliente("{\"banner\":\"" + cachedImage(300, 90) + "\",\"bannerOn\":true}");
        try {
            View home = home(launch(null));
            // The 300×90 file is expected at a shown bitmap width of 200.
            assertEquals(200, shownWidth(home.findViewById(R.id.imageView172)));
            assertEquals(View.GONE, home.findViewById(R.id.txtTitulo).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.txtDesc).getVisibility());
        } finally {
            Ui.setCliente("{\"banner\":{\"__op\":\"Delete\"},\"bannerOn\":false}");
        }
    }

    @Test
    public void anInactiveEstablishmentKeepsTheLoadingDialog() {
        // A temporary inactive Cliente with orden 900 is created instead of editing the shared
        // record. Its id is kept for the delete in finally.
        String inactivo = Ui.create("Cliente", "{\"inactivo\":true,\"orden\":900,\"name\":\"Inactivo\"}");
        try {
            // launch() is not used here: it waits for homeReady, which needs the progress dialog
            // closed and so would never hold in this case.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Ui.waitUntil("the home page", () -> main.detalleFragment != null);
            // Three seconds of wall-clock time pass, and the dialog must still be showing with the
            // title still empty.
            idle(3000);
            assertTrue(main.detalleFragment.progress.isShowing());
            assertEquals("", Ui.text(home(main), R.id.txtTitulo));
        } finally {
            Ui.delete("Cliente", inactivo);
        }
    }

    @Test
    public void anExpiredSessionLogsOutAndLoadsTheHomePageOnce() throws Exception {
        ParseUser user = user("{\"surname\":\"Prueba\"}");
        // The session is found through its token and deleted on the server, so the local user
        // keeps a token the backend no longer has.
        JSONObject session = Ui.rows("sessions", "{\"sessionToken\":\"" + user.getSessionToken() + "\"}").getJSONObject(0);
        Ui.rest("DELETE", "sessions/" + session.getString("objectId"), null);

        // Opened from a push: the offer's detail opens after the home page has loaded, once.
        MainActivity main = launch(new Intent().putExtra("objectId", "oferta1"));
        // After two seconds no user may be logged in. The most recent start must be the offer
        // detail, and nothing may remain before it, which shows the detail opened once.
        idle(2000);
        assertNull(ParseUser.getCurrentUser());
        assertEquals(ItemDetalle.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(nextStarted(main));
    }

    @Test
    public void aUserWithNoSurnameCompletesTheProfile() throws Exception {
        // No fields are set through REST, so the account has no surname.
        ParseUser user = user(null);
        MainActivity main = launch(null);
        // The latest dialog is taken to be the profile form; the POPUP_TEXT1 text identifies it.
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.POPUP_TEXT1), Ui.text(form.findViewById(android.R.id.content), R.id.textView188));

        // No name: the form stays.
        form.findViewById(R.id.button53).performClick();
        assertTrue(form.isShowing());

        ((EditText) form.findViewById(R.id.editText63)).setText("Ana María López");
        // Tapping the birthday field opens a DatePickerDialog, which becomes the latest dialog.
        form.findViewById(R.id.editText65).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in DatePickerDialog, so (1990, 2, 5) is 5 March 1990, expected
        // back as 05/03/1990.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs whatever the picker's button posted before the form is
        // submitted.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.button53).performClick();
        assertFalse(form.isShowing());

        // The full name is expected to be split at the first space: "A B C" gives name "A" and
        // surname " B C", leading space included.
        Ui.waitUntil("the saved profile", () -> "Ana".equals(Ui.rest("GET", "users/" + user.getObjectId(), null).optString("name")));
        JSONObject saved = Ui.rest("GET", "users/" + user.getObjectId(), null);
        assertEquals(" María López", saved.getString("surname"));
        assertEquals("05/03/1990", saved.getString("birthday"));
        // After the save the username must equal the e-mail, not the random name the user signed
        // up with.
        assertEquals(user.getEmail(), saved.getString("username"));
    }

    @Test
    public void callAndShareStartTheirIntents() throws Exception {
        JSONObject c = Ui.cliente();
        // Bookings are switched off so the call and share buttons show. finally sets
        // gestordereservas back to true, not to the value read before.
        Ui.setCliente("{\"gestordereservas\":false}");
        try {
            MainActivity main = launch(null);
            // The children are addressed by index: 0 is the call, 1 and 2 are the two shares, 3 is
            // mail. The asserts below depend on that layout order.
            ViewGroup buttons = (ViewGroup) home(main).findViewById(R.id.linearLayout);
            assertEquals(View.VISIBLE, buttons.getVisibility());

            // Call: confirmed, then the permission is asked for and the call starts once granted.
            buttons.getChildAt(0).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("¿Está seguro que quiere llamar a " + c.getString("telefono") + "?", shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Request code 122 marks the call permission. Robolectric does not answer permission
            // requests, so the test grants the permission and calls onRequestPermissionsResult
            // itself.
            assertEquals(122, shadowOf(main).getLastRequestedPermission().requestCode);
            // This drops the permission screen's intent recorded by the request, so the next
            // nextStarted returns the call.
            nextStarted(main);
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
            main.onRequestPermissionsResult(122, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the grant, the newest confirm dialog is accepted and the looper drained, which
            // lets ACTION_CALL start.
            shadowOf(Looper.getMainLooper()).idle();
            Intent call = nextStarted(main);
            assertEquals(Intent.ACTION_CALL, call.getAction());
            // The number goes after tel: exactly as stored.
            assertEquals("tel:" + c.getString("telefono"), call.getDataString());

            // Facebook with no app to share to: a toast.
            buttons.getChildAt(2).performClick();
            // No resolve info is registered yet, so the share finds no app and shows the
            // NO_FACE_APP toast. The registrations below change what the same buttons do.
            assertEquals(main.getString(R.string.NO_FACE_APP), ShadowToast.getTextOfLatestToast());

            // The registered intent is built the way the first share button is expected to build
            // it: the TWITTER_SHARE text URL-encoded as UTF-8, plus a fixed, already encoded url
            // parameter.
            Intent tweet = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
                    + URLEncoder.encode(main.getString(R.string.TWITTER_SHARE), "UTF-8") + "&url=https%3A%2F%2Fwww.google.com%2F"));
            app(main, tweet, "com.twitter.android", "com.twitter.android.Composer");
            // One ACTION_SEND text/plain intent is registered for two apps, so both resolve for
            // the same query. The asserts below check which component each button picks.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
            app(main, send, "com.facebook.katana", "com.facebook.katana.Share");
            app(main, send, "com.google.android.gm", "com.google.android.gm.Compose");

            buttons.getChildAt(1).performClick();
            Intent twitter = nextStarted(main);
            // Button 1 must open the same URI restricted to the registered package.
            assertEquals(tweet.getData(), twitter.getData());
            assertEquals("com.twitter.android", twitter.getPackage());

            buttons.getChildAt(2).performClick();
            Intent facebook = nextStarted(main);
            assertEquals("com.facebook.katana.Share", facebook.getComponent().getClassName());
            // The share text ends with a store link built from this app's package name.
            assertEquals("Descárgate la app gratis! https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                    facebook.getStringExtra(Intent.EXTRA_TEXT));

            buttons.getChildAt(3).performClick();
            Intent mail = nextStarted(main);
            assertEquals("com.google.android.gm.Compose", mail.getComponent().getClassName());
            // The stored e-mail must be the first recipient.
            assertEquals(c.getString("email"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        } finally {
            Ui.setCliente("{\"gestordereservas\":true}");
        }
    }

    /** An installed app that handles the intent. */
    static void app(MainActivity main, Intent intent, String pkg, String name) {
        // A minimal installed activity: the package name goes on the ActivityInfo and on its
        // ApplicationInfo, and name is the class the started intent is expected to target.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void directionsFromTheMarkerByGpsOrByTheNetwork() {
        MainActivity main = launch(null);
        GoogleMap map = main.detalleFragment.map;
        // The first tap on the info window only asks for location permission, with request code
        // 123; no route opens yet.
        map.performInfoWindowClick(map.getMarkers().get(0));
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The map is read again after this wait, because the page may have been rebuilt after the
        // grant.
        Ui.waitUntil("the home page again", () -> homeReady(main));
        LocationManager locations = main.getSystemService(LocationManager.class);
        // The network provider is enabled ahead of time for the fallback cases below.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // GPS answers.
        map = main.detalleFragment.map;
        map.performInfoWindowClick(map.getMarkers().get(0));
        shadowOf(locations).simulateLocation(location(LocationManager.GPS_PROVIDER, 40.42, -3.7));
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are printed with six decimals, for example 40.42 becomes 40.420000. The
        // start is the simulated fix and the destination the establishment's position.
        assertEquals(Arrays.asList("http://maps.google.com/maps?saddr=40.420000,-3.700000&daddr=40.416800,-3.703800"), routes(main));

        // GPS is silent for 10 s; the network answers, and the route opens once.
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        Ui.waitUntil("the home page again", () -> homeReady(main));
        map = main.detalleFragment.map;
        map.performInfoWindowClick(map.getMarkers().get(0));
        // 11 s of looper time, just past the wait, still must open no route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, routes(main).size());
        shadowOf(locations).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 40.43, -3.69));
        // Within 6 s more the network fix must be used. A list of one element shows the route
        // opened once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("http://maps.google.com/maps?saddr=40.430000,-3.690000&daddr=40.416800,-3.703800"), routes(main));

        // A second tap on the same page after a fix: GPS silent again, the network answers.
        map.performInfoWindowClick(map.getMarkers().get(0));
        // The page and map are the same as before, yet the route must carry the new network fix,
        // not the one from the previous tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        shadowOf(locations).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 40.44, -3.68));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("http://maps.google.com/maps?saddr=40.440000,-3.680000&daddr=40.416800,-3.703800"), routes(main));
    }

    /** The routes opened since the last call, oldest first (the permission screens left out). */
    static List<String> routes(MainActivity main) {
        List<String> routes = new ArrayList<>();
        // nextStarted returns the newest intent first, so each route is inserted at index 0 to end
        // up oldest first. The loop empties the list, so the next call sees only new starts.
        for (Intent i = nextStarted(main); i != null; i = nextStarted(main)) {
            // Only ACTION_VIEW intents count as routes; permission screens and other intents are
            // dropped.
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                routes.add(0, i.getDataString());
            }
        }
        return routes;
    }

    @Test
    public void theAdminEditsTheCardAndTheHomePageReloads() throws Exception {
        JSONObject c = Ui.cliente();
        // The admin flag is set with the master key; the home test shows that the same long press
        // does nothing for a user who is not an admin.
        user("{\"surname\":\"Admin\",\"admin\":true}");
        try {
            MainActivity main = launch(null);
            home(main).findViewById(R.id.button).performLongClick();
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // The card editor is started for result with request code 192.
            assertEquals(192, started.requestCode);
            // The editor is built by hand from the recorded intent, because Robolectric does not
            // launch it.
            EditarFichaActivity editor = start(EditarFichaActivity.class, started.intent);
            assertEquals(c.getString("horario1_en"), editor.editHorario1.getText().toString());

            editor.editNombre.setText("Peluquería Nueva");
            editor.editDesc.setText("Ahora también barbería.");
            editor.editHorario2.setText("Domingos: 10:00 - 14:00");
            editor.editLink.setText("https://nueva.example");
            Ui.find(editor.getWindow().getDecorView(), editor.getString(R.string.GUARDAR), Button.class).performClick();
            // isFinishing holds once the editor has called finish after saving.
            Ui.waitUntil("the saved card", editor::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            // The server record is checked before the home page hears of the change, so a failure
            // here points at the save rather than the reload.
            assertEquals("Ahora también barbería.", get("Cliente", c.getString("objectId")).getString("desc_en"));

            // The result is delivered to the home activity by hand, with no data, and the home
            // page must reload from the backend.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
            Ui.waitUntil("the reloaded home page", () -> "Peluquería Nueva".equals(Ui.text(home(main), R.id.txtTitulo)));
            assertEquals("Ahora también barbería.", Ui.text(home(main), R.id.txtDesc));
            // Only the second hours line was edited, so the first keeps its stored value.
            assertEquals(c.getString("horario1_en") + "\nDomingos: 10:00 - 14:00", Ui.text(home(main), R.id.textView182));
            assertEquals("https://nueva.example", Ui.text(home(main), R.id.txtLink));
        } finally {
            // Only the four fields the editor changed are written back, from the values read
            // before the test.
            JSONObject back = new JSONObject();
            for (String key : new String[]{"name", "desc_en", "horario2_en", "link"}) {
                back.put(key, c.getString(key));
            }
            Ui.setCliente(back.toString());
        }
    }

    @Test
    public void theStoresLoadAlsoWhenTheLocationIsRefused() {
        EstablecimientosActivity chooser = start(EstablecimientosActivity.class, null);
        // Here 122 is the chooser's location request. A denial must still end with a filled list
        // and a closed progress dialog.
        chooser.onRequestPermissionsResult(122, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Ui.waitUntil("the stores", () -> chooser.getListAdapter() != null && chooser.getListAdapter().getCount() > 0);
        assertFalse(chooser.progress.isShowing());
    }

    /** Multi-store mode: the store chooser (EstablecimientosActivity) comes before the home page. */
    @Test
    public void theNearestStoreComesFirstAndTheChosenOneIsShown() throws Exception {
        // (int)(Math.random() * 800) lies in 0..799, so orden is 100..899 and far's orden + 1 is
        // at most 900. The tag keeps the two names apart from other runs.
        int orden = 100 + (int) (Math.random() * 800);
        String tag = UUID.randomUUID().toString().substring(0, 6);
        String far = Ui.create("Cliente", "{\"orden\":" + (orden + 1) + ",\"name\":\"Lejos " + tag
                + "\",\"direccion\":\"Bilbao\",\"location\":{\"__type\":\"GeoPoint\",\"latitude\":43.26,\"longitude\":-2.93}}");
        String near = Ui.create("Cliente", "{\"orden\":" + orden + ",\"name\":\"Cerca " + tag
                + "\",\"direccion\":\"Chamartín\",\"imagenes\":[],\"location\":{\"__type\":\"GeoPoint\",\"latitude\":40.45,\"longitude\":-3.69}}");
        try {
            AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
            // Multi-store mode, the permission and a network fix are all set before MainActivity
            // starts, so the chooser opens first.
            app.multipuesto = true;
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager locations = app.getSystemService(LocationManager.class);
            shadowOf(locations).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 40.45, -3.69));

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // peek leaves the intent in place, and the get below then consumes it.
            Ui.waitUntil("the store chooser", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(300, started.requestCode);
            // The chooser is built by hand from the recorded intent, request code 300.
            EstablecimientosActivity chooser = start(EstablecimientosActivity.class, started.intent);
            Ui.waitUntil("the stores", () -> chooser.getListAdapter() != null);

            // Both indices start at -1. If near is never found the check fails, and near must come
            // before far.
            int iNear = -1, iFar = -1;
            for (int i = 0; i < chooser.getListAdapter().getCount(); i++) {
                String id = ((ParseObject) chooser.getListAdapter().getItem(i)).getObjectId();
                iNear = id.equals(near) ? i : iNear;
                iFar = id.equals(far) ? i : iFar;
            }
            assertTrue(iNear >= 0 && iNear < iFar);
            View row = chooser.getListAdapter().getView(iNear, null, chooser.getListView());
            assertEquals("Cerca " + tag, Ui.text(row, R.id.textView93));
            assertEquals("Chamartín", Ui.text(row, R.id.textView94));
            // near sits exactly at the simulated fix, so its distance reads 0 m.
            assertEquals("0 m", Ui.text(row, R.id.textView124));

            chooser.getListView().performItemClick(row, iNear, 0);
            assertTrue(chooser.isFinishing());
            String installation = "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}";
            // The installation must gain a channel of multi followed by the chosen orden, for
            // example "multi457" for orden 457.
            Ui.waitUntil("the store's channel", () -> Ui.rows("installations", installation).toString().contains("\"multi" + orden + "\""));

            // The chooser returns RESULT_CANCELED with no data, yet the home page must still show
            // the chosen store.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            Ui.waitUntil("the chosen store's home page", () -> ("Cerca " + tag).equals(Ui.text(home(main), R.id.txtTitulo)));

            // The menu's store entry opens the chooser again.
            Ui.waitUntil("the menu", () -> main.menu != null && main.menu.findItem(R.id.Multipuesto) != null);
            assertTrue(main.menu.findItem(R.id.Multipuesto).isVisible());
            main.menu.performIdentifierAction(R.id.Multipuesto, 0);
            // The menu entry opens the chooser again with the same request code, 300.
            assertEquals(300, shadowOf(main).getNextStartedActivityForResult().requestCode);
        } finally {
            Ui.delete("Cliente", near);
            Ui.delete("Cliente", far);
        }
    }
}
