package com.zalmerio.codeapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Rows for gifts, each showing a localized name and an image taken from the local cache or the
 * network. getItem returns null and getItemId returns 0, so callers must take objects from values.
 */
public class RegalosAdapter extends BaseAdapter {
    private Context context;
    List<ParseObject> values;

    public RegalosAdapter(Context context, List<ParseObject> values) {
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        // A recycled row is reused as is. A new row is inflated against parent without being
        // attached to it.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.regalo_row, parent, false);
        } else {
            rowView = convertView;
        }

        ParseObject regalo = values.get(position);

        TextView name = (TextView) rowView
                .findViewById(R.id.textView120);

        // The language code, e.g. "fr", forms the key "nameoferta_fr".
        String locale = Locale.getDefault().getLanguage();

        // Name in the device language, falling back to English and then Spanish
        if (regalo.getString("nameoferta_" + locale) != null){
            if (regalo.getString("nameoferta_" + locale).length() == 0){
                if (regalo.getString("nameoferta_en") != null){
                    if (regalo.getString("nameoferta_en").length() == 0){
                        if (regalo.getString("nameoferta_es") != null && regalo.getString("nameoferta_es").length() != 0){
                            name.setText(regalo.getString("nameoferta_es"));
                        }
                    } else{
                        name.setText(regalo.getString("nameoferta_en"));
                    }
                }
            } else{
                name.setText(regalo.getString("nameoferta_" + locale));
            }
        } else{
            if (regalo.getString("nameoferta_en") != null){
                if (regalo.getString("nameoferta_en").length() == 0){
                    if (regalo.getString("nameoferta_es") != null && regalo.getString("nameoferta_es").length() != 0){
                        name.setText(regalo.getString("nameoferta_es"));
                    }
                } else{
                    name.setText(regalo.getString("nameoferta_en"));
                }
            } else{
                if (regalo.getString("nameoferta_es") != null && regalo.getString("nameoferta_es").length() != 0){
                    name.setText(regalo.getString("nameoferta_es"));
                }
            }
        }

        final ImageView imageView = (ImageView) rowView
                .findViewById(R.id.imageViewRegalo);

        // Image name precedence is "imgPath" first. If that is null, the first element of
        // "imglastminutes" is used. If that list is null or empty, "imglastminute" is used.
        String imglastminute = regalo.getString("imgPath");
        final String finalImglastminute;

        if (regalo.getString("imgPath") == null){
            imglastminute = regalo.getString("imglastminute");

            List<String> imglastminutes;

            imglastminutes = regalo.getList("imglastminutes");

            if (imglastminutes != null && imglastminutes.size() > 0) {
                imglastminute = imglastminutes.get(0);
            }
        }

        // The download callback needs a final copy of the name.
        finalImglastminute = imglastminute;

        // A recycled row drops the previous gift's picture, and its tag names the picture it
        // shows now, so a late download for another gift is not set on it.
        imageView.setImageBitmap(null);
        imageView.setTag(imglastminute);
        if (imglastminute != null) {

            try {
                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                File f = new File(directory, imglastminute);
                FileInputStream fis = new FileInputStream(f);
                Bitmap mBitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                // A cached file that does not decode is downloaded again, like an uncached one.
                if (mBitmap == null) {
                    throw new FileNotFoundException(imglastminute);
                }

                long fileLength = f.length();

                // Files over 100000 bytes are scaled to 2/3 on each side, e.g. 1200x900 becomes
                // 800x600.
                if (fileLength > 100000) {
                    // Aqui se puede establecer la escala nueva
                    float x = (float) (mBitmap.getWidth()/1.5);
                    float y = (float) (mBitmap.getHeight()/1.5);

                    int scaledWidth = (int) x;
                    int scaledHeight = (int) y;

                    Log.v("Resize", "ScaledHeight: " + y + "ScaledWidth: " + x);

                    mBitmap = Bitmap.createScaledBitmap(mBitmap, scaledWidth, scaledHeight, true);
                }
                imageView.setImageBitmap(mBitmap);

                Log.v("Adapter", "Leyendo...");
            } catch (FileNotFoundException exception) {
                String picURL = "http://media.example/galerias/" + imglastminute;

                Log.v("Img Download", "Downloading from: " + picURL);

                ImageLoader.getInstance().loadImage(picURL, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        if (bitmap != null) {

                            if (finalImglastminute.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                            saveToInternalSorage(bitmap, finalImglastminute);
                        }
                    }
                });

                exception.printStackTrace();
            } catch (IOException exception) {
                exception.printStackTrace();
            }

        }
        return rowView;
    }

    public int getCount() {
        Log.v("GETCOUNT", "Count: " + values.size());

        return values.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * JPEG at quality 80 only if an existing file at the path exceeds 100000 bytes, otherwise 100.
     * Errors are only logged.
     */
    public String saveToInternalSorage(Bitmap bitmapImage, String imagename){
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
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

}
