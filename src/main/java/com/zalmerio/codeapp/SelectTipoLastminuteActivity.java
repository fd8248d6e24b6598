/*
 * Lets the user pick one of six publication types from image buttons and starts the matching next
 * screen. onCreate sizes every button image to fit a square half the display width wide. It then
 * hides the shop button when the application's mostrarTienda flag is off, and hides the express
 * button when the client's reservarBtn flag is on, and stores this activity on the shared
 * Singleton. Each click handler sets the Singleton's modoTarifa and articuloOnline flags and then
 * starts an activity with a "tipo" code from 1 to 6 and two boolean extras.
 */
package com.zalmerio.codeapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.NoSuchElementException;

public class SelectTipoLastminuteActivity extends AppCompatActivity {
    /**
     * Side length in pixels of the square each button image is fitted into; set in onCreate before
     * any scaleImage call reads it.
     */
    int scalePxls;
    ImageButton btnTarifa,btnLastminute,btnPromoConPrecio,btnPromoSinPrecio,btnExpres,btnTienda;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tipo_lastminute);

        btnTarifa=(ImageButton)findViewById(R.id.imageButton16);
        btnLastminute=(ImageButton)findViewById(R.id.imageButton17);
        btnPromoConPrecio=(ImageButton)findViewById(R.id.imageButton18);
        btnPromoSinPrecio=(ImageButton)findViewById(R.id.imageButton19);
        btnExpres=(ImageButton)findViewById(R.id.imageButton22);
        btnTienda=(ImageButton)findViewById(R.id.imageButton23);


        // Text labels that are hidden together with their buttons below, so a hidden option leaves
        // neither image nor caption.
        final TextView txtTienda = (TextView) findViewById(R.id.textView104);
        final TextView txtExpres = (TextView) findViewById(R.id.textView103);
        // Half the reported display width becomes the bounding size: a 1080 px wide display gives
        // scalePxls 540.
        Display display=getWindowManager().getDefaultDisplay();
        Point size=new Point();
        display.getSize(size);
        scalePxls=size.x/2;

        // Must run after scalePxls is set; each call replaces the button's drawable and resizes
        // its layout params.
        scaleImage(btnTarifa);
        scaleImage(btnLastminute);
        scaleImage(btnPromoConPrecio);
        scaleImage(btnPromoSinPrecio);
        scaleImage(btnExpres);
        scaleImage(btnTienda);

        // INVISIBLE rather than GONE, so the hidden shop option still takes up its space in the
        // layout.
        if(!((AppDelegate)getApplication()).mostrarTienda){
            txtTienda.setVisibility(View.INVISIBLE);
            btnTienda.setVisibility(View.INVISIBLE);
        }
        // Reads reservarBtn from the client held by the Singleton; when true the express option is
        // hidden in the same way.
        if(Singleton.getInstance().getCliente().getBoolean("reservarBtn")){
            txtExpres.setVisibility(View.INVISIBLE);
            btnExpres.setVisibility(View.INVISIBLE);
        }

        // Publishes this instance on the Singleton, replacing whatever activity was stored there
        // before.
        Singleton.getInstance().selectTipoLastminuteActivity=this;

    }



    /**
     * Fits the button's bitmap inside a scalePxls square while keeping its aspect ratio, then
     * makes the view exactly the scaled size. A missing drawable, or a drawable that yields no
     * bitmap, ends in NoSuchElementException.
     */
    private void scaleImage(ImageButton view) throws NoSuchElementException {
        Drawable drawing = null;

        Bitmap bitmap = null;
        int bounding=scalePxls;

        // Get bitmap from the the ImageView.
        try {
            drawing = view.getDrawable();
            // A drawable that is not a BitmapDrawable lands in the empty ClassCastException catch
            // with bitmap still null, so the width read below turns it into
            // NoSuchElementException.
            bitmap = ((BitmapDrawable) drawing).getBitmap();
        } catch (NullPointerException e) {
            throw new NoSuchElementException("No drawable on given view");
        } catch (ClassCastException e) {
        }

        // Get current dimensions AND the desired bounding box
        int width = 0;
        try {
            width = bitmap.getWidth();
        } catch (NullPointerException e) {
            throw new NoSuchElementException("Can't find bitmap on given view/drawable");
        }
        int height = bitmap.getHeight();
        int bounding_dimensions=bounding;

        Log.i("Test", "original width = " + Integer.toString(width));
        Log.i("Test", "original height = " + Integer.toString(height));
        Log.i("Test", "bounding = " + Integer.toString(bounding_dimensions));

// Determine how much to scale: the dimension requiring less scaling is
// closer to the its side. This way the image always stays inside your
// bounding box AND either x/y axis touches it.
        float xScale = ((float) bounding_dimensions) / width;
        float yScale = ((float) bounding_dimensions) / height;
        float scale = (xScale <= yScale) ? xScale : yScale;

        Log.i("Test", "xScale = " + Float.toString(xScale));
        Log.i("Test", "yScale = " + Float.toString(yScale));
        Log.i("Test", "scale = " + Float.toString(scale));

// Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

// Create a new bitmap and convert it to a format understood by the ImageView
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        width = scaledBitmap.getWidth(); // re-use
        height = scaledBitmap.getHeight(); // re-use
        BitmapDrawable result = new BitmapDrawable(scaledBitmap);

        Log.i("Test", "scaled width = " + Integer.toString(width));
        Log.i("Test", "scaled height = " + Integer.toString(height));

// Apply the scaled bitmap
        view.setImageDrawable(result);

// Now change ImageView's dimensions to match the scaled image
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);

        Log.i("Test", "done");

    }

    /**
     * Converts density-independent pixels to pixels with rounding: 24 dp at density 2.0 gives 48
     * px.
     */
    private int dpToPx(int dp){
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Type 1; the only handler that sets modoTarifa to true.
     */
    public void modoTarifaClicked(View view) {
        Intent intent = new Intent(SelectTipoLastminuteActivity.this, NPImageActivity.class);
        intent.putExtra("cleantheme", false);
        intent.putExtra("articuloOnline", false);
        intent.putExtra("tipo", 1);
        Singleton.getInstance().modoTarifa=true;
        Singleton.getInstance().articuloOnline=false;
        startActivity(intent);

    }


    /**
     * Type 3, same flags as the other offline types.
     */
    public void promoConPrecioClicked(View view) {
        Intent intent = new Intent(SelectTipoLastminuteActivity.this, NPImageActivity.class);
        intent.putExtra("cleantheme", false);
        intent.putExtra("articuloOnline", false);
        intent.putExtra("tipo", 3);
        Singleton.getInstance().modoTarifa=false;
        Singleton.getInstance().articuloOnline=false;
        startActivity(intent);
    }
    /**
     * Type 2; no tarifa mode and not online.
     */
    public void lastminuteClicked(View view) {
        Intent intent = new Intent(SelectTipoLastminuteActivity.this, NPImageActivity.class);
        intent.putExtra("cleantheme", false);
        intent.putExtra("articuloOnline", false);
        intent.putExtra("tipo", 2);
        Singleton.getInstance().modoTarifa=false;
        Singleton.getInstance().articuloOnline=false;
        startActivity(intent);
    }
    /**
     * Type 4, otherwise identical to types 2 and 3.
     */
    public void promoSinPrecioClicked(View view) {
        Intent intent = new Intent(SelectTipoLastminuteActivity.this, NPImageActivity.class);
        intent.putExtra("cleantheme", false);
        intent.putExtra("articuloOnline", false);
        intent.putExtra("tipo", 4);
        Singleton.getInstance().modoTarifa=false;
        Singleton.getInstance().articuloOnline=false;
        startActivity(intent);
    }
    /**
     * Type 5 goes to NPOpcionActivity instead of NPImageActivity. The intent's articuloOnline
     * extra is true while the Singleton's articuloOnline is set to false.
     */
    public void botonExpresClicked(View view) {
        Intent intent = new Intent(SelectTipoLastminuteActivity.this, NPOpcionActivity.class);
        intent.putExtra("cleantheme", false);
        intent.putExtra("articuloOnline", true);
        intent.putExtra("tipo", 5);
        Singleton.getInstance().modoTarifa=false;
        Singleton.getInstance().articuloOnline=false;
        startActivity(intent);
    }
    /**
     * Type 6; both the intent extra and the Singleton mark the article as online.
     */
    public void modoTiendaClicked(View view) {
        Intent intent = new Intent(SelectTipoLastminuteActivity.this, NPImageActivity.class);
        intent.putExtra("cleantheme", false);
        intent.putExtra("articuloOnline", true);
        intent.putExtra("tipo", 6);
        Singleton.getInstance().modoTarifa=false;
        Singleton.getInstance().articuloOnline=true;
        startActivity(intent);
    }

}
