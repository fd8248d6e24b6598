/*
 * Robolectric tests that drive the account screens the way a user would, through the AccountUi and
 * Ui helpers, against a Parse server that the tests also read and seed over master-key REST calls.
 * Each test makes its own user under a unique name, restarts the app with AccountUi.launch, taps
 * through the drawer, the login menu and the login or sign-up screen, and then checks
 * ParseUser.getCurrentUser, the screens' finishing state and the stored user fields. Server work
 * is asynchronous, so results are polled with Ui.waitUntil. Tests that change shared Singleton
 * fields put them back in a finally block so later tests in the same JVM start from the defaults.
 */
package com.zalmerio.codeapp;

import static com.zalmerio.codeapp.Ui.click;
import static com.zalmerio.codeapp.AccountUi.enter;
import static com.zalmerio.codeapp.AccountUi.finishInto;
import static com.zalmerio.codeapp.AccountUi.logIn;
import static com.zalmerio.codeapp.AccountUi.newUser;
import static com.zalmerio.codeapp.Ui.next;
import static com.zalmerio.codeapp.AccountUi.openLogin;
import static com.zalmerio.codeapp.AccountUi.openLoginMenu;
import static com.zalmerio.codeapp.Ui.rest;
import static com.zalmerio.codeapp.Ui.type;
import static com.zalmerio.codeapp.AccountUi.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Log in, sign up, password reset, terms and Facebook, from the launcher's drawer entry 0. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void logInWithUsernameWithoutPushId() throws Exception {
        // The nanoTime suffix keeps the username free on a server that still holds users from
        // earlier runs.
        String name = unique("ana");
        String id = newUser(name, name + "@mail.example", "clave123", null);
        MainActivity main = AccountUi.launch();
        // Cleared after launch, so the login runs with no push id; the last assertion then checks
        // that the server user got no playerid field at all.
        Singleton.getInstance().userId = null;  // no OneSignal id arrives on this host

        logIn(main, name, "clave123");

        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        assertFalse(rest("GET", "users/" + id, null).has("playerid"));
    }

    @Test
    public void logInWithEmailOtherThanUsernameStoresPushId() throws Exception {
        String name = unique("bea");
        String id = newUser(name, name + "@mail.example", "clave123", null);
        MainActivity main = AccountUi.launch();
        // The value includes the quote characters, and the server check below expects exactly that
        // string; the finally block clears it so no other test sends a push id.
        Singleton.getInstance().userId = "\"player-" + name + "\"";
        try {
            // Logs in by email, which differs from the username, so the login has to resolve the
            // user from the email.
            logIn(main, name + "@mail.example", "clave123");
        } finally {
            Singleton.getInstance().userId = null;
        }

        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        // The push id is saved after the login itself, so it is polled for instead of read once.
        Ui.waitUntil("the push id on the server", () -> ("\"player-" + name + "\"").equals(
                Ui.restQuietly("users/" + id).optString("playerid")));
    }

    @Test
    public void wrongPasswordShowsErrorForNameAndEmail() throws Exception {
        String name = unique("carla");
        newUser(name, name + "@mail.example", "clave123", null);
        MainActivity main = AccountUi.launch();
        LoginActivity login = openLogin(openLoginMenu(main));
        // Read from resources so the comparison follows whatever text the app shows.
        String error = main.getString(R.string.ERROR_MESSAGE9);

        // The same wrong password is tried once by username and once by email; both must give the
        // same error.
        for (String typed : new String[] {name, name + "@mail.example"}) {
            // Keeping the previous dialog makes the wait require a new one, not the dialog left
            // over from the first pass.
            Dialog before = ShadowAlertDialog.getLatestDialog();
            enter(login, typed, "otra-clave");
            Ui.waitUntil("the error for " + typed, () -> ShadowAlertDialog.getLatestDialog() != before
                    && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            assertFalse(login.isFinishing());
            assertNull(ParseUser.getCurrentUser());
            // Dismissed so the next pass starts with no dialog open.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void shownPasswordLogsInAndAnotherStoresEmailGivesNoAdminHere() throws Exception {
        // The email doubles as the username for this user.
        String email = unique("olga") + "@mail.example";
        newUser(email, email, "clave123", null);
        MainActivity main = AccountUi.launch();
        // A second store whose email equals the user's email; with clientes and numeroTiendas set
        // to two stores, the login must still leave localAdmin false. Both fields are restored in
        // finally.
        ParseObject otra = ParseObject.create("Cliente");
        otra.put("orden", 1);
        otra.put("email", email);
        Singleton.getInstance().clientes = Arrays.asList(Singleton.getInstance().getCliente(), otra);
        Singleton.getInstance().numeroTiendas = 2;
        try {
            LoginActivity login = openLogin(openLoginMenu(main));
            ((CheckBox) login.findViewById(R.id.checkBox15)).setChecked(true);
            // After ticking checkBox15 the password field is plain text with no password
            // transformation, so the typed password is visible.
            EditText clave = login.findViewById(R.id.editText2);
            assertEquals(InputType.TYPE_CLASS_TEXT, clave.getInputType() & InputType.TYPE_MASK_CLASS);
            assertFalse(clave.getTransformationMethod() instanceof PasswordTransformationMethod);

            enter(login, email, "clave123");
            Ui.waitUntil("the login", login::isFinishing);
            assertFalse(Singleton.getInstance().localAdmin);
        } finally {
            Singleton.getInstance().clientes = null;
            Singleton.getInstance().numeroTiendas = 1;
        }
    }

    @Test
    public void signUpCreatesUserAndLogsIn() throws Exception {
        String email = unique("dani") + "@mail.example";
        MainActivity main = AccountUi.launch();
        LoginMenuActivity menu = openLoginMenu(main);
        // button23 on the login menu opens the sign-up screen.
        menu.findViewById(R.id.button23).performClick();
        SignInActivity signIn = next(menu, SignInActivity.class);
        type(signIn, R.id.editTextNombre, "Dani");
        type(signIn, R.id.editTextApellidos, "Ruiz Gil");
        type(signIn, R.id.editTextEmail, email);
        type(signIn, R.id.editTextContrasena, "clave123");
        type(signIn, R.id.editTextNacimiento, "05/03/1990");

        click(signIn.getWindow().getDecorView(), "Crear cuenta");
        Ui.waitUntil("the sign-up", signIn::isFinishing);
        // The sign-up screen ends with RESULT_OK; finishInto passes that result to the menu, which
        // must then close as well.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        finishInto(signIn, menu);

        assertTrue(menu.isFinishing());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email, user.getUsername());
        // Read back with the master key to check the fields the form sends beyond username and
        // email.
        JSONObject stored = rest("GET", "users/" + user.getObjectId(), null);
        assertEquals(email, stored.getString("email"));
        assertEquals("Dani", stored.getString("name"));
        assertEquals("Ruiz Gil", stored.getString("surname"));
        assertEquals("05/03/1990", stored.getString("birthday"));
    }

    @Test
    public void signUpWithTakenEmailShowsError() throws Exception {
        String email = unique("eva") + "@mail.example";
        newUser(email, email, "clave123", null);
        MainActivity main = AccountUi.launch();
        LoginMenuActivity menu = openLoginMenu(main);
        menu.findViewById(R.id.button23).performClick();
        SignInActivity signIn = next(menu, SignInActivity.class);
        type(signIn, R.id.editTextEmail, email);
        // Only email and password are filled; the taken email must give ERROR_REGISTRO and leave
        // the screen open with nobody logged in.
        type(signIn, R.id.editTextContrasena, "otra123");

        click(signIn.getWindow().getDecorView(), "Crear cuenta");
        String error = main.getString(R.string.ERROR_REGISTRO);
        Ui.waitUntil("the sign-up error", () -> error.equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(signIn.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void resetPasswordSendsMail() throws Exception {
        String email = unique("fran") + "@mail.example";
        newUser(email, email, "clave123", null);
        MainActivity main = AccountUi.launch();
        LoginActivity login = openLogin(openLoginMenu(main));

        click(login.getWindow().getDecorView(), "¿Has olvidado la contraseña?");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(email);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Ui.waitUntil("the confirmation", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Se ha enviado un correo"));
        // The server writes each mail as a file under PARSE_DATA_DIR/mail, or under the default
        // stub data directory when the variable is unset.
        String dataDir = System.getenv("PARSE_DATA_DIR");
        File mailDir = new File(dataDir != null ? dataDir : "stubs/parse-server/.data", "mail");
        Ui.waitUntil("the mail in " + mailDir, () -> mailFor(mailDir, email) != null);
        String mail = new String(Files.readAllBytes(mailFor(mailDir, email).toPath()), StandardCharsets.UTF_8);
        // The mail must be addressed to the user and carry a link whose path contains
        // /parse/apps/.
        assertTrue(mail, mail.contains("To: " + email) && mail.contains("/parse/apps/"));
    }

    /**
     * Returns the first file whose name ends in "-" plus the email and ".txt", or null when the
     * directory does not exist (listFiles gives null) or nothing matches yet, which keeps the wait
     * above polling.
     */
    private static File mailFor(File dir, String email) {
        File[] files = dir.listFiles((d, n) -> n.endsWith("-" + email + ".txt"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void termsOpenInBrowser() {
        MainActivity main = AccountUi.launch();
        LoginActivity login = openLogin(openLoginMenu(main));

        click(login.getWindow().getDecorView(), "Términos y condiciones");

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent's URL must contain cms_condiciones.
        assertTrue(browser.getDataString().contains("cms_condiciones"));
    }

    @Test
    public void facebookLoginCancelledKeepsScreen() {
        MainActivity main = AccountUi.launch();
        LoginMenuActivity menu = openLoginMenu(main);

        // Nothing answers this login under the test runner, so the menu stays open, nobody is
        // logged in and no screen is started.
        click(menu.getWindow().getDecorView(), "Entrar con Facebook");

        assertFalse(menu.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
