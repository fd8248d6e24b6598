package com.zalmerio.codeapp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.onesignal.OneSignal;
import com.parse.ConfigCallback;
import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The application: sets up Parse, OneSignal, Facebook and the image loader before any screen
 * runs, and holds this build's configuration flags, which every screen reads through
 * (AppDelegate) getApplication().
 */
public class AppDelegate extends Application {

    // Drawer and feature switches of this build. Screens read them from the first drawer build on,
    // before any Cliente is loaded, so they are fixed here and not taken from Parse.
    public boolean SinPromos = false;
    public boolean SinTabWifi = false;
    public boolean arteriaMedia = false;
    public boolean mostrarTienda = true;
    public boolean calculadora = true;
    public boolean checkinRegalo = true;
    public boolean cleantheme = true;
    public boolean galeria = true;
    public boolean tabServicios = true;
    public boolean graciasAutomatico = true;
    public boolean recordatorioAuto = true;
    public boolean empresaDeServicios = true;

    // Modes: one store (class names without the orden suffix, no store chooser); pushes through
    // OneSignal; bookings start by choosing a professional; one offer per booking; no
    // multi-check-in gifts; the daily booking cap in force.
    public boolean multipuesto = false;
    public boolean migrada = true;
    public boolean profesionales = true;
    public boolean multiseleccion = false;
    public boolean conMulticheckin = false;
    public boolean demo = false;

    // A drawable name for the promo entry's icon; null keeps iconlastminute.
    public String customSidebarIconPromo = null;
    // Name shown for a booking that has no offer name.
    public String genericoReservas = "Reserva";
    // Rating criterion names; null keeps Singleton's defaults.
    public String valor1Str = null;
    public String valor2Str = null;
    public String valor3Str = null;
    public String valor4Str = null;

    // Label of the client's drawer entry, set by MainActivity.
    public String clienteTitle;
    // The installed versionName, shown in the profile.
    public String currentVersion;
    // Set once the Parse config announces a newer versionCode than the installed one.
    public boolean update = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        // LoginMenuActivity forwards Facebook results only for request code 347.
        ParseFacebookUtils.initialize(this, 347);

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new CodeappNotificationOpenedHandler(this))
                .init();

        // The player id is kept quoted: it is stored as the user's "playerid" and later pasted as
        // is into the JSON arrays of OneSignal notifications.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.v("OneSignal", "userId: " + userId);
                if (userId != null) {
                    Singleton.getInstance().userId = JSONObject.quote(userId);
                }
            }
        });

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        ParseInstallation.getCurrentInstallation().saveInBackground();

        int versionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        checkUpdate(versionCode);
    }

    /**
     * Asks the Parse config for "androidVersionCode", the versionCode of the newest release. A
     * higher value than the installed one sets update, which MainActivity shows on its next
     * resume. Without that parameter nothing changes.
     */
    void checkUpdate(final int versionCode) {
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                if (e != null) {
                    Log.v("Update", "config not read: " + e.getMessage());
                    return;
                }
                if (config.getInt("androidVersionCode") > versionCode) {
                    update = true;
                }
            }
        });
    }

    /**
     * Asks the backend's Cloud Code for a Braintree client token ("clientToken") and keeps it in
     * Singleton.userToken for the Drop-in. When the backend gives none (it has no payment gateway
     * here) the token stays as it is, null until a logout sets "".
     */
    public static void fetchClientToken() {
        ParseCloud.callFunctionInBackground("clientToken", new HashMap<String, Object>(), new FunctionCallback<String>() {
            @Override
            public void done(String token, ParseException e) {
                if (e != null) {
                    Log.v("Braintree", "no client token: " + e.getMessage());
                    return;
                }
                Singleton.getInstance().userToken = token;
            }
        });
    }
}
