/*
 * Binds a list of offer maps to the cells of one grid, and the grid is identified within a larger
 * list by groupPosition. onBindViewHolder reads this group's per-cell selection counts from
 * seleccionSuper and draws the border and count badge. It then either uses the offer ParseObject
 * cached in the item or fetches it in the background, stores it back into the item, and hands it
 * to loadData. loadData sets the price and picks a localized name, then shows a photo, the full
 * name or its first letter depending on the item's "lmIMG" value. Photos are read from the app's
 * private "imageDir" folder, downloaded when missing, and written there by saveToInternalSorage;
 * selectedIndexes is overwritten on every bind and read again by loadData.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GridAtributosAdapter extends RecyclerView.Adapter<GridAtributosAdapter.ViewHolder> {

    /**
     * Keeps the caller's list itself rather than a copy, so the fetch callback's items.set writes
     * into that same list; seleccion maps a group position, as a string, to that group's map of
     * cell counts.
     */
    GridAtributosAdapter(Context context, List<HashMap<String, Object>> data, HashMap<String, Object> seleccion, int groupPosition, boolean mostrarPrecios) {
        this.mInflater = LayoutInflater.from(context);
        Log.v("s", "POSICIÓN DEL GRUPO: " + groupPosition);
        mContext = context;
        this.items = data;
        this.mostrarPrecios = mostrarPrecios;
        this.positionSuper = groupPosition;
        this.seleccionSuper = seleccion;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.atributos_cell, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final HashMap<String, Object> item = items.get(position);
        // The holder remembers its item, so a late fetch or download for an item it no longer
        // shows leaves it alone.
        holder.itemView.setTag(item);

        Log.v("ITEM", "ITEM: " + item);

        // The outer map is keyed by the group position as a string, so group 3 reads key "3"; a
        // missing key gives null, which is treated as no cells selected.
        HashMap<String, Integer> selIndex = (HashMap<String, Integer>) seleccionSuper.get(positionSuper + "");

        Log.v("Selind", "ITEM selind: " + selIndex);

        // Stored in a field because loadData reads it later, and a background fetch may call
        // loadData after other binds have replaced it.
        selectedIndexes = selIndex;

        if (selectedIndexes != null) {
            Log.v("ITEM", "Selected: " + selectedIndexes);
        }

        int selected = 0;

        // A missing count or one of zero or less leaves selected at 0; for example, {"4": 2} makes
        // cell 4 show 2.
        if (selectedIndexes != null && selectedIndexes.get("" + position) != null && selectedIndexes.get("" + position) > 0) {
            Log.v("ITEM", "Selected: " + selectedIndexes.get("" + position));
            selected = selectedIndexes.get("" + position);
        }

        // The badge is cleared first because a recycled holder still shows the previous cell's
        // count.
        holder.lblCount.setText("");
        holder.imgBGNumber.setVisibility(View.INVISIBLE);

        if (selected > 0) {
            holder.imgBorde.setImageResource(R.drawable.bg_orange_empty);
        } else {
            holder.imgBorde.setImageResource(R.drawable.bg_blue_empty);
        }

        // Only image types 2 and 0 show the count badge; type 1 cells never do. The item must hold
        // an Integer under "lmIMG", or the unboxing cast throws.
        if (((int) item.get("lmIMG") == 2 || (int) item.get("lmIMG") == 0) && selected > 0) {
            holder.lblCount.setText(selected + "");
            holder.imgBGNumber.setVisibility(View.VISIBLE);
            holder.lblCount.setVisibility(View.VISIBLE);
        }

        // A null value means the offer has not been fetched yet for this item.
        final ParseObject obj = (ParseObject) item.get("lastminute");

        holder.spinKitView.setColor(Color.parseColor("#909090"));

        // The font is loaded from assets again on every bind.
        Typeface leagueGothic = Typeface.createFromAsset(mContext.getAssets(), "LeagueGothic-Regular.otf");
        holder.lblNoPhoto.setTypeface(leagueGothic);
        holder.lblPrecio.setTypeface(leagueGothic);

        // While fetching, the text and border are hidden and the spinner fades in.
        if (obj == null) {
            holder.lblNameOferta.setVisibility(View.INVISIBLE);
            holder.lblNoPhoto.setVisibility(View.INVISIBLE);
            holder.imgBorde.setVisibility(View.INVISIBLE);
            holder.imgOferta.animate().alpha(0);
            holder.spinKitView.animate().alpha(1);
            ParseObject lm = null;
            // mContext must be an Activity whose application is an AppDelegate.
            AppDelegate app = (AppDelegate) ((Activity) mContext).getApplication();
            if (app.multipuesto) {
                // In multipuesto mode with a client whose "orden" is positive, the class name gets
                // that number as a suffix: orden 2 reads "Lastminute2", and anything else reads
                // "Lastminute".
                if (Singleton.getInstance().getCliente() != null && Singleton.getInstance().getCliente().getInt("orden") > 0) {
                    lm = ParseObject.create("Lastminute" + Singleton.getInstance().getCliente().getInt("orden"));

                } else {
                    lm = ParseObject.create("Lastminute");

                }

            } else {
                lm = ParseObject.create("Lastminute");
            }

            lm.setObjectId((String) item.get("lmID"));
            lm.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // On a failed fetch object is null, so the item keeps no offer and the next
                    // bind tries the fetch again, while loadData returns early.
                    item.put("lastminute", object);
                    // Writes back at the position captured when this bind started.
                    items.set(position, item);
                    if (holder.itemView.getTag() == item) {
                        loadData(object, item, holder, position);
                    }
                }
            });
        } else {
            // The offer is already cached, so the cell is filled at once.
            holder.spinKitView.animate().alpha(1);
            loadData(obj, item, holder, position);
        }
    }

    /**
     * Fills the price, name and image of one cell from a fetched offer, called either directly
     * from the bind or from the fetch callback. A null offer is logged and the cell keeps its
     * spinner.
     */
    public void loadData(ParseObject obj, final HashMap<String, Object> item, final ViewHolder holder, final int position) {

        if (obj == null) {
            Log.e("ERROR", "Obj is null");
            return;
        }

        double precio = 0;

        // A "lmNewPrice" in the item overrides the offer's "precioahora". The offer is read from
        // the item, which holds the same object as obj on both call paths.
        if (item.get("lmNewPrice") == null) {
            precio = ((ParseObject) item.get("lastminute")).getNumber("precioahora").doubleValue();
        } else {
            Log.v("LmPrice: ", "" + item.get("lmNewPrice"));
            precio = ((Number) item.get("lmNewPrice")).doubleValue();
        }

        holder.lblPrecio.setText(Singleton.priceFromDouble(precio));

        // The price is shown only when prices are enabled and it is above zero, so a price of 0 is
        // never shown.
        if (mostrarPrecios && precio > 0) {
            holder.lblPrecio.setVisibility(View.VISIBLE);
            holder.imageViewPrecio.setVisibility(View.VISIBLE);
        } else {
            holder.lblPrecio.setVisibility(View.INVISIBLE);
            holder.imageViewPrecio.setVisibility(View.INVISIBLE);
        }

        int selected = 0;

        // Recomputed from the shared field rather than passed in, so a late callback uses the
        // counts of the latest bind.
        if (selectedIndexes != null && selectedIndexes.get("" + position) != null && selectedIndexes.get("" + position) > 0) {
            Log.v("ITEM", "Selected: " + selectedIndexes.get("" + position));
            selected = selectedIndexes.get("" + position);
        }

        // Selected cells hide the price even when it would otherwise show.
        if (selected > 0) {
            holder.lblPrecio.setVisibility(View.INVISIBLE);
            holder.imageViewPrecio.setVisibility(View.INVISIBLE);
        }

        String nameoferta = "";

        // Offer name in the device language, falling back to English and then Spanish
        // Language code from the default locale, e.g. "fr" reads nameoferta_fr. If no field tried
        // has text, the name stays "".
        String lang = Locale.getDefault().getLanguage();
        if (obj.getString("nameoferta_" + lang) != null) {
            // An empty string counts as missing, the same as a null field.
            if (obj.getString("nameoferta_" + lang).length() == 0) {
                if (obj.getString("nameoferta_en") != null) {
                    if (obj.getString("nameoferta_en").length() == 0) {
                        if (obj.getString("nameoferta_es") != null && obj.getString("nameoferta_es").length() != 0) {
                            nameoferta = obj.getString("nameoferta_es");
                        }
                    } else {
                        nameoferta = obj.getString("nameoferta_en");
                    }
                }
            } else {
                nameoferta = obj.getString("nameoferta_" + lang);
            }
        } else if (obj.getString("nameoferta_en") != null) {
            if (obj.getString("nameoferta_en").length() == 0) {
                if (obj.getString("nameoferta_es") != null && obj.getString("nameoferta_es").length() != 0) {
                    nameoferta = obj.getString("nameoferta_es");
                }
            } else {
                nameoferta = obj.getString("nameoferta_en");
            }
        } else if (obj.getString("nameoferta_es") != null && obj.getString("nameoferta_es").length() != 0) {
            nameoferta = obj.getString("nameoferta_es");
        }

        // Type 2 is a photo cell with the name label over it.
        if (((int) item.get("lmIMG") == 2)) {

            holder.lblNameOferta.setText(nameoferta);
            holder.lblNameOferta.setVisibility(View.VISIBLE);
            holder.lblNoPhoto.setVisibility(View.INVISIBLE);
            holder.imgBorde.setVisibility(View.INVISIBLE);
            // Clears the old bitmap so a recycled cell does not show the previous photo while this
            // one loads.
            holder.imgOferta.setImageBitmap(null);

            String imglastminute = obj.getString("imglastminute");

            List<String> imglastminutes = obj.getList("imglastminutes");

            // The first entry of "imglastminutes" takes precedence over the single "imglastminute"
            // field.
            if (imglastminutes != null && imglastminutes.size() > 0) {
                imglastminute = imglastminutes.get(0);
            }

            // With no image name at all, the cell keeps its spinner and an empty image.
            if (imglastminute != null) {
                try {
                    ContextWrapper cw = new ContextWrapper(mContext);
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    // Same folder and file name that saveToInternalSorage writes, so a downloaded
                    // photo is found here on the next bind.
                    File mypath = new File(directory, imglastminute);

                    Bitmap b = null;
                    // Opening a missing file throws FileNotFoundException, which leads to the
                    // download branch below; an OutOfMemoryError while decoding leaves the cell as
                    // it is.
                    try (FileInputStream fis = new FileInputStream(mypath)) {
                        b = BitmapFactory.decodeStream(fis);
                        // Files over 100000 bytes are decoded in full and then halved, e.g.
                        // 1200x800 becomes 600x400. A file that does not decode stays null.
                        if (b != null && mypath.length() > 100000) {
                            float rescaledWidth = (float) (b.getWidth() / 2.0);
                            float rescaledHeight = (float) (b.getHeight() / 2.0);
                            Log.v("Resize", "ScaledHeight: " + rescaledHeight + "ScaledWidth: " + rescaledWidth);
                            b = Bitmap.createScaledBitmap(b, (int) rescaledWidth, (int) rescaledHeight, true);
                        }
                        holder.imgOferta.setImageBitmap(b);
                        holder.imgOferta.animate().alpha(1);
                        holder.spinKitView.animate().alpha(0);

                    } catch (OutOfMemoryError e) {

                    }
                    Log.v("Adapter", "Leyendo...");
                } catch (FileNotFoundException e) {
                    // Not cached locally: download it and store it for next time
                    String url = "http://media.example/galerias/" + imglastminute;
                    Log.v("Img Download", "Downloading from: " + url);
                    // Final copy so the listener can name the file to save.
                    final String finalImglastminute = imglastminute;
                    ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                // The image is only shown if the holder still belongs to this
                                // item.
                                if (holder.itemView.getTag() == item) {
                                    holder.imgOferta.setImageBitmap(loadedImage);
                                    holder.imgOferta.animate().alpha(1);
                                    holder.spinKitView.animate().alpha(0);
                                }
                                // Saved even when the holder has moved on, so the next bind reads
                                // the photo from disk.
                                saveToInternalSorage(loadedImage, finalImglastminute);
                            }
                        }
                    });

                    e.printStackTrace();
                } catch (IOException e) {
                    // Other read errors are only logged, and the spinner stays.
                    e.printStackTrace();
                }
            }
        } else if ((int) item.get("lmIMG") == 0) {
            holder.imgBorde.setVisibility(View.VISIBLE);
            holder.lblNoPhoto.setVisibility(View.VISIBLE);
            holder.lblNameOferta.setVisibility(View.INVISIBLE);
            holder.lblNoPhoto.setText(nameoferta);
            // Hides the image at once rather than animating it.
            holder.imgOferta.setAlpha(0f);
            holder.spinKitView.animate().alpha(0);
        } else if ((int) item.get("lmIMG") == 1) {
            holder.imgBorde.setVisibility(View.VISIBLE);
            holder.lblNoPhoto.setVisibility(View.VISIBLE);
            holder.lblNameOferta.setVisibility(View.INVISIBLE);
            // An offer without a name shows no letter.
            holder.lblNoPhoto.setText(nameoferta.length() > 0 ? nameoferta.substring(0, 1) : "");
            holder.imgOferta.setAlpha(0f);
            holder.spinKitView.animate().alpha(0);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * The cell counts of the most recently bound group, shared between onBindViewHolder and
     * loadData.
     */
    HashMap<String, Integer> selectedIndexes;

    boolean mostrarPrecios;

    private final Context mContext;

    /**
     * Maps a group position string to that group's cell counts; it is not written here.
     */
    HashMap<String, Object> seleccionSuper;

    /**
     * This grid's key into seleccionSuper.
     */
    int positionSuper;

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView lblNoPhoto, lblNameOferta, lblPrecio, lblCount;
        ImageView imgOferta, imgBorde, imgBGNumber, imageViewPrecio;
        SpinKitView spinKitView;

        /**
         * Looks up the cell's views once and makes the holder the click handler for the whole
         * cell.
         */
        ViewHolder(View itemView) {
            super(itemView);
            lblNameOferta = (TextView) itemView.findViewById(R.id.textView266);
            lblCount = (TextView) itemView.findViewById(R.id.textView258);
            lblNoPhoto = (TextView) itemView.findViewById(R.id.textView257);
            imgOferta = (ImageView) itemView.findViewById(R.id.imageView223);
            imgBorde = (ImageView) itemView.findViewById(R.id.imageView225);
            imgBGNumber = (ImageView) itemView.findViewById(R.id.imageView224);
            lblPrecio = (TextView) itemView.findViewById(R.id.textView259);
            imageViewPrecio = (ImageView) itemView.findViewById(R.id.imageView226);
            spinKitView = (SpinKitView) itemView.findViewById(R.id.spin_kit);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the holder's current adapter position and its item, when a listener has been
            // set.
            if (mClickListener != null) mClickListener.onItemClick(getAdapterPosition(), items.get(getAdapterPosition()), view);
        }
    }

    private ItemClickListener mClickListener;

    public String getItem(int id) {
        return "";
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Receives the tapped cell's position in this grid, its item map and the clicked view.
     */
    public interface ItemClickListener {
        void onItemClick(int position, HashMap<String, Object> item, View v);
    }


    /**
     * The caller's list, also updated with fetched offers by the fetch callback.
     */
    List<HashMap<String, Object>> items;
    private LayoutInflater mInflater;

    /**
     * Writes the bitmap as JPEG into the private "imageDir" folder under the given name and
     * returns the folder's path; write errors are printed and the path is still returned.
     */
    public String saveToInternalSorage(Bitmap bitmapImage, String name) {
        ContextWrapper cw = new ContextWrapper(mContext);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, name);

        Bitmap.CompressFormat formato = Bitmap.CompressFormat.JPEG;
        int compresion = 100;

        // length() is the size of any file already at that path, or 0 if there is none, so a first
        // save uses quality 100 and overwriting a file over 100000 bytes uses 80.
        if (mypath.length() > 100000) {
            formato = Bitmap.CompressFormat.JPEG;
            compresion = 80;
        }

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(formato, compresion, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }
}
