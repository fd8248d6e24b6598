package com.zalmerio.codeapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Step 2 of the publishing wizard: the offer's picture, chosen in the gallery app. It is kept in
 * the image cache (imageDir), where the lists look before the image host, under a new name that
 * saveLastminute stores as "imglastminute". Then NPOpcionActivity, with the same extras.
 */
public class NPImageActivity extends AppCompatActivity {

    static final int ELEGIR_IMAGEN = 1;

    ImageView imagen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npimage);
        imagen = (ImageView) findViewById(R.id.imageViewNP);

        // A new offer starts without a picture.
        Singleton.getInstance().imglastminute = null;
        // Registered so the last step can close this screen once publishing is done.
        Singleton.getInstance().imageActivity = this;
    }

    public void elegirImagen(View view) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ELEGIR_IMAGEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ELEGIR_IMAGEN || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                return;
            }
            String nombre = "lastminute" + System.currentTimeMillis() + ".jpg";
            FileOutputStream out = new FileOutputStream(new File(getDir("imageDir", Context.MODE_PRIVATE), nombre));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

            Singleton.getInstance().imglastminute = nombre;
            imagen.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void siguiente(View view) {
        Intent intent = new Intent(this, NPOpcionActivity.class);
        intent.putExtra("cleantheme", getIntent().getBooleanExtra("cleantheme", false));
        intent.putExtra("articuloOnline", getIntent().getBooleanExtra("articuloOnline", false));
        intent.putExtra("tipo", getIntent().getIntExtra("tipo", 1));
        startActivity(intent);
    }
}
