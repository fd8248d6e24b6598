/*
 * Shows the detail screen for one store record from the Parse "Cliente" class: banner or cover
 * image, localized hours and description, the reserve or contact buttons, and a map marker whose
 * bubble opens driving directions. onCreateView inflates the layout, shows a progress dialog and
 * calls loadInactivo. That method goes on to loadDetail only when no record is flagged inactive.
 * loadDetail fetches the record, then fills the views inside the Singleton.cargarDatos callback.
 * onViewCreated prepares the map independently, so cargarMapa can be reached from either path.
 * Most state is shared through the Singleton and the static view field.
 */
package com.zalmerio.codeapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implementing the info-window listener lets cargarMapa register the fragment itself, so taps on
 * the marker's bubble arrive in onInfoWindowClick.
 */
public class DetalleFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener{

    /**
     * Assigned only in onViewCreated, and only when Play services are available. It stays null
     * otherwise, and the cargarDatos handler checks it before drawing the map.
     */
    private MapView mapView;
    /**
     * Static, so the inflated layout outlives a single fragment instance. Every async callback
     * below looks views up through this field, so they work on whichever layout was inflated most
     * recently.
     */
    private static View view;
    /**
     * Set in onMapReady. cargarMapa dereferences it, so it must be non-null before that method
     * runs.
     */
    GoogleMap map;

    /**
     * Record loaded by loadDetail, the first query result. verGaleria, reservar1 and the
     * view-filling handler read it, and it is copied into the Singleton.
     */
    ParseObject cliente;

    ImageView imgDetalle;
    TextView txtDesc,txtHorario,txtLink,txtPrecio,txtTitulo;

    /**
     * Toggled as a pair in the cargarDatos handler, so exactly one of the two is visible after
     * loading.
     */
    LinearLayout layoutBotones = null, layoutReservar = null;

    /**
     * Shown in onCreateView, recreated by loadDetail only if it is no longer showing, and
     * dismissed when cargarDatos reports completion.
     */
    ProgressDialog progress;

    /**
     * User-info popup built in loadDetail. saveDataUser reads its fields and dismisses it, so it
     * must exist before that call.
     */
    Dialog dialog;

    /**
     * Created in onInfoWindowClick. geoLocUpdated calls removeUpdates on it, so directions cannot
     * open before a marker tap has set it.
     */
    LocationManager mLocationManager;
    /**
     * Set to true by geoLocUpdated. The fallback timers check it so that once a fix has opened
     * directions, they stop without opening them again.
     */
    boolean gotLoc;
    /**
     * Waiting dialog shown while a fix is sought. geoLocUpdated dismisses it whichever provider or
     * fallback supplied the location.
     */
    AlertDialog dia;

    /**
     * Destination for directions. LocationListener callbacks carry no marker, so the last tapped
     * one is kept here for mLocationListener.
     */
    Marker selectedMarker;

