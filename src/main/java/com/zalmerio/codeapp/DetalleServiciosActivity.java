/*
 * Fetches one row of the store's Conserje class in the background and fills the detail layout from
 * it through mostrar. mostrar reads the localized texts with texto and walks two flat lists two
 * entries at a time. If the fetch fails, the views keep whatever the layout defines and no message
 * is shown.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One service of the HORARIO list (extra "objectId"): its name and description in the device
 * language (then English, then Spanish), the image the list cached, its open/close pairs and its
 * seasons.
 */
public class DetalleServiciosActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_servicios);

        // The class is "Conserje" plus the suffix Singleton.sufijoTienda gives for the current
        // client, so the objectId extra must come from a row of that same class or the fetch
        // fails.
        String clase = "Conserje" + Singleton.sufijoTienda(Singleton.getInstance().getCliente(), (AppDelegate) getApplication());
        ParseQuery.getQuery(clase).getInBackground(getIntent().getStringExtra("objectId"), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject servicio, ParseException e) {
                if (e == null) {
                    mostrar(servicio);
                }
            }
        });
    }

    void mostrar(ParseObject servicio) {
        ((TextView) findViewById(R.id.textViewNombreServicio)).setText(texto(servicio, "name").toUpperCase());
        ((TextView) findViewById(R.id.textViewDescripcionServicio)).setText(texto(servicio, "descripcion"));

        // The list keeps the downloaded image in imageDir under its imgPath.
        String imagePath = servicio.getString("imgPath");
        // Without imgPath the image view keeps its layout content; with a path whose file is
        // missing, decodeFile returns null and the view is cleared.
        if (imagePath != null) {
            File f = new File(getDir("imageDir", MODE_PRIVATE), imagePath);
            ((ImageView) findViewById(R.id.imageViewDetalleServicio)).setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
        }

        // One line per open/close pair, "09:00 - 14:00".
        StringBuilder horas = new StringBuilder();
        List<String> horarios = servicio.getList("horarios");
        // Entries are read in pairs, so with an odd count the last one is skipped; for example,
        // five entries give two lines. A null list gives empty text, and the trim below drops the
        // final newline.
        for (int i = 0; horarios != null && i + 1 < horarios.size(); i += 2) {
            horas.append(horarios.get(i)).append(" - ").append(horarios.get(i + 1)).append('\n');
        }
        ((TextView) findViewById(R.id.textViewHorariosServicio)).setText(horas.toString().trim());

        // One line per [start, end] season.
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        StringBuilder temporadas = new StringBuilder();
        List<Date> fechas = servicio.getList("temporadas");
        // Same pairing as the hours, but each element is taken as a Date and printed as
        // dd/MM/yyyy.
        for (int i = 0; fechas != null && i + 1 < fechas.size(); i += 2) {
            temporadas.append(formato.format(fechas.get(i))).append(" - ").append(formato.format(fechas.get(i + 1))).append('\n');
        }
        ((TextView) findViewById(R.id.textViewTemporadasServicio)).setText(temporadas.toString().trim());
    }

    /**
     * On a French device, "name" tries name_fr, then name_en, then name_es. The first non-empty
     * value wins, and if none has text the result is "", so the toUpperCase call in mostrar never
     * gets null.
     */
    static String texto(ParseObject servicio, String campo) {
        for (String idioma : new String[]{Locale.getDefault().getLanguage(), "en", "es"}) {
            String valor = servicio.getString(campo + "_" + idioma);
            if (valor != null && valor.length() > 0) {
                return valor;
            }
        }
        return "";
    }
}
