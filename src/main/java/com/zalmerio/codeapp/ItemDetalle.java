package com.zalmerio.codeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Detail of an offer: the one in Singleton.objDetalle, or the Lastminute fetched by the "objectId"
 * (and "orden") extras of a push. With the client's cart on, the button adds the offer to
 * Singleton.arrCarrito; otherwise, for a bookable offer, it starts the booking with the offer in
 * Singleton.objToReservar.
 */
public class ItemDetalle extends Activity {

    ParseObject oferta;
    boolean cleantheme, disableNotif, regalo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detalle);
        cargar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Pushes reuse the open screen (REORDER_TO_FRONT) with another offer.
        setIntent(intent);
        cargar();
    }

    void cargar() {
        cleantheme = getIntent().getBooleanExtra("cleantheme", false);
        disableNotif = getIntent().getBooleanExtra("disableNotif", false);
        regalo = getIntent().getBooleanExtra("regalo", false);

        String objectId = getIntent().getStringExtra("objectId");
        if (objectId == null) {
            mostrar(Singleton.getInstance().objDetalle);
            return;
        }
        // Same class rule as the lists; a push names the client's orden as a String.
        AppDelegate app = (AppDelegate) getApplication();
        ParseObject cliente = Singleton.getInstance().getCliente();
        String orden = getIntent().getStringExtra("orden");
        int numero = orden != null ? Integer.parseInt(orden) : (cliente != null ? cliente.getInt("orden") : 0);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(app.multipuesto && numero > 0 ? "Lastminute" + numero : "Lastminute");
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (object != null) {
                    mostrar(object);
                }
            }
        });
    }

    void mostrar(ParseObject o) {
        oferta = o;
        Singleton s = Singleton.getInstance();

        ((TextView) findViewById(R.id.tituloDetalle)).setText(texto(o, "nameoferta_"));
        ((TextView) findViewById(R.id.descripcionDetalle)).setText(texto(o, "descripcion_"));
        ((TextView) findViewById(R.id.condicionesDetalle)).setText(texto(o, "condiciones_"));
        TextView precio = (TextView) findViewById(R.id.precioDetalle);
        if (!cleantheme && o.getNumber("precioahora") != null && o.getDouble("precioahora") != 0) {
            precio.setText(Singleton.priceFromDouble(o.getDouble("precioahora")));
        }

        String imagen = o.getString("imglastminute");
        if (o.getList("imglastminutes") != null && o.getList("imglastminutes").size() > 0) {
            imagen = (String) o.getList("imglastminutes").get(0);
        }
        if (imagen != null) {
            ImageLoader.getInstance().displayImage("http://media.example/galerias/" + imagen, (ImageView) findViewById(R.id.imagenDetalle));
        }

        // Shop articles, news and offers without bookings are not booked (as in the booking lists).
        final boolean carro = s.carroCompra && !cleantheme;
        boolean reservable = !cleantheme && !o.getBoolean("articuloOnline") && s.gestordereservas
                && !s.desactivarMotor && !o.getBoolean("desactivarMotor");
        Button boton = (Button) findViewById(R.id.botonDetalle);
        boton.setVisibility(carro || reservable ? View.VISIBLE : View.GONE);
        boton.setText(carro ? R.string.ANADIR_CARRITO : R.string.RESERVAR);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (carro) {
                    anadirAlCarrito();
                } else {
                    reservar();
                }
            }
        });
    }

    /** The cart line of this offer, as CartMenuModel merges it. */
    HashMap<String, Object> lineaCarrito() {
        HashMap<String, Object> linea = new HashMap<>();
        linea.put("obj", oferta);
        linea.put("count", 1);
        return linea;
    }

    void anadirAlCarrito() {
        Singleton s = Singleton.getInstance();
        if (s.arrCarrito == null) {
            s.arrCarrito = new ArrayList<>();
        }
        s.arrCarrito.add(lineaCarrito());
        CartMenuModel.updateCart();
        Toast.makeText(this, getString(R.string.ANADIDO_CARRITO), Toast.LENGTH_SHORT).show();
        finish();
    }

    void reservar() {
        if (ParseUser.getCurrentUser() == null) {
            startActivity(new Intent(this, LoginMenuActivity.class));
            return;
        }
        Singleton.getInstance().objToReservar = oferta;
        Intent intent;
        if (((AppDelegate) getApplication()).profesionales) {
            intent = new Intent(this, ProfesionalesListView.class);
        } else {
            intent = new Intent(this, SolicitarReservaActivity.class);
            Singleton.getInstance().previousActivity = this;
        }
        intent.putExtra("regalo", regalo);
        intent.putExtra("disableNotif", disableNotif);
        startActivity(intent);
    }

    /** campo + the device language, then "en", then "es"; the first with text, or "". */
    static String texto(ParseObject o, String campo) {
        for (String idioma : new String[]{Locale.getDefault().getLanguage(), "en", "es"}) {
            String valor = o.getString(campo + idioma);
            if (valor != null && valor.length() > 0) {
                return valor;
            }
        }
        return "";
    }

    /**
     * Returns a new Date that is the given number of minutes after date. The date passed in is
     * not changed.
     */
    public static Date addMinutesToDate(int minutes, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }
}
