/*
 * Creates one ImageItem per name in the extra, in the same order, and binds the list to a
 * GridViewAdapter. Each item is filled from the private disk cache, or else downloaded
 * asynchronously, shown, and written into the cache as PNG. Taps come back through gridItemClick,
 * which passes the item's bitmap to verImagen.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The establishment's pictures (the home page's verGaleria): "imagenesruralp" holds the file names
 * of Cliente.imagenes, read from the private "imageDir" cache or downloaded from the image host
 * and cached; "c_name" is the title.
 */
public class GaleriaActivty extends Activity {

    ArrayList<ImageItem> items = new ArrayList<>();
    GridViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_galeria);
        setTitle(getIntent().getStringExtra("c_name"));

        // The adapter is given the items list itself, so items added below and images set later
        // show up after notifyDataSetChanged.
        adapter = new GridViewAdapter(this, R.layout.grid_item_layout, items, this);
        ((GridView) findViewById(R.id.gridView)).setAdapter(adapter);

        for (String nombre : getIntent().getStringArrayListExtra("imagenesruralp")) {
            // The item is added even for a null name, so grid positions stay equal to the extra's
            // positions; such an item keeps a null image.
            final ImageItem item = new ImageItem(null);
            items.add(item);
            if (nombre == null) {
                continue;
            }
            final File file = new File(getDir("imageDir", Context.MODE_PRIVATE), nombre);
            // decodeFile returns null when the file is absent or cannot be decoded, and that null
            // is what triggers the download.
            item.setImage(BitmapFactory.decodeFile(file.getPath()));
            if (item.getImage() == null) {
                ImageLoader.getInstance().loadImage("http://cdn.example/galerias/" + nombre, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Only a successful download updates the item; the file written here lets
                        // decodeFile find the image on the next opening, with no download.
                        if (loadedImage != null) {
                            item.setImage(loadedImage);
                            adapter.notifyDataSetChanged();
                            try {
                                FileOutputStream fos = new FileOutputStream(file);
                                loadedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Called by GridViewAdapter with the position of the clicked image.
     */
    public void gridItemClick(int position) {
        // position is the adapter's position, which equals the index in items.
        verImagen(this, items.get(position).getImage());
    }

    /**
     * Shows one image full size in a dialog (also GaleriaFragment's).
     */
    static void verImagen(Context context, Bitmap image) {
        // An image still downloading has a null bitmap, which opens an empty dialog.
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(image);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(imageView);
        dialog.show();
    }
}
