/*
 * Handles taps on OneSignal push notifications by opening a detail screen for the object named in
 * the payload. OneSignal calls notificationOpened with the open result. For a plain open that
 * carries additional data, the handler reads the "o" and "c" keys and picks ItemDetalle or
 * DetalleTiendaActivity from the "a" key. It then starts that screen from the stored Application
 * context, passing the values as "objectId" and "orden" extras. Button taps are only logged.
 */
package com.zalmerio.codeapp;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeappNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    /**
     * Context used to start activities; since it is not an Activity, each Intent needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    Application application;

    CodeappNotificationOpenedHandler( Application app) {
        this.application = app;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;



        Log.v("OneSignalExample","actionType: "+actionType);

        if (actionType == OSNotificationAction.ActionType.Opened) {

                if (data != null) {
                    Log.v("OneSignalExample", "data: " + data);
                    try {
                        // org.json getString throws JSONException when a key is absent, so a
                        // payload lacking either "o" or "c" opens nothing and only logs the error
                        // below.
                        String objectId = data.getString("o");
                        String orden = data.getString("c");
                        if(objectId != null) {
                            Intent itemDetalle = null;
                            // "a" equal to "0", or no "a", opens ItemDetalle; any other value
                            // opens DetalleTiendaActivity.
                            if(data.optString("a", "0").equals("0")) {
                                // REORDER_TO_FRONT brings an already running instance of the
                                // screen forward instead of stacking a new one.
                                itemDetalle = new Intent(application, ItemDetalle.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                itemDetalle = new Intent(application, DetalleTiendaActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            itemDetalle.putExtra("objectId", objectId);
                            if(orden != null) {
                                itemDetalle.putExtra("orden", orden);
                            }

                            Log.v("Onesignal", "Empezar activity");
                            application.startActivity(itemDetalle);

                        }
                    } catch (JSONException e) {
                        Log.e("Onesignal", "Error gordo");

                        e.printStackTrace();
                    }

                }
            }

        if (actionType == OSNotificationAction.ActionType.ActionTaken)
            Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
    }
}
