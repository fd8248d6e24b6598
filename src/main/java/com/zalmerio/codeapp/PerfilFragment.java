/*
 * Shows the signed-in Parse user's profile: read-only labels that swap with edit fields, a rounded
 * profile photo, a map marker at the user's stored position, and labels for the app version and an
 * admin-only install count. onCreateView binds every view, sets up the birthday date picker, then
 * calls setEditing(false), which fills the labels from the current ParseUser and saves that user
 * in the background. Later calls to setEditing(true) and setEditing(false) toggle edit mode and
 * write the edits back. The map loads asynchronously, and cargarMapa runs once it is ready,
 * reading the client, the shopping-cart flag and the admin flags from the shared Singleton.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The hosting activity's Application must be an AppDelegate, because onCreateView casts it to read
 * currentVersion; logout likewise casts the activity to MainActivity.
 */
public class PerfilFragment extends Fragment {

    RoundedImageView imgselected;
    RadioButton hombreRadioButton;
    RadioButton mujerRadioButton;
    Uri imgUri;
    TextView nombreAppTxtView;

    EditText nombreEditText;
    EditText emailEditText;
    EditText apellidosEditText;
    EditText birthdayEditText;
    EditText contrasenaEditText;

    TextView contrasenaTxtView;
    TextView emailTxtView;
    TextView apellidosTxtView;
    TextView birthdayTxtView;
    TextView nombreTxtView;
    /**
     * Holds the one marker on the map, so that cargarMapa can remove it before adding a new one.
     */
    Marker marker;
    /**
     * Stays null until getMapAsync reports the map is ready, and cargarMapa returns early while it
     * is null.
     */
    GoogleMap map;
    /**
     * Assigned only when checkPlayServices succeeds in onCreateView.
     */
    private MapView mapView;

    public PerfilFragment() {
        // Required empty public constructor
    }

