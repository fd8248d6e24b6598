/*
 * Builds each row of the cart list from a line map. The map holds the product ParseObject under
 * "obj", its quantity under "count", an optional "priceExtra", and optional attribute maps under
 * "items". The plus and minus buttons change the quantity in the map and call
 * __notifyDataSetChanged, which writes the list back to the Singleton, redraws the list and makes
 * Carro1Activity refresh its totals. Row images are read from the app's private imageDir when
 * present; otherwise Glide downloads them and saveToInternalSorage keeps a JPEG copy so that later
 * rows load from disk.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Carro1Adapter extends ArrayAdapter<HashMap<String, Object>> {

    /**
     * Static, so the activity passed to the most recently built adapter is the one every instance
     * uses for inflation, assets, resources and updateUI.
     */
    private static Carro1Activity context;
    /**
     * The same list object the caller passed in, so removals and count changes here change the
     * caller's cart.
     */
    private final ArrayList<HashMap<String, Object>> values;


    public Carro1Adapter(ArrayList<HashMap<String, Object>> values, Carro1Activity ctx) {
        super(ctx, R.layout.row_carro1, values);
        context = ctx;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled convertView is reused as it is; only a null one is inflated from row_carro1.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_carro1, parent, false);
        }

        ListView listAtributos = (ListView) rowView.findViewById((R.id.listAtributos));
        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "LeagueGothic-Regular.otf");
        final TextView textViewCantidad = (TextView) rowView.findViewById(R.id.textView200);
        TextView textViewPrecio = (TextView) rowView.findViewById(R.id.textView202);
        ImageButton buttonMenos = (ImageButton) rowView.findViewById(R.id.imageButton27);
        ImageButton buttonMas = (ImageButton) rowView.findViewById(R.id.imageButton28);

        Typeface myFontLabels = Typeface.createFromAsset(context.getAssets(), "AvenirNextCondensed-Medium-06.ttf");
        TextView textViewNombre = (TextView) rowView.findViewById(R.id.textView199);
        textViewNombre.setTextSize(20f);
        textViewNombre.setTypeface(myFontLabels);

        final ImageView imgNoPhoto = (ImageView) rowView.findViewById(R.id.imageView194);

        // position indexes values directly; the row's line map is read once and captured by the
        // listeners below.
        final HashMap<String, Object> dict = values.get(position);
        final ParseObject obj = (ParseObject) dict.get("obj");
        // A one-element array lets the anonymous click listeners change the quantity, because Java
        // inner classes can only capture effectively final locals.
        final int[] count = {(int) dict.get("count")};

        // Cargar adapter de Atributos (itemattributes)
        ArrayList<HashMap<String, Object>> itemattributes = (ArrayList<HashMap<String, Object>>) dict.get("items");
        if (itemattributes != null) {
            if (itemattributes.size() > 0) {
                listAtributos.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = rowView.getLayoutParams();
                // Row height grows with the attributes: 130 dp plus 25 dp for each one. For
                // example, 3 attributes give 205 dp, which is then converted to pixels for the
                // screen density.
                int height = 130 + (itemattributes.size() * 25);

                params.height = (int) (TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, height,
                        context.getResources().getDisplayMetrics()));
                rowView.setLayoutParams(params);

                listAtributos.setAdapter(new AdapterListaAtributosCarro(itemattributes, context));
            } else {
                // Rows without attributes go back to 130 dp, so a recycled row does not keep the
                // taller height of an earlier line.
                listAtributos.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = rowView.getLayoutParams();

                params.height = (int) (TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 130,
                        context.getResources().getDisplayMetrics()));
                rowView.setLayoutParams(params);
            }
        } else {
            listAtributos.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = rowView.getLayoutParams();

            params.height = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 130,
                    context.getResources().getDisplayMetrics()));
            rowView.setLayoutParams(params);
        }

        textViewCantidad.setText("" + count[0]);
        buttonMenos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the quantity would drop to zero or below, the line is removed from the list;
                // otherwise it goes down by one and the label updates. Example: count 1 removes
                // the line, and count 3 becomes 2.
                if (count[0] - 1 <= 0) {
                    count[0] = 0;
                    dict.put("count", count[0]);
                    values.remove(position);
                } else {
                    count[0] -= 1;
                    textViewCantidad.setText("" + count[0]);
                }
                dict.put("count", count[0]);

                // Sends the change to the list and to the activity's totals.
                Carro1Adapter.this.__notifyDataSetChanged();
            }
        });
        buttonMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus button has no upper limit; each tap adds one and stores the new
                // quantity in the line map.
                count[0] += 1;
                textViewCantidad.setText("" + count[0]);
                dict.put("count", count[0]);

                Carro1Adapter.this.__notifyDataSetChanged();
            }
        });

        // The shown price is (precioahora + priceExtra) × count, with a missing priceExtra counted
        // as 0. For example, a base of 4.0, an extra of 0.5 and 3 units give 13.5 before
        // formatting.
        Double priceExtra;
        if (dict.get("priceExtra") != null)
            priceExtra = (Double) dict.get("priceExtra");
        else
            priceExtra = 0.0;
        Double precioahora = obj.getDouble("precioahora");
        Log.v("Obj loop", "Looping through object with price: " + obj.getDouble("precioahora") + " || count: " + count[0]);

        textViewPrecio.setText(Singleton.priceFromDouble((precioahora + priceExtra) * count[0]));
        textViewPrecio.setTypeface(myFont);
        textViewCantidad.setTypeface(myFont);


        // Picks the name in this order: the offer name for the device language, then English, then
        // Spanish. A null or empty value moves on to the next; if all of them fail, the view keeps
        // whatever text it already had.
        String language = Locale.getDefault().getLanguage();
        if (obj.getString("nameoferta_" + language) != null) {
            if (obj.getString("nameoferta_" + language).length() != 0)
                textViewNombre.setText(obj.getString("nameoferta_" + language));
            else {
                if (obj.getString("nameoferta_en") != null) {
                    if (obj.getString("nameoferta_en").length() != 0)
                        textViewNombre.setText(obj.getString("nameoferta_en"));
                    else {
                        if (obj.getString("nameoferta_es") != null) {
                            if (obj.getString("nameoferta_es").length() != 0)
                                textViewNombre.setText(obj.getString("nameoferta_es"));
                        }
                    }
                }
            }
        } else {
            if (obj.getString("nameoferta_en") != null) {
                if (obj.getString("nameoferta_en").length() != 0)
                    textViewNombre.setText(obj.getString("nameoferta_en"));
                else {
                    if (obj.getString("nameoferta_es") != null) {
                        if (obj.getString("nameoferta_es").length() != 0)
                            textViewNombre.setText(obj.getString("nameoferta_es"));
                    }
                }
            } else {
                if (obj.getString("nameoferta_es") != null) {
                    if (obj.getString("nameoferta_es").length() != 0)
                        textViewNombre.setText(obj.getString("nameoferta_es"));
                }
            }
        }

        // Cargar imagen
        String imglastminute = obj.getString("imglastminute");
        // When imglastminutes has entries, its first one replaces the single imglastminute field
        // as the image name.
        List<String> imglastminutes = obj.getList("imglastminutes");

        if (imglastminutes != null) {
            if (imglastminutes.size() > 0)
                imglastminute = imglastminutes.get(0);
        }

        if (imglastminute != null) {
            try {
                // Cargar del Internal When Possible
                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                // path to /data/data/yourapp/app_imageDir
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                // The cached file is stored in the private imageDir under the image name itself.
                File mypath = new File(directory, imglastminute);

                // A missing file throws FileNotFoundException, which leads to the download branch
                // below.
                Bitmap b = BitmapFactory.decodeStream(new FileInputStream(mypath));


                // Files larger than 100000 bytes are decoded and then shrunk by a factor of 1.5 on
                // each side, so 1200×900 becomes 800×600.
                if (mypath.length() > 100000) {
                    // Reducir la imagen a 1/1.5 de su tamaño
                    final double scale = 1.5;
                    float newWidth =
                            (float) ((b.getWidth() / scale));
                    float newHeight =
                            (float) ((b.getHeight() / scale));

                    Log.v("Resize", "ScaledHeight: " + newHeight + "ScaledWidth: " + newWidth);

                    b = Bitmap.createScaledBitmap(b, (int) newWidth, (int) newHeight, true);
                }
                imgNoPhoto.setImageBitmap(b);
                Log.v("Adapter", "Leyendo...");
            } catch (FileNotFoundException e) {
                // Fetches the image by name from the remote gallery. Once Glide delivers it, the
                // image is saved to imageDir under the same name and shown in this row's
                // ImageView.
                final String imgURL = "http://media-bucket.example/galerias/" + imglastminute;
                Log.v("Img Download", "Downloading from: " + imgURL);
                final String finalImglastminute = imglastminute;
                Glide.with(context).load(imgURL).into(new SimpleTarget() {
                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        Log.v("Tag", "Descargado");

                        // The cast relies on Glide delivering a GlideBitmapDrawable for this
                        // request.
                        Bitmap tempBitmap = ((GlideBitmapDrawable) resource).getBitmap();

                        saveToInternalSorage(tempBitmap, finalImglastminute);
                        imgNoPhoto.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                    }
                });
                e.printStackTrace();
            }
        }


        return rowView;
    }


    /**
     * First writes the list back to the Singleton and redraws the rows, and only then asks the
     * activity to recompute and show the totals, so updateUI reads the edited cart.
     */
    public void __notifyDataSetChanged() {

        Singleton.getInstance().arrCarrito = values;
        notifyDataSetChanged();

        context.updateUI();

    }


    /**
     * Writes the bitmap to imageDir under the given name as a JPEG at quality 50, replacing any
     * existing file. Returns the bitmap on success, and null when opening or writing the file
     * throws.
     */
    public Bitmap saveToInternalSorage(Bitmap bitmapImage, String imagename) {
        Bitmap returnable = null;
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
// path to /data/data/yourapp/app_imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, imagename);

        Log.v("IMAGE LENGTH", "Length " + mypath.length());

        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

        Log.v("Size", "Más de 100000 - " + mypath.length());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
// Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(compressFormat, 50, fos);

            fos.close();
            returnable = bitmapImage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnable;
    }

}
