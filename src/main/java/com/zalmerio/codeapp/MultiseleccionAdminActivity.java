/*
 * Empty list screen that only inherits ListActivity's behaviour.
 */
package com.zalmerio.codeapp;

import android.app.ListActivity;

public class MultiseleccionAdminActivity extends ListActivity {
}
