package com.zalmerio.codeapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When a notification is opened, this records an app-open and routes the "o" value of the push
 * payload on as "objectId". It goes to MainActivity when no client is loaded and to ItemDetalle
 * otherwise.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        Log.v("onPushOpen", "onPushOpen");
        ParseAnalytics.trackAppOpenedInBackground(intent);

        getActivity(context, intent);

        Intent itemDetalleActivity = new Intent(context, ItemDetalle.class);
        JSONObject data = null;
        try {

            data = new JSONObject(intent.getExtras().getString("com.parse.Data"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("no lo pillo", "Push received: " + data);

        // Both reads take key "o". When it is absent, objectId stays "" and ofertaIdFrom stays
        // null.
        String objectId = "";
        try {
            objectId = data.getString("o");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String ofertaIdFrom = null;

        try {
            ofertaIdFrom = data.getString("o");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a loaded client start from MainActivity, otherwise open the item directly
        if (ofertaIdFrom != null && ofertaIdFrom.length() > 0){
            if (Singleton.getInstance().getCliente() == null) {
                Intent starterIntent = new Intent(context, MainActivity.class);
                starterIntent.putExtras(intent.getExtras());
                starterIntent.putExtra("objectId", objectId);
                // A receiver context is not an activity, so the new task flag is required to start
                // one.
                starterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(starterIntent);
            } else {
                itemDetalleActivity.putExtras(intent.getExtras());
                itemDetalleActivity.putExtra("objectId", objectId);
                itemDetalleActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(itemDetalleActivity);
            }
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Log.v("onPushReceived", "onPushReceived");

        // Delegating keeps the default notification handling.
        super.onPushReceive(context, intent);
    }
}
