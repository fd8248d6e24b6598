/*
 * Robolectric tests that drive the logged-in profile screen against the running Parse Server. Each
 * test creates a user with newUser under a unique() address, launches MainActivity through
 * AccountUi.launch and logs in with openProfile. It then acts on the PerfilFragment views or the
 * menu and checks both what the screen shows and the user row read back over REST. Tests that
 * change the shared establishment row put the old value back in a finally block. Role flags on
 * Singleton are cleared after every test by dropRoles.
 */
package com.zalmerio.codeapp;

import static com.zalmerio.codeapp.Ui.click;
import static com.zalmerio.codeapp.AccountUi.finishInto;
import static com.zalmerio.codeapp.AccountUi.newUser;
import static com.zalmerio.codeapp.Ui.next;
import static com.zalmerio.codeapp.AccountUi.openProfile;
import static com.zalmerio.codeapp.Ui.rest;
import static com.zalmerio.codeapp.Ui.restQuietly;
import static com.zalmerio.codeapp.Ui.type;
import static com.zalmerio.codeapp.AccountUi.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/** The profile (drawer entry 0 when logged in): view, edit, photo, address and log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * A Parse REST count query on the _Installation class: with count=1 and limit=0 the reply
     * carries only a "count", with no rows.
     */
    private static final String COUNT = "classes/_Installation?count=1&limit=0&where="
            + "%7B%22objectId%22%3A%7B%22%24exists%22%3Atrue%7D%7D";

    /**
     * Runs after every test, including failed ones, so no test starts with the superadmin or
     * localAdmin flag left over from an earlier login.
     */
    @After
    public void dropRoles() {
        Singleton.getInstance().superadmin = false;
        Singleton.getInstance().localAdmin = false;
    }

    /**
     * The user is created with "admin": true, so the profile must also show the installation count
     * in textView83, with the label from NUMBER_INSTALLATION beside it.
     */
    @Test
    public void superadminSeesProfileAndInstallationCount() throws Exception {
        String email = unique("gema") + "@mail.example";
        newUser(email, email, "clave123", "{\"admin\": true, \"name\": \"Gema\", \"surname\": \"Sanz\","
                + " \"birthday\": \"01/02/1980\"}");
        MainActivity main = AccountUi.launch();

        PerfilFragment perfil = openProfile(main, email, "clave123");
        // Counted before the shown value is read, so it gives a lower bound for the number on
        // screen.
        int before = rest("GET", COUNT, null).getInt("count");

        View v = perfil.getView();
        assertEquals("Gema", Ui.text(v, R.id.textView22));
        assertEquals("Sanz", Ui.text(v, R.id.textView24));
        assertEquals(email, Ui.text(v, R.id.textView23));
        assertEquals("01/02/1980", Ui.text(v, R.id.textView255));
        // The count fills in after the fragment is already showing, so the test polls for it
        // instead of reading it at once.
        Ui.waitUntil("the installation count", () -> Ui.hasText(v, R.id.textView83));
        int shown = Integer.parseInt(Ui.text(v, R.id.textView83));
        // Installations can be registered while the test runs, so the shown number only has to lie
        // between the count taken before and a count taken now, and must be positive. For example,
        // before = 5, shown = 6 and now = 6 passes, while shown = 4 fails.
        assertTrue(shown + " not in [" + before + ", now]", shown >= before
                && shown <= rest("GET", COUNT, null).getInt("count") && shown > 0);
        assertEquals(main.getString(R.string.NUMBER_INSTALLATION), Ui.text(v, R.id.textView25));
    }

    @Test
    public void editProfileSavesFieldsAndNewPassword() throws Exception {
        String email = unique("hugo") + "@mail.example";
        String id = newUser(email, email, "clave123", "{\"name\": \"Hugo\", \"surname\": \"Gil\"}");
        MainActivity main = AccountUi.launch();
        PerfilFragment perfil = openProfile(main, email, "clave123");
        View v = perfil.getView();
        assertEquals("", Ui.text(v, R.id.textView83));  // not a superadmin: no count

        // The edit menu item switches the fragment into edit mode, which makes editText64 visible
        // and lets the text fields be typed into.
        shadowOf(main).clickMenuItem(R.id.action_editar_perfil);
        assertEquals(View.VISIBLE, v.findViewById(R.id.editText64).getVisibility());
        type(main, R.id.editText64, "Hugo María");
        type(main, R.id.editText68, "Gil Sáez");
        // editText72 takes the new password, and Publicar_perfil saves everything in one step.
        type(main, R.id.editText72, "nueva123");
        shadowOf(main).clickMenuItem(R.id.Publicar_perfil);

        assertEquals("Hugo María", Ui.text(v, R.id.textView22));
        assertEquals("Gil Sáez", Ui.text(v, R.id.textView24));
        // The password change is checked from the server side by logging in over REST with the new
        // password. The test polls until a sessionToken comes back, because the save completes
        // asynchronously.
        String login = "login?username=" + URLEncoder.encode(email, "UTF-8") + "&password=nueva123";
        Ui.waitUntil("the new password", () -> restQuietly(login).has("sessionToken"));
        JSONObject stored = rest("GET", "users/" + id, null);
        assertEquals("Hugo María", stored.getString("name"));
        assertEquals("Gil Sáez", stored.getString("surname"));
        ParseUser.getCurrentUser().fetch();  // the app's session outlives the new password
    }

    /**
     * The second user's address is typed into editText66 so that the profile save collides with an
     * existing account. The test expects an error toast and expects the new password to stay
     * unusable, so the password must not be applied when the rest of the save fails.
     */
    @Test
    public void failedProfileSaveShowsErrorAndKeepsPassword() throws Exception {
        String email = unique("marta") + "@mail.example";
        String taken = unique("nora") + "@mail.example";
        newUser(email, email, "clave123", null);
        newUser(taken, taken, "clave123", null);
        MainActivity main = AccountUi.launch();
        openProfile(main, email, "clave123");

        shadowOf(main).clickMenuItem(R.id.action_editar_perfil);
        type(main, R.id.editText66, taken);
        type(main, R.id.editText72, "nueva123");
        shadowOf(main).clickMenuItem(R.id.Publicar_perfil);

        Ui.waitUntil("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        String login = "login?username=" + URLEncoder.encode(email, "UTF-8") + "&password=nueva123";
        // If the login with the new password returns a sessionToken, the password changed even
        // though the save failed.
        assertFalse(restQuietly(login).has("sessionToken"));
    }

    @Test
    public void logoutFromProfile() throws Exception {
        String email = unique("ines") + "@mail.example";
        newUser(email, email, "clave123", null);
        MainActivity main = AccountUi.launch();
        PerfilFragment perfil = openProfile(main, email, "clave123");

        // The button is found by its visible text. Logging out must show the confirmation toast,
        // clear the current Parse user and bring back the home page.
        click(perfil.getView(), "Cerrar sesión");

        Ui.waitUntil("the logout", () -> "Desconectado correctamente.".equals(
                String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(ParseUser.getCurrentUser());
        Ui.waitUntil("the home page", () -> AppLauncher.homePage(main) != null);
    }

    @Test
    public void cameraPhotoIsUploadedAndShownAgain() throws Exception {
        String email = unique("juan") + "@mail.example";
        String id = newUser(email, email, "clave123", null);
        MainActivity main = AccountUi.launch();
        // Robolectric's package manager knows no camera app, so one is registered here. Its filter
        // has ACTION_IMAGE_CAPTURE and CATEGORY_DEFAULT, so the capture intent resolves to this
        // activity.
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        pm.addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, capturing);
        PerfilFragment perfil = openProfile(main, email, "clave123");

        // Tapping the photo opens a chooser dialog, and its positive button is the camera option.
        // Idling the main looper runs the work the click posts, so the capture request is
        // recorded.
        perfil.getView().findViewById(R.id.imageView143).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture result is matched by request code 222.
        assertEquals(222, capture.requestCode);
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());  // no photo, no URI
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        // The second result carries a 64×48 bitmap under "data", where a camera returns its
        // thumbnail. Its size is checked at each later step.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        Ui.waitUntil("the photo on the server", () -> restQuietly("users/" + id).has("imgPerfil"));
        // The uploaded file's name must end with the user's id plus ".jpg".
        assertTrue(rest("GET", "users/" + id, null).getJSONObject("imgPerfil").getString("name")
                .endsWith(id + ".jpg"));
        AccountUi.tapUserEntry(main);  // the profile again
        PerfilFragment again = (PerfilFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // The drawable must keep the exact 64×48 size of the uploaded bitmap, which shows that the
        // image was fetched back from the server.
        Ui.waitUntil("the photo in the profile", () -> again.imgselected.getDrawable() != null);
        assertEquals(64, again.imgselected.getDrawable().getIntrinsicWidth());
        assertEquals(48, again.imgselected.getDrawable().getIntrinsicHeight());

        // An admin's booking rows show the booker's photo, found by the booking's "userId"; the
        // booker is read by someone else.
        ParseUser.logOut();
        // The booking is built in memory and never saved. Its "userId" points at the photo's
        // owner, and the map passed to the adapter supplies that user by id.
        ParseObject reserva = ParseObject.create("Reserva");
        reserva.put("userId", id);
        reserva.put("userData", new HashMap<>(Collections.singletonMap("nombre", "Juan")));
        reserva.put("fecha", new Date());
        HashMap<String, ParseUser> users = new HashMap<>();
        // The user is fetched after logging out, so the row reads the photo as someone other than
        // its owner.
        users.put(id, ParseUser.getQuery().get(id));
        AdapterAdminReservas rows = new AdapterAdminReservas(main, new ArrayList<>(Collections.singletonList(reserva)),
                new AdminReservasFragment(), false, users);
        ImageView rowPhoto = rows.getView(0, null, new FrameLayout(main)).findViewById(R.id.imageView116);
        // The row's image loads asynchronously. Width 64 identifies it as the uploaded photo and
        // not a placeholder.
        Ui.waitUntil("the photo in the booking row", () -> rowPhoto.getDrawable() != null
                && rowPhoto.getDrawable().getIntrinsicWidth() == 64);
    }

    @Test
    public void deliveryAddressFromProfileMap() throws Exception {
        // The first establishment by "orden" is used. Its "carroCompra" is saved before being
        // replaced with {carroActivado: true}, and the finally block writes it back, or removes
        // the field with Parse's Delete op if it had none.
        JSONObject cliente = rest("GET", "classes/Cliente?order=orden&limit=1", null)
                .getJSONArray("results").getJSONObject(0);
        String path = "classes/Cliente/" + cliente.getString("objectId");
        Object carro = cliente.opt("carroCompra");
        rest("PUT", path, "{\"carroCompra\": {\"carroActivado\": true}}");
        try {
            String email = unique("lola") + "@mail.example";
            String id = newUser(email, email, "clave123", null);
            MainActivity main = AccountUi.launch();
            PerfilFragment perfil = openProfile(main, email, "clave123");
            Ui.waitUntil("the profile map", () -> perfil.map != null && perfil.marker != null);

            // A tap on the profile map starts the location picker for result with request code
            // 870. Robolectric does not run that activity, so the test builds it from the recorded
            // intent.
            perfil.map.performMapClick(new LatLng(1, 1));
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(870, pick.requestCode);
            // Location permission is granted before the picker is built, so it opens without
            // asking for it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Ubicacion1Activity ubicacion1 = Robolectric.buildActivity(Ubicacion1Activity.class, pick.intent)
                    .setup().get();
            Ui.waitUntil("the address map", () -> ubicacion1.map != null);
            // Moving the camera is how the point is chosen. The saved point must come out as
            // 40.42, -3.69.
            ubicacion1.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.42, -3.69)));
            shadowOf(Looper.getMainLooper()).idle();
            click(ubicacion1.getWindow().getDecorView(), "Continuar");
            Ubicacion2Activity ubicacion2 = next(ubicacion1, Ubicacion2Activity.class);
            type(ubicacion2, R.id.editText69, "Calle Luna 3");
            type(ubicacion2, R.id.editText71, "2º B");
            type(ubicacion2, R.id.editText73, "28004");
            click(ubicacion2.getWindow().getDecorView(), "Guardar");
            // Saving on the address screen must finish both location activities. finishInto then
            // returns the flow to main.
            assertTrue(ubicacion1.isFinishing() && ubicacion2.isFinishing());
            finishInto(ubicacion1, main);

            assertEquals(40.42, perfil.marker.getPosition().latitude, 1e-6);
            assertEquals(-3.69, perfil.marker.getPosition().longitude, 1e-6);
            // "geo" is absent until the save reaches the server, so the check guards against null
            // before reading "direccion".
            Ui.waitUntil("the address on the server", () -> "Calle Luna 3".equals(
                    restQuietly("users/" + id).optJSONObject("geo") == null ? null
                            : restQuietly("users/" + id).optJSONObject("geo").optString("direccion")));
            JSONObject geo = rest("GET", "users/" + id, null).getJSONObject("geo");
            assertEquals("28004", geo.getString("postcode"));
            assertEquals(40.42, geo.getDouble("latitud"), 1e-6);
        } finally {
            rest("PUT", path, "{\"carroCompra\": " + (carro == null ? "{\"__op\": \"Delete\"}" : carro) + "}");
        }
    }
}