    /**
     * Both parameters are ignored; the fragment is returned with no arguments, just as the public
     * constructor would give.
     */
    public static DetalleFragment newInstance(String param1, String param2) {

        DetalleFragment fragment = new DetalleFragment();

        return fragment;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Stored before any request starts, because mLocationListener reads it when a fix arrives.
        selectedMarker = marker;
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
            return;
        }
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // A new tap waits for a new fix, with the same fallbacks as the first one.
        gotLoc = false;
        // Minimum time 600000 ms and distance 0. Only the first fix matters, since geoLocUpdated
        // removes the listener as soon as it runs.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 0, mLocationListener);
        dia = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.GEO_TITLE))
                .setMessage(getString(R.string.GEO_MSG))
                .show();
        // Counts 10000 ms in 1000 ms ticks. The ticks do nothing; only onFinish matters, and it
        // runs once the 10 seconds are over.
        CountDownTimer gpsTimer = new CountDownTimer(10000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // No GPS fix in time: switch to the network provider, then fall back to the last known location
                if (!gotLoc) {
                    // Second window of 5000 ms during which the network provider may deliver a fix
                    // through mLocationListener.
                    CountDownTimer networkTimer = new CountDownTimer(5000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            Log.v("Loc", "Loc from NETWORK PROVIDER stopped");
                            // A network fix inside the window has already opened directions, so
                            // returning here keeps them from opening twice.
                            if (gotLoc) return;
                            // getLastKnownLocation throws SecurityException without a location
                            // permission. That is why the check is repeated here, possibly seconds
                            // after the first.
                            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                                return;
                            }
                            // Updates are removed before the last-known fallbacks are read, so a
                            // late callback cannot start a second directions activity afterwards.
                            mLocationManager.removeUpdates(mLocationListener);
                            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                geoLocUpdated(location, marker);
                            } else {
                                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (location != null) {
                                    geoLocUpdated(location, marker);
                                } else {
                                    Log.v("Loc", "No puedo conseguir ninguna GEO");
                                    // A Location built with an empty provider has latitude and
                                    // longitude 0.0, so directions then start from coordinates
                                    // 0,0.
                                    location = new Location("");
                                    geoLocUpdated(location, marker);
                                }
                            }
                        }
                    };
                    // The timer is started before provider updates switch from GPS to network, so
                    // the 5 second window and the network request run side by side.
                    networkTimer.start();
                    mLocationManager.removeUpdates(mLocationListener);
                    // Minimum time 1 ms and distance 1 m, so the first network fix is delivered as
                    // soon as the provider has one.
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, mLocationListener);

                }
            }
        };
        gpsTimer.start();
    }

    /**
     * Each callback forwards to geoLocUpdated with selectedMarker. That method removes this
     * listener, so the first fix wins and later ones are dropped.
     */
    private final LocationListener mLocationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            geoLocUpdated(location, selectedMarker);
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Stores the fix in the Singleton, stops updates, closes the waiting dialog, sets gotLoc, then
     * opens a maps URL from the stored location to the marker. It needs mLocationManager and dia
     * set by onInfoWindowClick. Locale.ENGLISH keeps the dot as decimal mark: latitude 40.4168
     * with %f gives "40.416800", whereas a Spanish locale would give "40,416800" and break the
     * comma-separated coordinate pair.
     */
    public void geoLocUpdated(Location location, Marker marker){
        Singleton.getInstance().setLocation(location);
        mLocationManager.removeUpdates(mLocationListener);
        dia.dismiss();
        gotLoc = true;
        // The start point is read back from the Singleton rather than from the location argument.
        // Both hold the same object right after the setLocation call above.
        String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", Singleton.getInstance().getLocation().getLatitude(), Singleton.getInstance().getLocation().getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
        Log.v("Location", "Loc updated: " + location);
    }

    /**
     * Shows a confirmation dialog with the phone number of the Singleton client; the call itself
     * happens only from the dialog button. Without CALL_PHONE it requests the permission with code
     * 122 and returns without calling, so the user must confirm again.
     */
    public void botLlamar(){
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(getString(R.string.ATENCION));
        String msg = "\u00bfEst\u00e1 seguro que quiere llamar a " + Singleton.getInstance().getCliente().getString("telefono") + "?";

        dialog.setMessage(msg);
        dialog.setButton(getString(R.string.LLAMAR),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent call = new Intent(Intent.ACTION_CALL);
                        // The number is read again at click time, so it follows whatever client
                        // the Singleton holds when the button is pressed.
                        call.setData(Uri.parse("tel:"+Singleton.getInstance().getCliente().getString("telefono")));
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 122);
                            return;
                        }
                        startActivity(call);
                    }
                });
        dialog.show();
        Log.v("Bot","Llamar");
    }

    /**
     * Builds a tweet intent URL with a text parameter and a url parameter, each URL-encoded. If
     * any activity that can view it has a package starting with "com.twitter", the intent is
     * pinned to that package; otherwise the system picks the handler.
     */
    public void botTwitter(View v){
        Log.v("Bot","Twitter");
        final String TWITTER_SHARE = getString(R.string.TWITTER_SHARE);

        // Encoding keeps spaces and reserved characters from splitting the query. For example "a&b
        // c" becomes "a%26b+c", so the ampersand is not read as the start of a new parameter.
        final String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",urlEncode(TWITTER_SHARE), urlEncode("https://www.google.com/"));
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
        final List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        // The loop has no break, so when several packages match, the last one in the list is the
        // one set.
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
            }
        }
        startActivity(intent);

    }


    /**
     * UTF-8 is a charset every Java platform must support, so the catch should not run in
     * practice. It rethrows unchecked so callers need no throws clause.
     */
    public static String urlEncode(final String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Log.wtf("Bot", "UTF-8 should always be supported", e);
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }

    /**
     * Has three paths. With no logged-in user it opens the login screen with "terminate" set. When
     * either the Singleton client or the field has buttonHome, it applies the daily limit, then
     * opens the professionals list or the reservation request. Otherwise it applies the same limit
     * and opens categories, last-minute or the reservar screen.
     */
    public void reservar1(View view){
        if(ParseUser.getCurrentUser() == null){
            Intent intent = new Intent(getActivity(),LoginMenuActivity.class);
            intent.putExtra("terminate",true);
            startActivity(intent);
        }else if((Singleton.getInstance().getCliente() != null && Singleton.getInstance().getCliente().getBoolean("buttonHome")) || (cliente != null && cliente.getBoolean("buttonHome"))){
            // The counter key is today's date as year-month-day, so each calendar day reads its
            // own entry and starts again from the default of 0.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = sdf.format(Calendar.getInstance().getTime());
            int checkins = getActivity().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE).getInt(strDate, 0);
            AppDelegate application = (AppDelegate)getActivity().getApplication();
            // Blocks only when the stored count is above 10: a count of 10 still passes and 11
            // blocks. Demo mode skips the limit entirely.
            if (checkins > 10 && (application.demo == false)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.ATENCION))
                        .setMessage(getString(R.string.MAX_RESERVAS))
                        .show();
                return;
            }
            // The profesionales flag of the application object picks the professionals list
            // instead of the reservation request screen.
            if(application.profesionales){
                Intent intent = new Intent(getActivity(),ProfesionalesListView.class);
                startActivity(intent);
            }else{
                Intent intent = new Intent(getActivity(),SolicitarReservaActivity.class);
                // Clears paraHoy on the Singleton and passes indiferente and regalo as false
                // before the request screen starts.
                Singleton.getInstance().paraHoy = false;
                intent.putExtra("indiferente", false);
                intent.putExtra("regalo",false);
                startActivity(intent);
            }
        }else{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = sdf.format(Calendar.getInstance().getTime());
            int checkins = getActivity().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE).getInt(strDate, 0);
            AppDelegate application = (AppDelegate)getActivity().getApplication();
            if (checkins > 10 && (application.demo == false)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.ATENCION))
                        .setMessage(getString(R.string.MAX_RESERVAS))
                        .show();
                return;
            }

            // A new empty map replaces multiseleccionDict, so selections left from an earlier flow
            // are not carried into this one.
            Singleton.getInstance().multiseleccionDict = new HashMap<>();
            // showCategoriasLm is filled by an async count in loadDetail. Until that count
            // returns, this reads whatever value the Singleton held before.
            if(Singleton.getInstance().showCategoriasLm && Singleton.getInstance().categoriasModulo) {
                Intent intent = new Intent(getActivity(), CategoriasActivity.class);
                intent.putExtra("regalo",false);
                intent.putExtra("reservar",true);
                startActivity(intent);
            }else{
                // With atributos set on the Singleton client the last-minute screen opens;
                // otherwise the reservar screen opens with regalo false.
                if(Singleton.getInstance().cliente.getBoolean("atributos")){
                    Intent intent = new Intent(getActivity(),LastMinuteActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(getActivity(),ReservarActivity.class);
                    intent.putExtra("regalo",false);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Sends an ACTION_SEND text with a store link built from the package name. It launches the
     * first handler whose activity class name contains "facebook". With no handler at all a toast
     * appears; with handlers but none matching, nothing happens.
     */
    public void botFacebook(View v){
        Log.v("Bot","Desc\ufffdrgate la app gratis! https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName());
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // The subject comes from the tag stored on the view under R.string.app_name, and is null
        // when the caller set no such tag.
        share.putExtra(Intent.EXTRA_SUBJECT, (String) v.getTag(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, "Desc\u00e1rgate la app gratis! https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName());

        List<ResolveInfo> activityList = getActivity().getPackageManager().queryIntentActivities(share, 0);
        Toast to = null;
        // The toast is only created when nothing can handle the share intent; it is shown after
        // the loop.
        if(activityList.size() == 0){
            to = Toast.makeText(getActivity(),R.string.NO_FACE_APP,Toast.LENGTH_SHORT);
        }
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.name).contains("facebook")) {
                final ActivityInfo activity = app.activityInfo;
                // Targeting the exact component skips the chooser, so the share goes straight to
                // the matched activity.
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                share.addCategory(Intent.CATEGORY_LAUNCHER);
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(name);
                v.getContext().startActivity(share);
                break;
            }
        }
        if(to != null){
            to.show();
            final Toast finalTo = to;
            // The Handler posts on the calling thread's looper and cancels the toast 8000 ms after
            // it is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalTo.cancel();
                }
            }, 8000);
        }
    }

    /**
     * Prepares a plain-text email to the Singleton client's address. Subject and body come from
     * view tags keyed by R.string.app_name and R.drawable.ic_launcher. It only launches a handler
     * whose class name contains "android.gm"; if none matches, nothing happens.
     */
    public void botMail(View v){
        Log.v("Bot","Mail");
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, (String) v.getTag(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, (String) v.getTag(R.drawable.ic_launcher));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Singleton.getInstance().getCliente().getString("email")});

        List<ResolveInfo> activityList = v.getContext().getPackageManager().queryIntentActivities(emailIntent, 0);
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.name).contains("android.gm")) {
                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                emailIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                emailIntent.setComponent(name);
                v.getContext().startActivity(emailIntent);
                break;
            }
        }
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must remain.
     */
    public DetalleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Copies the client's "imagenes" list to strings, leaving null entries null, and opens the
     * gallery with the list and the client name, or "" when the name is missing. It returns
     * silently when the list is absent. The cliente field must already be loaded.
     */
    public void verGaleria(View view){
        Log.v("appmu", "app.multipuesto: " + ((AppDelegate)getActivity().getApplication()).multipuesto);

        Intent intent = new Intent(getActivity(), GaleriaActivty.class);
        ArrayList<String> imagenesruralp = new ArrayList<>();
        List<Object> nombres = cliente.getList("imagenes");
        if(nombres == null){
            return;
        }
        for(Object nombre : cliente.getList("imagenes")){
            imagenesruralp.add(nombre != null ? nombre.toString() : null);
        }
        intent.putStringArrayListExtra("imagenesruralp", imagenesruralp);
        if(cliente.getString("name") != null){
            intent.putExtra("c_name", cliente.getString("name"));
        }else{
            intent.putExtra("c_name", "");
        }
        startActivity(intent);
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows a dialog and returns
     * false. When the fragment is detached it returns false with no dialog.
     */
    protected boolean checkPlayServices() {
        boolean res = false;
        if (getActivity() != null) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                return true;
            }else{
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.ATENCION))
                        .setMessage(getString(R.string.SERVICIOS_NO_DISPONIBLE))
                        .show();
            }
        }
        return res;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment.

            if (view != null) {
                // A view can have only one parent, and the static view may still hang in the
                // previous container. It is detached from it before a fresh layout is inflated.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null)
                    parent.removeView(view);
            }
            // If inflation fails, the static field keeps the previous layout, or null on the first
            // run, and the lookups below use that.
            try {
                view = inflater.inflate(R.layout.fragment_detalle, container, false);
            } catch (InflateException e) {
                e.printStackTrace();
            }


        progress = new ProgressDialog(getActivity());
        progress.setTitle(getString(R.string.ATENCION));
        progress.setMessage(getString(R.string.CARGANDO));
        progress.show();
        // Cancelable false keeps the back button from closing the dialog. Only the code paths that
        // call dismiss can close it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        layoutBotones = (LinearLayout)view.findViewById(R.id.linearLayout);
        layoutReservar = (LinearLayout)view.findViewById(R.id.linearLayout5);

        imgDetalle = (ImageView)view.findViewById(R.id.imageView4);
        txtDesc = (TextView)view.findViewById(R.id.txtDesc);
        txtHorario = (TextView)view.findViewById(R.id.textView182);
        txtLink = (TextView)view.findViewById(R.id.txtLink);
        txtPrecio = (TextView)view.findViewById(R.id.txtPrecioMedio);
        txtTitulo = (TextView)view.findViewById(R.id.txtTitulo);

        TextView textReservar = (TextView)view.findViewById(R.id.textView129);
        // createFromAsset throws if the font file is missing from assets. The same asset is loaded
        // again for the title in the data handler.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"LeagueGothic-Regular.otf");
        textReservar.setTypeface(tf);

        Log.v("HOLA","HOLAQUE YAL");

        ImageView implogo = (ImageView)view.findViewById(R.id.imageView131);
        if("codeapp015".equals("exampleclient")){
            implogo.setImageResource(R.drawable.kikonavarrohome);
        }else{
            implogo.setVisibility(View.GONE);
        }
        // Starts the asynchronous load chain. The view is returned at once, before any data
        // arrives.
        loadInactivo();



        return view;
    }

    /**
     * Counts Cliente rows whose inactivo flag is true, in the background. On error code 209 with a
     * logged-in user it logs out and runs itself once more. After logOut the current user is null,
     * so the retry cannot repeat.
     */
    public void loadInactivo(){
        final AppDelegate app = (AppDelegate)getActivity().getApplication();
        Log.v("appmu D","app.multipuesto: " + app.multipuesto);
        ParseQuery query = ParseQuery.getQuery("Cliente");
        query.whereEqualTo("inactivo",true);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if(e != null){
                    Log.e("Error","Epic error en inactivo, code: " + e.getCode());
                    if(e.getCode() == 209 && ParseUser.getCurrentUser() != null){
                        ParseUser.logOut();
                        loadInactivo();
                        return;
                    }
                    e.printStackTrace();
                }else{
                    Log.v("Inactivo?","All under control");
                }
                // Goes on only when the count is zero or less; error paths that do not return also
                // arrive here. In multipuesto mode with no client chosen, it opens the
                // establishment chooser with request code 300 instead of loading details.
                if(count <= 0){

                    if(app.multipuesto && Singleton.getInstance().getCliente() == null){
                        Log.v("Multipuesto","Let's load it");
                        Intent intent = new Intent(getActivity(), EstablecimientosActivity.class);
                        getActivity().startActivityForResult(intent, 300);
                        return;
                    }
                    loadDetail();

                }
            }
        });
    }

    /**
     * Requires a current user and the popup built by loadDetail. It copies the email into the
     * username when there is one, splits the typed name into name and surname, and stores the
     * birthday text only when it is non-empty. Then it saves in the background, ignoring the
     * result, and closes the popup at once.
     */
    public void saveDataUser(){

        if(ParseUser.getCurrentUser().getEmail() != null){
            ParseUser.getCurrentUser().setUsername(ParseUser.getCurrentUser().getEmail());
        }

        EditText editName = (EditText)dialog.findViewById(R.id.editText63);
        EditText editBirthday = (EditText)dialog.findViewById(R.id.editText65);

        // The first space-separated token becomes the name and the rest, leading space included,
        // the surname. "Ana María López" gives name "Ana" and surname " María López". " Ana"
        // splits into "" and "Ana", giving name "" and surname " Ana". A single word gives surname
        // "".
        if(editName.getText().toString().split(" ") != null && editName.getText().toString().split(" ").length > 1){
            ParseUser.getCurrentUser().put("name",editName.getText().toString().split(" ")[0]);
            ParseUser.getCurrentUser().put("surname",editName.getText().toString().substring(editName.getText().toString().split(" ")[0].length()));
        }else{
            ParseUser.getCurrentUser().put("name",editName.getText().toString());
            ParseUser.getCurrentUser().put("surname","");
        }
        if(editBirthday.getText().toString() != null && editBirthday.getText().toString().length() > 0){
            ParseUser.getCurrentUser().put("birthday",editBirthday.getText().toString());
        }

        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });

        dialog.dismiss();
    }

    /**
     * Shows the user-info popup when needed, makes sure the progress dialog is up, and disables
     * schedule config for non-superadmins. Then it queries Cliente. The find callback stores the
     * record and calls Singleton.cargarDatos, whose handler fills the whole screen.
     */
    public void loadDetail(){

        // Shown only to a logged-in user whose surname is null. saveDataUser always puts a
        // surname, even "", so after one save the popup does not reappear.
        if(ParseUser.getCurrentUser() != null){
            if(ParseUser.getCurrentUser().getString("surname") == null){
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_user_info);
                // Not cancelable: the only way out is the accept button with a non-empty name.
                dialog.setCancelable(false);
                TextView txtPopup1 = (TextView) dialog.findViewById(R.id.textView188);
                if(Singleton.getInstance().carroCompra){
                    txtPopup1.setText(getString(R.string.POPUP_TEXT1_TIENDA));
                }else{
                    txtPopup1.setText(getString(R.string.POPUP_TEXT1));
                }

                Button btnAceptar = (Button)dialog.findViewById(R.id.button53);
                btnAceptar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText editName = (EditText)dialog.findViewById(R.id.editText63);
                        // An empty name does nothing, and the popup stays open until a name is
                        // typed.
                        if(editName.getText().toString() == null || editName.getText().toString().length() <= 0){
                        }else{
                            saveDataUser();
                        }
                    }
                });

                final EditText editBirthday = (EditText) dialog.findViewById(R.id.editText65);
                // Shared by the date listener and the click handler, so the picker reopens on the
                // date chosen last.
                final Calendar myCalendar = Calendar.getInstance();

                final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The chosen date is written as dd/MM/yyyy text. saveDataUser stores that
                        // text unchanged as the birthday.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                        editBirthday.setText(sdf.format(myCalendar.getTime()));
                    }
                };

                editBirthday.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DatePickerDialog(getActivity(), date, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });

                dialog.show();
            }
        }

        // When loadDetail runs after the first dialog has been dismissed, a new one is created so
        // the loading state is visible again.
        if(!progress.isShowing()){
            progress = new ProgressDialog(getActivity());
            progress.setTitle(getString(R.string.ATENCION));
            progress.setMessage(getString(R.string.CARGANDO));
            progress.show();
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
        }

        // Schedule config is disabled before loading. The cargarDatos handler decides again once
        // the admin flags are known.
        if(ParseUser.getCurrentUser() == null || !Singleton.getInstance().superadmin){
            MainActivity mainActivity = (MainActivity)getActivity();
            if(mainActivity != null){
                mainActivity.desactivarConfigHorarios();
                Log.v("TAG", "Desactivar");
            }
        }


        // Sorted by orden ascending. With a Singleton client, the filter by objectId makes that
        // client the first result; without one, the first result is the record with the lowest
        // orden.
        ParseQuery query = ParseQuery.getQuery("Cliente");

        query.addAscendingOrder("orden");
        if(Singleton.getInstance().cliente != null){
            Log.v("Filter client id", "ID: "+Singleton.getInstance().getCliente().getObjectId());
            query.whereEqualTo("objectId", Singleton.getInstance().getCliente().getObjectId());
        }

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> clienteList, ParseException e) {
                if (e == null) {
                    // With zero results, cliente keeps its previous value, null on a first load,
                    // and that value is still copied to the Singleton below.
                    if(clienteList.size() > 0){
                        cliente = clienteList.get(0);
                        Log.v("Filter","cliente not null");
                    }
                    Singleton.getInstance().cliente = cliente;
                    AppDelegate app = (AppDelegate)Singleton.getInstance().mainActivity.getApplication();

                    Singleton.setClienteVars(cliente, app);

                    // Shop styling applies only with carroCompra. cat_dark chooses the grey set of
                    // colours and drawables; otherwise the white set is used.
                    ImageView itemImage = (ImageView)view.findViewById(R.id.imageView136);
                    if(Singleton.getInstance().carroCompra){
                        if(Singleton.getInstance().getCliente().getBoolean("cat_dark")){
                            TextView txtReservar = (TextView)view.findViewById(R.id.textView129);
                            txtReservar.setTextColor(Color.parseColor("#b2b2b2"));
                            ImageButton imgBtn = (ImageButton)view.findViewById(R.id.imageButton10);
                            imgBtn.setImageResource(R.drawable.btnllamar_sl);
                            imgBtn.setBackgroundColor(Color.parseColor("#d8d8d8"));
                            layoutReservar.setBackgroundResource(R.drawable.btnreservar_sl_220_onepixel);
                        }else{
                            TextView txtReservar = (TextView)view.findViewById(R.id.textView129);
                            txtReservar.setTextColor(Color.parseColor("#707070"));
                            ImageButton imgBtn = (ImageButton)view.findViewById(R.id.imageButton10);
                            imgBtn.setImageResource(R.drawable.btnllamar_sl_100_white);
                            imgBtn.setBackgroundColor(Color.parseColor("#ffffff"));
                            layoutReservar.setBackgroundResource(R.drawable.btnreservar_sl_220_onepixel_white);
                        }
                        if(Singleton.getInstance().getCliente().getBoolean("cat_dark")){
                            itemImage.setImageResource(R.drawable.btnreservar_sl_220_shop);
                        }else{
                            itemImage.setImageResource(R.drawable.btnreservar_sl_220_shop_white);
                        }
                    }

                    // Everything from here on waits for cargarDatos: dismissing progress, the map,
                    // admin flags, button visibility, the nested item screen, category counts,
                    // images, texts and promos. The dict argument carries the check-in data used
                    // at the end.
                    Singleton.cargarDatos(getActivity(), new CompletionHandler() {
                        @Override
                        public void handle(HashMap dict) {
                            progress.dismiss();
                            // The map may not be ready yet. In that case onMapReady calls
                            // cargarMapa itself once the map arrives.
                            if (mapView != null && map != null) {
                                cargarMapa();
                            }
                            if(Singleton.getInstance().getCliente() == null){
                                Log.v("Cliente","Cliente is null");
                            }

                            ParseUser currentUser = ParseUser.getCurrentUser();
                            if (currentUser != null) {
                                // One pass per store index. The flag key is "admin" for index 0
                                // and "admin" plus the index after that, so three stores read
                                // "admin", "admin1" and "admin2". nAdmins counts set flags, and
                                // nameAdmins counts stores whose email equals the user's.
                                int nAdmins = 0;
                                int nameAdmins = 0;

                                for (int i = 0; i < Singleton.getInstance().numeroTiendas; i++) {
                                    String strKey = "admin";
                                    if (i > 0) {
                                        strKey = "admin" + i;
                                    }
                                    Log.v("Superadmin", "strKey: " + strKey);

                                    boolean admin = ParseUser.getCurrentUser().getBoolean(strKey);

                                    if (admin) {
                                        nAdmins++;
                                        Log.v("orden y", "Orden: " +
                                                Singleton.getInstance().getCliente().getInt("orden") + " y: " + i);
                                        // localAdmin is set when a flagged index, or a store
                                        // matched by email, has the same orden as the current
                                        // client. Nothing here sets it back to false.
                                        if (Singleton.getInstance().getCliente().getInt("orden") == i) {
                                            Singleton.getInstance().localAdmin = true;
                                        }
                                    }
                                    // When the clientes list exists, its i-th entry is compared;
                                    // otherwise the current client is compared on every pass.
                                    ParseObject clienteAux = Singleton.getInstance().cliente;
                                    if (Singleton.getInstance().clientes != null) {
                                        clienteAux = Singleton.getInstance().clientes.get(i);
                                    }
                                    if (clienteAux != null && clienteAux.getString("email") != null &&
                                            ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getEmail() != null &&
                                            clienteAux.getString("email").equals(ParseUser.getCurrentUser().getEmail())) {
                                        nameAdmins++;
                                        if (Singleton.getInstance().getCliente().getInt("orden") == clienteAux.getInt("orden")) {
                                            Singleton.getInstance().localAdmin = true;
                                        }
                                    }
                                }
                                Log.v("Superadmin", "nAdmins: " + nAdmins + " NumeroTiendas: " + Singleton.getInstance().numeroTiendas);
                                // superadmin means admin of every store by flags or by email. With
                                // numeroTiendas 3, either all three flags or three email matches
                                // are needed. Nothing here sets it back to false.
                                if (nAdmins == Singleton.getInstance().numeroTiendas || nameAdmins == Singleton.getInstance().numeroTiendas) {
                                    Singleton.getInstance().superadmin = true;
                                }
                            }
                            Log.v("TAG", "Superadmin: " + Singleton.getInstance().superadmin);

                            if(ParseUser.getCurrentUser() == null || !Singleton.getInstance().superadmin){
                                MainActivity mainActivity = (MainActivity)getActivity();
                                if(mainActivity != null){
                                    mainActivity.desactivarConfigHorarios();
                                    Log.v("TAG", "Desactivar");
                                }
                            }

                            if(Singleton.getInstance().carroCompra){
                                AppDelegate.fetchClientToken();
                            }

                            Log.v("ORDEN","ORDEN: " + Singleton.getInstance().getCliente().getInt("orden"));
                            TextView textBtnReservar = (TextView) view.findViewById(R.id.textView129);
                            // With gestordereservas on and the engine not deactivated, the reserve
                            // layout and its text show and the contact buttons are hidden;
                            // otherwise it is the reverse. INVISIBLE keeps the hidden layout's
                            // space.
                            if(Singleton.getInstance().gestordereservas && !Singleton.getInstance().desactivarMotor){
                                layoutBotones.setVisibility(View.INVISIBLE);
                                layoutReservar.setVisibility(View.VISIBLE);
                                textBtnReservar.setVisibility(View.VISIBLE);
                            }else{
                                layoutBotones.setVisibility(View.VISIBLE);
                                layoutReservar.setVisibility(View.INVISIBLE);
                                textBtnReservar.setVisibility(View.INVISIBLE);
                            }
                            // Schedule config is turned on only for a logged-in superadmin with
                            // gestordereservas; every other case turns it off.
                            if(Singleton.getInstance().gestordereservas && ParseUser.getCurrentUser() != null && Singleton.getInstance().superadmin){
                                MainActivity mainActivity = (MainActivity)getActivity();
                                if(mainActivity != null){
                                    mainActivity.activarConfigHorarios();
                                }
                            }else{
                                MainActivity mainActivity = (MainActivity)getActivity();
                                if(mainActivity != null){
                                    mainActivity.desactivarConfigHorarios();
                                }
                            }

                            // An "objectId" extra on the hosting activity's intent opens
                            // ItemDetalle straight away, on top of this screen.
                            String parentObjectId = "";
                            if(getActivity() != null){
                                parentObjectId = getActivity().getIntent().getStringExtra("objectId");
                            }

                            if(parentObjectId != null && parentObjectId.length() > 0){

                                Intent intent = new Intent(getActivity(), ItemDetalle.class);
                                intent.putExtra("objectId", parentObjectId);
                                getActivity().startActivity(intent);
                            }

                            // The first entry of this list becomes the cover image further down.
                            final List imagenes = cliente.getList("imagenes");

                            // In multipuesto mode with orden above 0, the class name gets the
                            // orden as suffix: orden 2 queries "Categoria2", orden 0 queries
                            // "Categoria". The promo query below follows the same rule for
                            // "Promocion".
                            String strCategoria = "Categoria";
                            if(app.multipuesto && Singleton.getInstance().getCliente().getInt("orden") > 0){
                                strCategoria = "Categoria" + Singleton.getInstance().getCliente().getInt("orden");
                            }

                            ParseQuery tiendaCount = new ParseQuery(strCategoria);
                            tiendaCount.whereEqualTo("tienda",true);
                            // showCategoriasTienda is true when at least one row has tienda true.
                            // Errors are not checked, and the flag takes whatever count is
                            // reported.
                            tiendaCount.countInBackground(new CountCallback() {
                                @Override
                                public void done(int count, ParseException e) {
                                    if (count > 0) {
                                        Singleton.getInstance().showCategoriasTienda = true;
                                    } else {
                                        Singleton.getInstance().showCategoriasTienda = false;
                                    }
                                }
                            });

                            Log.v("trunkala", "trunkakakakaka:   " + strCategoria);
                            // Counts rows that are not marked as shop and have an image. reservar1
                            // reads the resulting showCategoriasLm flag to decide whether to open
                            // the categories screen.
                            ParseQuery lastMinuteCount = new ParseQuery(strCategoria);
                            lastMinuteCount.whereNotEqualTo("tienda",true);
                            lastMinuteCount.whereExists("imagen");
                            lastMinuteCount.countInBackground(new CountCallback() {
                                @Override
                                public void done(int count, ParseException e) {
                                    Log.v("heysy","hola cracks " + count);
                                    if (count > 0) {
                                        Singleton.getInstance().showCategoriasLm = true;
                                        Log.v("detalle","showCat YES!!");
                                    } else {
                                        Singleton.getInstance().showCategoriasLm = false;
                                    }
                                }
                            });



                            final String bImgPath = cliente.getString("banner");
                            final ImageView imgbanner = (ImageView) view.findViewById(R.id.imageView172);
                            Log.v("banner", "bannerON: " + cliente.getBoolean("bannerOn"));
                            // The banner replaces title and description when a banner path exists
                            // and bannerOn is true. Otherwise the else branch shows the texts and
                            // hides the banner.
                            if (bImgPath != null && cliente.getBoolean("bannerOn")) {

                                imgbanner.setVisibility(View.VISIBLE);
                                txtTitulo.setVisibility(View.GONE);
                                txtDesc.setVisibility(View.GONE);
                                try {

                                    if (getActivity() == null) {

                                    } else {
                                        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
                                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                                        // Cached images live in the app-private "imageDir"
                                        // directory under the same name as the remote path.
                                        // saveToInternalSorage writes them there after a download.
                                        File mypath = new File(directory, bImgPath);


                                        Bitmap b = BitmapFactory.decodeStream(new FileInputStream(mypath));
                                        // Each side is divided by 1.5 and then truncated to int,
                                        // so a 1200x900 bitmap becomes 800x600, and 1000x750
                                        // becomes 666x500.
                                        float scaledHeight = (float) (b.getHeight() / 1.5);
                                        float scaledWidth = (float) (b.getWidth() / 1.5);

                                        Log.v("Resize", "ScaledHeight: " + scaledHeight + "ScaledWidth: " + scaledWidth);

                                        b = Bitmap.createScaledBitmap(b, (int) scaledWidth, (int) (scaledHeight), true);

                                        imgbanner.setImageBitmap(b);

                                        Log.v("Adapter", "Leyendo...");

                                    }


                                } catch (FileNotFoundException e1) {

                                    // A missing cache file makes it download the image with
                                    // Universal Image Loader and show it. It then writes the image
                                    // to imageDir, so the next load reads it from disk.
                                    String url = "http://cdn.example/galerias/" + bImgPath;
                                    Log.v("Img Download", "Downloading from: " + url);
                                    ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                            if (loadedImage != null) {
                                                imgbanner.setImageBitmap(loadedImage);
                                                saveToInternalSorage(loadedImage, bImgPath);
                                            }


                                        }
                                    });

                                    e1.printStackTrace();
                                }
                            } else {
                                txtTitulo.setVisibility(View.VISIBLE);
                                txtDesc.setVisibility(View.VISIBLE);
                                imgbanner.setVisibility(View.GONE);
                            }


                            // Same cache-or-download steps as for the banner, applied to the first
                            // gallery image and shown in imgDetalle. The entry is cast to String,
                            // so the list must hold strings.
                            if (imagenes != null && imagenes.size() > 0) {
                                try {

                                    if (getActivity() == null) {

                                    } else {
                                        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
                                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                                        File mypath = new File(directory, (String) imagenes.get(0));


                                        Bitmap b = BitmapFactory.decodeStream(new FileInputStream(mypath));
                                        float scaledHeight = (float) (b.getHeight() / 1.5);
                                        float scaledWidth = (float) (b.getWidth() / 1.5);

                                        Log.v("Resize", "ScaledHeight: " + scaledHeight + "ScaledWidth: " + scaledWidth);

                                        b = Bitmap.createScaledBitmap(b, (int) scaledWidth, (int) (scaledHeight), true);
                                        imgDetalle.setImageBitmap(b);
                                        Log.v("Adapter", "Leyendo...");

                                    }


                                } catch (FileNotFoundException e1) {

                                    String url = "http://cdn.example/galerias/" + imagenes.get(0);
                                    Log.v("Img Download", "Downloading from: " + url);
                                    ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                            if (loadedImage != null) {
                                                imgDetalle.setImageBitmap(loadedImage);
                                                saveToInternalSorage(loadedImage, (String) imagenes.get(0));
                                            }


                                        }
                                    });

                                    e1.printStackTrace();
                                }
                            }


                            final Button btn = (Button) view.findViewById(R.id.button);
                            // A long press opens the edit screen with request code 192, for
                            // superadmins only. It returns true in every case, so the long press
                            // is consumed even when nothing opens.
                            btn.setOnLongClickListener(new OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {

                                    if (Singleton.getInstance().superadmin) {
                                        Intent intent = new Intent(getActivity(), EditarFichaActivity.class);
                                        getActivity().startActivityForResult(intent, 192);


                                    }

                                    return true;
                                }
                            });


                            // LinkMovementMethod makes links inside the text tappable instead of
                            // plain text.
                            txtLink.setMovementMethod(LinkMovementMethod.getInstance());
                            txtLink.setText(cliente.getString("link"));


                            txtTitulo.setText(cliente.getString("name"));

                            // Fonts and texts are set only while the fragment is attached, since
                            // the assets come from the activity.
                            if (getActivity() != null) {
                                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "LeagueGothic-Regular.otf");
                                txtTitulo.setTypeface(tf);

                                Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
                                Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");

                                txtHorario.setTypeface(tf2);
                                txtPrecio.setTypeface(tf2);
                                txtLink.setTypeface(tf2);
                                txtDesc.setTypeface(tf2);

                                // lan is the default locale's language code, for example "es", and
                                // picks the field suffix. A non-empty field in that language wins.
                                // An absent one falls back to the "_en" field, then the "_es"
                                // field. An empty one falls back to "_en", and to "_es" only when
                                // the "_en" field exists. The result is "" when nothing qualifies.
                                String lan = Locale.getDefault().getLanguage();
                                String textReservarDetalle = "";

                                if(cliente.getString("textReservarDetalle_" + lan) != null){
                                    if(cliente.getString("textReservarDetalle_" + lan).length() == 0
                                    || cliente.getString("textReservarDetalle_" + lan) == null){
                                        if(cliente.getString("textReservarDetalle_en") != null){
                                            if(cliente.getString("textReservarDetalle_en").length() == 0 || cliente.getString("textReservarDetalle_en") == null){
                                                if(cliente.getString("textReservarDetalle_es") != null && cliente.getString("textReservarDetalle_es").length() != 0){
                                                    textReservarDetalle = cliente.getString("textReservarDetalle_es");
                                                }
                                            }else{
                                                textReservarDetalle = cliente.getString("textReservarDetalle_en");
                                            }
                                        }
                                    }else{
                                        textReservarDetalle = cliente.getString("textReservarDetalle_" + lan);
                                    }
                                }else{
                                    if(cliente.getString("textReservarDetalle_en") != null){
                                        if(cliente.getString("textReservarDetalle_en").length() == 0
                                        || cliente.getString("textReservarDetalle_en") == null){
                                            if(cliente.getString("textReservarDetalle_es") != null
                                            && cliente.getString("textReservarDetalle_es").length() != 0){
                                                textReservarDetalle = cliente.getString("textReservarDetalle_es");
                                            }
                                        }else{
                                            textReservarDetalle = cliente.getString("textReservarDetalle_en");
                                        }
                                    }else{
                                        if(cliente.getString("textReservarDetalle_es") != null && cliente.getString("textReservarDetalle_es").length() != 0){
                                            textReservarDetalle = cliente.getString("textReservarDetalle_es");
                                        }
                                    }
                                }
                                // Stored on the Singleton even when empty, so other readers see
                                // the same text as the button.
                                Singleton.getInstance().textReservarDetalle = textReservarDetalle;



                                // First hours line, picked with the same language fallback as the
                                // reserve text, then forced to "" if null.
                                String horario1 = "";
                                if(cliente.getString("horario1_" + lan) != null){
                                    if(cliente.getString("horario1_" + lan).length() == 0
                                            || cliente.getString("horario1_" + lan) == null){
                                        if(cliente.getString("horario1_en") != null){
                                            if(cliente.getString("horario1_en").length() == 0 || cliente.getString("horario1_en") == null){
                                                if(cliente.getString("horario1_es") != null && cliente.getString("horario1_es").length() != 0){
                                                    horario1 = cliente.getString("horario1_es");
                                                }
                                            }else{
                                                horario1 = cliente.getString("horario1_en");
                                            }
                                        }
                                    }else{
                                        horario1 = cliente.getString("horario1_" + lan);
                                    }
                                }else{
                                    if(cliente.getString("horario1_en") != null){
                                        if(cliente.getString("horario1_en").length() == 0
                                                || cliente.getString("horario1_en") == null){
                                            if(cliente.getString("horario1_es") != null
                                                    && cliente.getString("horario1_es").length() != 0){
                                                horario1 = cliente.getString("horario1_es");
                                            }
                                        }else{
                                            horario1 = cliente.getString("horario1_en");
                                        }
                                    }else{
                                        if(cliente.getString("horario1_es") != null && cliente.getString("horario1_es").length() != 0){
                                            horario1 = cliente.getString("horario1_es");
                                        }
                                    }
                                }
                                if(horario1 == null){
                                    horario1 = "";
                                }

                                // Second hours line, built the same way from the horario2 fields.
                                String horario2 = "";
                                if(cliente.getString("horario2_" + lan) != null){
                                    if(cliente.getString("horario2_" + lan).length() == 0
                                            || cliente.getString("horario2_" + lan) == null){
                                        if(cliente.getString("horario2_en") != null){
                                            if(cliente.getString("horario2_en").length() == 0 || cliente.getString("horario2_en") == null){
                                                if(cliente.getString("horario2_es") != null && cliente.getString("horario2_es").length() != 0){
                                                    horario2 = cliente.getString("horario2_es");
                                                }
                                            }else{
                                                horario2 = cliente.getString("horario2_en");
                                            }
                                        }
                                    }else{
                                        horario2 = cliente.getString("horario2_" + lan);
                                    }
                                }else{
                                    if(cliente.getString("horario2_en") != null){
                                        if(cliente.getString("horario2_en").length() == 0
                                                || cliente.getString("horario2_en") == null){
                                            if(cliente.getString("horario2_es") != null
                                                    && cliente.getString("horario2_es").length() != 0){
                                                horario2 = cliente.getString("horario2_es");
                                            }
                                        }else{
                                            horario2 = cliente.getString("horario2_en");
                                        }
                                    }else{
                                        if(cliente.getString("horario2_es") != null && cliente.getString("horario2_es").length() != 0){
                                            horario2 = cliente.getString("horario2_es");
                                        }
                                    }
                                }
                                if(horario2 == null){
                                    horario2 = "";
                                }





                                // Both lines are joined with the platform line separator, so hours
                                // such as "9-14" and "17-20" show on two lines; an empty second
                                // part leaves a blank line.
                                txtHorario.setText(horario1 + System.getProperty("line.separator") + horario2);

                                // With buttonHome, the button shows the textReservar2Detalle field
                                // in lan, or else in "_en", with no empty check and no "_es" step.
                                // Otherwise it shows textReservarDetalle when that is non-empty.
                                // In the remaining cases the layout's own text stays.
                                if(cliente.getBoolean("buttonHome")){
                                    if(cliente.getString("textReservar2Detalle_" + lan) != null){
                                        textBtnReservar.setText(cliente.getString("textReservar2Detalle_" + lan));
                                    }else if(cliente.getString("textReservar2Detalle_en") != null){
                                        textBtnReservar.setText(cliente.getString("textReservar2Detalle_en"));
                                    }
                                }else{
                                    if(textReservarDetalle != null && textReservarDetalle.length() > 0){
                                        textBtnReservar.setText(textReservarDetalle);
                                    }
                                }

                                if(Singleton.getInstance().carroCompra){

                                }

                                // Description, picked with the same language fallback and null
                                // guard as the hours.
                                String desc = "";
                                if(cliente.getString("desc_" + lan) != null){
                                    if(cliente.getString("desc_" + lan).length() == 0 || cliente.getString("desc_" + lan) == null){
                                        if(cliente.getString("desc_en") != null){
                                            if(cliente.getString("desc_en").length() == 0 || cliente.getString("desc_en") == null){
                                                if(cliente.getString("desc_es") != null && cliente.getString("desc_es").length() != 0){
                                                    desc = cliente.getString("desc_es");
                                                }
                                            }else{
                                                desc = cliente.getString("desc_en");
                                            }
                                        }
                                    }else{
                                        desc = cliente.getString("desc_" + lan);
                                    }
                                }else{
                                    if(cliente.getString("desc_en") != null){
                                        if(cliente.getString("desc_en").length() == 0 || cliente.getString("desc_en") == null){
                                            if(cliente.getString("desc_es") != null && cliente.getString("desc_es").length() != 0){
                                                desc = cliente.getString("desc_es");
                                            }
                                        }else{
                                            desc = cliente.getString("desc_en");
                                        }
                                    }else{
                                        if(cliente.getString("desc_es") != null && cliente.getString("desc_es").length() != 0){
                                            desc = cliente.getString("desc_es");
                                        }
                                    }
                                }
                                if(desc == null){
                                    desc = "";
                                }


                                txtDesc.setText(desc);
                                Log.d("Counter", "Retrieved " + clienteList.size() + " categorias");
                            }

                            // Promos load only with multi check-in enabled and a logged-in user.
                            // The keys of the checkinsCompletados map in dict are the parent ids
                            // the query matches.
                            if(((AppDelegate) getActivity().getApplication()).conMulticheckin && ParseUser.getCurrentUser() != null){
                                Log.v("multi", "multi1");

                                Log.v("multi", "checkinsCompletados: " + dict.get("checkinsCompletados"));
                                if(dict.get("checkinsCompletados") != null && ((HashMap)dict.get("checkinsCompletados")).keySet().size() > 0){
                                    // The class name follows the orden suffix rule used for
                                    // categories, so orden 3 in multipuesto mode queries
                                    // "Promocion3".
                                    ParseQuery promoQuery = ParseQuery.getQuery(app.multipuesto && Singleton.getInstance().getCliente() != null && Singleton.getInstance().getCliente().getInt("orden") > 0 ? "Promocion" + Singleton.getInstance().getCliente().getInt("orden") : "Promocion");

                                    if(dict != null && dict.get("checkinsCompletados") != null && ((HashMap)dict.get("checkinsCompletados")).keySet() != null){
                                        ArrayList arrCheckin = new ArrayList(((HashMap)dict.get("checkinsCompletados")).keySet());

                                        // The client's predeterminado id is added to the parent
                                        // ids only when dict has a non-empty predeterminado list
                                        // and the client's own field is non-empty.
                                        if(dict.get("predeterminado") != null && ((List) dict.get("predeterminado")).size() > 0  && Singleton.getInstance().cliente.getString("predeterminado") != null && Singleton.getInstance().cliente.getString("predeterminado").length() > 0){
                                            arrCheckin.add(Singleton.getInstance().cliente.getString("predeterminado"));
                                        }
                                        promoQuery.whereContainedIn("parentObjectId", arrCheckin);
                                        promoQuery.findInBackground(new FindCallback<ParseObject>() {
                                            @Override
                                            public void done(List<ParseObject> promos, ParseException e) {
                                                if(e != null){
                                                    e.printStackTrace();
                                                    return;
                                                }else{
                                                    Log.v("FindCallback","number of promos: " + promos.size());
                                                }
                                                // The check-in map is published first. arrPromos is
                                                // then filled by
                                                // loadPromosMaxWithPredeterminadosAndMutableArray
                                                // before being stored, so the Singleton receives the
                                                // finished list.
                                                Singleton.getInstance().dictSelected = (HashMap) dict.get("checkinsCompletados");
                                                ArrayList arrPromos = new ArrayList(promos);
                                                ArrayList arrayPromosPredeterminadas = new ArrayList((List) dict.get("predeterminado"));
                                                Log.v("FindCallback","PROMOCIONES CCHECKINS : " + arrPromos);
                                                loadPromosMaxWithPredeterminadosAndMutableArray(promos, arrayPromosPredeterminadas, arrPromos);
                                                Singleton.getInstance().arrPromosRegalo = arrPromos;
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        // Left empty: this fragment only needs handle from the completion handler.
                        @Override
                        public void didSelectHour(Date date) {

                        }

                        @Override
                        public void gotHours(ArrayList hoursArray) {

                        }
                    });

                } else {
                    e.printStackTrace();
                    Log.d("Error", "Categorias Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Runs once per default-promo entry, with at least one pass: a missing or empty list becomes a
     * single empty map. For each promo it copies the store's cCheckins into "max" and gathers
     * category keys into dictCatsCheckin. Positions in arrPromos follow promos one to
     * one, because cont2 indexes both.
     */
    public void loadPromosMaxWithPredeterminadosAndMutableArray(List<ParseObject> promos, ArrayList arrayPromosPredeterminadas, ArrayList arrPromos) {
        if(arrayPromosPredeterminadas == null || arrayPromosPredeterminadas.size() == 0){
            arrayPromosPredeterminadas = new ArrayList();
            arrayPromosPredeterminadas.add(new HashMap<>());
        }

        // Looked up by promo objectId before categories are gathered.
        HashMap dictPromosRepetidos = new HashMap();
        int cont = 0;

        for(HashMap predeterminado : (List<HashMap>) arrayPromosPredeterminadas){
            AppDelegate app = (AppDelegate)getActivity().getApplication();
            int cont2 = 0;
            for(ParseObject item : promos){
                if(Singleton.getInstance().dictConCheckins != null && item.getString("parentObjectId") != null){

                    // cCheckins is read from the dictConCheckins entry keyed by the promo's parent
                    // id, so that map must hold an entry for each such parent.
                    Number n = Singleton.getInstance().dictConCheckins.get(item.getString("parentObjectId")).getNumber("cCheckins");
                    item.put("max",n);

                    if(dictPromosRepetidos.get(item.getObjectId()) == null){
                        if(item.getParseObject("pointer") != null){
                            ParseObject categoriaFetched = null;
                            try{
                                // fetchIfNeeded is a synchronous call. On failure the error is
                                // printed and that promo adds no categories.
                                categoriaFetched = item.getParseObject("pointer").fetchIfNeeded();
                            }catch(ParseException e){
                                e.printStackTrace();
                            }
                            if (categoriaFetched != null && categoriaFetched.get("categorias") != null) {
                                for(String strKey : categoriaFetched.<String>getList("categorias")) {
                                    // dictCatsCheckin is used as a set: keys map to "", so a
                                    // category listed by several promos is stored once.
                                    Singleton.getInstance().dictCatsCheckin.put(strKey, "");
                                }
                            }
                        }else{
                            if(item != null && item.get("categorias") != null) {
                                for(String strKey : item.<String>getList("categorias")){
                                    Singleton.getInstance().dictCatsCheckin.put(strKey, "");
                                }
                            }
                        }

                    }
                    arrPromos.set(cont2, item);
                    // Only the promo whose parent is the client's predeterminado is rewritten. The
                    // last default entry changes it in place, and earlier entries append a copy of
                    // it to arrPromos and set their own objectId as the copy's parent.
                    if(predeterminado.get("objectId") != null && item.getString("parentObjectId").equals(Singleton.getInstance().cliente.getString("predeterminado"))) {

                        // With default entries A and B, the pass for A appends a copy whose parent
                        // is A. The pass for B, the last one, rewrites the original to parent B.
                        // The placeholder map from an empty list has no objectId, so nothing is
                        // rewritten then.
                        if(cont == (arrayPromosPredeterminadas.size() - 1)) {
                            Log.v("loadPromos","el bueno");

                            item.put("parentObjectId", predeterminado.get("objectId"));
                            arrPromos.set(cont2, item);
                        }else{
                            Log.v("loadPromos","m\u00e1s de un predeterminado");
                            // A new instance with the same class and objectId, filled key by key,
                            // so changing its parent leaves the original item untouched.
                            ParseObject copia = ParseObject.createWithoutData(item.getClassName(), item.getObjectId());
                            for (String key : item.keySet()) copia.put(key, item.get(key));
                            arrPromos.add(copia);
                            ParseObject lastItem = (ParseObject)arrPromos.get(arrPromos.size() - 1);
                            lastItem.put("parentObjectId", predeterminado.get("objectId"));
                            arrPromos.set(arrPromos.size() - 1,lastItem);

                        }
                    }
                }

                cont2++;
            }
            cont++;
        }
    }

    /**
     * Runs only when Play services are available. MapView needs the host's lifecycle calls, so
     * onCreate and onResume are forwarded by hand before getMapAsync delivers the map.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (checkPlayServices()) {

        mapView = (MapView) view.findViewById(R.id.mapPerfil);
        mapView.onCreate(savedInstanceState);

        mapView.onResume();

            try {
                mapView.getMapAsync(new OnMapReadyCallback(){

                    @Override
                    public void onMapReady(GoogleMap googleMap){
                        map = googleMap;
                        Log.v("tag","ch3ssus");

                        // An empty click listener: plain map taps do nothing. The marker's bubble
                        // is handled by the listener set in cargarMapa.
                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                            @Override
                            public void onMapClick(LatLng coord) {
                            }
                        });

                        // When loadDetail finished first, the loaded record is pushed to the
                        // Singleton so the marker belongs to this screen's client.
                        if(cliente != null){
                            Singleton.getInstance().cliente = cliente;
                        }
                        cargarMapa();
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Does nothing without a Singleton client. Otherwise it needs map set and a "location" geo
     * point on the client. It animates to zoom 12 over that point, adds a marker titled with the
     * client name, and opens its bubble at once so the tap target for directions is visible.
     */
    public void cargarMapa(){
        if(Singleton.getInstance().getCliente() != null){

            ParseGeoPoint geo = Singleton.getInstance().getCliente().getParseGeoPoint("location");
            LatLng coord = new LatLng(geo.getLatitude(), geo.getLongitude());
            // Registered here, so onInfoWindowClick only fires for maps that have gone through
            // this method.
            map.setOnInfoWindowClickListener(this);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(coord.latitude, coord.longitude), 12));
            map.addMarker(new MarkerOptions()
                    .position(coord)
                    .title(Singleton.getInstance().getCliente().getString("name"))).showInfoWindow();
        }
    }

    /**
     * Opens the establishment chooser with the same request code 300 that loadInactivo uses, so
     * the host handles both results the same way.
     */
    public void multipuestoSelected(){
        Intent intent = new Intent(getActivity(), EstablecimientosActivity.class);
        getActivity().startActivityForResult(intent, 300);
    }


    /**
     * Writes the bitmap as PNG to imageDir under the given name, overwriting any earlier file. PNG
     * is lossless, so the quality value 100 does not change the output. Errors are printed only.
     * The return value is the directory path, not the file path, even when writing failed.
     */
    public String saveToInternalSorage(Bitmap bitmapImage, String strCacheFileName) {
        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, strCacheFileName);

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Closes the stream so the file is complete before the next load tries to decode it
            // from disk.
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }
}
