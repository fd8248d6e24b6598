package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the entries of a Parse class for booking. Rows flagged "manager" go into a horizontal
 * strip above the list; all other rows go in the list. With the "isConfiguring" extra it shows the
 * configuration variant, with swipe-to-delete and a button that leads to NumberServiciosActivity.
 */
public class ProfesionalesListView extends AppCompatActivity {
    boolean regalo;
    Button btnSiguiente;

    List<ParseObject> profesionales;

    ProfesionalesAdapter adapter;
    DynamicListView listView;

    boolean isConfiguring;
    ImageView imgLeft;
    boolean disableNotif;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profesionaleslist);

        RelativeLayout view = (RelativeLayout)findViewById(R.id.mainRelative);

        if (Singleton.getInstance().getCliente().getBoolean("cat_dark")) {
            view.setBackgroundResource(R.drawable.bggraymotorreservasx);
        }else {
            view.setBackgroundResource(R.drawable.bggraymotorreservas4);
        }
        // Each extra is read once here and is false when the intent does not carry it.
        regalo = this.getIntent().getBooleanExtra("regalo", false);
        disableNotif=this.getIntent().getBooleanExtra("disableNotif", false);
        isConfiguring=this.getIntent().getBooleanExtra("isConfiguring", false);

        imgLeft = (ImageView)findViewById(R.id.imageViewP72);
        btnSiguiente = (Button) findViewById(R.id.buttonP21);
        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView2);

        // Stored on the singleton so other screens can reach this activity.
        Singleton.getInstance().profesionalesActivity = this;

        if (isConfiguring){
            btnSiguiente.setEnabled(true);
            btnSiguiente.setVisibility(View.VISIBLE);

            imgLeft.setImageResource(R.drawable.clock97);
        } else {
            btnSiguiente.setEnabled(false);
            btnSiguiente.setVisibility(View.GONE);

            imgLeft.setImageResource(R.drawable.couple35);

            // Outside configuration the button stays hidden and disabled until the query returns
            // results, because its handler reads profesionales.
            btnSiguiente.setText(R.string.INDIFERENTE);
        }

        // Outside configuration this books with no chosen professional: profesional is cleared and
        // "indiferente" is true. In configuration it only forwards "regalo".
        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConfiguring){
                    Intent intentNumServicios = new Intent (ProfesionalesListView.this, NumberServiciosActivity.class);
                    intentNumServicios.putExtra("regalo", regalo);
                    startActivity (intentNumServicios);
                }else{
                    Intent intentSolicitarReserva = new Intent(ProfesionalesListView.this, SolicitarReservaActivity.class);
                    Singleton.getInstance().previousActivity=ProfesionalesListView.this;
                    intentSolicitarReserva.putExtra("regalo", regalo);

                    // arrProfesionales shares the list shown by the adapter, while profesionales
                    // gets its own copy.
                    Singleton.getInstance().arrProfesionales=profesionales;
                    Singleton.getInstance().profesionales = new ArrayList<>(profesionales);

                    Singleton.getInstance().profesional = null;

                    intentSolicitarReserva.putExtra("indiferente", true);
                    intentSolicitarReserva.putExtra("disableNotif", ProfesionalesListView.this.disableNotif);
                    startActivity(intentSolicitarReserva);
                }
            }
        });

        listView=(DynamicListView)findViewById(R.id.dynamicPList);


        if (isConfiguring){
            // Swiping to delete is only enabled in configuration mode. Each dismissed position
            // opens its own confirmation dialog. Accepting deletes the object on the server in the
            // background and removes it from the local list right away, without waiting for the
            // server.
            listView.enableSwipeToDismiss(
                    new OnDismissCallback() {
                        public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
                            // The callback hands over positions in reverse sorted order.
                            for (final int position : reverseSortedPositions) {
                                AlertDialog.Builder adb = new AlertDialog.Builder(ProfesionalesListView.this);
                                adb.setTitle(getString(R.string.ATENCION));
                                adb.setMessage(getString(R.string.ELIMINAR_PROFESIONAL));
                                adb.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                adb.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        profesionales.get(position).deleteInBackground();
                                        profesionales.remove(position);
                                        adapter.notifyDataSetChanged();
                                    }
                                });

                                adb.show();
                            }
                        }
                    });
        }

        ParseQuery<ParseObject> query;

        boolean multiPuesto = false;

        multiPuesto = ((AppDelegate)getApplication()).multipuesto;

        String queryStr;

        // In multi-site mode with a positive "orden" on the client, that number is appended to the
        // class name, e.g. orden 3 queries "Profesional3". Otherwise plain "Profesional" is
        // queried.
        if (multiPuesto == true){
            if(Singleton.getInstance().getCliente().getInt("orden") > 0) {
                queryStr = "Profesional" + Singleton.getInstance().getCliente().getInt("orden");
            } else
            {
                queryStr = "Profesional";
            }
        } else
        {
            queryStr = "Profesional";
        }

        query = ParseQuery.getQuery(queryStr);
        // Rows follow the server-side "orden" field.
        query.addAscendingOrder("orden");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> resultados,
                             ParseException e) {

                // On an error or an empty result nothing is shown, and outside configuration the
                // button stays disabled.
                if (e == null && resultados.size() != 0) {

                    // profesionalesGlobal keeps every result, including managers and excluded
                    // entries. The lists below are filtered copies.
                    Singleton.getInstance().profesionalesGlobal = new ArrayList<> (resultados);
                    ArrayList<ParseObject> listaProfesionales = new ArrayList<> (resultados);
                    ArrayList<ParseObject> arrManagers = new ArrayList<> ();

                    // Managers are moved out through the iterator's own remove, which avoids a
                    // ConcurrentModificationException while looping.
                    for (Iterator<ParseObject> iterator = listaProfesionales.iterator(); iterator.hasNext(); ) {
                        Log.v("tag", "while...");
                        ParseObject p = iterator.next();
                        if (p.getBoolean("manager") == true) {
                            Log.v("tag", "added some managers");
                            arrManagers.add(p);
                            iterator.remove();
                        }
                    }

                    if (arrManagers != null && arrManagers.size() > 0) {
                        scrollView.setVisibility(View.VISIBLE);
                        RelativeLayout rlManagers = (RelativeLayout) findViewById(R.id.relativeManagers);

                        // A null or empty "managers_bg" falls back to "bgmanagers.jpg". The ".jpg"
                        // suffix is stripped to get a drawable name. If no drawable has that name,
                        // getIdentifier returns 0 and the strip gets no background.
                        String managers_bg = Singleton.getInstance().cliente.getString("managers_bg");

                        if (managers_bg == null) {
                            managers_bg = "";
                        }

                        if (managers_bg.length() == 0) {
                            managers_bg = "bgmanagers.jpg";
                        }

                        int id;

                        managers_bg = managers_bg.replace(".jpg", "");

                        id = getResources().getIdentifier(managers_bg, "drawable", getPackageName());

                        scrollView.setBackgroundResource(id);
                        rlManagers.setVisibility(View.VISIBLE);

                        // Converts dp to px with rounding. At density 2.0 each card is 180x64 dp,
                        // which is 360x128 px (360.5 and 128.5 truncated).
                        final float scale = getResources().getDisplayMetrics().density;

                        int height = (int) (64 * scale + 0.5f);
                        int width = (int) (180 * scale + 0.5f);

                        int oldId=0;

                        for (final ParseObject manager : arrManagers) {
                            RelativeLayout viewM;
                            LayoutInflater inflater = ProfesionalesListView.this.getLayoutInflater();
                            viewM = (RelativeLayout) inflater.inflate(R.layout.row_managers, null);

                            final ImageView imgNoPhoto = (ImageView) viewM.findViewById(R.id.imageView11);
                            TextView tituloTv = (TextView) viewM.findViewById(R.id.textView154);
                            TextView sloganTv = (TextView) viewM.findViewById(R.id.textView155);

                            tituloTv.setText(manager.getString("titulo"));
                            sloganTv.setText(manager.getString("eslogan"));

                            Typeface thin = Typeface.createFromAsset(ProfesionalesListView.this.getAssets(), "AvenirNextLTPro-Cn.otf");

                            tituloTv.setTextSize(18f);
                            sloganTv.setTextSize(16f);

                            tituloTv.setTypeface(thin);
                            sloganTv.setTypeface(thin);

                            // The image is read first from the app-private "imageDir" under its
                            // own name. Only when the file is missing is it downloaded and then
                            // cached there.
                            final String imageName = manager.getString("image");

                            if (imageName != null) {

                                try {
                                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                                    File f = new File(directory, imageName);

                                    try {
                                        FileInputStream fis = new FileInputStream(f);
                                        Bitmap mBitmap = BitmapFactory.decodeStream(fis);
                                        fis.close();

                                        long fileLength = f.length();

                                        // Files over 100000 bytes are decoded and then scaled to
                                        // 2/3 on each side, e.g. 1200x900 becomes 800x600.
                                        if (fileLength > 100000) {
                                            // Aqui se puede establecer la escala nueva
                                            float x = (float) (mBitmap.getWidth()/1.5);
                                            float y = (float) (mBitmap.getHeight()/1.5);

                                            int scaledWidth = (int) x;
                                            int scaledHeight = (int) y;

                                            Log.v("Resize", "ScaledHeight: " + y + "ScaledWidth: " + x);

                                            mBitmap = Bitmap.createScaledBitmap(mBitmap, scaledWidth, scaledHeight, true);
                                        }
                                        imgNoPhoto.setImageBitmap(mBitmap);
                                    } catch (OutOfMemoryError exc){
                                        // Out of memory: the image is left empty
                                    }
                                    Log.v("Adapter", "Leyendo...");
                                } catch (FileNotFoundException exception) {
                                    String picURL = "http://media.example/galerias/" + imageName;

                                    Log.v("Img Download", "Downloading from: " + picURL);

                                    ImageLoader.getInstance().loadImage(picURL, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                            if (bitmap != null) {
                                                imgNoPhoto.setImageBitmap(bitmap);
                                                // Caching the download means the next visit reads
                                                // the image from disk.
                                                saveToInternalSorage(bitmap, imageName);
                                            }
                                        }
                                    });

                                    exception.printStackTrace();
                                } catch (IOException exception) {
                                    exception.printStackTrace();
                                }
                            }

                            // Each card is anchored right of the previous card's id. The first
                            // card has no rule and sits at the left edge.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

                            if (oldId != 0) {
                                params.addRule(RelativeLayout.RIGHT_OF, oldId);
                            }

                            // Every card needs its own id so the next card can refer to it.
                            oldId = viewM.generateViewId();
                            viewM.setId(oldId);

                            rlManagers.addView(viewM, params);
                        }
                    }

                    //Excluir objetos a los que se va a reservar
                    if (!isConfiguring){
                        // Outside configuration, entries whose objectId appears in "excluirProf"
                        // of the object being booked are dropped. The break removes at most one
                        // entry per listed id.
                        if (Singleton.getInstance().objToReservar != null){
                            if (Singleton.getInstance().objToReservar.getList("excluirProf") != null && Singleton.getInstance().objToReservar.getList("excluirProf").size() > 0){
                                for (String s : Singleton.getInstance().objToReservar.<String>getList ("excluirProf")){
                                    for (Iterator<ParseObject> iterator = listaProfesionales.iterator(); iterator.hasNext(); ){
                                        ParseObject p = iterator.next();
                                        if (p.getObjectId().equals(s)){
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // From here on profesionales holds only non-manager, non-excluded entries, and
                    // list positions index into it.
                    profesionales = listaProfesionales;

                    btnSiguiente.setVisibility(View.VISIBLE);

                    // A copy, so later removals from profesionales leave Singleton's profesionales unchanged.
                    Singleton.getInstance().profesionales = new ArrayList<> (profesionales);

                    btnSiguiente.setEnabled(true);

                    adapter = new ProfesionalesAdapter(ProfesionalesListView.this, profesionales);

                    listView.setAdapter(adapter);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In configuration mode tapping a row does nothing. Otherwise the tapped entry
                // becomes the chosen professional.
                if (!isConfiguring) {
                    Intent intentSolicitarReserva = new Intent(ProfesionalesListView.this, SolicitarReservaActivity.class);
                    Singleton.getInstance().previousActivity = ProfesionalesListView.this;
                    Singleton.getInstance().profesional = profesionales.get(position);
                    Singleton.getInstance().arrProfesionales = profesionales;
                    intentSolicitarReserva.putExtra("indiferente", false);
                    intentSolicitarReserva.putExtra("regalo", regalo);
                    intentSolicitarReserva.putExtra("disableNotif", ProfesionalesListView.this.disableNotif);
                    startActivity(intentSolicitarReserva);
                }
            }
        });
    }

    /**
     * Writes the bitmap as JPEG into app-private "imageDir" under imagename and returns the
     * directory path. Quality is 80 only if a file already at that path is over 100000 bytes. A
     * missing file has length 0, so a first save uses 100. Write errors are only logged.
     */
    public String saveToInternalSorage(Bitmap bitmapImage, String imagename){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory, imagename);

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        int quality = 100;
        long fileLength = mypath.length();

        if (fileLength > 100000){
            format = Bitmap.CompressFormat.JPEG;
            quality = 80;
            Log.v("Size", "Más de 100000 - " + fileLength);
        }

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(format, quality, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // The add-professional menu is shown only to a logged-in user whose "admin" flag is true.
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getBoolean("admin") == true) {
            inflater.inflate(R.menu.menu_profesionales, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.newProf) {
            startActivityForResult(new Intent(this, AddProfesionalActivity.class), 1);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is loaded only in onCreate, so it is built again to show the added professional.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            recreate();
        }
    }
}
