/*
 * Builds rows for a list of category ParseObjects plus an optional final count row. It picks one
 * of two layouts per position and re-inflates a recycled view that holds the other layout. Each
 * category row takes its title from locale-keyed fields, its skin from the client's cat_dark flag,
 * and its check mark and check-in badge from shared maps. Pictures are read from the app's private
 * imageDir folder. A missing file is fetched with Glide, written back to that folder by
 * saveToInternalSorage, and shown only if the row still waits for it.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists category ParseObjects. It adds one trailing "sin clasificar" row when sinClasificar is
 * positive. A category shows its check mark when seleccionadas holds a value other than "null" for its
 * object id.
 */
public class AdapterCategorias
        extends ArrayAdapter<ParseObject>
{
    /**
     * Static, so every AdapterCategorias shares the Context given to the most recently built
     * instance; both getView and saveToInternalSorage read it.
     */
    private static Context context;
    /**
     * Same list handed to the ArrayAdapter superclass, so positions 0 to size-1 map to categories
     * and position size is the extra count row.
     */
    private final ArrayList<ParseObject> values;
    /**
     * Count shown in the extra row; zero or a negative value means that row is not added at all.
     */
    private int sinClasificar;
    /**
     * Maps a category object id to its selection value; only read here, never written.
     */
    private HashMap<String, String> seleccionadas;

    public AdapterCategorias(ArrayList<ParseObject> cats, Context context, int sinClas, HashMap<String, String> myMap) {
        super(context, R.layout.row_categorias, cats);
        AdapterCategorias.context = context;
        values = cats;
        sinClasificar= sinClas;
        seleccionadas = myMap;
    }

    @Override
    public int getCount() {
        // Example: 5 categories and sinClasificar 3 give 6 rows, and the count row sits at
        // position 5.
        int number = 0;
        if (sinClasificar>0){
            number = 1;
        }

        Log.v("extra","val: "+values.size()+" number: "+number);
        return values.size()+number;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;
        // Si muestro solo sin clasificar:
        Boolean esSinClasificar=false;

        // Loaded from assets on every call; used for the category title and the contained-count
        // text.
        Typeface leagueGothic = Typeface.createFromAsset(context.getAssets(),"LeagueGothic-Regular.otf");
        // The two layouts are told apart by imageView108, which the category layout has and the
        // count layout lacks. A recycled view of the wrong kind is replaced by a fresh inflation
        // instead of being reused.
        if (position==values.size())
        {
            if (convertView==null) {
                convertView = inflater.inflate(R.layout.row_sinclasificar, parent, false);

            }
            else{
                View detectaAmarillo = convertView.findViewById(R.id.imageView108);
                if (detectaAmarillo !=null){
                    convertView = inflater.inflate(R.layout.row_sinclasificar, parent, false);


                }
            }

            rowView = convertView;
            esSinClasificar = true;

        }
        else{
            if (convertView==null) {
                convertView = inflater.inflate(R.layout.row_categorias, parent, false);

            }
            else{
                View detectaColor = convertView.findViewById(R.id.imageView108);
                if (detectaColor ==null){
                    convertView = inflater.inflate(R.layout.row_categorias, parent, false);


                }

            }

            rowView = convertView;
        }




        // The count row only shows sinClasificar in parentheses, e.g. 3 becomes "(3)".
        if (esSinClasificar==true){
            TextView txtSinClasificar = (TextView) rowView.findViewById(R.id.textView131);
            txtSinClasificar.setText("("+sinClasificar+")");
        }

        else {
            ImageView cat_check = (ImageView)rowView.findViewById(R.id.imageView130);
            ImageView cat_left = (ImageView)rowView.findViewById(R.id.imageView107);
            ImageView cat_mask = (ImageView)rowView.findViewById(R.id.imageView108);
            ImageView cat_middle = (ImageView)rowView.findViewById(R.id.imageView109);
            ImageView cat_right = (ImageView)rowView.findViewById(R.id.imageView112);

            final ParseObject obj = values.get(position);

            Log.v("po na", "seleccionadas.get(obj.getObjectId()) == "+seleccionadas.get(obj.getObjectId()));

            if (seleccionadas.get(obj.getObjectId()) == null || seleccionadas.get(obj.getObjectId()).equals("null")){

                cat_check.setVisibility(View.INVISIBLE);
            }
            else {
                cat_check.setVisibility(View.VISIBLE);
            }

            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView110);
            TextView txtTitulo = (TextView) rowView.findViewById(R.id.textView132);
            txtTitulo.setTypeface(leagueGothic);
            txtTitulo.setTextSize(28);
            // The client object's cat_dark flag picks dark drawables with white text or light
            // drawables with dark gray text. All four drawables and the color are set on each
            // call, so a recycled row never keeps the other skin.
            Boolean dark = Singleton.getInstance().getCliente().getBoolean("cat_dark");
            if (dark){
                cat_left.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_left));
                cat_mask.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_mask));
                cat_middle.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_middle));
                cat_right.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_right));
                txtTitulo.setTextColor(Color.WHITE);
            }
            else{
                cat_left.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_left_white));
                cat_mask.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_mask_white));
                cat_middle.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_middle_white));
                cat_right.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_right_white));
                txtTitulo.setTextColor(Color.DKGRAY);
            }


            // Title lookup uses the device language code, e.g. "fr" reads title_fr. If that is
            // null or empty it falls back to title_en when non-null (even if empty), otherwise to
            // title_es.
            String myLanguage = Locale.getDefault().getLanguage();
            if (obj.getString("title_"+myLanguage) == null || obj.getString("title_"+myLanguage).length() == 0 ){
                if (obj.getString("title_en")!=null){
                    txtTitulo.setText(obj.getString("title_en"));
                }
                else{
                    txtTitulo.setText(obj.getString("title_es"));
                }
            }
            else{
                txtTitulo.setText(obj.getString("title_"+myLanguage));
            }



            // The name in "imagen" is both the file name inside imageDir and the path appended to
            // the download URL; a null name leaves the row with no picture.
            final String imagen = obj.getString("imagen");
            // A recycled row drops the previous category's picture and remembers which image it
            // now waits for.
            imageView.setImageDrawable(null);
            imageView.setTag(imagen);

            if (imagen!=null) {
                try {
                    ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    File f=new File(directory, imagen);
                    // try-with-resources closes the stream; an OutOfMemoryError while decoding or
                    // scaling is caught and leaves the picture empty.
                    try (FileInputStream fis = new FileInputStream(f)) {

                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        // Files over 100000 bytes (file length, not pixels) are scaled down by 1.5
                        // per side. For example, 1200x900 becomes 800x600. A file that does not
                        // decode stays null.
                        if (bitmap != null && f.length()> 100000){
                            float size = bitmap.getWidth();
                            float division = 1.5f;
                            float newSize = size / division;
                            float height = bitmap.getHeight();
                            float newHeight = height / division;
                            Log.v("Resize","ScaledHeight: "+newHeight+"ScaledWidth: "+newSize);

                            //stretching
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) newSize, (int) newHeight, true);


                        }
                        imageView.setImageBitmap(bitmap);
                    } catch (OutOfMemoryError ex){
                        ex.printStackTrace();
                    }
                    Log.v("Adapter","Leyendo...");
                }

                catch (FileNotFoundException e) {
                    // If we cannot Open the img in the DIR, we try to download it from the server.

                    String url = "http://images.example/galerias/"+imagen;
                    Log.v("Img Download","Downloading from: "+url);

                    // Glide loads asynchronously, so getView returns before the picture arrives;
                    // the callback casts the resource to GlideBitmapDrawable to get its bitmap.
                    Glide.with(context)
                            .load(url)
                            .into((new SimpleTarget() {
                                @Override
                                public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                                    Log.v("Tag","Descargado");
                                    Bitmap myBitmap = ((GlideBitmapDrawable)resource).getBitmap();
                                    // Saved under the same name, so the next getView for this
                                    // category finds the file and skips the download.
                                    saveToInternalSorage(myBitmap, imagen);
                                    // The row may have been recycled for another category during
                                    // the download; the tag set earlier lets only a row still
                                    // waiting for this image take the bitmap.
                                    if (imagen.equals(imageView.getTag())) {
                                        imageView.setImageBitmap(myBitmap);
                                    }
                                }
                            }));
                    if (e != null) {e.printStackTrace();}
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

            }

            TextView contNum = (TextView) rowView.findViewById(R.id.textView175);
            contNum.setTypeface(leagueGothic);
            RelativeLayout relContiene = (RelativeLayout) rowView.findViewById(R.id.relativeContiene);
            // Hidden first on every call, so a recycled row drops the badge unless
            // Singleton.dictCatsCheckin has an entry for this category's id.
            relContiene.setVisibility(View.GONE);



            if (Singleton.getInstance().dictCatsCheckin.get(obj.getObjectId()) != null){
                relContiene.setVisibility(View.VISIBLE);

            }

        }


        return rowView;
        

    }

    /**
     * Overwrites imageDir/imageName with the bitmap as JPEG at quality 50 and returns the same
     * bitmap, or null if opening or writing throws. The bytes are JPEG whatever extension the name
     * carries; BitmapFactory.decodeStream in getView detects the format from the content.
     */
    public Bitmap saveToInternalSorage(Bitmap bitmapImage, String imageName)  {

        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File fileDirectory = new File(directory, imageName);

        // This is the size of any existing file before it is overwritten; File.length gives 0 when
        // no file exists yet.
        long tamaño = fileDirectory.length();
        Log.v("IMAGE LENGTH","Length "+tamaño);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        Log.v("Size","Más de 100000 - "+fileDirectory.length());




        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(fileDirectory);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(format, 50, fos);
            fos.close();


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmapImage;
    }

}
