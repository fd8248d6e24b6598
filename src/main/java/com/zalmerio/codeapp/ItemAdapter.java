/*
 * Binds a list of Parse offer objects to list rows, choosing one of two row layouts from the
 * cleantheme flag given at construction. getCount, getItem and getView all read filteredValues,
 * and the ItemFilter returned by getFilter holds the same adapter and list references. Each bind
 * picks the offer's name by a locale fallback, shows a renew panel whose button opens ItemAdd for
 * result, and loads the offer picture from a private cache directory or downloads it and caches it
 * through saveToInternalSorage. imageFile keeps every cached name inside that directory. The
 * standard layout also works out prices and discounts and, when the application has
 * conMulticheckin set, check-in counts and gift prices from regalos and dictSelected.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

/**
 * Keeps two list references: values, as given, and filteredValues, which decides what rows exist;
 * both start as the same list object.
 */
public class ItemAdapter extends ArrayAdapter<ParseObject> implements Filterable {

    /**
     * Returned by getFilter. Both constructors point its adapter, values and filteredValues fields
     * at this adapter's own, and getView writes its localeUsed on each bind.
     */
    private ItemFilter mFilter = new ItemFilter();
    private final List<ParseObject> values;
    /**
     * Public and not final; getCount, getItem and getView read only this list, so whatever list it
     * refers to is what the rows show.
     */
    public List<ParseObject> filteredValues;
    /**
     * The activity this adapter was built in, used for inflating, fonts and startActivityForResult.
     */
    private Activity context;
    /**
     * Chosen once per adapter: true inflates cleantheme_row, false inflates item_row with prices,
     * check-ins and gifts.
     */
    private boolean cleantheme;
    /**
     * When true, the standard layout's band, discount label and price colour are replaced after
     * pricing is done.
     */
    private boolean articuloOnline;
    /**
     * Keyed by offer objectId; each value is a HashMap holding a ParseObject under "object" and a
     * value under "max". Set only by the second constructor.
     */
    private HashMap regalos;
    /**
     * Keyed by a parentObjectId; each value is a HashMap with an Integer "max" and an "actual"
     * HashMap keyed by offer objectId.
     */
    private HashMap dictSelected;
    CognitoCachingCredentialsProvider credentialsProvider;


