package com.zalmerio.codeapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseObject;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * A gift of the stamp card (Singleton.detalleRegalo): picture, name and conditions. With a full
 * card ("elegirRegalo") the user can choose it: it opens as an offer to book as a gift, as the
 * booking list opens its offers.
 */
public class DetalleRegaloActivity extends AppCompatActivity {

    ParseObject regalo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_regalo);
        regalo = Singleton.getInstance().detalleRegalo;

        ((TextView) findViewById(R.id.textViewNombreRegalo)).setText(texto("nameoferta_"));
        ((TextView) findViewById(R.id.textViewCondicionesRegalo)).setText(texto("condiciones_"));
        findViewById(R.id.buttonElegirRegalo).setVisibility(getIntent().getBooleanExtra("elegirRegalo", false) ? View.VISIBLE : View.GONE);

        // Same picture as the grid: imgPath, else the first of imglastminutes, else imglastminute;
        // from the image cache when the grid already saved it there.
        String imagen = regalo.getString("imgPath");
        List<String> imagenes = regalo.getList("imglastminutes");
        if (imagen == null) {
            imagen = (imagenes != null && imagenes.size() > 0) ? imagenes.get(0) : regalo.getString("imglastminute");
        }
        if (imagen != null) {
            ImageView imageView = (ImageView) findViewById(R.id.imageViewDetalleRegalo);
            Bitmap bitmap = BitmapFactory.decodeFile(new File(getDir("imageDir", Context.MODE_PRIVATE), imagen).getPath());
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                ImageLoader.getInstance().displayImage("http://media.example/galerias/" + imagen, imageView);
            }
        }
    }

    /** The text in the device language, else in English, else in Spanish; empty texts are skipped. */
    String texto(String campo) {
        for (String idioma : new String[]{Locale.getDefault().getLanguage(), "en", "es"}) {
            String texto = regalo.getString(campo + idioma);
            if (texto != null && texto.length() > 0) {
                return texto;
            }
        }
        return "";
    }

    public void elegirRegalo(View view) {
        Singleton.getInstance().objDetalle = regalo;
        Intent intent = new Intent(this, ItemDetalle.class);
        intent.putExtra("regalo", true);
        startActivity(intent);
    }
}
