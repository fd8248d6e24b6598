/*
 * Tests what happens when a notification is opened, once for Parse push and once for OneSignal,
 * after AccountUi.startApp has started the app. For Parse, a RECEIVE broadcast carrying
 * com.parse.Data makes the receiver post a notification. Sending its contentIntent opens
 * MainActivity while Singleton.cliente is null, and ItemDetalle once it is set, both times with
 * "o" as objectId. For OneSignal, the opened handler registered at startup is read by reflection
 * and called with payloads built by tap.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.parse.ParseObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Notifications opened: a Parse push (PushReceiverImpl) and a OneSignal one (AppDelegate's handler). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void parsePushReceivedAndOpened() throws Exception {
        AccountUi.startApp();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit, so it reaches the app's own receiver.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\": \"Nueva oferta\", \"o\": \"item42\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);

        ParseObject loaded = Singleton.getInstance().cliente;
        Singleton.getInstance().cliente = null;  // no client loaded yet: the app starts first
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("item42", started.getStringExtra("objectId"));

        // Any Cliente object works here, because only whether cliente is null changes the target.
        // The loaded one is put back before the asserts, so a failure still restores it.
        Singleton.getInstance().cliente = ParseObject.create("Cliente");
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Singleton.getInstance().cliente = loaded;
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(ItemDetalle.class.getName(), started.getComponent().getClassName());
        assertEquals("item42", started.getStringExtra("objectId"));
    }

    @Test
    public void oneSignalOpenedOpensShopItemOrItem() throws Exception {
        AccountUi.startApp();
        // OneSignal keeps the startup builder in the private static field mInitBuilder. The opened
        // handler is read from that builder's mNotificationOpenedHandler field.
        Field builder = OneSignal.class.getDeclaredField("mInitBuilder");
        builder.setAccessible(true);
        Object init = builder.get(null);
        Field opened = init.getClass().getDeclaredField("mNotificationOpenedHandler");
        opened.setAccessible(true);
        OneSignal.NotificationOpenedHandler handler = (OneSignal.NotificationOpenedHandler) opened.get(init);
        Application app = RuntimeEnvironment.getApplication();

        // With an "a" key, the handler opens DetalleTiendaActivity, passing "o" as objectId and
        // "c" as "orden".
        handler.notificationOpened(tap("{\"o\": \"prod7\", \"c\": \"0\", \"a\": \"1\"}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DetalleTiendaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("prod7", started.getStringExtra("objectId"));
        assertEquals("0", started.getStringExtra("orden"));

        handler.notificationOpened(tap("{\"o\": \"item8\", \"c\": \"0\"}"));  // no "a"
        started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened without \"a\"", started);
        assertEquals(ItemDetalle.class.getName(), started.getComponent().getClassName());
        assertEquals("item8", started.getStringExtra("objectId"));
    }

    /**
     * Builds the smallest open result for the handler: only the payload's additionalData, parsed
     * from the given JSON, and an Opened action are filled in.
     */
    private static OSNotificationOpenResult tap(String data) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = new JSONObject(data);
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        return result;
    }
}
