/*
 * Lets the user choose an address by panning a map or by typing one and searching. Whenever the
 * camera settles, the map centre is reverse-geocoded into the text field. An overlay image dims
 * while the camera moves and returns to full opacity when it stops. Two flags coordinate the
 * callbacks. `searching` marks a camera move made by code, so the following idle event keeps the
 * current text. `updatingLocation` lets a location fix recentre the map when the user has no saved
 * "geo" or has pressed the my-location button. Setup runs in order: `onCreate`, then the async
 * map, then `cargarMapa` once permission is held. `continuar` forwards the last address parts and
 * the map centre to Ubicacion2Activity.
 */
package com.zalmerio.codeapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Ubicacion1Activity extends FragmentActivity {
    ImageView imageView;
    /**
     * Null until `onMapReady`, and stays null when Play Services are unavailable.
     */
    GoogleMap map;
    private MapView mapView;
    EditText editTextDireccion;
    /**
     * The last location fix handled while `updatingLocation` was true; null until then.
     */
    LatLng myPosition;
    /**
     * True when the user has no saved "geo" or has pressed the my-location button. Any camera
     * motion, or a handled fix, clears it.
     */
    boolean updatingLocation = false;
    /**
     * Set just before a code-driven camera move, so the next idle event skips reverse geocoding
     * and clears it instead.
     */
    boolean searching = false;

    ImageButton buttonBuscar;
    Marker marker;
    /**
     * Along with `postcode` and `piso`, filled only by a successful reverse geocode in
     * `getDirection`; null before that.
     */
    String addressS;
    String postcode;
    String piso;
    boolean buying;

    public void search() {
        // Nothing to move until onMapReady has assigned map.
        if (map == null) return;
        // Setting this before the move keeps the typed text in the field instead of replacing it
        // with the reverse-geocoded address.
        searching = true;
        LatLng latLng = getLocationFromAddress(this, editTextDireccion.getText().toString());
       if (latLng==null){
           // No move follows, so the next pan refreshes the address again.
           searching = false;
           AlertDialog.Builder builder;

           // The Material alert theme is only available from API 21, so older devices get the
           // default dialog.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
           } else {
               builder = new AlertDialog.Builder(this);
           }
           builder.setTitle(getString(R.string.CART_LO_SENTIMOS))
                   .setMessage(getString(R.string.NO_COINCIDENCIAS)).setPositiveButton(R.string.ACEPTAR, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();

               }
           })
                   .show();
       }else{
           // Only the target changes; the current zoom level is kept.
           CameraUpdate cu = CameraUpdateFactory.newLatLng(latLng);
           map.moveCamera(cu);


       }
    }
    /**
     * Reverse-geocodes `position` and returns the first address line, or "" when there is no
     * result. As a side effect it overwrites `postcode`, `piso` and `addressS` from the same
     * address.
     */
    public String getDirection(LatLng position){

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        String stringAddress;
        List<Address> addressList = null;


        try {

            // At most one result is requested, and only it is used.
            addressList = geocoder.getFromLocation(position.latitude,  position.longitude, 1);
        }  catch (IOException e) {
            // Geocoder unavailable: query the web geocoding service and log its response. It
            // runs on its own thread, as network calls on the UI thread throw.
            new Thread(new Runnable() { @Override public void run() {
            // The thread's result never feeds back into `addressList`. After an IOException,
            // `addressList` stays null and the method returns "".
            String urlAddress = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+position.latitude+","+position.longitude+"&ka&sensor=false";
            URL url ;
            try {
                url = new URL(urlAddress);


                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                try {
                    con.setRequestMethod("GET");
                } catch (ProtocolException e1) {
                    e1.printStackTrace();
                }

                int responseCode = con.getResponseCode();
                System.out.println("\nSending 'GET' request to URL : " + url);
                System.out.println("Response Code : " + responseCode);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                // The whole response body is gathered into one string before JSON parsing.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                try {
                    JSONObject jsonObj = new JSONObject(response.toString());

                    Log.v("JSon","JSON STRING: "+jsonObj);




                } catch (JSONException e1) {

                    e1.printStackTrace();
                }

                in.close();

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            }}).start();




            e.printStackTrace();
        }


        if (addressList!=null && addressList.size() > 0) {

            stringAddress = addressList.get(0).getAddressLine(0);
            String locality = addressList.get(0).getLocality();
            String administrative = addressList.get(0).getAdminArea();
            String country = addressList.get(0).getCountryName();
            postcode = addressList.get(0).getPostalCode();
            piso = addressList.get(0).getSubThoroughfare();
            // Thoroughfare, locality and sub-admin area joined with ", ". Any part the geocoder
            // lacks appears as the text "null".
            addressS = addressList.get(0).getThoroughfare()+ ", " +addressList.get(0).getLocality() + ", " + addressList.get(0).getSubAdminArea();

            Log.v("ADDRESS", "Concated address: " + addressS);

            return stringAddress;

        }
        return "";
    }
    /**
     * The centre of the visible bounds, which is the point under the middle of the map view. `map`
     * must already be set.
     */
    public LatLng getCenterCoordinate(){

        Log.v("getCenterCoordinate", "Center coordinate is: "+ map.getProjection().getVisibleRegion().latLngBounds.getCenter());
        return map.getProjection().getVisibleRegion().latLngBounds.getCenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubicacion1);

        // Needs a logged-in Parse user. With no saved "geo", the first location fix is allowed to
        // centre the map.
        if (ParseUser.getCurrentUser().get("geo") == null){
            updatingLocation = true;
        }

        // Publishes this activity through the Singleton so other code can reach it.
        Singleton.getInstance().ubicacion1Activity = this;
        // Defaults to false when absent, and is passed on unchanged by `continuar`.
        buying = getIntent().getBooleanExtra("buying", false);


        imageView = (ImageView) findViewById(R.id.imageView186);

        editTextDireccion = (EditText) findViewById(R.id.editText67);
        buttonBuscar = (ImageButton) findViewById(R.id.button54);
        buttonBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // Without Play Services no map is requested, so `map` stays null and the map-dependent
        // actions return early.
        if (checkPlayServices()){
            Log.v("HEY","Google map services :D");
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapPerfil);


            try {
                Log.v("Tag","Getting map");
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {

                        map = googleMap;
                        Log.v("tag","Got the map, "+map);

                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                            }
                        });
                        cargarMapa();
                    }
                });
            }catch (NullPointerException e){
                Log.v("NullP","EXCEPTION");

                e.printStackTrace();
            }

        }
        else Log.v("HEY","No google map services :D");

    }




    /**
     * Returns true only on ConnectionResult.SUCCESS. Otherwise it shows a notice dialog without
     * buttons and returns false.
     */
    protected boolean checkPlayServices() {

        if (this == null) {
            return false;
        }


        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)return true;



        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ATENCION))
                .setMessage(getString(R.string.SERVICIOS_NO_DISPONIBLE))
                .show();
        return false;


    }






    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v("Requestcode: ", ""+requestCode);
        Log.v("Request: ", "Permissions: "+permissions);
        Log.v("Request: ", "Grant results: "+grantResults);
        // Request code 1 matches the requestPermissions call in cargarMapa. It runs again only
        // once a permission is granted (coarse comes with either choice), or it would ask again.
        if (requestCode == 1 && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            cargarMapa();
        }

    }

    public void cargarMapa(){

        // Runtime location permission applies only from API 23. Below that it is granted at
        // install, so setup continues directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.v("First check","Build.VERSION.SDK_INT: 23");

            // Asks for both permissions only when neither is held, and returns.
            // `onRequestPermissionsResult` later re-enters this method.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.v("Permissions","No permissions here");
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},1);
                return;

            }
        }

        Log.v("MAP","Mapview!");



        map.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                Log.v("MAP","Camera move canceled");
            }
        });
        // The idle listener fills the field from the centre unless a code-driven move set
        // `searching`, which it resets so later user pans update the address again.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                Log.v("MAP","Camera is idle");
                if (!searching) editTextDireccion.setText(getDirection(getCenterCoordinate()));
                else searching = false;
                imageView.setAlpha(1.0f);

            }
        });
        // This fires for every camera motion, so a pan cancels any pending recentre on the next
        // location fix.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                Log.v("MAP","Camera moving");


                updatingLocation = false;

                imageView.setAlpha(0.4f);
            }
        });


        // Reached only with a location permission held on API 23 and up, as required for the
        // my-location layer.
        map.setMyLocationEnabled(true);
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                // Returning false keeps the map's default centring on the user as well.
                updatingLocation = true;

                return false;
            }
        });
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                HashMap<String, Object> dictLatLng = (HashMap<String, Object>) ParseUser.getCurrentUser().get("geo");

                if (updatingLocation==true) {
                    // The camera moves to the fix at zoom 16 when no "geo" is saved, or when a fix
                    // was already recorded. When "geo" is saved and this is the first handled fix,
                    // the fix is only stored, so pressing the button a second time is what
                    // recentres. `searching` keeps the address just written to the field from
                    // being replaced.
                    if (myPosition!=null || dictLatLng==null) {
                        if (location != null) {




                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            Log.v("First locating", "FIRST");
                            searching = true;
                            LatLng latLng = new LatLng(latitude, longitude);
                            editTextDireccion.setText(getDirection(latLng));
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
                            map.moveCamera(cameraUpdate);
                        }
                    }
                    // The fix is recorded and the flag cleared, so later fixes leave the camera
                    // alone until the button is pressed again.
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    myPosition = new LatLng(latitude, longitude);

                    updatingLocation = false;
                }


            }
        });


        // A saved position is a map with number values under "latitud" and "longitud". The camera
        // starts there at zoom 16.
        HashMap<String, Object> dictLatLng = (HashMap<String, Object>) ParseUser.getCurrentUser().get("geo");
        LatLng location = new LatLng(0,0);
        if (dictLatLng != null) {
            double latitude = ((Number) dictLatLng.get("latitud")).doubleValue();
            double longitude = ((Number) dictLatLng.get("longitud")).doubleValue();

             location = new LatLng(latitude, longitude);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 16);
            // With no saved position, the camera stays wherever the map starts until a location
            // fix or a search moves it.
            map.moveCamera(cameraUpdate);

        }


        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With empty criteria and enabled providers only, this returns null when no provider is
        // enabled, hence the guard before reading the last known location.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        Location lastKnownLocation = bestProvider != null ? locationManager.getLastKnownLocation(bestProvider) : null;

    }


    /**
     * Closes the screen without passing any address back.
     */
    public void skip(View view) {
        finish();
    }


    public void locateMe(View view){

    }

    public void continuar(View view){
        // The point is the map centre, so nothing is chosen before onMapReady.
        if (map == null) return;
        Intent intent = new Intent (this, Ubicacion2Activity.class);

        // The address parts come from the last successful reverse geocode, and latitude and
        // longitude from the current centre. If the last lookup found nothing, the two can
        // describe different points, and the address fields may be null.
        intent.putExtra("address", addressS );
        intent.putExtra("postcode", postcode);
        intent.putExtra("piso", piso);
        intent.putExtra("latitud", getCenterCoordinate().latitude);
        intent.putExtra("buying", buying);


        intent.putExtra("longitud", getCenterCoordinate().longitude);
        startActivity(intent);
    }




    /**
     * Forward-geocodes the typed text with up to five candidates and uses the first. It returns
     * null on no match, on a null list or after an IOException.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {

        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng p1 = null;

        try {
            // May throw an IOException
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            if (address.size()==0) return null;

            Address location = address.get(0);

            p1 = new LatLng(location.getLatitude(), location.getLongitude() );


        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return p1;
    }
}
