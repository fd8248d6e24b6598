/*
 * Tests the two-step delivery location flow: a map screen, Ubicacion1Activity, followed by an
 * address screen, Ubicacion2Activity. Before each test freshProcess resets the app state, and each
 * test creates a user with the given JSON fields and launches MainActivity. The test builds the
 * map activity itself with a "buying" extra and starts the address screen from an intent. It then
 * checks either the "geo" object saved on the user or Singleton.geoHashmap. The second test sets
 * "cps" on the establishment and deletes it again in finally.
 */
package com.zalmerio.codeapp;

import static com.zalmerio.codeapp.DetalleRest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The delivery location: the map (Ubicacion1Activity), then the address (Ubicacion2Activity). */
@RunWith(RobolectricTestRunner.class)
public class UbicacionTest {

    @Before
    public void setUp() throws Exception {
        Ui.freshProcess();
    }

    @Test
    public void theChosenPointAndAddressAreSavedOnTheUser() throws Exception {
        ParseUser user = user("{\"surname\":\"Prueba\"}");
        MainActivity main = launch(null);
        // Permission is granted before the map activity is built, so it enables my-location
        // without asking. The wait below relies on that.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Ubicacion1Activity mapa = Robolectric.buildActivity(Ubicacion1Activity.class,
                new Intent(main, Ubicacion1Activity.class).putExtra("buying", false)).setup().get();
        Ui.waitUntil("the map", () -> mapa.map != null && mapa.map.isMyLocationEnabled());

        // No saved position: the first fix centres the map, then the user pans it.
        mapa.map.performMyLocationChange(location("gps", 40.45, -3.69));
        // The first fix at 40.45 must centre the camera there at zoom 16.
        assertEquals(40.45, mapa.map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16, mapa.map.getCameraPosition().zoom, 0);
        // An address with no match: the next pan shows the geocoded address again.
        mapa.editTextDireccion.setText("Calle que no existe");
        mapa.buttonBuscar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mapa.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.46, -3.68)));
        // After the failed search, the pan to 40.46, -3.68 must leave the pin fully opaque and
        // clear the search text, leaving the field empty.
        Ui.waitUntil("the pin after the pan", () -> mapa.imageView.getAlpha() == 1.0f);
        assertEquals("", mapa.editTextDireccion.getText().toString());

        Ui.find(mapa.getWindow().getDecorView(), "Continuar", Button.class).performClick();
        Intent next = shadowOf(mapa).getNextStartedActivity();
        // The address screen is started from the intent that Continuar recorded. With no postcode
        // list on the establishment, the green postcode background is expected.
        Ubicacion2Activity direccion = start(Ubicacion2Activity.class, next);
        assertEquals(View.VISIBLE, direccion.bgCodigoPostalGreen.getVisibility());
        direccion.editTextDireccion.setText("Calle de Prueba 5, Madrid");
        direccion.editTextPiso.setText("2º B");
        Ui.find(direccion.getWindow().getDecorView(), "Guardar", Button.class).performClick();
        assertTrue(direccion.isFinishing());
        assertTrue(mapa.isFinishing());

        Ui.waitUntil("the saved location", () -> Ui.rest("GET", "users/" + user.getObjectId(), null).has("geo"));
        JSONObject geo = Ui.rest("GET", "users/" + user.getObjectId(), null).getJSONObject("geo");
        // The saved point is the panned one, 40.46, -3.68, and not the first GPS fix at 40.45.
        assertEquals(40.46, geo.getDouble("latitud"), 1e-9);
        assertEquals(-3.68, geo.getDouble("longitud"), 1e-9);
        assertEquals("Calle de Prueba 5, Madrid", geo.getString("direccion"));
        assertEquals("2º B", geo.getString("piso"));
    }

    @Test
    public void aSavedPositionOpensTheMapAndAnOutOfAreaPostcodeIsFlagged() throws Exception {
        ParseUser user = user("{\"surname\":\"Prueba\",\"geo\":{\"latitud\":40,\"longitud\":-3,\"direccion\":\"Calle\"}}");
        // The establishment gets a single-entry postcode list for this test. The finally block
        // removes it with Parse's Delete op, so later tests see no list.
        Ui.setCliente("{\"cps\":[\"28XXX:Madrid\"]}");
        try {
            MainActivity main = launch(null);
            Ubicacion1Activity mapa = Robolectric.buildActivity(Ubicacion1Activity.class,
                    new Intent(main, Ubicacion1Activity.class).putExtra("buying", true)).setup().get();
            // Here no permission is granted beforehand, so the activity must request it, with
            // request code 1.
            Ui.waitUntil("the permission request", () -> shadowOf(mapa).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest asked = shadowOf(mapa).getLastRequestedPermission();
            assertEquals(1, asked.requestCode);

            // Refused: not asked again. Granted: the map starts at the saved position.
            mapa.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            // After a refusal, the last request must still be the same object, which proves no
            // second request was made.
            assertSame(asked, shadowOf(mapa).getLastRequestedPermission());
            shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
            mapa.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            Ui.waitUntil("the map", () -> mapa.map != null && mapa.map.isMyLocationEnabled());
            // Once permission is granted, the camera must start at the user's saved position, 40,
            // -3, at zoom 16. The two points are compared through toString.
            assertEquals(new LatLng(40, -3).toString(), mapa.map.getCameraPosition().target.toString());
            assertEquals(16, mapa.map.getCameraPosition().zoom, 0);

            // The intent imitates a geocoded point with postcode 08001. That code is not covered
            // by the establishment's list, so the red background and the "not available for
            // delivery" message must show.
            Intent geocoded = new Intent(mapa, Ubicacion2Activity.class).putExtra("postcode", "08001")
                    .putExtra("address", "Rambla, Barcelona").putExtra("latitud", 41.38).putExtra("longitud", 2.17).putExtra("buying", true);
            Ubicacion2Activity direccion = start(Ubicacion2Activity.class, geocoded);
            assertEquals(View.VISIBLE, direccion.bgCodigoPostalRed.getVisibility());
            assertEquals("Código postal no disponible para reparto", direccion.txtCodigoApto.getText().toString());
            // Finishing the address screen must store the postcode in Singleton.geoHashmap, even
            // though the postcode is flagged as outside the delivery area.
            direccion.finish(null);
            assertEquals("08001", Singleton.getInstance().geoHashmap.get("postcode"));
        } finally {
            Ui.setCliente("{\"cps\":{\"__op\":\"Delete\"}}");
        }
    }
}
