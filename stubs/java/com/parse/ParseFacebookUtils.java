// Stand-in for Parse's ParseFacebookUtils: no Facebook here, so every login ends as cancelled by the user.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;

public final class ParseFacebookUtils {
    private static boolean initialized;

    private ParseFacebookUtils() {
    }

    public static void initialize(Context context, int callbackRequestCodeOffset) {
        initialized = true;
    }

    /**
     * The callback is called on the main thread with no user and no error, which is how a login
     * the user cancelled is reported. Like the real one, it must follow initialize.
     */
    public static void logInWithReadPermissionsInBackground(Activity activity,
            Collection<String> permissions, final LogInCallback callback) {
        if (!initialized) {
            throw new IllegalStateException(
                    "You must call ParseFacebookUtils.initialize() before using ParseFacebookUtils");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(null, null);
                }
            }
        });
    }

    /** No Facebook login activity is ever started, so no result is ever handled. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
