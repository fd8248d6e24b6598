/*
 * Hosts the navigation drawer and swaps one content fragment at a time into content_frame, chosen
 * by the title of the selected drawer entry. createArraySidebar builds the entry list from
 * AppDelegate flags, Singleton state and the Parse current user. updateSidebar rebuilds that list,
 * loads data through Singleton.cargarDatos and, in its callback, counts gallery images and loads
 * check-in promotions, then rebuilds the list again. SelectItem and updateMenu both dispatch on
 * the name at dataList.get(position), so the toolbar menu follows the chosen screen. Layout and
 * menu click handlers forward to the fragment field last created, and onActivityResult routes
 * results by request code, including decoding, rotating and saving a profile picture.
 */
package com.zalmerio.codeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Dialog closed by geoLocUpdated when a location fix arrives; it must be assigned before any
     * fix reaches that method.
     */
    AlertDialog dia;
    /**
     * Each fragment field holds the instance SelectItem last created for that screen. The
     * forwarding handlers call into these fields, and a field stays set after another screen
     * replaces its fragment.
     */
    CalculadoraFragment calculadoraFragment;
    FragmentCategorias categoriasFragment;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private static final int NEW_MENU_ID = Menu.FIRST + 1;//you can use any integer you want
    GestureDetector gestureDetector;
    CustomDrawerAdapter adapter;
    List<DrawerItem> dataList;
    PerfilFragment perfilFragment;
    GaleriaFragment galeriaFragment;
    /**
     * Gallery row count stored by the count callback in updateSidebar. createArraySidebar adds the
     * gallery entry only when this is above zero, so the entry appears only on a rebuild that runs
     * after the count has been stored.
     */
    int imagenesCount;
    EstadisticasFragment estadisticasFragment;
    AdminReservasFragment adminFragment;
    MisReservasFragment fragmentMisReservas;
    WifiFragment wifiFragment;
    /**
     * Index into dataList of the screen last chosen through SelectItem. It is 0 until the first
     * selection, and updateMenu, the drawer-open listener and onOptionsItemSelected all read the
     * entry name at this index.
     */
    int position;
    ServiciosFragment serviciosFragment;
    TarifasFragment tarifasFragment;
    CheckinRegaloFragment checkinRegaloFragment;
    /**
     * The ItemFragment last created by SelectItem for the promo, cleantheme or shop list. Request
     * codes 333 and 334 reload it, and the newPromo action reads its cleantheme flag.
     */
    ItemFragment fragment;
    DetalleFragment detalleFragment;
    /**
     * Localized drawer titles stored by createArraySidebar. They are static so that SelectItem and
     * updateMenu can recognise these entries by name, because the text comes from the client
     * record and not from a fixed string resource.
     */
    static String lastminuteTitle;
    static String ctTitle;
    /**
     * Set after geoLocUpdated has stored a fix.
     */
    boolean gotLoc;

    //var lockScreen
    boolean lockScreenShown;

    /**
     * Forwards each location fix to geoLocUpdated and ignores status and provider changes.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            geoLocUpdated(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Layout click handlers like this one forward to the fragment of the screen that declares the
     * button, so they expect that screen to be the one selected.
     */
    public void verWifi(View view) {

        CheckBox checkbox = (CheckBox) view;

        this.wifiFragment.verWifi(checkbox);

    }

    public void eliminarGaleria(MenuItem item) {

        this.galeriaFragment.eliminarGaleria(item);

    }

    public void multipuestoSelected(MenuItem item) {

        detalleFragment.multipuestoSelected();

    }

    public void newImage(MenuItem item) {

        galeriaFragment.newImage(item);

    }

    /**
     * Does nothing when the view or the detail fragment is missing.
     */
    public void reservar1(View view) {

        if (view != null) {
            if (detalleFragment != null) {
                detalleFragment.reservar1(view);
            }
        }
    }

    public void editar(View view) {

        this.wifiFragment.editar(view);

    }

    /**
     * Request code 123 is tested on its own, before the else-if chain, so it refreshes the
     * bookings list independently. Each of the other codes selects exactly one branch of the chain
     * below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.v("Tag", "onActivityResult");

        if (requestCode == 123) {

            fragmentMisReservas.adapter.notifyDataSetChanged();

        }
        if (requestCode == 333 || requestCode == 334) {

            Log.v("tag", "resultCode: " + resultCode + " requestCode: " + requestCode);
            // Codes 333 and 334 (334 is started for ItemAdd in onOptionsItemSelected) both reload
            // the list fragment, which receives the raw codes so it can tell them apart.
            fragment.reload(requestCode, resultCode);

        } else if (requestCode == 129) {

            // Clears the object held for editing once that editor returns, whatever its result
            // code.
            Singleton.getInstance().objToEdit = null;

        } else if (requestCode == 192) {

            Log.v("Tag", "detalle updated");

            // Reloads the detail screen after an edit returns.
            detalleFragment.loadDetail();

        } else if (requestCode == 300) {

            Log.v("Tag", "detalle updated");

            // Unlike code 192, this path tolerates a missing detail fragment.
            if (detalleFragment != null) {
                detalleFragment.loadDetail();
            }

        } else if (requestCode == 1001) {

            if (resultCode == RESULT_OK) {
                // The scanner's text arrives in the SCAN_RESULT extra and goes to the check-in
                // fragment. A cancelled or failed scan is ignored.
                String contents = data.getStringExtra("SCAN_RESULT");
                try {
                    checkinRegaloFragment.qrScanned(contents);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.v("Scanned", "Contents: " + contents);
            }
        } else if (requestCode == 222) {


            // Code 222 serves both the album picker and the camera intent started from camara. A
            // picker result carries a content URI; a camera result started without an output URI
            // returns a small thumbnail in the data extra instead.
            Log.v("CAMERA", "" + requestCode);

            // Any result other than RESULT_OK leaves the profile picture unchanged.
            if ((requestCode == 222) && (resultCode == RESULT_OK)) {

                Bitmap bmp = null;
                Uri imgUri = null;
                String imagePath = null;
                try {
                    // getData can be null for a camera result. The URI is stored on the profile
                    // fragment either way, and rotation below reads it from there.
                    imgUri = data.getData();
                } catch (RuntimeException e) {

                }
                perfilFragment.imgUri = imgUri;

                if (perfilFragment.imgUri == null) Log.v("imguri", "IMG URI NULL");

                Bundle extras = data.getExtras();

                try {
                    // When the extras hold no bitmap, the image is loaded from disk instead, by
                    // resolving the URI to a file path through the MediaStore DATA column and
                    // decoding that file.
                    bmp = (Bitmap) extras.get("data");

                    Log.v("heyheyhye", "kalokastapasando");
                    if (bmp == null) {

                        Log.v("heyhye", "VAMO A CALMARNO");

                        try {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};

                            // Get the cursor
                            Cursor cursor = getContentResolver().query(imgUri, filePathColumn, null, null, null);
                            // Move to first row
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            imagePath = cursor.getString(columnIndex);
                            cursor.close();
                            // decodeFile loads the full-size image. An OutOfMemoryError is caught,
                            // so bmp stays null and the final branch only logs.
                            bmp = BitmapFactory.decodeFile(imagePath);
                        } catch (OutOfMemoryError e) {

                            Log.d("NO MEMORY", "NO MEMORY VAMOS A EXPLOTAR");

                            e.printStackTrace();
                        }

                        Log.v("hey", "no ibamo tan mal");
                    }

                } catch (NullPointerException e) {

                    // Reached when the result has no extras; the same MediaStore path lookup then
                    // runs on data.getData(). Without that URI either there is no image to show.
                    Log.v("heyhye", "VAMO A CALMARNO");

                    Uri imgUri2 = data.getData();

                    // Without any URI there is nothing to decode, so the method returns before
                    // touching the cursor.
                    if (imgUri2 != null) {


                        perfilFragment.imgUri = imgUri2;
                        Log.v("el tag de la uri", "la uri no es null");

                    } else return;


                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(imgUri2, filePathColumn, null, null, null);
                    // Move to first row
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imagePath = cursor.getString(columnIndex);
                    cursor.close();

                    try {
                        // Same decode as the extras path, with the same memory guard leaving bmp
                        // null on failure.
                        bmp = BitmapFactory.decodeFile(imagePath);
                    } catch (OutOfMemoryError k) {
                        Log.d("NO MEMORY", "NO MEMORY VAMOS A EXPLOTAR");

                        k.printStackTrace();
                    }

                    e.printStackTrace();


                }

                // Only a decoded bitmap reaches the view. It is rotated by the EXIF angle first,
                // so the shown and saved image are upright; for example, a file tagged
                // ORIENTATION_ROTATE_90 is turned by 90 degrees before saveUserImage receives it.
                if (bmp != null) {


                    // For a camera thumbnail imagePath is null, so getCameraPhotoOrientation ends
                    // in its catch and returns 0, and the bitmap is shown without rotation.
                    int degrees = getCameraPhotoOrientation(this, imgUri, imagePath);
                    Log.v("Rotation", "Degrees: " + degrees);
                    Bitmap imgRotated = rotateImage(this, bmp, perfilFragment.imgUri, degrees);

                    perfilFragment.imgselected.setImageBitmap(imgRotated);
                    try {
                        // The rotated bitmap, not the original, is saved, so the stored picture
                        // matches what the view shows.
                        perfilFragment.saveUserImage(imgRotated);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (perfilFragment.imgUri == null)
                        Log.v("Seleccionar img", "ImgUri is null.");
                } else {
                    Log.v("kapasao", "nai memori");
                }

            }
        } else if (requestCode == 870) {

            if (perfilFragment != null) {
                perfilFragment.cargarMapa();
            }

        }
    }

    /**
     * Returns a new bitmap drawn through a rotation matrix with filtering on. createBitmap sizes
     * the result to the rotated bounds, so 90 or 270 degrees swap width and height; for example
     * 640 by 480 becomes 480 by 640.
     */
    private static Bitmap rotateImage(Context context, Bitmap img, Uri selectedImage, int degree) {
        // Create and configure a matrix for the image manipulation
        Matrix matrix = new Matrix();
// The matrix will accept rotation parameters in degrees
        matrix.postRotate(degree);
        Log.v("Add", "GIRANDO");

// Create a new Bitmap based on the supplied image, rect, and the matrix.
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        return rotatedImg;
    }


    /**
     * Maps the file's EXIF orientation tag to degrees: ROTATE_90, ROTATE_180 and ROTATE_270 give
     * 90, 180 and 270. Any other value, a missing tag (read as ORIENTATION_NORMAL) or any
     * exception, such as a null or unreadable path, gives 0, so flipped or transposed orientations
     * are left unrotated.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Touches that no view consumed reach the gesture detector, whose only action is logging a
     * long press; its result becomes this method's return value.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return gestureDetector.onTouchEvent(e);
    }

    /**
     * Each resume re-checks for a pending update and refreshes the cart item through CartMenuModel
     * once the options menu exists; menu stays null until onCreateOptionsMenu first runs.
     */
    @Override
    protected void onResume() {

        super.onResume();
        updateApp(false);

        if (menu != null) {
            CartMenuModel.updateMenuItem(menu);

        }

    }

    /**
     * Keeps the update dialog to at most one showing per activity instance, however often
     * updateApp runs.
     */
    boolean warned;

    /**
     * Shows the update prompt only while AppDelegate.update is set. The positive button opens the
     * store listing through a market URI built from this package name. With bloquear false the
     * dialog also offers a later button and can be cancelled; with true it has only the update
     * button and back or an outside tap cannot dismiss it.
     */
    public void updateApp(boolean bloquear) {

        if (((AppDelegate) getApplication()).update) {
            if (warned) {
                Log.v("MainActivity", "Warned");
                return;
            } else {
                Log.v("MainActivity", "Warning");
                warned = true;
                final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                alert.setMessage(getString(R.string.UPDATE));

                alert.setPositiveButton(getString(R.string.UPDATE_TITLE), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));


                    }
                });

                if (!bloquear) {
                    alert.setNegativeButton("Más tarde", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {

                            dialog.dismiss();


                        }
                    });
                    alert.setCancelable(true);
                } else {
                    alert.setCancelable(false);
                }

                alert.show();
            }
        }
    }

    /**
     * Uppercases only the first character and keeps the rest as given, so "tienda" becomes
     * "Tienda" and "wIFI" becomes "WIFI". Null returns null, the empty string returns empty, and
     * case conversion uses the default locale.
     */
    public static String capitalize(String str) {

        if (str == null) {
            return null;
        }
        switch (str.length()) {
            case 0:
                return "";
            case 1:
                return str.toUpperCase();
            default:
                return str.substring(0, 1).toUpperCase() + str.substring(1);
        }
    }

    /**
     * Has any activity rebuild its options menu through invalidateOptionsMenu.
     */
    static class VersionHelper {
        static void refreshActionBarMenu(Activity activity) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Builds the toolbar and drawer, registers this activity in the Singleton and fills the drawer
     * through updateSidebar. Half a second later, and only on a fresh start, it selects entry 1;
     * when recreated with saved state nothing is selected here.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar icon to the drawer and swaps the toolbar title between the
        // screen title and the drawer title as the drawer closes and opens.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Restores the title of the chosen screen, which setTitle keeps in mTitle.
                getSupportActionBar().setTitle(capitalize(String.valueOf(mTitle)));
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                Log.v("tag", "testt" + String.valueOf(dataList.get(position)));

                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hides any open soft keyboard as the drawer opens; with nothing focused a null
                // window token is passed.
                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(),
                        0);

                    // Opening the drawer refreshes the entry list, except while the TARIFAS screen
                    // is selected, where title and entries stay as they are.
                    if (!dataList.get(position).getItemName().equals(getString(R.string.TARIFAS))) {

                        getSupportActionBar().setTitle(capitalize(String.valueOf(mDrawerTitle)));

                        invalidateOptionsMenu();

                        Log.v("tag", "Adapter updated");


                        updateSidebar();

                        // createArraySidebar assigns a fresh list to dataList on each call, so the
                        // adapter is cleared and refilled from the new list and then redrawn.
                        adapter.clear();
                        adapter.addAll(dataList);

                        adapter.notifyDataSetChanged();

                    }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };


        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        Log.v("tag", "launcher");


        // detects the long press
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                Log.e("", "Longpress detected");
            }
        });

        // Registers this activity in the Singleton, where other classes can reach it.
        Singleton.getInstance().mainActivity = this;

        dataList = new ArrayList<>();

        // Both titles start as the activity label; mTitle later follows every setTitle call.
        mTitle = mDrawerTitle = getTitle();

        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Add Drawer Item to dataList
        updateSidebar();


        // The adapter is created with the list from the first createArraySidebar run inside
        // updateSidebar.
        adapter = new CustomDrawerAdapter(this, R.layout.custom_drawer_item, dataList);

        mDrawerList.setAdapter(adapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(null);

        // Select the default item after a short delay
        Handler h = new Handler();
        // Runs 500 ms after onCreate. Only a fresh start selects entry 1, which createArraySidebar
        // always makes the client entry, so the app opens on the client screen.
        h.postDelayed(new Runnable() {
            public void run() {
                if (savedInstanceState == null) {
                    invalidateOptionsMenu();
                    SelectItem(1);
                }
            }
        }, 500);

    }



    /**
     * True from API 23 upward, since LOLLIPOP_MR1 is API 22 and runtime permissions start with API
     * 23.
     */
    private boolean shouldAskPermission() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Offers two image sources for the profile picture, both ending in onActivityResult with code
     * 222. The album path first needs WRITE_EXTERNAL_STORAGE; without it, it requests the
     * permission under code 200 and returns, and onRequestPermissionsResult opens the picker once
     * granted. The camera path starts only if some installed app handles ACTION_IMAGE_CAPTURE.
     */
    public void camara(View view) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

        alert.setMessage(getString(R.string.IMAGEN_PERFIL_TITULO));

        alert.setNegativeButton(getString(R.string.ALBUM), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {


                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 222);

            }
        });

        alert.setPositiveButton(getString(R.string.CAMARA), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {


                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, 222);
                }
            }
        });

        alert.show();

    }

    /**
     * Rebuilds dataList from scratch on every call. Other methods identify entries by title text,
     * so titles must stay distinct. After the user and client entries the order is admin bookings,
     * my bookings, medical or promo, shop, calculator, check-in, cleantheme, Wifi, statistics,
     * gallery, schedule, shop terms and terms, each added only when its condition holds.
     */
    public void createArraySidebar() {
        dataList = new ArrayList<>();
        String usuario = "Login";

        // Index 0 shows the username when someone is logged in and "Login" otherwise; SelectItem
        // and updateMenu match this same text to reach the profile screen.
        if (ParseUser.getCurrentUser() != null) {

            usuario = ParseUser.getCurrentUser().getUsername();

        }


        // Drawer order is fixed: index 0 is the user entry ("Login" or the username) and index 1
        // is the client entry. onCreate selects position 1, and SelectItem recognises that entry
        // by clienteTitle.
        dataList.add(new DrawerItem(usuario, R.drawable.user_perfilx2));

        // clienteTitle is written here and read by SelectItem and updateMenu to find the client
        // entry. It holds the client's name, or the app name when no client is loaded.
        AppDelegate appDelegate = (AppDelegate) this.getApplication(); // Init the appDelegate extends Application

        if (Singleton.getInstance().getCliente() != null) {
            appDelegate.clienteTitle = Singleton.getInstance().cliente.getString("name");
        } else {
            appDelegate.clienteTitle= getString(R.string.app_name);
        }

        dataList.add(new DrawerItem(appDelegate.clienteTitle, R.drawable.ic_launcher));

        // Booking entries need the booking manager on and the engine not disabled.
        if (Singleton.getInstance().gestordereservas && !Singleton.getInstance().desactivarMotor) {

            Log.v("tag", "gestor ok y activado");

            // The admin entry shows for a logged-in user who is a local admin, has a non-empty
            // profesional list or has verReservas set.
            if ((ParseUser.getCurrentUser() != null && Singleton.getInstance().localAdmin) ||

                    (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getList("profesional") != null && ParseUser.getCurrentUser().getList("profesional").size() > 0 ) ||
                    (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getBoolean("verReservas"))
                    )
            {

                String titulo = getString(R.string.ADMIN_RESERVAS);

                // With a shopping cart the entry is titled as orders instead of bookings;
                // SelectItem and updateMenu accept both titles.
                if (Singleton.getInstance().carroCompra) {
                    titulo = getString(R.string.CART_SIDEBAR_MENU_PEDIDOS);
                }

                dataList.add(new DrawerItem(titulo, R.drawable.iconreservation));

            } else {

                Log.v("tag", "no local admin");
            }

        }



        if (Singleton.getInstance().gestordereservas && !Singleton.getInstance().desactivarMotor) {

            Log.v("DataList", "Mis reservas added");

            String titulo = getString(R.string.MIS_RESERVAS);

            if (Singleton.getInstance().carroCompra) {
                titulo = getString(R.string.CART_SIDEBAR_MENU_MIS_PEDIDOS);
            }

            dataList.add(new DrawerItem(titulo, R.drawable.iconreservation2));

        }

        // Unless promos are turned off, this position holds either the medical entry or the promo
        // entry, never both.
        if (!((AppDelegate) this.getApplication()).SinPromos) {

            if (Singleton.getInstance().iconMedical) {
                dataList.add(new DrawerItem(getString(R.string.MEDICAL), R.drawable.iconmedical));
            }
            else {

            String lastminuteLocalized = null;

                // Title in the device language, falling back to English
                String language = Locale.getDefault().getLanguage();

                if (Singleton.getInstance().getCliente()!= null){
                    // Looks up titleSidebarPromo_ plus the device language code, for example
                    // titleSidebarPromo_es on a Spanish device, then titleSidebarPromo_en, and
                    // finally the LASTMINUTE string.
                    lastminuteLocalized = Singleton.getInstance().getCliente().getString("titleSidebarPromo_" + language);

                    if (lastminuteLocalized == null){
                        lastminuteLocalized = Singleton.getInstance().getCliente().getString("titleSidebarPromo_en");
                    }
                }

                if (lastminuteLocalized==null)
                {
                    lastminuteLocalized=getString(R.string.LASTMINUTE);
                }

                // Stored in the static field so SelectItem and updateMenu can match this entry by
                // its text.
                lastminuteTitle = lastminuteLocalized;
                int lastminuteIcon = R.drawable.iconlastminute;

                if ("codeapp015".equals("kikonavarro")) {
                    lastminuteIcon = R.drawable.icondisc;
                } else if ("codeapp015".equals("selmq" )) {

                    lastminuteIcon = R.drawable.iconeventos01;

                } else if ("codeapp015".equals("serenaclinic" )) {

                    lastminuteIcon = R.drawable.medical02;

                } else if ("codeapp015".equals("maspinos")) {

                        lastminuteIcon = R.drawable.iconvaca;

                }

                // A custom icon name from AppDelegate overrides the default; getIdentifier returns
                // 0 when no drawable has that name.
                if (appDelegate.customSidebarIconPromo!=null)
                {
                    lastminuteIcon = getResources().getIdentifier(appDelegate.customSidebarIconPromo, "drawable", getPackageName());
                }

                dataList.add(new DrawerItem(lastminuteLocalized, lastminuteIcon));
            }



        }

        Log.v("Tienda", "Tienda : " + ((AppDelegate) this.getApplication()).mostrarTienda + " Número artículos: " + Singleton.getInstance().countArticulosOnline);


        Log.v("tag", "hey: " + ((AppDelegate) this.getApplication()).mostrarTienda + " supp " + Singleton.getInstance().countArticulosOnline);


        // The shop entry needs both the mostrarTienda flag and at least one online article counted
        // in the Singleton.
        if (((AppDelegate) this.getApplication()).mostrarTienda && Singleton.getInstance().countArticulosOnline > 0) {


            dataList.add(new DrawerItem(getString(R.string.TIENDA), R.drawable.iconshop));

        }

        if (((AppDelegate) this.getApplication()).calculadora) {

            dataList.add(new DrawerItem(getString(R.string.CALCULADORA), R.drawable.iconcalculator));

        }

        if (((AppDelegate) this.getApplication()).checkinRegalo) {
            dataList.add(new DrawerItem(getString(R.string.CHECKIN), R.drawable.iconadminchecking));
        }


        // The cleantheme entry follows the same title lookup as the promo entry, with
        // titleSidebarCT_ keys and CLEANTHEME as the last fallback.
        if (((AppDelegate) this.getApplication()).cleantheme) {


            String ctLocalized = null;

            // Title in the device language, falling back to English
            String language = Locale.getDefault().getLanguage();

            if (Singleton.getInstance().getCliente()!= null){
                ctLocalized = Singleton.getInstance().getCliente().getString("titleSidebarCT_" + language);

                if (ctLocalized == null){
                    ctLocalized = Singleton.getInstance().getCliente().getString("titleSidebarCT_en");
                }
            }

            if(ctLocalized == null){
                ctLocalized=getString(R.string.CLEANTHEME);
            }

            ctTitle = ctLocalized;

            dataList.add(new DrawerItem(ctLocalized, R.drawable.iconnews));

        }

        if (!((AppDelegate) this.getApplication()).SinTabWifi) {
            dataList.add(new DrawerItem(getString(R.string.WIFI), R.drawable.iconwifi));
        }

        // Statistics show only for a logged-in user whose admin field is true.
        if (Singleton.getInstance().conEstadisticas) {

            Log.v("DataList", "Estadisticas");


            if (ParseUser.getCurrentUser() != null)

            {

                if (ParseUser.getCurrentUser().getBoolean("admin")) {
                    dataList.add(new DrawerItem(getString(R.string.ESTADISTICAS), R.drawable.iconestadisticas));
                }
            }

        }

        // Shown only when the gallery is enabled and a stored count above zero exists.
        if (((AppDelegate) this.getApplication()).galeria) {

            if (imagenesCount > 0) {
                Log.v("Tag", "añadimos galeria");

                dataList.add(new DrawerItem(getString(R.string.GALLERY), R.drawable.icongallery));
            }

        }

        if (((AppDelegate) this.getApplication()).tabServicios) {

            dataList.add(new DrawerItem(getString(R.string.HORARIO), R.drawable.recepcionista));
        }


        if (Singleton.getInstance().carroCompra) {

            dataList.add(new DrawerItem(getString(R.string.CONDICIONES_TIENDA), R.drawable.condicionestienda));


        }




        // The general terms entry is left out when arteriaMedia is set.
        if (!((AppDelegate) this.getApplication()).arteriaMedia) {
            dataList.add(new DrawerItem(getString(R.string.CONDICIONES), R.drawable.iconcondiciones));
        }


    }


    public void scan(View view) {

        this.checkinRegaloFragment.scan(view);

    }


    /**
     * Builds the list once right away, then asks Singleton.cargarDatos for data. Its handle
     * callback starts the gallery count, rebuilds the list and refills the adapter; the promo
     * chain inside the count callback finishes later and does not rebuild the drawer itself.
     * didSelectHour and gotHours do nothing here.
     */
    public void updateSidebar() {

        // init the sidebar
        createArraySidebar();

        // CARGAR DATOS
        Singleton.cargarDatos(MainActivity.this, new CompletionHandler() {
            @Override
            public void didSelectHour(Date date) {

            }

            @Override
            public void gotHours(ArrayList arrayReservados) {

            }

            @Override
            public void handle(HashMap dict) {

                // Init the appDelegate extends Application
                final AppDelegate appDelegate = (AppDelegate) MainActivity.this.getApplication();

                // CARGAR IMAGENES galeria
                ParseQuery<ParseObject> imagenesGal = null;

                // Numbered clients use numbered classes, so a client with orden 3 counts rows of
                // Galeria3; orden 0 or no client uses Galeria.
                if (Singleton.getInstance().getCliente() != null && Singleton.getInstance().getCliente().getInt("orden") > 0) {

                    imagenesGal = ParseQuery.getQuery("Galeria" + Singleton.getInstance().getCliente().getInt("orden"));

                } else {

                    imagenesGal = ParseQuery.getQuery("Galeria");
                }

                // The dict is captured in a final local so the nested callbacks can read it.
                final HashMap finalDict = dict;

                imagenesGal.countInBackground(new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {

                        // Stored for createArraySidebar, which shows the gallery only when this is
                        // positive.
                        imagenesCount = count;

                        // PROMOS CHECKIN / MULTIPUESTO
                        if (((AppDelegate) getApplication()).conMulticheckin == true && ParseUser.getCurrentUser() != null) {

                            Log.v("multi", "multi1");

                            Log.v("multi", "checkinsCompletados: " + finalDict.get("checkinsCompletados"));

                            // Promos load only with multi-check-in on, a logged-in user and a
                            // non-empty checkinsCompletados map, whose keys are the parent ids to
                            // query.
                            if (finalDict.get("checkinsCompletados") != null) {

                                if (((HashMap) finalDict.get("checkinsCompletados")).keySet().size() > 0) {

                                    // TABLA PROMO
                                    ParseQuery<ParseObject> qPromos = null;

                                    // Multipuesto clients with orden above 0 read Promocion plus
                                    // the number, the same naming as the gallery classes.
                                    if (appDelegate.multipuesto && Singleton.getInstance().getCliente() != null && Singleton.getInstance().getCliente().getInt("orden") > 0) {

                                        qPromos = ParseQuery.getQuery("Promocion" + Singleton.getInstance().getCliente().getInt("orden"));

                                    } else {

                                        qPromos = ParseQuery.getQuery("Promocion");
                                    }

                                    // The keys of checkinsCompletados become the parentObjectId
                                    // filter. The client's predeterminado id is added when the
                                    // dict lists predeterminado entries and the client has a
                                    // non-empty predeterminado string.
                                    ArrayList<String> parentIds = new ArrayList<String>(((HashMap) finalDict.get("checkinsCompletados")).keySet());

                                    if (finalDict.get("predeterminado") != null && ((List) finalDict.get("predeterminado")).size() > 0
                                            && Singleton.getInstance().cliente.getString("predeterminado") != null
                                            && Singleton.getInstance().cliente.getString("predeterminado").length() > 0) {
                                        parentIds.add(Singleton.getInstance().cliente.getString("predeterminado"));
                                    }

                                    qPromos.whereContainedIn("parentObjectId", parentIds);

                                    qPromos.findInBackground(new FindCallback<ParseObject>() {


                                        @Override
                                        public void done(List<ParseObject> promoResultados, ParseException e) {

                                            // A failed query returns early and leaves the
                                            // Singleton promo state as it was.
                                            if (e != null) {
                                                e.printStackTrace();
                                                return;
                                            } else {
                                                Log.v("FindCallback", "number of promos: " + promoResultados.size());
                                            }

                                            // The completed check-ins map is stored in the
                                            // Singleton next to the gift promo list built below.
                                            Singleton.getInstance().dictSelected = (HashMap) finalDict.get("checkinsCompletados");

                                            // Starts as a copy of the results, so loadPromos can
                                            // overwrite by index and append extra copies.
                                            ArrayList<ParseObject> arrPromosRegalo = new ArrayList<>(promoResultados);

                                            ArrayList<HashMap> predeterminadosArray = new ArrayList<>((List<HashMap>) finalDict.get("predeterminado"));

                                            // predeterminados
                                            Log.v("FindCallback", "PROMOCIONES CCHECKINS : " + String.valueOf(arrPromosRegalo));

                                            loadPromosMaxWithPredeterminadosAndMutableArray(promoResultados, predeterminadosArray, arrPromosRegalo);

                                            // Published to the Singleton only after loadPromos has
                                            // set max fields and handled predeterminado copies.
                                            Singleton.getInstance().arrPromosRegalo = arrPromosRegalo;

                                        }
                                    });

                                }
                            }
                        }
                    }
                });

                // UPDATE SIDEBAR
                createArraySidebar();

                adapter.clear();
                adapter.addAll(dataList);
                adapter.notifyDataSetChanged();


            }
        });

    }

    /**
     * For each predeterminado map, walks the promos in order. Each promo gets a max field from the
     * cCheckins of its parent's entry in dictConCheckins, its categories are added to
     * dictCatsCheckin, and it is written back at its own index, which relies on promosRegalo
     * starting as a copy of promos. Promos whose parent is the client's predeterminado are then
     * redirected or duplicated. A null or empty list becomes one empty map, so the walk still runs
     * once, with no redirect.
     */
    public void loadPromosMaxWithPredeterminadosAndMutableArray(List<ParseObject> promos, ArrayList<HashMap> predeterminados, ArrayList<ParseObject> promosRegalo) {

        if (predeterminados == null || predeterminados.size() == 0) {
            predeterminados = new ArrayList<>();
            HashMap empty = new HashMap();
            predeterminados.add(empty);

        }

        HashMap<String, Object> dictCats = new HashMap();

        int predCounter = 0;
        for (HashMap predeterminado : predeterminados) {

            final AppDelegate appDelegate = (AppDelegate) this.getApplication();

            int count = 0;
            for (ParseObject promo : promos) {

                if (Singleton.getInstance().dictConCheckins != null && promo.getString("parentObjectId") != null) {

                    // Every promo parent id needs an entry in dictConCheckins; max copies that
                    // parent's cCheckins value.
                    promo.put("max", Singleton.getInstance().dictConCheckins.get(promo.getString("parentObjectId")).getNumber("cCheckins"));

                    // categorias of the promo
                    if (dictCats.get(promo.getObjectId())==null) {

                        if (promo.getParseObject("pointer") != null) {

                            ParseObject lastminuteCheckin = null;

                            try {
                                // fetchIfNeeded fetches the pointed object synchronously when its
                                // data is not loaded yet. A failed fetch is logged and that
                                // promo's categories are skipped.
                                lastminuteCheckin = promo.getParseObject("pointer").fetchIfNeeded();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (lastminuteCheckin != null && lastminuteCheckin.get("categorias") != null) {

                                List<String> categorias = lastminuteCheckin.getList("categorias");
                                for (String cat : categorias) {
                                    // Categories are stored as keys with empty values, so a
                                    // category shared by several promos appears once.
                                    Singleton.getInstance().dictCatsCheckin.put(cat, "");
                                }

                            }

                        } else {

                            // Without a pointer the promo's own categorias list is used.
                            if (promo != null && promo.get("categorias") != null) {

                                List<String> categorias = promo.getList("categorias");
                                for (String cat : categorias) {
                                    Singleton.getInstance().dictCatsCheckin.put(cat, "");
                                }

                            }
                        }

                    }

                    // count is the promo's index in promos, matching its slot in promosRegalo
                    // because appended copies only go after the original entries.
                    promosRegalo.set(count, promo);

                    // Only predeterminado maps that carry an objectId, and only promos whose
                    // parent is the client's predeterminado, take part.
                    if (predeterminado.get("objectId") != null && promo.getString("parentObjectId").equals(Singleton.getInstance().cliente.getString("predeterminado"))) {

                        // Only the last predeterminado rewrites the promo at its own index; each
                        // earlier one appends a copy of the promo and points the copy's
                        // parentObjectId at that predeterminado. With A, B and C, the passes for A
                        // and B append and the pass for C rewrites in place.
                        if (predCounter == predeterminados.size() - 1) {
                            Log.v("loadPromos", "el bueno");
                            promo.put("parentObjectId", predeterminado.get("objectId"));
                            promosRegalo.set(count, promo);
                        } else {
                            Log.v("loadPromos", "más de un predeterminado");
                            // The copy is built with the promo's class and objectId plus all of
                            // its keys, and only its parentObjectId is then pointed at the current
                            // predeterminado.
                            ParseObject copia = ParseObject.createWithoutData(promo.getClassName(), promo.getObjectId());
                            for (String key : promo.keySet()) copia.put(key, promo.get(key));
                            promosRegalo.add(copia);
                            ParseObject regaloPromo = promosRegalo.get(promosRegalo.size() - 1);
                            regaloPromo.put("parentObjectId", predeterminado.get("objectId"));
                            promosRegalo.set(promosRegalo.size() - 1, regaloPromo);
                        }
                    }
                }
                // Advances for every promo, including those skipped by the condition above, to
                // keep indexes aligned.
                count++;
            }

            predCounter++;
        }

    }

    /**
     * Stores the fix in the Singleton, closes the dia dialog and sets gotLoc; dia must be non-null
     * by the time a fix arrives.
     */
    public void geoLocUpdated(Location location) {

        // set singleton location
        Singleton.getInstance().setLocation(location);

        dia.dismiss();
        gotLoc = true;

        Log.v("Location", "Loc updated: " + location);

    }


    LocationManager mLocationManager;

    /**
     * Also re-run from onRequestPermissionsResult under code 122 once that permission is granted.
     */
    public void botLlamar(View view) {

        if (detalleFragment != null) {
            detalleFragment.botLlamar();
        }
    }

    public void botTwitter(View view) {

        this.detalleFragment.botTwitter(view);
    }

    public void botFacebook(View view) {

        this.detalleFragment.botFacebook(view);

    }

    public void botMail(View view) {

        this.detalleFragment.botMail(view);

    }

    public void verGaleria(View view) {

        this.detalleFragment.verGaleria(view);
    }

    public void logout(View view) {

        this.perfilFragment.logout(view);

    }

    public void consultarTerminos(View view) {

        this.wifiFragment.consultarTerminos(view);

    }

    /**
     * Menu from the latest onCreateOptionsMenu. hideOption and showOption act on this field, so
     * calls made before the first menu creation have nothing to change.
     */
    Menu menu;

    /**
     * Skips a null menu or an id absent from the inflated menu, so hiding an item that belongs to
     * another screen's menu resource does nothing.
     */
    void hideOption(int id) {
        if (menu == null) {
            Log.v("Menu", "Menu is null.");
            return;
        }
        MenuItem item = menu.findItem(id);
        if (item == null) {
            Log.v("Menu", "MenuItem is null.");
            return;
        }
        item.setVisible(false);
    }

    /**
     * Counterpart of hideOption that makes an item visible and logs when it is absent from the
     * inflated menu.
     */
    void showOption(int id) {

        Log.v("tag", "setting item " + id + " visible");

        MenuItem item = menu.findItem(id);

        if (menu == null) {
            Log.v("Tag", "Menu is null");
        } else if (item == null) {
            Log.v("Tag", "item is null");
        } else {
            item.setVisible(true);

        }
    }

    /**
     * Swaps the edit action for the publish action and puts the profile fragment into edit mode;
     * guardarPerfil reverses both steps.
     */
    public void editarPerfil() {


        hideOption(R.id.action_editar_perfil);
        showOption(R.id.Publicar_perfil);

        perfilFragment.setEditing(true);

    }

    public void guardarPerfil() {

        hideOption(R.id.Publicar_perfil);
        showOption(R.id.action_editar_perfil);

        perfilFragment.setEditing(false);

    }

    /**
     * Inflates the menu resource for the chosen screen, found by the title at dataList position
     * with the same name tests as SelectItem, then shows or hides items by role.
     * onCreateOptionsMenu calls it, so every invalidateOptionsMenu reruns it, and an empty
     * dataList leaves the menu empty.
     */
    public void updateMenu(MenuInflater inflater, Menu menu) {


        if (dataList != null && dataList.size() > 0) {

            Log.v("tag", "itemName: " + dataList.get(position).getItemName());

            if (dataList.get(position).getItemName().equals(((AppDelegate) this.getApplication()).clienteTitle)) {

                inflater.inflate(R.menu.menu_detalle_cliente, menu);

                // On the client screen the cart item shows only when carroCompra is set.
                if (Singleton.getInstance().carroCompra) {
                    showOption(R.id.action_carro);
                } else {
                    hideOption(R.id.action_carro);
                }

                if (this.menu != null) {
                    CartMenuModel.updateMenuItem(this.menu);

                }

                // The cart item's custom action view takes its own taps, so the click is handled
                // here instead of in onOptionsItemSelected and opens Carro1Activity.
                View carroBtn = this.menu.findItem(R.id.action_carro).getActionView();

                carroBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // lanzamos carrito...

                        Intent carro = new Intent(MainActivity.this, Carro1Activity.class);
                        startActivity(carro);

                    }});




                // The hours configurator item needs the booking manager, a logged-in user and
                // superadmin rights.
                if (Singleton.getInstance().gestordereservas && ParseUser.getCurrentUser() != null && Singleton.getInstance().superadmin) {

                    Log.v("TAG", "Configurador horarios activado.");
                    activarConfigHorarios();
                } else {

                    Log.v("TAG", "Configurador horarios desactivado.");
                    desactivarConfigHorarios();


                }

                // The multipuesto item follows the AppDelegate flag.
                if (((AppDelegate) this.getApplication()).multipuesto) {
                    activarMultipuesto();
                    Log.v("multipuesto", "multi activado");


                } else {
                    desactivarMultipuesto();
                    Log.v("multipuesto", "multi desactivado");
                }

                Log.v("CreateOptions", "MenuDetalleCliente - " + dataList.get(position).getItemName() + " - " + getString(R.string.app_name));
            } else if (dataList.get(position).getItemName().equals(getString(R.string.ADMIN_RESERVAS)) || (dataList.get(position).getItemName().equals(getString(R.string.CART_SIDEBAR_MENU_PEDIDOS)))) {
            // Admin bookings and orders share one menu, with no cart item.
            inflater.inflate(R.menu.menu_admin_reservas, menu);
            hideOption(R.id.action_carro);
        }
        else if (dataList.get(position).getItemName().equals(getString(R.string.GALLERY))) {

                inflater.inflate(R.menu.menu_galeria, menu);

                // The new-image item is for logged-in superadmins only.
                if (ParseUser.getCurrentUser() != null) {
                    if (Singleton.getInstance().superadmin) {
                        showOption(R.id.newImage);
                    } else {
                        hideOption(R.id.newImage);
                    }
                } else {
                    hideOption(R.id.newImage);
                }
            } else if (dataList.get(position).getItemName().equals(getString(R.string.CALCULADORA))) {

                Log.v("tag", "menumenumenu");

            } else if (dataList.get(position).getItemName().equals("Login") || (ParseUser.getCurrentUser() != null && dataList.get(position).getItemName().equals(ParseUser.getCurrentUser().getUsername())) || (ParseUser.getCurrentUser() != null && dataList.get(position).getItemName().equals(ParseUser.getCurrentUser().getEmail()))) {

                // The user entry is matched by "Login", the username or the email.
                inflater.inflate(R.menu.menu_mi_perfil2, menu);
                Log.v("tag", "menumenumenu");

            } else if (dataList.get(position).getItemName().equals(getString(R.string.HORARIO)) || dataList.get(position).getItemName().equals(ctTitle) || dataList.get(position).getItemName().equals(lastminuteTitle) || dataList.get(position).getItemName().equals(getString(R.string.TIENDA))) {

                // Schedule, cleantheme, promo and shop screens share menu_item, with the same cart
                // item handling as the client screen.
                inflater.inflate(R.menu.menu_item, menu);

                boolean showCat = false;

                // CARRO COMPRA
                if (Singleton.getInstance().carroCompra) {
                    showOption(R.id.action_carro);
                } else {
                    hideOption(R.id.action_carro);
                }
                if (this.menu != null) {
                    CartMenuModel.updateMenuItem(this.menu);

                }

                View carroBtn = this.menu.findItem(R.id.action_carro).getActionView();

                carroBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // lanzamos carrito...

                        Intent carro = new Intent(MainActivity.this, Carro1Activity.class);
                        startActivity(carro);

                    }});


                // showCat comes from the category flags only for the promo and shop screens;
                // schedule and cleantheme keep it false.
                if (dataList.get(position).getItemName().equals(lastminuteTitle)) {
                    showCat = Singleton.getInstance().showCategoriasLm;
                } else if (dataList.get(position).getItemName().equals(getString(R.string.TIENDA))) {

                    showCat = Singleton.getInstance().showCategoriasTienda;
                }

                Log.v("tag", "showCat: " + showCat);

                // newPromo is hidden while categories are shown; otherwise only a logged-in
                // superadmin sees it.
                if (!showCat) {

                    if (ParseUser.getCurrentUser() != null) {
                        if (Singleton.getInstance().superadmin) {
                            showOption(R.id.newPromo);
                        } else {
                            hideOption(R.id.newPromo);
                        }
                    } else {
                        hideOption(R.id.newPromo);
                    }
                } else {
                    hideOption(R.id.newPromo);
                }
            } else if (dataList.get(position).getItemName().equals(getString(R.string.MIS_RESERVAS)) || (dataList.get(position).getItemName().equals(getString(R.string.CART_SIDEBAR_MENU_MIS_PEDIDOS)))) {

                inflater.inflate(R.menu.menu_mis_reservas, menu);
            } else {

                // Any other screen gets menu_item with newPromo hidden.
                inflater.inflate(R.menu.menu_item, menu);
                hideOption(R.id.newPromo);

            }

        }
    }

    /**
     * Does nothing when the bookings fragment was never created.
     */
    public void reservarMisReservas(MenuItem item) {

        if (fragmentMisReservas != null) {
            fragmentMisReservas.reservar1(item);
        }
    }

    public void irCarro(MenuItem item) {

        Intent carro = new Intent(MainActivity.this, Carro1Activity.class);
        startActivity(carro);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // Stored before updateMenu runs because showOption and hideOption read this field, not the
        // parameter.
        this.menu = optionsMenu;
        updateMenu(getMenuInflater(), optionsMenu);
        return super.onCreateOptionsMenu(optionsMenu);
    }

    public void info(View view) {

        this.calculadoraFragment.info();

    }

    public void email(View view) {

        this.calculadoraFragment.email();

    }

    public void agenda(MenuItem item) {

        this.adminFragment.agenda(item);
    }

    /**
     * Called from updateMenu after menu_detalle_cliente is inflated, which is where AdminGestor is
     * looked up.
     */
    public void activarConfigHorarios() {

        Log.v("TAG", "Config horarios activado :D");

        showOption(R.id.AdminGestor);
    }

    public void desactivarConfigHorarios() {

        hideOption(R.id.AdminGestor);

    }

    // ACTIVAR MULTIPUESTO

    public void activarMultipuesto() {

        showOption(R.id.Multipuesto);
    }

    public void desactivarMultipuesto() {

        hideOption(R.id.Multipuesto);
    }

    // Required to handle when the back button is pressed while in the calculator

    boolean isCalculating;

    /**
     * Picks the screen by the title at selectedPosition, not by index, so titles must be distinct and
     * the first matching branch wins. Lastminute and cleantheme titles are checked before the
     * fixed resource titles. A position at or past dataList's size throws.
     */
    public void SelectItem(int selectedPosition) {

        Log.v("Tag", "Selected item at position: " + position);
        supportInvalidateOptionsMenu();
        isCalculating = false;
        this.position = selectedPosition;

        // The cleantheme entry always shows the list in cleantheme mode. The promo entry shows
        // categories when showCategoriasLm is set and the list otherwise; this.fragment is
        // assigned in both cases.
        if (dataList.get(this.position).getItemName().equals(lastminuteTitle) || (dataList.get(this.position).getItemName().equals(ctTitle))) {
            this.fragment = new ItemFragment();

            if (dataList.get(this.position).getItemName().equals(ctTitle)){
                this.fragment.cleantheme=true;


                // commitAllowingStateLoss lets the swap commit even after state was saved, such as
                // from the delayed runnable or a permission result, at the cost of that
                // transaction not being restored.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, this.fragment).commitAllowingStateLoss();
            }
            else{

                if (Singleton.getInstance().showCategoriasLm) {
                    categoriasFragment = new FragmentCategorias();

                    getFragmentManager().beginTransaction().replace(R.id.content_frame, categoriasFragment).commitAllowingStateLoss();


                }
                else{
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, this.fragment).commitAllowingStateLoss();

                }

            }

        } else if (dataList.get(this.position).getItemName().equals(getString(R.string.TIENDA))) {
            // The shop shows categories in shop mode when showCategoriasTienda is set, else the
            // item list limited to online articles.
            if (Singleton.getInstance().showCategoriasTienda) {
                categoriasFragment = new FragmentCategorias();
                categoriasFragment.tienda = true;
                getFragmentManager().beginTransaction().replace(R.id.content_frame, categoriasFragment).commitAllowingStateLoss();
            } else {
                this.fragment = new ItemFragment();
                fragment.articuloOnline=true;

                getFragmentManager().beginTransaction().replace(R.id.content_frame, this.fragment).commitAllowingStateLoss();
            }




        } else if (dataList.get(position).getItemName().equals(getString(R.string.MIS_RESERVAS)) || (dataList.get(position).getItemName().equals(getString(R.string.CART_SIDEBAR_MENU_MIS_PEDIDOS)))) {


            fragmentMisReservas = new MisReservasFragment();

            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentMisReservas).commitAllowingStateLoss();

        } else if (dataList.get(position).getItemName().equals(((AppDelegate) this.getApplication()).clienteTitle)) {

            detalleFragment = new DetalleFragment();

            getFragmentManager().beginTransaction().replace(R.id.content_frame, detalleFragment).commitAllowingStateLoss();

        } else if (dataList.get(position).getItemName().equals(getString(R.string.ESTADISTICAS))) {

            estadisticasFragment = new EstadisticasFragment();

            getFragmentManager().beginTransaction().replace(R.id.content_frame, estadisticasFragment).commitAllowingStateLoss();

        } else if (dataList.get(position).getItemName().equals(getString(R.string.GALLERY))) {

            galeriaFragment = new GaleriaFragment();

            getFragmentManager().beginTransaction().replace(R.id.content_frame, galeriaFragment).commitAllowingStateLoss();

        }

        // ADMIN RESERVAS


        else if (dataList.get(position).getItemName().equals(getString(R.string.ADMIN_RESERVAS)) || (dataList.get(position).getItemName().equals(getString(R.string.CART_SIDEBAR_MENU_PEDIDOS)))) {


            adminFragment = new AdminReservasFragment();

            getFragmentManager().beginTransaction().replace(R.id.content_frame, adminFragment).commitAllowingStateLoss();

        }

        // CALCULADORA
        else if (dataList.get(position).getItemName().equals(getString(R.string.CALCULADORA))) {


            calculadoraFragment = new CalculadoraFragment();

            // Set after the reset at the top so back presses reach the calculator only while it is
            // the chosen screen.
            isCalculating = true;

            getFragmentManager().beginTransaction().replace(R.id.content_frame, calculadoraFragment).commitAllowingStateLoss();

        }

        // CONDICIONES

        else if (dataList.get(position).getItemName().equals(getString(R.string.CONDICIONES)) || (dataList.get(position).getItemName().equals(getString(R.string.CONDICIONES_ARTERIA)))) {

            FragmentManager fragmentManager = this.getFragmentManager();
            WebViewFragment cond = new WebViewFragment();
            Bundle bundle = new Bundle();
            // The terms page is the client's linkCondiciones URL shown in a WebViewFragment, so a
            // client must be loaded.
            bundle.putString("url", Singleton.getInstance().getCliente().getString("linkCondiciones"));
            cond.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.content_frame, cond).commitAllowingStateLoss();
        }


        // CONDICIONES TIENDA
        else if (dataList.get(position).getItemName().equals(getString(R.string.CONDICIONES_TIENDA))) {

            // Shop terms use the client's link when present; otherwise CondicionesTiendaActivity
            // opens read-only and the current fragment stays in place.
            if (Singleton.getInstance().getCliente().getString("linkCondicionesTienda") != null) {

                FragmentManager fragmentManager = this.getFragmentManager();
                WebViewFragment cond = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", Singleton.getInstance().getCliente().getString("linkCondicionesTienda"));
                cond.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.content_frame, cond).commitAllowingStateLoss();
            } else {


                Intent cTienda = new Intent(this, CondicionesTiendaActivity.class);
                cTienda.putExtra("readingOnly", true);
                startActivity(cTienda);
            }



        }

        // WIfi
        else if (dataList.get(position).getItemName().equals(getString(R.string.WIFI))) {

            wifiFragment = new WifiFragment();

            getFragmentManager().beginTransaction().replace(R.id.content_frame, wifiFragment).commitAllowingStateLoss();
        }

        //LOGIN MY PERFIL

        else if (dataList.get(position).getItemName().equals("Login") || (ParseUser.getCurrentUser() != null && dataList.get(position).getItemName().equals(ParseUser.getCurrentUser().getUsername()))) {


            // Si el usuario existe
            if (ParseUser.getCurrentUser() != null)
            {

                // A logged-in user sees the profile; otherwise the login activity opens and the
                // previous fragment stays.
                perfilFragment = new PerfilFragment();

                getFragmentManager().beginTransaction().replace(R.id.content_frame, perfilFragment).commitAllowingStateLoss();

            }
            else{

                Intent loginMenu = new Intent(this, LoginMenuActivity.class);
                loginMenu.putExtra("terminate", true);
                startActivity(loginMenu);

            }

        }

        // HORARIO
        else if (dataList.get(position).getItemName().equals(getString(R.string.HORARIO))) {

            serviciosFragment = new ServiciosFragment();

            getFragmentManager().beginTransaction().replace(R.id.content_frame, serviciosFragment).commitAllowingStateLoss();

        } else if (dataList.get(this.position).getItemName().equals(getString(R.string.CHECKIN))) {

            checkinRegaloFragment = new CheckinRegaloFragment();
            // Stored so scan and the QR result from code 1001 reach this fragment.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, checkinRegaloFragment).commitAllowingStateLoss();

        } else if (dataList.get(this.position).getItemName().equals(getString(R.string.TARIFAS))) {


            tarifasFragment = new TarifasFragment();
            getFragmentManager().beginTransaction().replace(R.id.content_frame, tarifasFragment).commitAllowingStateLoss();

        }

        // CHANGE TITLE
       setTitle(capitalize(String.valueOf(dataList.get(position).getItemName())));

        // Close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);

        if (dataList.get(position).getItemName().equals(getString(R.string.HORARIO)) || (dataList.get(position).getItemName().equals(ctTitle))) {
            hideOption(R.id.newPromo);
        } else {
            hideOption(R.id.newPromo);

        }
    }

    public void imageSelected(View view) {

        this.galeriaFragment.imageSelected(view);

    }

    /**
     * Home toggles the drawer. newPromo depends on the screen: schedule opens
     * AddServiciosActivity, MIS_RESERVAS needs a login and passes a daily limit, and any other
     * screen asks the last ItemFragment whether to open the cleantheme editor under code 334 or
     * the promo type chooser. Profile edit and publish switch modes. Every path still ends in
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.v("OPTIONS_ITEM_SELECTED", "triggered");

        if (item.getItemId() == android.R.id.home) {

            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }
        else if (item.getItemId() == R.id.newPromo) {
            if (dataList.get(position).getItemName().equals(getString(R.string.HORARIO))) {
                Intent add = new Intent(MainActivity.this, AddServiciosActivity.class);
                startActivity(add);
            } else if (dataList.get(position).getItemName().equals(getString(R.string.MIS_RESERVAS))) {

                if (ParseUser.getCurrentUser() == null) {

                    Intent loginMenu = new Intent(this, LoginMenuActivity.class);
                    loginMenu.putExtra("terminate", true);
                    startActivity(loginMenu);
                } else {

                    final AppDelegate appDelegate = (AppDelegate) this.getApplication(); // Init the appDelegate

                    // reservas hechas hoy
                    SharedPreferences sp = this.getSharedPreferences("MyPreferences", 0);
                    // Today's count is read from MyPreferences under a yyyy-MM-dd key built from
                    // the current date. A stored count of 11 shows the MAX_RESERVAS alert unless
                    // in demo mode, while 10 still proceeds.
                    int reservas = sp.getInt(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()), 0);

                    if (reservas > 10 && !appDelegate.demo) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        // Setting Dialog Title
                        alertDialog.setTitle(getString(R.string.ATENCION));

                        // Setting Dialog Message
                        alertDialog.setMessage(getString(R.string.MAX_RESERVAS));

                        // Showing Alert Message
                        alertDialog.show();

                    } else {

                        // The category picker is used only when both showCategoriasLm and
                        // categoriasModulo hold; otherwise booking starts directly.
                        if (Singleton.getInstance().showCategoriasLm && Singleton.getInstance().categoriasModulo) {


                            Intent seleccionCategoriaActivity = null;

                            seleccionCategoriaActivity = new Intent(this, CategoriasActivity.class);
                            seleccionCategoriaActivity.putExtra("regalo", false);
                            seleccionCategoriaActivity.putExtra("reservar", true);
                            seleccionCategoriaActivity.putExtra("disableNotif", true);

                            startActivity(seleccionCategoriaActivity);
                        } else {

                            Intent reservar = new Intent(MainActivity.this, ReservarActivity.class);
                            reservar.putExtra("regalo", false);
                            reservar.putExtra("disableNotif", true);
                            startActivity(reservar);


                        }


                    }

                }
            } else {

                // Reads the ItemFragment last created by SelectItem to choose between cleantheme
                // add and promo type selection.
                if (fragment.cleantheme) {

                    Intent cleanthemeAdd = new Intent(MainActivity.this, ItemAdd.class);
                    cleanthemeAdd.putExtra("cleantheme", fragment.cleantheme);
                    Log.v("hey", "tag del buenisimo");
                    startActivityForResult(cleanthemeAdd, 334);


                } else {

                    Intent selectTipo = new Intent(MainActivity.this, SelectTipoLastminuteActivity.class);

                    startActivity(selectTipo);

                }

            }
        }
        else {

            Log.v("Menu action", "Uuueps");

            if (item.getItemId() == R.id.action_editar_perfil) {
                editarPerfil();
            }

            else if (item.getItemId() == R.id.Publicar_perfil) {
                guardarPerfil();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A back press while the calculator is the chosen screen runs one calculation with a null view
     * before normal back handling; other keys go straight to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.v("tag", "onKeyDown");

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                if (isCalculating) {
                    calculadoraFragment.calculate(null);
                }

                return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-runs the action that needed the permission: 123 selects entry 1, 122 retries the call
     * from the detail screen and 200 opens the album picker under code 222. A denial or an empty
     * result from a cancelled request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 123:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    SelectItem(1);
                }
            break;

            case 122:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (detalleFragment != null)
                        detalleFragment.botLlamar();
                }
            break;

            case 200: {
                boolean canWriteFile = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (canWriteFile) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 222);
                }
                break;
            }
        }

    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * The clicked row index is used directly as a dataList index, since the adapter shows that
         * list in order.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Log.v("Tag", "Select item");
            SelectItem(position);

        }
    }

    /**
     * Overridden so every title goes through capitalize and is kept in mTitle, which the
     * drawer-close handler restores.
     */
    @Override
    public void setTitle(CharSequence title) {

        mTitle = title;
        getSupportActionBar().setTitle(capitalize(String.valueOf(mTitle)));



    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes configuration changes on so the toggle can refit its icon.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the hours configurator with progressConfig reset to 0, but only for clients whose
     * supertramo flag is false; otherwise the tap does nothing.
     */
    public void adminGestor(MenuItem item) {

        if (!Singleton.getInstance().cliente.getBoolean("supertramo")) {
            Singleton.getInstance().progressConfig = 0;

            Intent configHorarios = new Intent(this, ConfigurarHorariosActivity.class);
            startActivity(configHorarios);

        }
    }
}
