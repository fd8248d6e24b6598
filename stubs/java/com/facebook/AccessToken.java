// Stand-in for the Facebook SDK's AccessToken: nobody is ever logged in to Facebook here.
package com.facebook;

public final class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