    /**
     * Leaves regalos and dictSelected null, so with conMulticheckin on, the gift step in getView
     * reaches its NullPointerException handler and leaves the row as already priced.
     */
    public ItemAdapter(Activity context, List<ParseObject> values, boolean aCleantheme, boolean aArticuloOnline) {
        super(context, R.layout.item_row, values);
        this.context = context;
        this.values = values;
        this.filteredValues = values;
        this.cleantheme = aCleantheme;
        this.articuloOnline = aArticuloOnline;

        // The filter gets the same list objects rather than copies, so it sees the adapter's lists
        // as they are at this point.
        mFilter.adapter = this;
        mFilter.filteredValues = filteredValues;
        mFilter.values = values;

        //AWS
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context,                                                    /* get the context for the application */
                "eu-west-1:00000000-0000-0000-0000-000000000000",    /* Identity Pool ID */
                Regions.EU_WEST_1                                           /* Region for your identity pool */
        );
    }

    /**
     * Same as the first constructor, plus the selection and gift maps that the multicheckin gift
     * step in getView reads.
     */
    public ItemAdapter(Activity context, List<ParseObject> values, boolean aCleantheme, boolean aArticuloOnline, HashMap aDictSelected, HashMap aRegalos) {
        super(context, R.layout.item_row, values);
        this.context = context;
        this.values = values;
        this.filteredValues = values;
        this.cleantheme = aCleantheme;
        this.articuloOnline = aArticuloOnline;
        this.regalos = aRegalos;
        this.dictSelected = aDictSelected;

        mFilter.adapter = this;
        mFilter.filteredValues = filteredValues;
        mFilter.values = values;

        //AWS
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context,                                                    /* get the context for the application */
                "eu-west-1:00000000-0000-0000-0000-000000000000",    /* Identity Pool ID */
                Regions.EU_WEST_1                                           /* Region for your identity pool */
        );
    }

    /**
     * A null list counts as empty, so the list shows no rows instead of failing.
     */
    @Override
    public int getCount(){
        if(filteredValues != null)
            return filteredValues.size();
        return 0;
    }

    @Override
    public ParseObject getItem(int position){
        // Positions index the filtered list, not values, so the offer for a row follows the
        // current filter result.
        return filteredValues.get(position);
    }

    @Override
    public long getItemId(int position){
        // The id is just the position, so it changes whenever filtering moves an offer.
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Looked up on each call; rows are inflated only when the list gives no view to recycle.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clean theme branch: name, renew panel and picture only, with no prices.
        if(cleantheme){
            View row;
            if (rowView != null){
                row = rowView;
            }else{
                row = inflater.inflate(R.layout.cleantheme_row, parent, false);
            }
            final ParseObject offer = filteredValues.get(position);
            final RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.relativeRenovar);
            Typeface customFont = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
            // The renew panel shows if any of three holds: ocultarpromo is true, fecha is set and
            // later than now, or contador is set and at most zero. For example contador 0 shows
            // it, while a missing contador leaves that clause false.
            if (offer.getBoolean("ocultarpromo") || (offer.getDate("fecha") != null && offer.getDate("fecha").after(new Date())) || (offer.get("contador") != null && offer.getInt("contador") <= 0)){
                layout.setVisibility(View.VISIBLE);
                Button btnEditar = (Button)layout.findViewById(R.id.button33);
                TextView txtRenovar = (TextView) layout.findViewById(R.id.textView142);
                txtRenovar.setTypeface(customFont);

                // Set again on each bind, so a recycled row's button always edits the offer it now
                // shows.
                btnEditar.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(context, ItemAdd.class);

                        // ItemAdd gets the offer through Singleton.objToEdit, not through the
                        // intent, so this must be set before the activity starts; request code 129
                        // brings the result back to the hosting activity.
                        Singleton.getInstance().objToEdit = offer;
                        intent.putExtra("cleantheme", offer.getBoolean("cleantheme"));

                        context.startActivityForResult(intent, 129);
                    }
                });

            }else{
                layout.setVisibility(View.GONE);
            }

            // Two-letter language of the default locale, used to build the key nameoferta_ plus
            // that code.
            String actualLocale = Locale.getDefault().getLanguage();

            TextView txtnameOferta = (TextView)row.findViewById(R.id.textView32);
            // Tries nameoferta_ in the device language, then nameoferta_en, then nameoferta_es,
            // and takes the first one that is non-empty. For example with language "fr",
            // nameoferta_fr missing, nameoferta_en empty and nameoferta_es set, the es name is
            // shown and mFilter.localeUsed becomes "es". Since localeUsed is one shared field, it
            // holds the choice made for the row bound last.
            if (offer.getString("nameoferta_" + actualLocale) != null){
                if (offer.getString("nameoferta_" + actualLocale).length() == 0){
                    if (offer.getString("nameoferta_en") != null){
                        if (offer.getString("nameoferta_en").length() == 0){
                            if (offer.getString("nameoferta_es") != null){
                                if (offer.getString("nameoferta_es").length() != 0){
                                    mFilter.localeUsed = "es";
                                    txtnameOferta.setText(offer.getString("nameoferta_es"));
                                }
                            }
                        }else {
                            mFilter.localeUsed = "en";
                            txtnameOferta.setText(offer.getString("nameoferta_en"));
                        }
                    }
                }else {
                    mFilter.localeUsed = actualLocale;
                    txtnameOferta.setText(offer.getString("nameoferta_" + actualLocale));
                }
            } else if (offer.getString("nameoferta_en") != null){
                if(offer.getString("nameoferta_en").length() == 0){
                    if (offer.getString("nameoferta_es") != null){
                        if (offer.getString("nameoferta_es").length() != 0){
                            mFilter.localeUsed = "es";
                            txtnameOferta.setText(offer.getString("nameoferta_es"));
                        }
                    }
                }else{
                    mFilter.localeUsed = "en";
                    txtnameOferta.setText(offer.getString("nameoferta_en"));
                }
            } else if (offer.getString("nameoferta_es") != null){
                if (offer.getString("nameoferta_es").length() != 0){
                    mFilter.localeUsed = "es";
                    txtnameOferta.setText(offer.getString("nameoferta_es"));
                }
            }

            Log.v("tag","txtnameOferta text: " + txtnameOferta.getText().toString());

            ImageView imgNoPhoto = (ImageView)row.findViewById(R.id.imageView20);

            Typeface robotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");

            txtnameOferta.setTypeface(customFont);

            // A non-empty imglastminutes list takes priority; its first entry replaces the single
            // imglastminute name.
            String imgLastminute = offer.getString("imglastminute");

            if (offer.getList("imglastminutes") != null){
                List<String> imgList = offer.getList("imglastminutes");
                if (imgList.size() > 0){
                    imgLastminute = imgList.get(0);
                }
            }

            // A recycled row drops the previous offer's picture, and its tag names the picture it
            // shows now, so a late download for another offer is not set on it.
            imgNoPhoto.setImageBitmap(null);
            imgNoPhoto.setTag(imgLastminute);
            if (imgLastminute != null){
                try {
                    // Same directory that saveToInternalSorage writes to, so a picture downloaded
                    // once is read from disk on later binds.
                    ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                    // Private app directory for cached images
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    // A missing file, or a name rejected by imageFile, throws
                    // FileNotFoundException and falls through to the download below; so does a
                    // cached file that does not decode.
                    File mypath=imageFile(directory,imgLastminute);


                    // A missing file throws FileNotFoundException here, which skips to the
                    // download branch.
                    FileInputStream fis = new FileInputStream(mypath);
                    Bitmap mutableBitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                    if (mutableBitmap == null) {
                        throw new FileNotFoundException(imgLastminute);
                    }

                    // Integer division happens before the float conversion, so a 801 by 601 bitmap
                    // becomes 400 by 300.
                    float scaledWidth = mutableBitmap.getWidth() / 2;
                    float scaledHeight = mutableBitmap.getHeight() / 2;

                    Log.v("Resize", "ScaledHeight: " + scaledHeight + "ScaledWidth: " + scaledWidth);

                    Bitmap bmp = Bitmap.createScaledBitmap(mutableBitmap, (int) scaledWidth, (int)scaledHeight, true);

                    imgNoPhoto.setImageBitmap(bmp);

                    Log.v("Adapter", "Leyendo...");

                } catch (FileNotFoundException e) {
                    // The download URL is a fixed gallery base followed by the same name that is
                    // used as the cache file name.
                    String urlString = "http://media.example/galerias/" + imgLastminute;
                    // Final copy so the listener can compare it with the view tag and use it as
                    // the file name.
                    final String finalImglastminute = imgLastminute;
                    Log.v("Img Download", "Downloading from: " + urlString);
                    // The load is asynchronous. The bitmap goes to the ImageView captured here only
                    // if that recycled view still shows this picture when loading ends.
                    ImageLoader.getInstance().loadImage(urlString, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                if (finalImglastminute.equals(imgNoPhoto.getTag())) {
                                    imgNoPhoto.setImageBitmap(loadedImage);
                                }
                                // Cached even when the row now shows another offer, so the next
                                // bind of this offer reads from disk.
                                saveToInternalSorage(loadedImage, finalImglastminute);
                            }
                        }
                    });
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return row;

        } else{

            // Standard branch: item_row with band, prices, check-ins and gifts.
            Typeface robotoCondensed = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");

            if (rowView == null){
                rowView = inflater.inflate(R.layout.item_row, parent, false);
            }
            final ParseObject offer = filteredValues.get(position);
            RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.relativeRenovar);

            // Here only ocultarpromo decides; fecha and contador are not checked in this layout.
            if (offer.getBoolean("ocultarpromo") == false){
                layout.setVisibility(View.GONE);
            }else{
                layout.setVisibility(View.VISIBLE);
                Button btnEditar = (Button)layout.findViewById(R.id.button33);
                TextView txtRenovar = (TextView) layout.findViewById(R.id.textView142);
                txtRenovar.setTypeface(robotoCondensed);

                btnEditar.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(context, ItemAdd.class);

                        Singleton.getInstance().objToEdit = offer;
                        intent.putExtra("cleantheme", offer.getBoolean("cleantheme"));

                        context.startActivityForResult(intent, 129);
                    }
                });

            }

            String actualLocale = Locale.getDefault().getLanguage();

            ImageView imgBand = (ImageView)rowView.findViewById(R.id.imageView);
            AutofitTextView txtNameofferta = (AutofitTextView)rowView.findViewById(R.id.textView);
            TextView txtDiscount = (TextView)rowView.findViewById(R.id.textView4);
            TextView txtAhora = (TextView)rowView.findViewById(R.id.textView2);
            TextView txtToday = (TextView)rowView.findViewById(R.id.textView3);

            TextView txtTiempoReserva = (TextView)rowView.findViewById(R.id.textView147);

            // For example tiempoEntreReservas 30 gives "30 min."; otherwise the text is cleared so
            // a recycled row shows none.
            if(offer.getBoolean("mostrarTiempoDuracion"))
                txtTiempoReserva.setText(String.valueOf(offer.getInt("tiempoEntreReservas")) + " min.");
            else
                txtTiempoReserva.setText("");
            // Cleared first because every later step sets these texts only under some conditions,
            // and a recycled row would otherwise keep the previous offer's prices.
            txtNameofferta.setText("");
            txtDiscount.setText("");
            txtAhora.setText("");
            txtToday.setText("");

            // Same fallback order as in the clean theme: device language, then en, then es, each
            // only if non-empty.
            if (offer.getString("nameoferta_" + actualLocale) != null){
                if (offer.getString("nameoferta_" + actualLocale).length() == 0){
                    if (offer.getString("nameoferta_en") != null){
                        if (offer.getString("nameoferta_en").length() == 0){
                            if (offer.getString("nameoferta_es") != null){
                                if (offer.getString("nameoferta_es").length() != 0){
                                    mFilter.localeUsed = "es";
                                    txtNameofferta.setText(offer.getString("nameoferta_es"));
                                }
                            }
                        }else {
                            mFilter.localeUsed = "en";
                            txtNameofferta.setText(offer.getString("nameoferta_en"));
                        }
                    }
                }else {
                    mFilter.localeUsed = actualLocale;
                    txtNameofferta.setText(offer.getString("nameoferta_" + actualLocale));
                }
            } else if (offer.getString("nameoferta_en") != null){
                if(offer.getString("nameoferta_en").length() == 0){
                    if (offer.getString("nameoferta_es") != null){
                        if (offer.getString("nameoferta_es").length() != 0){
                            mFilter.localeUsed = "es";
                            txtNameofferta.setText(offer.getString("nameoferta_es"));
                        }
                    }
                }else{
                    mFilter.localeUsed = "en";
                    txtNameofferta.setText(offer.getString("nameoferta_en"));
                }
            } else if (offer.getString("nameoferta_es") != null){
                if (offer.getString("nameoferta_es").length() != 0){
                    mFilter.localeUsed = "es";
                    txtNameofferta.setText(offer.getString("nameoferta_es"));
                }
            }

            // Both stay 0 when the prices are missing, and the gift step below reads them as its
            // base price.
            float real = 0, pAntes = 0;


            // ocultarduracion offers show a PROMO label. The band set inside the price check is
            // always replaced just below, by the grey band for modoTarifa, which also hides the
            // label, or by the green band otherwise.
            if (offer.getBoolean("ocultarduracion")){
                txtDiscount.setVisibility(View.VISIBLE);
                imgBand.setVisibility(View.VISIBLE);
                txtDiscount.setText("PROMO");

                // A zero or missing precioahora leaves the price text empty.
                if (offer.getNumber("precioahora") != null && offer.getNumber("precioahora").doubleValue() != 0){
                    real = offer.getNumber("precioahora").floatValue();
                    imgBand.setImageDrawable(context.getResources().getDrawable(R.drawable.bgicongreen));
                    txtDiscount.setText("PROMO");
                    txtToday.setTextColor(Color.parseColor("#008080"));
                    txtToday.setText(Singleton.priceFromDouble(real));
                    txtAhora.setText("");
                    txtDiscount.setTextSize(22);
                }

                if (offer.getBoolean("modoTarifa")){
                    txtDiscount.setVisibility(View.INVISIBLE);
                    imgBand.setImageDrawable(context.getResources().getDrawable(R.drawable.banderagrey));
                } else {
                    imgBand.setImageDrawable(context.getResources().getDrawable(R.drawable.banderolagreen));
                }

            }else{
                // Regular offers use the red band and a discount in percent.
                imgBand.setImageDrawable(context.getResources().getDrawable(R.drawable.banderolarojo));
                // A recycled row from a tariff offer has the label hidden.
                txtDiscount.setVisibility(View.VISIBLE);

                // The discount is (precioantes - precioahora) / precioantes * 100, rounded. For
                // example 50 and 35 give 15 / 50 * 100 = 30, shown as "-30%". When precioantes is
                // 0 the ratio is not finite, so only the current price is shown.
                if (offer.getNumber("precioahora") != null){
                    pAntes = (offer.getNumber("precioantes") != null) ? offer.getNumber("precioantes").floatValue() : 0;
                    real = offer.getNumber("precioahora").floatValue();
                    float rebaja = pAntes - real;
                    float discounts = (rebaja / pAntes) * 100;
                    int discount = Math.round(discounts);
                    txtToday.setText(Singleton.priceFromDouble(real));
                    // Without a previous price there is no discount to show.
                    if (pAntes != 0) {
                        txtAhora.setText(context.getString(R.string.ANTES) + " " + Singleton.priceFromDouble(pAntes));
                        txtDiscount.setText("-" + discount + "%");
                    }
                    txtToday.setTextColor(Color.RED);
                    txtDiscount.setTextSize(34);
                }
            }

            ImageView imgNoPhoto = (ImageView)rowView.findViewById(R.id.imageView2);

            // Fonts are read from assets on each bind, not cached.
            Typeface leagueGothic = Typeface.createFromAsset(context.getAssets(), "LeagueGothic-Regular.otf");

            txtDiscount.setTypeface(leagueGothic);
            txtToday.setTypeface(leagueGothic);

            Typeface robotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");

            txtNameofferta.setTypeface(leagueGothic);
            txtNameofferta.setTextSize(28);
            txtAhora.setTypeface(robotoLight);

            // Same image choice as in the clean theme: the first entry of imglastminutes beats
            // imglastminute.
            String imgLastminute = offer.getString("imglastminute");

            if (offer.getList("imglastminutes") != null){
                List<String> imgList = offer.getList("imglastminutes");
                if (imgList.size() > 0){
                    imgLastminute = imgList.get(0);
                }
            }

            // As in the clean theme: cleared on each bind, and tagged with the picture it shows.
            imgNoPhoto.setImageBitmap(null);
            imgNoPhoto.setTag(imgLastminute);
            if (imgLastminute != null){
                try {

                    ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                    // Private app directory for cached images
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    File mypath=imageFile(directory,imgLastminute);


                    Bitmap bmp;
                    // try-with-resources closes the stream even when decoding fails or memory runs
                    // out.
                    try (FileInputStream fis = new FileInputStream(mypath)) {

                        bmp = BitmapFactory.decodeStream(fis);
                        // A cached file that does not decode is downloaded again.
                        if (bmp == null) {
                            throw new FileNotFoundException(imgLastminute);
                        }

                        // Files over 100000 bytes are shrunk by a factor of 1.5 using float
                        // division, so 1200 by 900 becomes 800 by 600; smaller files are shown at
                        // full size.
                        if(mypath.length() > 100000){
                            float scaledWidth = (float)(bmp.getWidth() / 1.5);
                            float scaledHeight = (float)(bmp.getHeight() / 1.5);

                            Log.v("Resize", "ScaledHeight: " + scaledHeight + "ScaledWidth: " + scaledWidth);

                            bmp = Bitmap.createScaledBitmap(bmp, (int) scaledWidth, (int)scaledHeight, true);
                        }

                        imgNoPhoto.setImageBitmap(bmp);
                    }catch (OutOfMemoryError o){
                        // Leave the row without image when memory runs out
                    }
                    Log.v("Adapter", "Leyendo...");

                } catch (FileNotFoundException e) {
                    // Same download and cache path as in the clean theme, guarded by the view tag
                    // set above.
                    String urlString = "http://media.example/galerias/" + imgLastminute;
                    final String finalImglastminute = imgLastminute;
                    Log.v("Img Download", "Downloading from: " + urlString);
                    ImageLoader.getInstance().loadImage(urlString, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                if (finalImglastminute.equals(imgNoPhoto.getTag())) {
                                    imgNoPhoto.setImageBitmap(loadedImage);
                                }
                                saveToInternalSorage(loadedImage, finalImglastminute);
                            }
                        }
                    });
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Runs after pricing, so the shop band and colour win over the band and discount set
            // above.
            if (articuloOnline){
                imgBand.setImageDrawable(context.getResources().getDrawable(R.drawable.banderashopvertical));
                txtDiscount.setVisibility(View.GONE);
                txtToday.setTextColor(Color.parseColor("#C67D00"));
            }


            //Multicheckin
            RelativeLayout checkinLayer = (RelativeLayout)rowView.findViewById(R.id.relativeLayout16);
            // The check-in panel shows only when the application's conMulticheckin flag is set and
            // the offer has checkin true; this cast needs the application object to be an
            // AppDelegate.
            TextView checkinTxt = (TextView)rowView.findViewById(R.id.textView173);
            Log.v("Multi", "checkin: " + offer.getBoolean("checkin"));

            if(((AppDelegate)context.getApplication()).conMulticheckin && offer.getBoolean("checkin") == true){
                Log.v("Multi", "Something vamos bien");

                HashMap<String, ParseObject> dictConCheckins = Singleton.getInstance().dictConCheckins;

                int checks = 0;
                // Counts are read for the offer itself, unless the client's predeterminado id
                // equals this offer's id; then the object stored under that id in dictConCheckins
                // is used instead.
                ParseObject element = offer;
                if(Singleton.getInstance().getCliente().getString("predeterminado") != null && Singleton.getInstance().getCliente().getString("predeterminado").equals(offer.getObjectId()))
                    element = dictConCheckins.get(Singleton.getInstance().getCliente().getString("predeterminado"));
                checkinLayer.setVisibility(View.VISIBLE);

                // checks stays 0 unless dictUserCheckins has an entry for the object's id that
                // holds an Integer under "checkins".
                if (Singleton.getInstance().dictUserCheckins != null){
                    if (Singleton.getInstance().dictUserCheckins.get(element.getObjectId()) != null) {
                        if ( ((HashMap)Singleton.getInstance().dictUserCheckins.get(element.getObjectId())).get("checkins") != null ) {
                            checks = (Integer)((HashMap)Singleton.getInstance().dictUserCheckins.get(element.getObjectId())).get("checkins");
                            Log.v("tag","cargamos los checkin (" + checks + ")");
                        }else{
                            Log.v("tag","Something is null");
                        }
                    }else{
                        Log.v("tag", "dictUserCheckins.get(lm.getObjectId()) is null");
                        Log.v("tag", "dictUser: " + Singleton.getInstance().dictUserCheckins);
                    }
                }else{
                    Log.v("tag", "dictUserCheckins is null");
                }

                // Shows the user's count over the object's cCheckins, for example "3/10".
                checkinTxt.setText(String.valueOf(checks) + "/" + element.getNumber("cCheckins"));
                checkinTxt.setTypeface(leagueGothic);
            }else{
                checkinLayer.setVisibility(View.GONE);
            }

            // Gift step: any missing map or entry throws NullPointerException, which the handler
            // at the end catches, so the row keeps the prices already set.
            if(((AppDelegate)context.getApplication()).conMulticheckin){
                try {
                    Log.v("tag","first cond");
                    Log.v("tag", "regalos: " + regalos);
                    // When the offer has no gift entry, an empty map stands in. Its "object" is
                    // then null, so the next step throws and the gift step ends.
                    HashMap dict = (HashMap)regalos.get(offer.getObjectId());
                    if (dict == null){
                        dict = new HashMap();
                        Log.v("tag","no regalo");
                    }

                    String parentId = "";
                    ParseObject pObj = (ParseObject)dict.get("object");
                    if (pObj.getString("parentObjectId") != null)
                        parentId = ((ParseObject)((HashMap)regalos.get(offer.getObjectId())).get("object")).getString("parentObjectId");

                    // The parent's "actual" map lists the offers already chosen. When the parent
                    // has no entry, afterDict stays an empty map and tieneReglas becomes true.
                    HashMap dictActual = (HashMap)dictSelected.get(parentId);
                    HashMap afterDict = new HashMap();
                    if (dictActual != null){
                        afterDict = (HashMap)dictActual.get("actual");
                    }

                    boolean tieneReglas = afterDict != null;
                    Log.v("tagg", "dictSelected: " + dictSelected);
                    // max is read from the same parent entry, looked up again through regalos, so
                    // a missing parent entry or max ends the gift step here.
                    int max = (Integer)((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(offer.getObjectId())).get("object")).getString("parentObjectId"))).get("max");
                    ParseObject seleccion = null;
                    // An offer not yet chosen still counts as free while fewer than max offers are
                    // chosen. For example with max 2 and one chosen, size 1 < 2 lifts the rules;
                    // with two chosen it does not, and the offer falls to the nodisponible case
                    // below.
                    if (tieneReglas){
                        seleccion = (ParseObject)((HashMap)((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(offer.getObjectId())).get("object")).getString("parentObjectId"))).get("actual")).get(offer.getObjectId());
                        if (seleccion == null){
                            Log.v("Multicheckin", "Actual not selected");
                            if (afterDict.values().size() < max){
                                tieneReglas = false;
                            }
                        }
                    }else{
                        Log.v("Multicheckin", "Actual not needed");
                    }



                    Log.v("Multicheckin", String.valueOf(max) + " max");
                    if (regalos != null) {
                        // The gift applies when the offer has an entry, max is positive, and the
                        // offer is either chosen or the rules are lifted.
                        if ((regalos.get(offer.getObjectId()) != null) && (max > 0) && ((seleccion != null) || (tieneReglas == false)) ) {


                            if (((HashMap) regalos.get(offer.getObjectId())).get("object") != null) {
                                Number precioRegalo = ((ParseObject) ((HashMap) regalos.get(offer.getObjectId())).get("object")).getNumber("precioRegalo");
                                // GRATIS stays unless the gift object has a non-zero precioRegalo,
                                // which replaces it below.
                                txtToday.setText(context.getString(R.string.GRATIS));

                                if (precioRegalo != null) {
                                    if (precioRegalo.floatValue() != 0) {
                                        String precioRegaloStr = Singleton.priceFromDouble(precioRegalo.floatValue());
                                        // The base is precioantes when set, otherwise precioahora,
                                        // which is then shown in txtAhora. For example precioahora
                                        // 20, no precioantes and precioRegalo 5 give (20 - 5) / 20
                                        // * 100 = 75, shown as "-75%". The int cast truncates, so
                                        // 30 and 7 give 76.
                                        if (pAntes == 0) {
                                            if (real > 0) {
                                                txtAhora.setVisibility(View.VISIBLE);
                                                txtAhora.setText(Singleton.priceFromDouble(real));
                                            }
                                        } else {
                                            real = pAntes;
                                        }
                                        // Without any price there is no base for the percentage.
                                        if (real > 0) {
                                            int cantidadNueva = (int) ((real - precioRegalo.floatValue()) / real * 100);
                                            txtDiscount.setText("-" + cantidadNueva + "%");
                                        }
                                        txtToday.setText(precioRegaloStr);
                                        // put changes the ParseObject in memory only; nothing here
                                        // saves it.
                                        offer.put("precioRegalo", precioRegalo);
                                    }
                                }
                            }

                            Log.v("Multicheckin", "Setting regalo");
                            // Marks the offer as a gift with the entry's max value, on the
                            // in-memory object.
                            offer.put("regalo", ((HashMap) regalos.get(offer.getObjectId())).get("max"));
                        }else if(regalos.get(offer.getObjectId()) != null && seleccion == null && (((HashMap) regalos.get(offer.getObjectId())).get("object") != null && ((ParseObject) ((HashMap) regalos.get(offer.getObjectId())).get("object")).getParseObject("pointer") == null)){
                            offer.put("nodisponible", true);
                            ((ReservarActivity)context).reload();

                        }
                    }
                }catch (NullPointerException err){
                    err.printStackTrace();
                }
            }

            return rowView;
        }

    }

    /**
     * Writes the bitmap as JPEG to imageDir under the given name and returns the directory path in
     * every case, including a rejected name or a failed write.
     */
    public String saveToInternalSorage(Bitmap bitmapImage, String aImglastminute){
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        // Private app directory for cached images
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath;
        try {
            // A name that imageFile rejects is not written at all.
            mypath = imageFile(directory, aImglastminute);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return directory.getAbsolutePath();
        }

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        int quality = 100;

        Log.v("SizeCOMPRESSION", "Actual - " + mypath.length());
        // The length is that of any earlier copy of the file, read before it is overwritten: a new
        // file has length 0 and gets quality 100, while a replaced copy over 100000 bytes gets 80.
        if(mypath.length() > 100000){
            format = Bitmap.CompressFormat.JPEG;
            quality = 80;
        }


        FileOutputStream fos = null;
        // Any write failure is only logged, and the method still returns the directory path.
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(format, quality, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getAllocationByteCount needs API 19 and gives the size in memory, not on disk; a 1000 by
        // 800 bitmap at four bytes per pixel logs 3125.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int imageInKB = bitmapImage.getAllocationByteCount() / 1024;
            Log.v("SizeCOMPRESSION", "Despu\u00e9s de la compresi\u00f3n - " + imageInKB);
        }

        return directory.getAbsolutePath();
    }

    /**
     * Resolves the name inside the directory and requires its canonical path to start with the
     * directory's canonical path plus a separator. For example "sub/pic.jpg" passes, but
     * "../pic.jpg" and absolute paths elsewhere are rejected with FileNotFoundException. getView
     * treats that as a cache miss and downloads, and saveToInternalSorage skips the write.
     */
    private static File imageFile(File directory, String name) throws FileNotFoundException {
        File file = new File(directory, name);
        try {
            String base = directory.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new FileNotFoundException(name);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(name);
        }
        return file;
    }

    /**
     * Returns the one filter built with the adapter, so every caller works on the shared filter
     * state.
     */
    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
