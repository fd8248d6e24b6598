/*
 * Keeps the shared cart state: the item count, the total price, the delivery mode and the shipping
 * cost. The cart entries themselves are the maps in Singleton.arrCarrito. checkReparto decides
 * from the user's postcode and the client's "cps" list whether delivery is possible, and sets the
 * shipping cost. updateCart merges duplicate entries, writes the merged list back to the singleton
 * and recomputes the totals, adding shipping once a method is selected. updateMenuItem runs
 * updateCart and shows the result in the cart menu item.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CartMenuModel {

    /**
     * Created on the first getInstance call and shared after that by every caller in the process.
     */
    private static CartMenuModel mInstance;

    /**
     * Written only by updateCart and read by Carro3Activity for the displayed total, which
     * includes gastosEnvio when a method is selected.
     */
    double precioTotal = 0;
    int countTotal = 0;
    boolean recogerEnTienda = true; // true recogida en tienda, false envio a domicilio
    /**
     * Set by checkReparto from a matching postcode entry, or from the client's default; updateCart
     * adds it to the total.
     */
    double gastosEnvio = 0;
    /**
     * Given the same value as gastosEnvio each time checkReparto finds a match.
     */
    double gastosEnvioBackup = 0;

    // Menu items

    ArrayList<Menu> menus = new ArrayList<>();

    public static CartMenuModel getInstance() {
        if(mInstance == null)
            mInstance = new CartMenuModel();
        return mInstance;
    }

    /**
     * Returns true when the client has no "cps" list or an empty one. Otherwise it returns true
     * only when the user's "geo" postcode matches an entry. The Context argument is not used.
     */
    public static boolean checkReparto(Context c) {

        // Needs a logged-in user. The "geo" value must be a map, and its "postcode" a String.
        HashMap<String,Object> geo = (HashMap<String,Object>) ParseUser.getCurrentUser().get("geo");

        if (Singleton.getInstance().cliente.getList("cps") != null) {
            if (Singleton.getInstance().cliente.getList("cps").size() > 0) {
                boolean puedeRepartir = false;
                if (geo != null && geo.get("postcode") != null) {
                    top:
                    for (Object cp : Singleton.getInstance().cliente.getList("cps")) {

                        // Entries have the form "prefix:cost", and every X is removed from the
                        // prefix. For example "15XXX:2.5" gives prefix "15", which matches
                        // postcode "15001", so gastosEnvio becomes 2.5.
                        if (((String) geo.get("postcode")).startsWith((((String) cp).split(":"))[0].replace("X",""))) {

                            // A missing or empty cost part falls back to the client's
                            // "gastosEnvio"; the backup copy is updated in both cases.
                            if (((String) cp).split(":").length > 1) {
                                if (((String) cp).split(":")[1].length() > 0) {
                                    getInstance().gastosEnvio = Double.parseDouble(((String) cp).split(":")[1]);
                                } else {
                                    getInstance().gastosEnvio = Singleton.getInstance().cliente.getDouble("gastosEnvio");
                                }
                                getInstance().gastosEnvioBackup = getInstance().gastosEnvio;
                            } else {
                                getInstance().gastosEnvio = Singleton.getInstance().cliente.getDouble("gastosEnvio");
                                getInstance().gastosEnvioBackup = getInstance().gastosEnvio;
                            }

                            puedeRepartir = true;
                            // Stops at the first matching entry, so with overlapping prefixes the
                            // earlier entry sets the shipping cost.
                            break top;

                        }

                    }

                }

                // With no geo or postcode no entry is checked, so a non-empty list leads to false.
                if (puedeRepartir == true) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        // No postcode restrictions configured: delivery everywhere
        return true;


    }

    /**
     * Does nothing without the action_carro item or a client. Otherwise it recomputes the cart and
     * writes the total into textView197 of the item's action view, removing any ",00" from the
     * formatted price.
     */
    public static void updateMenuItem(Menu menu) {

        // Menu Item

        MenuItem item = menu.findItem(R.id.action_carro);
        if (item != null && Singleton.getInstance().getCliente() != null) {

            double localPrecioTotal = updateCart();

            TextView textView197 = (TextView) item.getActionView().findViewById(R.id.textView197);
            textView197.setText(Singleton.priceFromDouble(localPrecioTotal).replace(",00",""));

        }

    }

    /**
     * Merges duplicate cart entries and recomputes the totals. Entries match when the objectId is
     * the same and both carry equal "atributosID" (none for a line without "items"). Each
     * merged duplicate adds 1 to the kept entry. For example, three count-1 entries of the same
     * product become one entry with count 3.
     */
    public static double updateCart() {

        // A null cart yields 0 without touching the stored totals.
        if (Singleton.getInstance().arrCarrito == null) return 0;

        Log.v("TAG","arrCarrito count: "+Singleton.getInstance().arrCarrito.size());

        // The outer loop walks the original list while removals happen only in this copy, so
        // iterating and removing never use the same list.
        ArrayList<HashMap<String,Object>> tempArray = new ArrayList<>(Singleton.getInstance().arrCarrito);

        // An entry already merged away is still visited, but the scan then finds only the kept
        // entry (count 1), so nothing changes twice.
        for (HashMap<String,Object> dict : Singleton.getInstance().arrCarrito) {
            ParseObject obj = (ParseObject) dict.get("obj");

            Iterator<HashMap<String,Object>> iter = tempArray.iterator();

            int calculatedCount = 0;
            HashMap<String,Object> realDict = null;

            while (iter.hasNext()) {
                HashMap<String,Object> preDict = iter.next();

                ParseObject preObj = (ParseObject) preDict.get("obj");
                // Every entry needs an Integer "count"; the casts to int fail otherwise.
                int count2 = ((int) preDict.get("count"));

                if (((int) preDict.get("count")) == 0) {
                    preDict.put("count",count2);
                }

                boolean preHasAttrs = false;
                if (preDict.get("items") != null) {
                    if (((ArrayList) preDict.get("items")).size() > 0) {
                        preHasAttrs = true;
                    }
                }

                // Entries without items match on objectId and on equal "atributosID" (two nulls
                // count as equal). Entries with items need a non-null, equal "atributosID" on both
                // sides.
                if (
                        (obj.getObjectId().equals(preObj.getObjectId()) && preHasAttrs == false && java.util.Objects.equals(preDict.get("atributosID"), dict.get("atributosID"))) ||
                        (obj.getObjectId().equals(preObj.getObjectId()) && preDict.get("atributosID") != null && dict.get("atributosID") != null &&
                        (preDict.get("atributosID").equals(dict.get("atributosID")) && preHasAttrs == true))

                        ) {
                    // Same object && (no  attributes) || same object && same attributes
                    calculatedCount += 1;
                    // The first match is the one kept; it is the earliest of the group still in
                    // the copy.
                    if (calculatedCount == 1) {
                        realDict = preDict;
                    }

                    // Duplicate found: merge it into the first occurrence
                    if (calculatedCount >= 2) {
                        // The kept entry grows by exactly 1 per duplicate, whatever count the
                        // duplicate had.
                        realDict.put("count", ((int) realDict.get("count")) + 1);
                        iter.remove();
                    }
                }

            }
        }

        double tempPrecioTotal = 0;
        int tempCountTotal = 0;

        // Totals come from the merged list, so they agree with the arrCarrito stored below.
        for (HashMap<String,Object> dict : tempArray) {
            ParseObject obj = (ParseObject) dict.get("obj");
            Log.v("dict3TAG", "" + dict);

            double priceExtra = 0;
            if (dict.get("priceExtra") != null){
                priceExtra = (double) dict.get("priceExtra");
            }

            Log.v("Obj loop","Looping through object with price: "+obj.getDouble("precioahora")+" || count: "+(int) dict.get("count"));

            tempCountTotal += (int) dict.get("count");
            // Each line adds (precioahora + priceExtra) × count. For example 3.5 + 0.5 with count
            // 2 adds 8.0.
            tempPrecioTotal = tempPrecioTotal + (obj.getDouble("precioahora") + priceExtra) * ((int) dict.get("count"));
        }

        // Shipping is added once, only after a method has been chosen.
        if (Singleton.getInstance().metodoSeleccionado != null) {
            tempPrecioTotal += CartMenuModel.getInstance().gastosEnvio;
        }

        CartMenuModel.getInstance().countTotal = tempCountTotal;
        // The merged list replaces the singleton's cart, so later readers see the deduplicated
        // entries.
        Singleton.getInstance().arrCarrito = tempArray;
        CartMenuModel.getInstance().precioTotal = tempPrecioTotal;

        return tempPrecioTotal;

    }

}
