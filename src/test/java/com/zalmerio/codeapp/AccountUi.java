package com.zalmerio.codeapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Steps of the account screens as a user takes them, and master-key REST calls for set-up. */
final class AccountUi {

    private AccountUi() {
    }

    /** A name no other test or run uses. */
    static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Starts the app again, as on a fresh process: Parse keeps the first Application of the test
     * JVM in static state (a second initialize is ignored), so that state is dropped first.
     */
    static void startApp() {
        try {
            // The old offline queue is left behind: its destroy fails on the old Application.
            Class<?> parse = Class.forName("com.parse.Parse");
            Field queue = parse.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = parse.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Granted on install on a device; Parse's offline queue (saveEventually) checks it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The launcher with the home page loaded, nobody logged in. */
    static MainActivity launch() {
        startApp();
        Singleton.getInstance().superadmin = false;
        Singleton.getInstance().localAdmin = false;
        return Ui.launch();
    }

    /** Taps drawer entry 0 ("Login" or the user's name). */
    static void tapUserEntry(MainActivity main) {
        ListView list = main.findViewById(R.id.left_drawer);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Hands a finished screen's result to the screen that started it for a result. */
    static void finishInto(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** From the launcher: drawer entry 0, then "Entrar" on the login menu. */
    static LoginActivity openLogin(LoginMenuActivity menu) {
        menu.findViewById(R.id.button24).performClick();
        return Ui.next(menu, LoginActivity.class);
    }

    static LoginMenuActivity openLoginMenu(MainActivity main) {
        tapUserEntry(main);
        return Ui.next(main, LoginMenuActivity.class);
    }

    /** Types name and password and taps "Entrar". */
    static void enter(LoginActivity login, String name, String password) {
        Ui.type(login, R.id.editText1, name);
        Ui.type(login, R.id.editText2, password);
        Ui.click(login.getWindow().getDecorView(), "Entrar");
    }

    /** The whole login from the launcher; both login screens are closed afterwards. */
    static void logIn(MainActivity main, String name, String password) {
        LoginMenuActivity menu = openLoginMenu(main);
        LoginActivity login = openLogin(menu);
        enter(login, name, password);
        Ui.waitUntil("the login", login::isFinishing);
        finishInto(login, menu);
        assertTrue(menu.isFinishing());
    }

    /** Logs in from the launcher and opens the profile (drawer entry 0). */
    static PerfilFragment openProfile(MainActivity main, String name, String password) {
        logIn(main, name, password);
        shadowOf(main).clearNextStartedActivities();
        tapUserEntry(main);
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        return (PerfilFragment) f;
    }

    /** A user made with the master key; returns its objectId. */
    static String newUser(String username, String email, String password, String moreFields) throws Exception {
        JSONObject user = new JSONObject(moreFields == null ? "{}" : moreFields)
                .put("username", username).put("email", email).put("password", password);
        return Ui.rest("POST", "users", user.toString()).getString("objectId");
    }
}
