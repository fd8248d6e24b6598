package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Esta actividad maneja la búsqueda de lugares alrededor del usuario.
 * Para esto utiliza las clases LocationManager, ParseGeopoint y la consulta ParseQuery.
 * Al final despliega una lista (ListView) con los elementos, tomando los datos en la ListView personalizada (row_monopuesto.xml).
 */


public class EstablecimientosActivity extends ListActivity {

	LocationManager mLocationManager;
    AlertDialog dia;
    boolean gotLoc;
    int position;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.ATENCION));
        progress.setMessage(getString(R.string.CARGANDO));
        progress.show();


        getListView().setDividerHeight(0);
        getListView().setFooterDividersEnabled(false);
        getListView().setHeaderDividersEnabled(false);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Either fine or coarse permission is enough to load, but only fine is requested. Code 122
		// must match the case in onRequestPermissionsResult.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permiso concedido
            loadData();
        }
        else
        {
            // No tiene permiso asi que se lo pedimos
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},122);

        }


	}


    public void loadData()
    {
        Location userLocation = null;

        // Only the network provider's cached fix is used. No fresh location is requested, and
        // without a location permission there is none.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            userLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);



        // With no cached fix, an empty Location at 0,0 is used, so the near filter below is
        // skipped.
        if(userLocation==null)
        {
            userLocation = new Location("");
        }

        // Stored for EstablecimientosAdapter, which measures each row's distance from it.
        Singleton.getInstance().userLoc = userLocation;
        Log.v("test", "testtt");
        final Location finalLoc = userLocation;

        ParseQuery query = ParseQuery.getQuery("Cliente");
        query.whereEqualTo("inactivo",true);
        // If any Cliente has inactivo set to true, nothing is loaded and the progress dialog stays
        // open.
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {

                // Solo se cargan los establecimientos si no hay ninguno inactivo
                if(count<=0)
                {
                    ParseQuery query = ParseQuery.getQuery("Cliente");
                    // The near filter applies only when the location is not the blank 0,0.
                    // Otherwise results come back in the query's default order.
                    if(finalLoc.getLatitude()!=0 || finalLoc.getLongitude()!=0) {
                        query.whereNear("location", new ParseGeoPoint(finalLoc.getLatitude(), finalLoc.getLongitude()));
                    }
                    Log.v("log", "estab");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> clientes, ParseException e) {
                            Log.v("test", "loaded");

                            if(e!=null)
                            {
                                Log.v("teagg","asdas + " + e.getCode());

                                // On code 209 the user is logged out and the same query is retried
                                // once. Its result also goes through loadAgain.
                                if(e.getCode()==209)
                                {
                                    ParseUser.getCurrentUser();
                                    ParseUser.logOut();

                                    ParseQuery query = ParseQuery.getQuery("Cliente");
                                    if(finalLoc.getLatitude()!=0 || finalLoc.getLongitude()!=0) {
                                        query.whereNear("location", new ParseGeoPoint(finalLoc.getLatitude(), finalLoc.getLongitude()));
                                    }
                                    Log.v("log", "estab");
                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        public void done(List<ParseObject> clientes, ParseException e) {
                                            if (e != null) {
                                                progress.dismiss();
                                                Toast.makeText(EstablecimientosActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                            loadAgain(clientes);
                                        }
                                    });
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(EstablecimientosActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Also reached after an error. clientes is then null and loadAgain
                            // ignores it.
                            loadAgain(clientes);
                        }
                    });
                }
            }
        });

    }

    /**
     * Null lists are ignored, leaving the previous adapter and the progress dialog untouched.
     */
    public void loadAgain(List<ParseObject> clientes)
    {
        if (clientes != null) {
            Singleton.getInstance().clientes = clientes;
            Singleton.getInstance().numeroTiendas = clientes.size();
            setListAdapter(new EstablecimientosAdapter(EstablecimientosActivity.this, clientes));
            progress.dismiss();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_establecimientos, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    ProgressDialog progress;


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ParseObject cliente = (ParseObject)getListAdapter().getItem(position);
		Singleton.getInstance().cliente = cliente;


        AppDelegate delegate = (AppDelegate)getApplication();

        if(delegate.multipuesto==true)
        {
            //add multipuesto channel
            int multipuesto = cliente.getInt("orden");
            // The channel is "multi" plus orden when orden is positive. Orden 3 gives "multi3"; 0
            // or less gives plain "multi".
            String chan = "multi";
            if(multipuesto>0)
                chan += multipuesto;

            ParseInstallation.getCurrentInstallation().add("channels", chan);
            ParseInstallation.getCurrentInstallation().saveInBackground();

        }

		// Finishing right after storing the choice hands control back with Singleton.cliente set.
		finish();
	}

    @Override
    public void onBackPressed() {
        // Back is disabled until a store is chosen
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in onCreate.
            case 122: {
                // Granted, refused or cancelled (empty result arrays), the stores are loaded;
                // without the permission they come without distances to sort them by.
                loadData();
                return;
            }

        }
    }
}
