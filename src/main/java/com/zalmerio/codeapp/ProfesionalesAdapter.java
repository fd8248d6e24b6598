/*
 * Fills one list row per ParseObject with its titulo and eslogan text and with the image named by
 * its image field. The image is looked up first in the app's private imageDir. If no such file
 * exists, it is downloaded by URL with Universal Image Loader, shown if the row still expects it,
 * and written to imageDir for later rows. Both reading and saving resolve the name through
 * resolveInDirectory, which keeps the file inside imageDir.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Adapter for a list of professionals.
 * Each row shows the title, slogan and image of a ParseObject;
 * images are read from internal storage or downloaded and cached.
 */

public class ProfesionalesAdapter extends ArrayAdapter<ParseObject> {
	private final List<ParseObject> values;
    /**
     * Static, so it holds the context of the most recently built adapter; each constructor call
     * overwrites it for every instance.
     */
    private static Context context;
	CognitoCachingCredentialsProvider credentialsProvider;

	public ProfesionalesAdapter(Context context,
                                List<ParseObject> values) {

		super(context, R.layout.item_row, values);

        this.context = context;
        this.values = values;

		credentialsProvider = new CognitoCachingCredentialsProvider(
				context,
				"eu-west-1:IDENTITY_POOL_ID_PLACEHOLDER", Regions.EU_WEST_1 );
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are recycled and a new one is inflated only when convertView is null, so every view
		// below is reset for the current position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_profesionales, parent, false);
		}

        ParseObject profesional = values.get(position);

        TextView tituloTxtView = (TextView)convertView.findViewById(R.id.textView91);
        TextView esloganTxtView = (TextView)convertView.findViewById(R.id.textView90);
        tituloTxtView.setText(profesional.getString("titulo"));
        esloganTxtView.setText(profesional.getString("eslogan"));

        final ImageView imgNoPhoto = (ImageView) convertView.findViewById(R.id.imageView71);

        Typeface.createFromAsset(context.getAssets(), "LeagueGothic-Regular.otf");
        Typeface tf2 = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");

        tituloTxtView.setTypeface(tf);
        esloganTxtView.setTypeface(tf2);

        // Load image from internal storage, or download it if it is not cached
        final String imageName = profesional.getString("image");
        ContextWrapper cw;
        File directory;

        // A recycled row starts empty and remembers the image it shows now, so a late download
        // for its earlier item does not land on it.
        imgNoPhoto.setImageBitmap(null);
        imgNoPhoto.setTag(imageName);
        if (imageName != null) {

            try {
                cw = new ContextWrapper(context.getApplicationContext());
                directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                // A null result means the name resolves outside imageDir. It is handled like a
                // missing file, so the image is downloaded instead of read.
                File myImagePath = resolveInDirectory(directory, imageName);
                if (myImagePath == null) {
                    throw new FileNotFoundException(imageName);
                }
                try {

                    // A missing file throws FileNotFoundException here. The inner catch handles
                    // only OutOfMemoryError, so the outer catch receives it and starts the
                    // download.
                    FileInputStream fis = new FileInputStream(myImagePath);
                    Bitmap b = BitmapFactory.decodeStream(fis);
                    fis.close();
                    // Files over 100000 bytes are shrunk by 1.5 on each side, so a 1200x900 bitmap
                    // becomes 800x600.
                    if(myImagePath.length() > 100000){

                        float scaledWidht = (float) (b.getWidth()/1.5);
                        float scaledHeight = (float) (b.getHeight()/1.5);
                        Log.v("Resize","ScaledHeight: "+scaledHeight+ "ScaledWidth: "+scaledWidht);

                        b = Bitmap.createScaledBitmap(b, (int) scaledWidht, (int) scaledHeight, true);
                    }

                    imgNoPhoto.setImageBitmap(b);
                }
                catch (OutOfMemoryError e){
                }
                Log.v("Adapter","Leyendo...");


        } catch(FileNotFoundException e) {

            String imageLinkUrl = "http://media-bucket.example/galerias/"+imageName;
            Log.v("Img Download","Downloading from: " + imageLinkUrl);

            //Cargar la imagen remota
            ImageLoader.getInstance().loadImage(imageLinkUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        // The tag check drops the bitmap when the row has since been reused for a
                        // different image. The file is saved either way.
                        if (imageName.equals(imgNoPhoto.getTag()))
                            imgNoPhoto.setImageBitmap(loadedImage);
                        saveToInternalSorage(loadedImage, imageName);
                    }
                }
            });

            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        }
		return convertView;
	}

    public String saveToInternalSorage(Bitmap bitmapImage, String imageName){
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        // path to /data/data/yourapp/app_imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=resolveInDirectory(directory,imageName);
        if (mypath == null) {
            return directory.getAbsolutePath();
        }

        FileOutputStream fos = null;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        int quality = 100;

        // mypath.length() is the size of any file already at that path, or 0 if there is none.
        // Quality therefore drops to 80 only when overwriting a file larger than 100000 bytes, and
        // a first save uses 100.
        if(mypath.length() > 100000){
            format = Bitmap.CompressFormat.JPEG;
            quality = 80;
            Log.v("Size","Más de 100000 - "+ mypath.length());

        }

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

    /**
     * Returns the file for name inside directory, or null when its canonical path lies outside it
     * (for example ../x) or cannot be resolved. The trailing separator stops a sibling such as
     * imageDir2 from passing the prefix test.
     */
    private static File resolveInDirectory(File directory, String name) {
        try {
            File file = new File(directory, name);
            String base = directory.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
