/*
 * Binds gift offers, held as Parse objects, to list rows that show a name, conditions, a price, an
 * optional discount badge and a picture. For each row, getView first resolves an entry that wraps
 * another object through its "pointer" field: it fetches the target, copies the wrapper's gift
 * price onto it and stores the target back in the list. Pictures are read from a private
 * "imageDir" folder. When a picture is absent or undecodable, it is downloaded through the shared
 * ImageLoader, cropped to 300 by 300 and written back to that folder by saveToInternalSorage. When
 * the application's conMulticheckin flag is set, the price shows the gift price, or the GRATIS
 * string when there is none.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RegalosMulticheckinAdapter extends ArrayAdapter<ParseObject> {
	 
	  private static Context context;
	  private final ArrayList<ParseObject> values;
		  /**
		   * When positive, getCount reports one row more than the list holds.
		   */
		  private int sinClasificar;
		  private HashMap<String, String> hashMap;

		  /**
		   * The list is kept as the same object the caller passed, so getView's replacement of
		   * pointer entries changes the caller's list too.
		   */
		  public RegalosMulticheckinAdapter(ArrayList<ParseObject> values, Context context) {
		    super(context, R.layout.row_categorias, values);
		    this.context = context;
		    this.values = values;
		  }

		  @Override
		  public int getCount() {
			  int extra = 0;
			  
			// Example: with three offers and sinClasificar at 2, the list reports four rows.
			if ( sinClasificar > 0 ) {			
				 extra = 1;				
			 } 
			Log.v("extra","number: " + extra);
		    return  values.size() + extra;
		  }
		 
		  
		  @Override
			public View getView(int position, View convertView, ViewGroup parent) {
			    LayoutInflater inflater = (LayoutInflater) context
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View rowView;
			    if (convertView != null){
			    	rowView = convertView;
			    }
			    else{
			    	rowView = inflater.inflate(R.layout.row_regalos_multicheckin, parent, false);
			    }
				ParseObject parseObject = values.get(position); 
			    // fetchIfNeeded loads the target's fields only when they are not already present,
			    // and it does so on the calling thread before the row can be filled.
			    if (parseObject.get("pointer") != null){
			    	ParseObject pointer = values.get(position);
			    	parseObject = pointer.getParseObject("pointer");
			    	try {
						parseObject.fetchIfNeeded();
					} catch (ParseException e) {
						// Unfetched, the object has no fields to show; the next bind tries again.
						e.printStackTrace();
						return rowView;
					}
			    	
			    	// The wrapper's gift price overrides the target's own, so the conMulticheckin
			    	// branch below reads it from the target.
			    	if (pointer.get("precioRegalo") != null){
			    		
			    		parseObject.put("precioRegalo", pointer.getNumber("precioRegalo"));
			    	}
			    	
			    	// Storing the fetched target in place lets later binds of this position use it
			    	// directly.
			    	values.set(position, parseObject);
			    }
			    
			    Typeface typefaceAvenir = Typeface.createFromAsset(context.getAssets(), "AvenirNextLTPro-Cn.otf");
			    
			    RelativeLayout relativeDescuento = (RelativeLayout) rowView.findViewById(R.id.relativeDescuento);
			    // The badge is hidden on every bind, because rows are recycled, and is shown again
			    // only when a positive discount is computed below.
			    relativeDescuento.setVisibility(View.GONE); 
			    
		 
			    Typeface typefaceOffer = Typeface.createFromAsset(context.getAssets(), "LeagueGothic-Regular.otf");
			    
			    
			    TextView textViewName = (TextView) rowView.findViewById(R.id.textView127);
			    TextView textViewPrice = (TextView) rowView.findViewById(R.id.textView128);
		 
			    TextView textViewDiscount = (TextView) rowView.findViewById(R.id.textView172);
			    
		 
			    
			    textViewName.setTypeface(typefaceAvenir);
			    textViewDiscount.setTypeface(typefaceAvenir);
		 
				String language = Locale.getDefault().getLanguage();
		 
			    TextView conditions = (TextView) rowView.findViewById(R.id.textView174);
			    conditions.setTypeface(typefaceAvenir);
		 
				
				
				// Every offer must carry precioahora; its float value feeds both the shown price
				// and the discount percentage.
				Number precioahora = parseObject.getNumber("precioahora");
				float currentPrice = precioahora.floatValue();
		 
			    // Removing ",00" shows a whole amount without its zero decimals.
			    textViewPrice.setText(Singleton.priceFromDouble(currentPrice).replace(",00", ""));

		    	textViewPrice.setTypeface(typefaceOffer);
		 
		    	final ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView102);
		    	// A recycled row drops the previous item's picture until its own one is set.
		    	imageView.setImageBitmap(null);
     
		    	String nombreImagen = parseObject.getString("imglastminute");
		    	List<String> imglastminutes = parseObject.getList("imglastminutes");
		    	
		    	// The first entry of imglastminutes takes precedence over the single imglastminute
		    	// name.
		    	if (imglastminutes != null && imglastminutes.size() >0 ){
		    		
		    		nombreImagen = imglastminutes.get(0);
		    	}
		    			    	 
		    	// The tag names the picture this row shows, so a late download for another item
		    	// is not set on it.
		    	imageView.setTag(nombreImagen);
		    	if (nombreImagen != null) {
		    		// Use the cached copy if present, otherwise download and cache it
		    		try {
			    		ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
			    		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			    		File f = new File(directory, nombreImagen);
			    		// A name that resolves outside the folder is handled like an uncached one:
			    		// it goes to the download branch, and saveToInternalSorage then declines
			    		// to write it.
			    		if (!isInsideDirectory(directory, f)) {
			    			throw new FileNotFoundException(nombreImagen);
			    		}
			    		Bitmap b;
			    		try (FileInputStream fis = new FileInputStream(f)) {
			    			// An uncached name makes FileInputStream throw FileNotFoundException,
			    			// which starts the download in the catch below; so does a cached file
			    			// that does not decode.
			    			b = BitmapFactory.decodeStream(fis);
			    			if (b == null) {
			    				throw new FileNotFoundException(nombreImagen);
			    			}
			    			// Cached files are cropped again to 300 by 300 on every bind.
			    			Bitmap bitmap = scaleCenterCrop(b, 300, 300);
			    			imageView.setImageBitmap(bitmap);				
			    		} catch (OutOfMemoryError e) {
			    			
						}
		
			    		Log.v("Adapter","Leyendo...");
						
					} catch (FileNotFoundException e) {
						String imageUrl = "http://media-bucket.example/galerias/" + nombreImagen;

						Log.v("Img Download","Downloading from: " + imageUrl);	
						
						final String finalNombreImagen = nombreImagen;
			        	// The callback runs later, possibly after this row has been rebound to
			        	// another offer.
			        	ImageLoader.getInstance().loadImage(imageUrl,new SimpleImageLoadingListener() {
			                @Override
			                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			                	if (loadedImage != null) {
			                		Bitmap bitmap = scaleCenterCrop(loadedImage, 300, 300);
						    	
			                		// The tag still names this picture only if the row was not
			                		// reused meanwhile.
			                		if (finalNombreImagen.equals(imageView.getTag())) {
			                			imageView.setImageBitmap(bitmap);
			                		}
							    	// The file is written even when the row has moved on, so the
							    	// next bind of this offer reads it from disk.
							    	saveToInternalSorage (bitmap, finalNombreImagen);
			                	}
			                }
			            });		
			    		
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
		    		
		    		
		    		
		    	}			    
				
			    // The name is tried in the device language, then English, then Spanish, and an
			    // empty string counts as missing. Example: language "fr", nameoferta_fr empty,
			    // nameoferta_en "Spa" gives "Spa". When the language field is empty and
			    // nameoferta_en is absent, Spanish is not consulted. If no field applies, the view
			    // keeps its earlier text.
			    if (parseObject.getString("nameoferta_" + language) != null){
			    	if (parseObject.getString("nameoferta_" + language).length() == 0){
			    		if (parseObject.getString("nameoferta_en") != null){
			    			if (parseObject.getString("nameoferta_en").length() == 0){
			    				if (parseObject.getString("nameoferta_es") != null){
			    					if ( parseObject.getString("nameoferta_es").length() != 0)
			    						textViewName.setText(parseObject.getString("nameoferta_es"));     
			    				}
			    			}
			    			else{
			    				textViewName.setText(parseObject.getString("nameoferta_en"));     
			    			}
			    		}
			    	}
			    	else{
			    		textViewName.setText(parseObject.getString("nameoferta_" + language));   
			    	}
			    }
			    else{
					if (parseObject.getString("nameoferta_en") != null){
						if (parseObject.getString("nameoferta_en").length() == 0){
							if (parseObject.getString("nameoferta_es") != null){
								if ( parseObject.getString("nameoferta_es").length() != 0)
									textViewName.setText(parseObject.getString("nameoferta_es"));     
							}
						}
						else{
							textViewName.setText(parseObject.getString("nameoferta_en"));     
						}
					}
					else{
						if (parseObject.getString("nameoferta_es") != null){
							if ( parseObject.getString("nameoferta_es").length() != 0)
								textViewName.setText(parseObject.getString("nameoferta_es"));     
						}
					}
			    }
			    
			    // Conditions follow the same fallback order and the same cases as the name above.
			    if (parseObject.getString("condiciones_" + language) != null){
			    	if (parseObject.getString("condiciones_" + language).length() == 0){
			    		if (parseObject.getString("condiciones_en") != null){
			    			if (parseObject.getString("condiciones_en").length() == 0){
			    				if (parseObject.getString("condiciones_es") != null){
			    					if ( parseObject.getString("condiciones_es").length() != 0)
			    						conditions.setText(parseObject.getString("condiciones_es"));     
			    				}
			    			}
			    			else{
			    				conditions.setText(parseObject.getString("condiciones_en"));     
			    			}
			    		}
			    	}
			    	else{
			    		conditions.setText(parseObject.getString("condiciones_" + language));   
			    	}
			    }
			    else{
					if (parseObject.getString("condiciones_en") != null){
						if (parseObject.getString("condiciones_en").length() == 0){
							if (parseObject.getString("condiciones_es") != null){
								if ( parseObject.getString("condiciones_es").length() != 0)
									conditions.setText(parseObject.getString("condiciones_es"));     
							}
						}
						else{
							conditions.setText(parseObject.getString("condiciones_en"));     
						}
					}
					else{
						if (parseObject.getString("condiciones_es") != null){
							if ( parseObject.getString("condiciones_es").length() != 0)
								conditions.setText(parseObject.getString("condiciones_es"));     
						}
					}
			    }
			    
			    // The context must be an Activity whose Application is an AppDelegate, or this
			    // cast throws.
			    if (((AppDelegate) ((Activity)context).getApplication()).conMulticheckin == true){
			    
				    Number precioIngenico = parseObject.getNumber("precioRegalo");
	
				    	// GRATIS stays only when precioRegalo is absent or zero.
				    	textViewPrice.setText(context.getString(R.string.GRATIS));
					    if (precioIngenico != null){
					    	if (precioIngenico.floatValue() != 0){
					    		String ingenicoPrice = Singleton.priceFromDouble(precioIngenico.floatValue()).replace(",00", "");
					    	
					    		// Example: precioahora 40 and precioRegalo 27 give 32.5, shown as
					    		// "-32%" because the cast truncates. A gift price at or above the
					    		// current price gives no badge, but that gift price is still
					    		// shown.
					    		float disc = ((currentPrice - precioIngenico.floatValue())/currentPrice) * 100;
					    		if (disc > 0){
							  
				    				textViewDiscount.setText("-" + (int)disc + "%");
								    relativeDescuento.setVisibility(View.VISIBLE); 
					    		}
					      
					    		textViewPrice.setText(ingenicoPrice);
					      
					    	}
				    }
	    	    }
			    
			    	
			  return rowView;
			}
		
	  
	  /**
	   * The height is the first size argument and the width the second. The larger scale factor
	   * makes the source cover the whole target, and the overflow is cut off evenly on both sides.
	   * Example: 600 by 400 into 300 by 300 gives xScale 0.5 and yScale 0.75, so scale is 0.75.
	   * The scaled size is 450 by 300, with left at -75 and top at 0, so 75 pixels are dropped on
	   * each side.
	   */
	  public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
	        int sourceWidth = source.getWidth();
	        int sourceHeight = source.getHeight();

	      
	        // Compute the scaling factors to fit the new height and width, respectively.
	        // To cover the final image, the final scaling will be the bigger 
	        // of these two.
	        float xScale = (float) newWidth / sourceWidth;
	        float yScale = (float) newHeight / sourceHeight;
	        float scale = Math.max(xScale, yScale);

	        // Now get the size of the source bitmap when scaled
	        float scaledWidth = scale * sourceWidth;
	        float scaledHeight = scale * sourceHeight;

	        // Let's find out the upper left coordinates if the scaled bitmap
	        // should be centered in the new size give by the parameters
	        float left = (newWidth - scaledWidth) / 2;
	        float top = (newHeight - scaledHeight) / 2;

	        // The target rectangle for the new, scaled version of the source bitmap will now
	        // be
	        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

	        // Finally, we create a new bitmap of the specified size and draw our new,
	        // scaled bitmap onto it.
	        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	        Canvas canvas = new Canvas(dest);
	        canvas.drawBitmap(source, null, targetRect, null);

	        return dest;
	    }
	  
	  
	  /**
	   * Writes the bitmap as JPEG at quality 50 over any existing file of that name. It returns
	   * the same bitmap on success, and null when the name escapes the folder or the write throws.
	   */
	  public Bitmap saveToInternalSorage(Bitmap finalBitmap, String nombre){
	    	
	        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
	        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
	        File f = new File(directory, nombre);
	        if (!isInsideDirectory(directory, f)) {
	            return null;
	        }
	        
	        // File.length reports 0 when no cached file exists yet.
	        Log.v("IMAGE LENGTH","Length " + f.length());
	        
	        Bitmap.CompressFormat formato = Bitmap.CompressFormat.JPEG;
	        
	    	Log.v("Size","M\u00e1s de 100000 - " + f.length());
	    	
	        try {
	            FileOutputStream fos = new FileOutputStream(f);
	        	// Use the compress method on the BitMap object to write image to the OutputStream
	        	finalBitmap.compress(formato, 50, fos);
	        	
	        	fos.close();
	        	return finalBitmap;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return null;
	   	
	    }

	  /**
	   * Both paths are made canonical, so ".." parts and links are resolved before the comparison.
	   * The appended separator keeps a sibling folder that shares the prefix, such as "imageDir2",
	   * from passing. A failure to resolve either path counts as outside.
	   */
	  private static boolean isInsideDirectory(File directory, File f) {
	        try {
	            String base = directory.getCanonicalPath() + File.separator;
	            return f.getCanonicalPath().startsWith(base);
	        } catch (IOException e) {
	            return false;
	        }
	    }
	}