    /**
     * Swaps the edit fields and the read-only labels. Passing false also commits: each non-empty
     * field is written to the current ParseUser, the labels are rebuilt from that user, the user
     * is saved in the background, and the fields are reset to the label text. Every view field
     * must already be bound by onCreateView.
     */
    public void setEditing(boolean editing) {

        if(editing) {

            nombreEditText.setVisibility(View.VISIBLE);
            emailEditText.setVisibility(View.VISIBLE);
            apellidosEditText.setVisibility(View.VISIBLE);
            birthdayEditText.setVisibility(View.VISIBLE);
            contrasenaEditText.setVisibility(View.VISIBLE);

            contrasenaTxtView.setVisibility(View.INVISIBLE);
            nombreTxtView.setVisibility(View.INVISIBLE);
            apellidosTxtView.setVisibility(View.INVISIBLE);
            birthdayTxtView.setVisibility(View.INVISIBLE);
            emailTxtView.setVisibility(View.INVISIBLE);

            hombreRadioButton.setEnabled(true);
            mujerRadioButton.setEnabled(true);


        }else {


            nombreEditText.setVisibility(View.INVISIBLE);
            emailEditText.setVisibility(View.INVISIBLE);
            apellidosEditText.setVisibility(View.INVISIBLE);
            birthdayEditText.setVisibility(View.INVISIBLE);
            contrasenaEditText.setVisibility(View.INVISIBLE);

            contrasenaTxtView.setVisibility(View.VISIBLE);
            nombreTxtView.setVisibility(View.VISIBLE);
            apellidosTxtView.setVisibility(View.VISIBLE);
            birthdayTxtView.setVisibility(View.VISIBLE);
            emailTxtView.setVisibility(View.VISIBLE);

            // Hides the soft keyboard from whichever view has focus, so it does not stay open over
            // the read-only labels.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            hombreRadioButton.setEnabled(false);
            mujerRadioButton.setEnabled(false);

            // "mujer" is written only when one of the buttons is checked, and it is true only for
            // mujerRadioButton. With neither checked, the stored value stays as it is.
            if(mujerRadioButton.isChecked() || hombreRadioButton.isChecked()) {

                ParseUser.getCurrentUser().put("mujer",mujerRadioButton.isChecked());
            }
            // A field overwrites its Parse key only when it holds text, so clearing a field leaves
            // the stored value as it was instead of erasing it.
            if(nombreEditText.getText().toString()!= null && nombreEditText.getText().toString().length()>0){
                ParseUser.getCurrentUser().put("name","" + nombreEditText.getText().toString());
            }
            if(apellidosEditText.getText().toString()!= null && apellidosEditText.getText().toString().length()>0){
                ParseUser.getCurrentUser().put("surname","" + apellidosEditText.getText().toString());
            }
            if(emailEditText.getText().toString()!= null && emailEditText.getText().toString().length()>0){
                ParseUser.getCurrentUser().put("email","" + emailEditText.getText().toString());
                ParseUser.getCurrentUser().put("username","" + emailEditText.getText().toString());
            }

            if(birthdayEditText.getText().toString()!= null && birthdayEditText.getText().toString().length()>0){
                // Stored as the dd/MM/yyyy text that the date picker put into the field.
                ParseUser.getCurrentUser().put("birthday",birthdayEditText.getText().toString());
            }

            // The labels are rebuilt from the ParseUser, not from the fields, so they show the
            // stored values even where a field was left empty; a missing key shows an empty label.
            if(ParseUser.getCurrentUser().getString("name")!=null){
                nombreTxtView.setText(ParseUser.getCurrentUser().getString("name"));
            }else{
                nombreTxtView.setText("");
            }

            if(ParseUser.getCurrentUser().getString("surname")!=null){
                apellidosTxtView.setText(ParseUser.getCurrentUser().getString("surname"));
            }else {
                apellidosTxtView.setText("");
            }

            if(ParseUser.getCurrentUser().getEmail()!=null){
                emailTxtView.setText(ParseUser.getCurrentUser().getEmail());
            }else{
                emailTxtView.setText("");
            }

            if(ParseUser.getCurrentUser().getString("birthday")!=null){
                birthdayTxtView.setText(ParseUser.getCurrentUser().getString("birthday"));
                Log.v("Profile", "BirthdayTxtView");
            }else{
                birthdayTxtView.setText("");
            }

            // Guardar el usuario y, si hay contraseña nueva, actualizarla en el back-end
            ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // On a save error the password step is skipped. The toast is shown only while
                    // the fragment is still attached, because getActivity returns null after it
                    // detaches.
                    if (e != null) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The password is only sent once the profile is saved, and only when the new
                    // text has at least 6 characters. A shorter entry is silently ignored.
                    if(contrasenaEditText.getText().toString()!= null && contrasenaEditText.getText().toString().length()>=6){

                        final HashMap<String,String> params = new HashMap<>();
                        // The email is read after the save succeeds, so it is the value just
                        // stored from emailEditText whenever that field had text.
                        params.put("email", ParseUser.getCurrentUser().getEmail());
                        params.put("password", contrasenaEditText.getText().toString());


                        ParseCloud.callFunctionInBackground("updatePassword", params);
                    }
                }
            });

            // The new password is not copied back; contrasenaEditText keeps its text.
            nombreEditText.setText(nombreTxtView.getText().toString());
            emailEditText.setText(emailTxtView.getText().toString());
            apellidosEditText.setText(apellidosTxtView.getText().toString());
            birthdayEditText.setText(birthdayTxtView.getText().toString());
        }
    }

    /**
     * Factory method to create a new instance of this fragment.
     * The parameters are not used.
     *
     * @return A new instance of fragment PerfilFragment.
     */

    public static PerfilFragment newInstance(String param1, String param2) {
        PerfilFragment fragment = new PerfilFragment();

        return fragment;
    }

    /**
     * Compresses the bitmap into memory and decodes it again, so the result carries the chosen
     * format's compression loss. For example, JPEG at quality 50 returns a new lossy copy, and src
     * is not changed.
     */
    private static Bitmap codec(Bitmap src, Bitmap.CompressFormat format,
                                int quality) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(format, quality, os);

        byte[] array = os.toByteArray();
        return BitmapFactory.decodeByteArray(array, 0, array.length);
    }

    /**
     * Encodes the bitmap as JPEG at quality 80 and uploads it as a Parse file named after the
     * user's object id. Only after that upload succeeds is the file put under imgPerfil and the
     * user saved; on failure a toast shows the error and the user is not touched.
     */
    public void saveUserImage(Bitmap selectedImage) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        selectedImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);

        byte[] byteArray = stream.toByteArray();
        final ParseFile file = new ParseFile(ParseUser.getCurrentUser().getObjectId() + ".jpg", byteArray);
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                ParseUser.getCurrentUser().put("imgPerfil", file);
                ParseUser.getCurrentUser().saveInBackground();
            }
        });
    }

    /**
     * Reads the stream to its end in chunks of 1024 bytes and returns every byte read; an empty
     * stream gives an empty array. The stream is left open for the caller.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        // read returns -1 only at the end of the stream, and it may fill fewer than 1024 bytes, so
        // only len bytes of each chunk are written.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Fetches the Parse file's bytes in the background and shows the decoded bitmap on the given
     * view. On an error only the stack trace is printed, and the view keeps its current image.
     */
    private void loadImages(ParseFile imageFile, final ImageView img) {
        imageFile.getDataInBackground(new GetDataCallback() {
            public void done(byte[] data, ParseException e) {
                if (e == null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    img.setImageBitmap(bmp);
                    Log.v("todo guay","yup");
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the screen in this order: the map first (only when Play services are present), then
     * view binding, the date picker, read-only mode, the photo, the version label, and finally the
     * install count for superadmins.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_perfil, container, false);

        // Without Play services, mapView stays null and no map callback is registered, so
        // cargarMapa is never reached from here.
        if (checkPlayServices()) {
            mapView = (MapView) view.findViewById(R.id.mapPerfil);
            // The fragment does not forward its lifecycle to the MapView anywhere else, so
            // onCreate and onResume are called here once to make it render.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();

            try {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                        Log.v("tag","ch3ssus");
                        // Map is ready
                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {

                            }
                        });
                        cargarMapa();

                    }
                });

            }catch(NullPointerException e){
                e.printStackTrace();
            }
        }

        // setEditing enables the gender buttons only in edit mode.
        hombreRadioButton = (RadioButton)view.findViewById(R.id.radioButton16);
        mujerRadioButton = (RadioButton)view.findViewById(R.id.radioButton17);

        nombreEditText = (EditText)view.findViewById(R.id.editText64);
        emailEditText = (EditText)view.findViewById(R.id.editText66);
        apellidosEditText = (EditText)view.findViewById(R.id.editText68);
        birthdayEditText = (EditText)view.findViewById(R.id.editText70);
        contrasenaEditText = (EditText)view.findViewById(R.id.editText72);

        contrasenaTxtView = (TextView)view.findViewById(R.id.textView230);
        emailTxtView = (TextView)view.findViewById(R.id.textView23);
        apellidosTxtView = (TextView)view.findViewById(R.id.textView24);
        birthdayTxtView = (TextView)view.findViewById(R.id.textView255);
        nombreTxtView = (TextView)view.findViewById(R.id.textView22);

        // The picker listener and the click handler share this calendar, so the dialog reopens on
        // the last date chosen. Until a date is picked, it holds the current date.
        final Calendar myCalendar = Calendar.getInstance();

        final TextView carroTxtView = (TextView) view.findViewById(R.id.textView246);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Picking 7 March 1990 gives monthOfYear 2, because Calendar months start at 0,
                // and the formatter writes 07/03/1990.
                String myFormat = "dd/MM/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

                birthdayEditText.setText(sdf.format(myCalendar.getTime()));
            }

        };

        // The chosen date reaches Parse only the next time setEditing(false) runs.
        birthdayEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Must come after every field and label is bound, because setEditing touches all of them.
        // It also saves the current user each time the view is created.
        setEditing(false);

        nombreAppTxtView = (TextView)view.findViewById(R.id.textView179);

        nombreAppTxtView.setText(getString(R.string.app_name));
        TextView versionTxtView = (TextView) view.findViewById(R.id.textView180);

        imgselected = (RoundedImageView) view.findViewById(R.id.imageView143);
        final TextView instalacionesTxt = (TextView) view.findViewById(R.id.textView25);
        final TextView numberInstTxt = (TextView) view.findViewById(R.id.textView83);
        // A user without imgPerfil keeps the layout's default image.
        ParseFile parseFile = ParseUser.getCurrentUser().getParseFile("imgPerfil");

        if (parseFile != null) {
            loadImages(parseFile, imgselected);
        }

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        versionTxtView.setTypeface(tf);

        carroTxtView.setTypeface(tf);

        AppDelegate currentApplication = (AppDelegate) getActivity().getApplication();
        // The same Singleton flag carroCompra also decides in cargarMapa whether the map can be
        // tapped or is hidden.
        if (!Singleton.getInstance().carroCompra) {
            carroTxtView.setVisibility(View.GONE);
        }
        versionTxtView.setText(getString(R.string.VERSION) + " " + currentApplication.currentVersion);

        instalacionesTxt.setTypeface(tf);
        numberInstTxt.setTypeface(tf);

        // Both install labels start empty, so users who are not superadmin see nothing there.
        instalacionesTxt.setText("");
        numberInstTxt.setText("");

        // Solo el superadmin ve el número de instalaciones
        if (Singleton.getInstance().superadmin) {
            // Invocar al back-end (cloud function)
            HashMap<String,String> parameters = new HashMap<>();

            // The callback can arrive after the fragment has detached, when getString throws
            // IllegalStateException; that exception is caught and ignored.
            ParseCloud.callFunctionInBackground("TotalDownload", parameters, new FunctionCallback<Number>() {
                @Override
                public void done(Number totalInstallations, ParseException e) {
                    if (e == null) {
                        Log.v("Installations", "" + totalInstallations);
                        try {
                            if (instalacionesTxt!=null && instalacionesTxt!=null) {
                                instalacionesTxt.setText(getString(R.string.NUMBER_INSTALLATION));
                                numberInstTxt.setText("" + totalInstallations);
                            }
                        }catch (IllegalStateException ise) {

                        }

                    }
                    else
                        Log.v("Installation error", "" + e);
                }
            });
        }

        return view;
    }

    /**
     * Logs out in the background, then clears the Singleton's admin flags and user token and asks
     * MainActivity to select item 1. e is not checked, so this state is cleared whatever the
     * result.
     */
    public void logout(View view) {

        ParseUser.getCurrentUser();
        ParseUser.logOutInBackground(new LogOutCallback() {
            public void done(ParseException e) {
                MainActivity mainActivity = (MainActivity)getActivity();
                Singleton.getInstance().localAdmin = false;
                Singleton.getInstance().superadmin = false;
                Singleton.getInstance().userToken = "";
                Toast.makeText(getActivity(), "Desconectado correctamente.", Toast.LENGTH_SHORT).show();
                mainActivity.SelectItem(1);
            }
        });
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Centres the map on the user's stored geo position and places one marker titled with the
     * client's name. Returns early when there is no client or while the map is not yet ready.
     */
    public void cargarMapa(){

        if (Singleton.getInstance().getCliente() == null )
            return;

        if (map == null)
            return;

        // Load marca donde se quiera comprar
        if (marker != null) {
            marker.remove();
            marker = null;
        }

        LatLng coordenadas;

        // geo is read as a map with latitud and longitud entries. A missing map or key leaves 0.0,
        // so a user with no coordinates is shown at 0,0, zoom 12.
        HashMap<String,Double> geo  = (HashMap<String,Double>)ParseUser.getCurrentUser().get("geo");
        Double latitud = 0.0;
        Double longitud = 0.0;
        if (geo != null) {
            if (geo.get("latitud") != null)
                latitud = geo.get("latitud");
            if (geo.get("longitud") != null)
                longitud = geo.get("longitud");
        }

        coordenadas = new LatLng(latitud, longitud);

        // Mover la camara a la coordenada
        LatLng coordenada = new LatLng(coordenadas.latitude, coordenadas.longitude);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(coordenada, 12));
        // With carroCompra on, tapping the map starts Ubicacion1Activity through the activity's
        // startActivityForResult with request code 870, so the result is delivered to the
        // activity, not to this fragment. With it off, the whole map view is hidden.
        if (Singleton.getInstance().carroCompra) {
            // Dar permiso para cambiar la posición (si no tienen carroCompra no se pueden comprar)
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                Intent intent = new Intent(getActivity(), Ubicacion1Activity.class);
                intent.putExtra("buying", false);
                getActivity().startActivityForResult(intent, 870);
                }
            });
        } else {
            mapView.setVisibility(View.GONE);
        }

        // The marker is added even when the map view has just been hidden.
        Marker marcaArroba = map.addMarker(new MarkerOptions()
                .position(coordenadas)
                .title(Singleton.getInstance().getCliente().getString("name"))
        );
        marcaArroba.showInfoWindow();

        // Almacenar la referencia
        marker = marcaArroba;
    }

    // Google servicios del mapa
    protected boolean checkPlayServices() {
        // Returns true only when the fragment is attached and Play services report SUCCESS. Any
        // other code shows an alert and returns false, which skips the map setup.
        if (getActivity() != null) {
            final int resultado = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (resultado != ConnectionResult.SUCCESS) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.ATENCION))
                        .setMessage(getString(R.string.SERVICIOS_NO_DISPONIBLE))
                        .show();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
