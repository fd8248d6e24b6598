/*
 * Binds a list of Parse client objects to rows showing name, address, distance from the user and a
 * photo. getView inflates a fresh row each time and reads the user position that other code stored
 * in Singleton. It loads the first listed image from the app-private imageDir folder; when the
 * file is not there it downloads it with ImageLoader, and saveToInternalSorage writes it into that
 * folder so later rows read it locally.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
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
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class EstablecimientosAdapter extends ArrayAdapter<ParseObject> {
	/**
	 * Static, so each new adapter replaces the context used by every instance, including pending
	 * download callbacks that save images through it.
	 */
	private static Context context;
	private final List<ParseObject> values;

    CognitoCachingCredentialsProvider credentialsProvider;

	public EstablecimientosAdapter(Context context, List<ParseObject> values) {
		super(context, R.layout.item_row, values);
		this.context = context;
		this.values = values;


        credentialsProvider = new CognitoCachingCredentialsProvider(
                context, // Application context.
                "eu-west-1:IDENTITY_POOL_ID_PLACEHOLDER", // Identity Pool ID
                Regions.EU_WEST_1 // Region
        );

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused; every call inflates a new row, so each download callback
		// targets the row created for that call.
		View rowView = inflater.inflate(R.layout.row_monopuesto, parent, false);
	
		ParseObject cliente = values.get(position);
		
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();


		final ImageView img_no_photo = (ImageView) rowView.findViewById(R.id.imageView74);
		
		final TextView txtNombre = (TextView) rowView.findViewById(R.id.textView93);
        TextView txtDireccion = (TextView) rowView.findViewById(R.id.textView94);
		
		final TextView txtDistancia = (TextView) rowView.findViewById(R.id.textView124); // distance

    		txtNombre.setVisibility(View.VISIBLE);
    		txtDireccion.setVisibility(View.VISIBLE);

        // Fonts are loaded from assets again on every getView call.
        Typeface faceAvenir = Typeface.createFromAsset(context.getAssets(), "AvenirNextLTPro-Cn.otf");
        Typeface faceRobotoLight = Typeface.createFromAsset(context.getAssets(),"Roboto-Light.ttf");
        Typeface faceRobotoCondensed = Typeface.createFromAsset(context.getAssets(),"RobotoCondensed-Regular.ttf");
        Typeface faceLeagueGothic = Typeface.createFromAsset(context.getAssets(),"LeagueGothic-Regular.otf");
        
      txtNombre.setTypeface(faceLeagueGothic);
        txtDireccion.setTypeface(faceAvenir);
        txtDistancia.setTypeface(faceRobotoCondensed);





        txtNombre.setText(cliente.getString("name"));
        txtDireccion.setText(cliente.getString("direccion"));

        // Both locations start at latitude 0, longitude 0; a missing user position or a client
        // without "location" leaves that point there, so the distance is measured to or from 0,0.
        Location userLocation = new Location("");
        Location cliLoc = new Location("");

        if(Singleton.getInstance().userLoc != null){
            userLocation = Singleton.getInstance().userLoc;
        }

        if(cliente.getParseGeoPoint("location")!=null) {

            cliLoc.setLatitude(cliente.getParseGeoPoint("location").getLatitude());
            cliLoc.setLongitude(cliente.getParseGeoPoint("location").getLongitude());
            Log.v("Adapter", "Distance: " + cliente.getParseGeoPoint("location").getLongitude());
        }

        // distanceTo gives metres; dividing by 1000 gives kilometres.
        float distanceInKm = userLocation.distanceTo(cliLoc) / 1000;
        NumberFormat decimalFormat = NumberFormat.getInstance();
        // At most one fraction digit, with the default locale's separator, so 2.34 km shows as
        // "2.3 km" (or "2,3 km").
        decimalFormat.setMaximumFractionDigits(1);

        double distFloat = distanceInKm;
        String returnValue = decimalFormat.format(distFloat);
        String returnUnit;

        // Below one kilometre the value is shown in metres: 0.35 km becomes 350, displayed as "350
        // m".
        if (distFloat < 1.0) {
            distFloat = distFloat * 1000;
            returnValue = decimalFormat.format(distFloat);
            returnUnit = " m";
        } else {
            returnUnit = " km";
        }
        txtDistancia.setText(returnValue + returnUnit);

        if (cliente.getList("imagenes") != null && cliente.getList("imagenes").size() > 0) {
			
	
	        // The first entry of the non-empty list is a String file name.
	        final String nombreImagen =  (String) cliente.getList("imagenes").get(0);

	        if(nombreImagen!=null) {


                    // Opening the stream throws FileNotFoundException when the image is not cached
                    // yet, which sends control to the download branch below.
                    try {

                    		Bitmap bmp;
	
	                        ContextWrapper cw = new ContextWrapper(
	                                context.getApplicationContext());
	                        // path to /data/data/yourapp/app_imageDir
	                        File directory = cw.getDir("imageDir",
	                                Context.MODE_PRIVATE);
	                        
	                        
	                        File yourFile = new File(directory, nombreImagen);
	                        // An OutOfMemoryError while decoding or scaling is swallowed and the
	                        // row keeps the image from its layout.
	                        try {
	                        	bmp = BitmapFactory.decodeStream(new FileInputStream(yourFile));
	                            // Files larger than 100000 bytes are shown at two thirds size: a
	                            // 1200 x 900 bitmap becomes 800 x 600.
	                            if(yourFile.length()>100000){

                                    double proportion = 1.5;
                                    float scaledWidth = (float) (bmp.getWidth()/proportion);
                                    float scaledHeight = (float) (bmp.getHeight()/proportion);
                                    Log.v("Resize", "ScaledHeight: " + scaledHeight + "ScaledWidth: " + scaledWidth);
	                                bmp = Bitmap.createScaledBitmap(bmp, (int)scaledWidth, (int)scaledHeight, true);
	                            }
                                img_no_photo.setImageBitmap(bmp);
	                        } catch (OutOfMemoryError error) {
	                        	
	                        }
	                        
	                        Log.v("Adapter", "Leyendo...");


                    } catch (FileNotFoundException e) {
                        
			                // Not cached yet: download it and store it locally
			                final String url = "http://media.example/galerias/" + nombreImagen;
			                Log.v("Img Download", "Downloading from: " + url);
			                // Loading is asynchronous; the callback fills this row's image and
			                // caches the bitmap under the same file name, so the next getView call
			                // for it reads the file instead.
			                ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
			              	  @Override
			              	  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if(loadedImage!=null) {
                                    img_no_photo.setImageBitmap(loadedImage);
                                    saveToInternalSorage(loadedImage,nombreImagen);
                                }
			              	  }		            	
			              	});

                        e.printStackTrace();
                    }
	            }
	    }

        
		return rowView;
	}

	/**
	 * Writes the bitmap as JPEG into imageDir under the given name, replacing any file there, and
	 * returns the folder's absolute path even if writing failed; errors are only printed.
	 */
	public String saveToInternalSorage(Bitmap bitmapImage, String nombreImagen){
		
		    ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
		     //path to /data/data/yourapp/app_imageDir
		    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		    File mypath=new File(directory,nombreImagen);

            Bitmap.CompressFormat compressFormat= Bitmap.CompressFormat.JPEG; // Default;

            int quality = 100;
            // The size is that of the file already at the path; a missing file has length 0, so a
            // first save uses quality 100 and a re-save over a file above 100000 bytes uses 80.
            if(mypath.length()>100000){
                compressFormat = Bitmap.CompressFormat.JPEG;
                Log.v("Size", "Más de 100000 - " + mypath.length());
                quality = 80;
            }

		    FileOutputStream fos = null;
		    try {           
		         

		        fos = new FileOutputStream(mypath);
		   // Use the compress method on the BitMap object to write image to the OutputStream
		        bitmapImage.compress(compressFormat, quality, fos);
		        fos.close();
		    }
		    catch (Exception e) {
		        e.printStackTrace();
		    }
		    return directory.getAbsolutePath();
		}
	   

}
