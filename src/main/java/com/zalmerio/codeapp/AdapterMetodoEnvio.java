/*
 * Lists shipping methods, one ParseObject per row. Each row shows an icon, a title and a price.
 * The title is the string resource whose name equals the object's "title" field. The price is the
 * cart's shared shipping cost plus the method's "extraCost". Both are zeroed or reduced when the
 * cart total passes the client's free-shipping threshold. The adapter reads the current cart total
 * and the client record from the CartMenuModel and Singleton instances each time a row is drawn.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.List;

public class AdapterMetodoEnvio extends ArrayAdapter<ParseObject> {

    private static Context context;
    private final List<ParseObject> values;

    /**
     * getIdentifier returns 0 when no string resource has that name, and getString(0) then throws
     * Resources.NotFoundException.
     */
    private String getStringResourceByName(String aString)
    {
        String packageName = context.getPackageName();
        int resId = context.getResources()
                .getIdentifier(aString,"string",packageName);
        return context.getString(resId);
    }

    public AdapterMetodoEnvio(Context context, List<ParseObject> values){
        // No list is passed to the superclass; the row count comes from values through getCount.
        super(context, R.layout.row_tarifas);
        this.context=context;
        this.values = values;

    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.row_metodo_envio, parent, false);
        }

        ParseObject element = values.get(position);

        Typeface font1 = Typeface.createFromAsset(context.getAssets(), "AvenirNextCondensed-Medium-06.ttf");
        Typeface font2 = Typeface.createFromAsset(context.getAssets(), "AvenirNextCondensed-DemiBold.ttf");

        ImageView imageView211 = (ImageView) convertView.findViewById(R.id.imageView211);

        // "title" must be non-null. Only "envioUrgente" gets the urgent icon.
        if (element.getString("title").equals("envioUrgente"))
            imageView211.setImageResource(R.drawable.icondeliveryurgent);
        else
            imageView211.setImageResource(R.drawable.icondelivery);

        TextView textViewTitulo = (TextView) convertView.findViewById(R.id.textView234);
        textViewTitulo.setText(getStringResourceByName(element.getString("title")));

        TextView textViewPrecio = (TextView) convertView.findViewById(R.id.textView233);

        textViewTitulo.setTypeface(font1);
        textViewPrecio.setTypeface(font2);

        textViewTitulo.setTextSize(18);
        textViewPrecio.setTextSize(18);

        double precio;

        double modificadorEnvio = CartMenuModel.getInstance().gastosEnvioBackup;

        // Free shipping applies when the cart total is strictly above the client's threshold. A
        // threshold of 0 disables it. Example: threshold 30 and total 35 make the base cost 0.
        if (CartMenuModel.getInstance().precioTotal > Singleton.getInstance().cliente.getDouble("gastosEnvioGratis") && Singleton.getInstance().cliente.getDouble("gastosEnvioGratis") != 0)
            modificadorEnvio = 0.0;

        // Example: base 4 plus extraCost 2 gives 6. Under free shipping the same row gives 2.
        precio = modificadorEnvio + element.getDouble("extraCost");


        // For "envioEconomico" under free shipping, the extra cost is dropped too and the row
        // shows 0.
        if ((CartMenuModel.getInstance().precioTotal > Singleton.getInstance().cliente.getDouble("gastosEnvioGratis") && Singleton.getInstance().cliente.getDouble("gastosEnvioGratis") != 0) && element.getString("title").equals("envioEconomico"))
            precio = 0;

        textViewPrecio.setText("+ " + Singleton.priceFromDouble(precio));

        return convertView;
    }

}
