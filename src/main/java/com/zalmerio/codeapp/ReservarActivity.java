/*
 * Lists bookable promotions and routes a tapped one to the cart, to ItemDetalle, or into a
 * multi-selection set. The list is either Singleton's preloaded unclassified list or the result of
 * a Parse query filtered by category, visibility and end date. When the application's
 * conMulticheckin flag is on, gift promotions from Singleton fill the regalos map, and each
 * selection updates per-parent quotas in the shared dictSelected map. load() then tags items with
 * a gift value or as unavailable, and reload() drops the unavailable ones from the adapter.
 * Singleton also holds the cart list, the chosen item and back-references to this activity, which
 * onDestroy clears.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ReservarActivity extends AppCompatActivity {

    /**
     * Created only once the promotion list is ready, either directly in onCreate or in the query
     * callback, so load(), reload() and the search filter rely on that list having arrived.
     */
    AdapterPromoReservas adapter;
    /**
     * Sorted by end date before it is handed to the adapter; in the unclassified case this is the
     * same list object Singleton holds, so the sort reorders it there too.
     */
    List<ParseObject> promos;
    ListView listView;
    String categoria;
    ProgressDialog progress;
    Button btn;
    Menu menu;
    boolean disableNotif;
    /**
     * Read from the 'regalo' intent extra and forwarded unchanged to ItemDetalle and to the
     * screens opened by a tap on the reserve button.
     */
    boolean regalo;
    /**
     * Built in onCreate only when conMulticheckin is on. Each key is the id of the promotion a
     * gift applies to: the gift's own id when it has no pointer, else the pointer's id. Each value
     * is a map holding the gift's 'max' and the gift object under 'object'.
     */
    HashMap regalos;
    /**
     * Taken from Singleton, so edits here are seen by other screens. It is keyed by a gift's
     * parentObjectId, and each entry is a map with an int 'max' and an optional 'actual' map of
     * chosen promotion ids to objects, which caps how many of that parent's gifts can be taken.
     */
    HashMap dictSelected;
    /**
     * Gifts with no pointer, collected in onCreate; after each deselection their availability is
     * recomputed against their parent's quota.
     */
    ArrayList<ParseObject> arrToAdd;

    /**
     * Hides a menu item by id, returning quietly when the menu has not been created yet or the id
     * is not in it.
     */
    void hideOption(int id)
    {
        if (this.menu == null) {
            Log.v("Menu","Menu is null.");
            return;
        }
        MenuItem item = this.menu.findItem(id);
        if (item == null) {
            Log.v("Menu", "MenuItem is null.");
            return;
        }

        item.setVisible(false);
    }

    /**
     * Toggles the search field between VISIBLE and GONE; the field's text watcher set up in
     * onCreate does the filtering.
     */
    public void searchAction(MenuItem item)
    {
        EditText edit = (EditText)findViewById(R.id.editText77);
        if ( edit.getVisibility() == View.GONE)
            edit.setVisibility(View.VISIBLE);
        else
            edit.setVisibility(View.GONE);

    }

    /**
     * Makes a menu item visible, logging instead when the item lookup comes back null.
     */
    void showOption(int id)
    {
        Log.v("tag", "setting item "+id+" visible");
        MenuItem item = this.menu.findItem(id);
        if (this.menu == null) {
            Log.v("Tag", "Menu is null");
        } else if (item == null) {
            Log.v("Tag", "item is null");
        } else
            item.setVisible(true);
    }

    /**
     * Re-derives gift state on every visible item when conMulticheckin is on. It first clears
     * 'regalo', then, for items with a gift entry, compares the parent's chosen set against its
     * 'max'. An item gets 'regalo' set to the gift's max when the quota is positive and the item
     * is already chosen or a slot is still free. Otherwise, if it is not chosen and the gift has
     * no pointer, the item is marked 'nodisponible' for reload() to remove.
     */
    public void load() {
        AppDelegate ad = (AppDelegate)getApplication();
        if (ad.conMulticheckin) {

            for (ParseObject o : adapter.filteredValues) {
                // Cleared first so an item loses its gift tag whenever the quota no longer allows
                // it.
                o.remove("regalo");
                if (regalos == null)
                    continue;

                if (regalos.get(o.getObjectId()) != null) {
                    if (((HashMap)regalos.get(o.getObjectId())).get("object") != null) {
                        boolean tieneActual = false;
                        int maximo = 0;

                        // The gift's parentObjectId selects the quota entry in dictSelected; an
                        // existing 'actual' map means some gifts of that parent are already
                        // chosen.
                        if (((HashMap)((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(o.getObjectId())).get("object")).getString("parentObjectId"))).get("actual")) != null) {
                            tieneActual = true;
                        }

                        maximo = (int)((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(o.getObjectId())).get("object")).getString("parentObjectId"))).get("max");

                        ParseObject actual = null;

                        if (tieneActual) {

                            // Looks for this item among the parent's chosen gifts; a hit means the
                            // item itself holds one of the slots.
                            actual = (ParseObject)((HashMap)((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(o.getObjectId())).get("object")).getString("parentObjectId"))).get("actual")).get(o.getObjectId());
                            if (actual == null) {
                                Log.v("Multicheckin", "Actual not selected");
                                // a free slot in the selection keeps the gift available
                                if (((HashMap)((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(o.getObjectId())).get("object")).getString("parentObjectId"))).get("actual")).values().size() < maximo) {
                                    // Example: with max 2 and one other item chosen, the size is 1
                                    // < 2, so the item counts as still selectable; with two others
                                    // chosen it stays blocked.
                                    tieneActual = false;
                                }
                            }
                        } else {
                            Log.v("Multicheckin", "Actual not needed");
                        }

                        Log.v("Multicheckin", maximo + " max");
                        Log.v("Multicheckin", "regalo: " + ((HashMap)regalos.get(o.getObjectId())));

                        // Worked case: with max 3 and nothing chosen there is no 'actual' map, so
                        // tieneActual is false and the item is tagged with the gift's max. With
                        // max 1 and another item already chosen, actual is null and tieneActual
                        // true, so the else branch is tried.
                        if (regalos.get(o.getObjectId()) != null  && maximo > 0 && (actual != null || !tieneActual)) {
                            o.put("regalo",((HashMap)regalos.get(o.getObjectId())).get("max"));
                        } else if (regalos.get(o.getObjectId()) != null  && actual == null && ((ParseObject) ((HashMap) regalos.get(o.getObjectId())).get("object")).getParseObject("pointer") == null) {
                            o.put("nodisponible",true);
                        }

                    }
                }

            }

        }


    }

    /**
     * Sets up the gift maps, header text, buttons and listeners, then either uses the preloaded
     * unclassified list or starts the query. The adapter exists only after one of those two paths
     * has completed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservar);

        // Created before the multicheckin branch so it is never null, even when that branch is
        // skipped.
        arrToAdd = new ArrayList<ParseObject>();

        ImageView imageView = (ImageView)findViewById(R.id.imageView119);
        AppDelegate ad = (AppDelegate)getApplication();
        // Gift bookkeeping exists only with conMulticheckin; otherwise regalos stays null, which
        // the click handler and the adapter setup test for.
        if (ad.conMulticheckin) {
            dictSelected = Singleton.getInstance().dictSelected;
            regalos = new HashMap();

            Log.v("arrpromos", "arr: "+ Singleton.getInstance().arrPromosRegalo);
            if (Singleton.getInstance().arrPromosRegalo != null) {
                for (ParseObject promo : Singleton.getInstance().arrPromosRegalo) {
                    // A gift with no pointer is keyed by its own id and queued in arrToAdd. A gift
                    // with a pointer is keyed by the pointed-to promotion's id, so the list row
                    // for that promotion finds it. A later gift with the same key replaces the
                    // earlier entry.
                    if (promo.getParseObject("pointer") == null) {
                        arrToAdd.add(promo);
                        HashMap newElem = new HashMap();
                        newElem.put("max", promo.get("max"));
                        newElem.put("object", promo);
                        regalos.put(promo.getObjectId(), newElem);
                    } else {
                        HashMap newElem = new HashMap();
                        newElem.put("max", promo.get("max"));
                        newElem.put("object", promo);
                        regalos.put(promo.getParseObject("pointer").getObjectId(), newElem);
                    }

                    Log.v("regalos","added");



                }


            }

            Log.v("regalos","regalos:: " + regalos);
        }
        // The progress dialog stays up until the list is ready; the unclassified path, the query
        // success path and the query error path each dismiss it.
        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.ATENCION));
        progress.setMessage(getString(R.string.CARGANDO));
        progress.show();

        // categoria picks the source: 'Sin_Clasificar' uses Singleton's unclassified list, any
        // other non-empty value becomes a category filter on the query, and null or empty queries
        // without that filter.
        this.categoria = getIntent().getStringExtra("categoria");
        TextView textCond = (TextView)findViewById(R.id.textView82);

        this.regalo = getIntent().getBooleanExtra("regalo",false);
        this.disableNotif = getIntent().getBooleanExtra("disableNotif",false);
        textCond.setTypeface(Typeface.createFromAsset(getAssets(), "LeagueGothic-Regular.otf"));

        // With the cart feature on, the header shows the client's special-condition text in a
        // smaller font. The text starts empty and is filled only when the Spanish value is
        // non-empty.
        if (Singleton.getInstance().carroCompra) {
            textCond.setTypeface(Typeface.createFromAsset(getAssets(), "AvenirNextCondensed-Medium-06.ttf"));
            textCond.setTextSize(16);
            textCond.setText("");

            if (Singleton.getInstance().getCliente().getString("es_condicion_especial") != null &&  Singleton.getInstance().getCliente().getString("es_condicion_especial").length() > 0) {
                // The device language prefix picks the field, for example 'en' reads
                // en_condicion_especial. When that field is missing or empty, the fallback keys
                // checked below are tried, and if none applies the text stays empty.
                String lang = Locale.getDefault().getLanguage();
                if (Singleton.getInstance().getCliente().getString(lang + "_condicion_especial") != null) {
                    if (Singleton.getInstance().getCliente().getString(lang + "_condicion_especial").length() == 0) {

                        if (Singleton.getInstance().getCliente().getString("en_condicion_especial ") != null) {
                            if (Singleton.getInstance().getCliente().getString("es_condicion_especial ").length() == 0) {

                                if (Singleton.getInstance().getCliente().getString("es_condicion_especial ") != null &&  Singleton.getInstance().getCliente().getString("es_condicion_especial ").length() != 0) {

                                    textCond.setText(Singleton.getInstance().getCliente().getString("es_condicion_especial "));

                                }

                            } else {
                                textCond.setText(Singleton.getInstance().getCliente().getString("en_condicion_especial "));
                            }
                        }

                    } else {
                        textCond.setText(Singleton.getInstance().getCliente().getString(lang + "_condicion_especial"));
                    }
                } else {
                    if (Singleton.getInstance().getCliente().getString("en_condicion_especial ") != null) {
                        if (Singleton.getInstance().getCliente().getString("es_condicion_especial ").length() == 0) {

                            if (Singleton.getInstance().getCliente().getString("es_condicion_especial ") != null &&  Singleton.getInstance().getCliente().getString("es_condicion_especial ").length() != 0) {

                                textCond.setText(Singleton.getInstance().getCliente().getString("es_condicion_especial "));

                            }

                        } else {
                            textCond.setText(Singleton.getInstance().getCliente().getString("en_condicion_especial "));
                        }
                    }
                }
            }

            RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout5);
            // The condition panel is shown only when some text was set, so an empty result hides
            // it entirely.
            if (textCond.getText() != null && textCond.getText().toString().length() != 0) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }


        } else {
            imageView.setVisibility(View.GONE);
        }

        // Registered in Singleton so other screens can reach this activity; onDestroy clears the
        // reference again.
        Singleton.getInstance().reservarActivity = this;

        listView = (ListView)findViewById(R.id.listView);

        // The client's cat_dark flag picks one of two background images for the list screen.
        if (Singleton.getInstance().getCliente().getBoolean("cat_dark")) {
            ImageView img = (ImageView)findViewById(R.id.imageView120);
            img.setImageResource(R.drawable.bggraymotorreservasx);
        } else {
            ImageView img = (ImageView)findViewById(R.id.imageView120);
            img.setImageResource(R.drawable.bggraymotorreservas4);
        }

        btn = (Button)findViewById(R.id.button11);
        Typeface font = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");
        btn.setTypeface(font);

        Button btnMultiseleccion = (Button)findViewById(R.id.button40);

        // The multiseleccionDict check just below sets the button's visibility again either way,
        // so that check decides its final state.
        if (ad.multiseleccion)
            btnMultiseleccion.setVisibility(View.GONE);

        // Opens SolicitarReservaActivity in multi-selection mode; the chosen items are left in
        // Singleton's multiseleccionDict.
        btnMultiseleccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ReservarActivity.this, SolicitarReservaActivity.class);
                intent.putExtra("multiseleccion", true);
                startActivity(intent);
            }
        });

        // Created lazily so the size checks here and in the click handler never meet null. It
        // lives in Singleton, so selections made on earlier visits still count.
        if (Singleton.getInstance().multiseleccionDict == null) {
            Singleton.getInstance().multiseleccionDict = new HashMap();
        }

        // With any selection the button is shown and the list gets a 60dp bottom margin, leaving
        // room for the button; with none the margin returns to 0. The click handler repeats the
        // same pair after every tap.
        if (Singleton.getInstance().multiseleccionDict.keySet().size() > 0) {
            btnMultiseleccion.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.listView
                    .getLayoutParams();
            // applyDimension converts 60dp to pixels for the current density, e.g. 120px at
            // density 2.0.
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            this.listView.setLayoutParams(params);

        } else {
            btnMultiseleccion.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.listView
                    .getLayoutParams();
            params.bottomMargin = 0;
            this.listView.setLayoutParams(params);
        }

        // A tap either toggles multi-selection, when the application's multiseleccion flag is on,
        // or handles a single item by adding it to the cart or opening its detail screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (((AppDelegate) getApplication()).multiseleccion) {

                    ParseObject object = adapter.getItem(position);

                    // An id absent from multiseleccionDict means the tap selects the item;
                    // otherwise it deselects it.
                    if (Singleton.getInstance().multiseleccionDict.get(object.getObjectId()) == null) {
                        // NOT SELECTED

                        Singleton.getInstance().multiseleccionDict.put(object.getObjectId(), object);

                        if (regalos != null && regalos.get(object.getObjectId()) != null){
                            if (((HashMap)regalos.get(object.getObjectId())).get("object") != null) {
                                if (((ParseObject)((HashMap)regalos.get(object.getObjectId())).get("object")).getString("parentObjectId") != null) {

                                    // The parent's quota entry is copied into a new map and
                                    // written back, but putAll copies references, so an existing
                                    // 'actual' map is also changed in place. The item joins
                                    // 'actual' only while fewer than 'max' are chosen: with max 2
                                    // and one chosen it is accepted; with two it is left out,
                                    // though it still enters multiseleccionDict.
                                    HashMap copy = new HashMap();
                                    copy.putAll((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(object.getObjectId())).get("object")).getString("parentObjectId")));

                                    HashMap lastObj = (HashMap)copy.get("actual");
                                    int maximo = (int)copy.get("max");
                                    if (lastObj == null)
                                        lastObj = new HashMap();

                                    if (lastObj.size() < maximo) {
                                        lastObj.put(object.getObjectId(), object);
                                        copy.put("actual",lastObj);
                                    }

                                    dictSelected.put(((ParseObject)((HashMap)regalos.get(object.getObjectId())).get("object")).getString("parentObjectId"), copy);

                                }
                            }
                        }



                    } else {

                        Singleton.getInstance().multiseleccionDict.remove(object.getObjectId());

                        if (regalos != null && regalos.get(object.getObjectId()) != null){
                            if (((HashMap)regalos.get(object.getObjectId())).get("object") != null) {
                                if (((ParseObject)((HashMap)regalos.get(object.getObjectId())).get("object")).getString("parentObjectId") != null) {
                                    // On deselection the item leaves the parent's 'actual' map,
                                    // which frees a slot for that parent's other gifts.
                                    HashMap copy = new HashMap();
                                    copy.putAll((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(object.getObjectId())).get("object")).getString("parentObjectId")));

                                    HashMap lastObj = (HashMap)copy.get("actual");
                                    int maximo = (int)copy.get("max");
                                    if (lastObj == null)
                                        lastObj = new HashMap();

                                    if (lastObj.size() <= maximo) {
                                        lastObj.remove(object.getObjectId());
                                        copy.put("actual",lastObj);
                                    }

                                    dictSelected.put(((ParseObject)((HashMap)regalos.get(object.getObjectId())).get("object")).getString("parentObjectId"), copy);

                                    // Now, check if this affects any of the ToAdd
                                    for (ParseObject obj:arrToAdd) {
                                        // Each pointerless gift is found in regalos by its own id,
                                        // as onCreate stored it, and its parent's quota decides
                                        // whether the matching visible item is marked unavailable
                                        // or not.
                                        HashMap dictToAdd = (HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(obj.getObjectId())).get("object")).getString("parentObjectId"));
                                        boolean tieneActual = false;
                                        int maximo2 = 0;

                                        if (dictToAdd.get("actual") != null) {
                                            tieneActual = true;
                                        }

                                        maximo2 = (int)((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(obj.getObjectId())).get("object")).getString("parentObjectId"))).get("max");

                                        ParseObject actual = null;

                                        if (tieneActual) {

                                            actual = (ParseObject)((HashMap)((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(obj.getObjectId())).get("object")).getString("parentObjectId"))).get("actual")).get(obj.getObjectId());
                                            if (actual == null) {
                                                Log.v("Multicheckin", "Actual not selected");
                                                // Same free-slot rule as in load(): fewer chosen
                                                // than max means the gift stays selectable.
                                                if (((HashMap)((HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(obj.getObjectId())).get("object")).getString("parentObjectId"))).get("actual")).values().size() < maximo2) {
                                                    tieneActual = false;
                                                }
                                            }
                                        } else {
                                            Log.v("Multicheckin", "Actual not needed");
                                        }

                                        // Not chosen with no free slot marks the matching item
                                        // 'nodisponible'; any other case sets the flag back to
                                        // false.
                                        if (actual == null && tieneActual) {
                                            // no hay ninguna promo disponible
                                            for (ParseObject o : adapter.filteredValues) {
                                                if (o.getObjectId().equals(obj.getObjectId())) {
                                                    o.put("nodisponible", true);
                                                }
                                            }
                                        } else {
                                            for (ParseObject o : adapter.filteredValues) {
                                                if (o.getObjectId().equals(obj.getObjectId())) {
                                                    o.put("nodisponible", false);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // load() recomputes gift tags from the updated quotas, and reload() then drops
                    // every visible item flagged 'nodisponible'. The order matters because
                    // reload() reads the flags that load() sets.
                    load();
                    reload();

                    if (Singleton.getInstance().multiseleccionDict.keySet().size() > 0) {
                        btnMultiseleccion.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView
                                .getLayoutParams();
                        params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                        listView.setLayoutParams(params);

                    } else {
                        btnMultiseleccion.setVisibility(View.GONE);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView
                                .getLayoutParams();
                        params.bottomMargin = 0;
                        listView.setLayoutParams(params);
                    }

                    adapter.notifyDataSetChanged();
                } else {

                    // Single-item mode: when the item has a gift, the tap first takes a slot under
                    // the same quota rule used for selection, then the item goes to the cart or
                    // the detail screen.
                    ParseObject obj = adapter.getItem(position);
                    Log.v("PRECIO SELECTED", (obj.getDouble("precioahora"))+"");

                    if (obj.get("regalo") != null) {
                        Log.v("OnClick", "regalo ON");
                    } else {
                        Log.v("OnClick", "regalo OFF");
                    }

                    if (regalos != null && regalos.get(obj.getObjectId()) != null){
                        if (((ParseObject)((HashMap)regalos.get(obj.getObjectId())).get("object")).getString("parentObjectId") != null) {

                            HashMap copy = new HashMap();
                            Log.v("MAXACTUAL", "dictSelected: " + dictSelected);

                            HashMap mapa = (HashMap)dictSelected.get(((ParseObject)((HashMap)regalos.get(obj.getObjectId())).get("object")).getString("parentObjectId"));
                            Log.v("MAXACTUAL", "MAP: " + mapa);
                            if (mapa != null) {
                                copy.putAll(mapa);
                            }

                            HashMap lastObj = (HashMap)copy.get("actual");
                            int maximo = (int)copy.get("max");
                            if (lastObj == null)
                                lastObj = new HashMap();

                            // Example: with max 1 and no 'actual' map yet, a fresh map of size 0
                            // is used, so the item is stored and the map saved into the copy.
                            if (lastObj.size() < maximo) {
                                lastObj.put(obj.getObjectId(), obj);
                                copy.put("actual",lastObj);
                            }

                            dictSelected.put(((ParseObject)((HashMap)regalos.get(obj.getObjectId())).get("object")).getString("parentObjectId"), copy);

                        }
                    }

                    // When the client's carroCompra map has carroActivado true, the tap appends
                    // the item to Singleton's cart list; otherwise it opens the detail screen.
                    if (Singleton.getInstance().cliente.getMap("carroCompra") != null && (Boolean) Singleton.getInstance().cliente.getMap("carroCompra").get("carroActivado")) {

                        if (Singleton.getInstance().arrCarrito == null) {
                            Singleton.getInstance().arrCarrito = new ArrayList<HashMap<String,Object>>();
                        }

                        // Each tap adds a new entry with count 1, so tapping the same item twice
                        // gives two entries rather than a count of 2.
                        HashMap h = new HashMap<String, Object>();
                        h.put("obj",obj);
                        h.put("count", 1);

                        Singleton.getInstance().arrCarrito.add(h);

                        // The menu badge is refreshed before the cart icon animates; both use the
                        // menu stored by onCreateOptionsMenu.
                        CartMenuModel.updateMenuItem(menu);
                        MenuItem menuItem = menu.findItem(R.id.action_carro);

                        Animation scaleDownAnimation = AnimationUtils.loadAnimation(ReservarActivity.this, R.anim.scale_down);

                        scaleDownAnimation.setRepeatCount(1);

                        Animation scaleUpAnimation = AnimationUtils.loadAnimation(ReservarActivity.this, R.anim.scale_up);
                        scaleUpAnimation.setRepeatCount(1);
                        scaleUpAnimation.setStartOffset(200);

                        // Scale-down and scale-up share one AnimationSet, with the scale-up
                        // starting 200ms after the scale-down.
                        AnimationSet as = new AnimationSet(true);
                        as.addAnimation(scaleDownAnimation);
                        as.addAnimation(scaleUpAnimation);

                        menuItem.getActionView().startAnimation(as);
                    } else {
                        // The chosen item reaches ItemDetalle through Singleton.objDetalle, while
                        // the flags travel as intent extras.
                        Singleton.getInstance().objDetalle = obj;
                        // Open the detail screen
                        Intent intent = new Intent(ReservarActivity.this, ItemDetalle.class);
                        intent.putExtra("regalo", regalo);
                        intent.putExtra("cleantheme", obj.getBoolean("cleantheme"));
                        intent.putExtra("disableNotif", disableNotif);
                        intent.putExtra("vengoDelMotor", true);
                        startActivity(intent);
                    }


                }
            }
        });


        EditText editText = (EditText)findViewById(R.id.editText77);

        editText.setHintTextColor(Color.parseColor("#ffffff"));

        // Every keystroke re-filters the adapter with the full current text, so the adapter must
        // already exist, which holds once the list has loaded.
        editText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                System.out.println("Text ["+s+"]");

                adapter.getFilter().filter(s.toString());
            }



            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // The reserve button clears objToReservar first. It then opens ProfesionalesListView when
        // the profesionales flag is set, otherwise SolicitarReservaActivity with this activity
        // recorded as previousActivity.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("test", "botón exprés!");

                if (((AppDelegate) getApplication()).profesionales) {
                    Singleton.getInstance().objToReservar = null;
                    Intent intent = new Intent(ReservarActivity.this, ProfesionalesListView.class);
                    intent.putExtra("disableNotif", disableNotif);
                    startActivity(intent);
                } else {
                    Singleton.getInstance().objToReservar = null;
                    Intent intent = new Intent(ReservarActivity.this, SolicitarReservaActivity.class);
                    Singleton.getInstance().previousActivity = ReservarActivity.this;
                    intent.putExtra("disableNotif", disableNotif);
                    startActivity(intent);
                }
            }
        });

        final AppDelegate app = (AppDelegate)getApplication();



        // The unclassified list is already in Singleton, so no query runs and the progress dialog
        // is dismissed right after sorting.
        if (categoria != null && categoria.equals("Sin_Clasificar")) {

            promos =  Singleton.getInstance().sinClasificar;
            Log.d("Counter", "Retrieved dd " + promos + " categorias");
            Log.v("HEY","Comvaltema");
            // Orders by fechaFinal when both items have one. Otherwise it compares remaining time:
            // contador/60 (integer division, so 3599 gives 59) and fecha go to
            // ItemDetalle.addMinutesToDate, and the current time is subtracted. It returns -1, 0
            // or 1, putting the smaller remainder first.
            Collections.sort(promos, new Comparator<ParseObject>() {
                public int compare(ParseObject o1, ParseObject o2) {
                    Date date1=o1.getDate("fechaFinal");
                    Date date2=o2.getDate("fechaFinal");
                    if(date1!=null && date2!=null){
                        return o1.getDate("fechaFinal").compareTo(o2.getDate("fechaFinal"));
                    }else{
                        Date da=o1.getDate("fecha");
                        Date d=ItemDetalle.addMinutesToDate(o1.getInt("contador")/60,da);
                        Date now=new Date();
                        long millis1=d.getTime()-now.getTime();

                        Date da2=o2.getDate("fecha");
                        Date d2=ItemDetalle.addMinutesToDate(o2.getInt("contador")/60,da2);
                        Date now2=new Date();
                        long millis2=d2.getTime()-now2.getTime();

                        return millis1 >= millis2 ? (millis1 == millis2 ? 0 : 1) : -1;
                    }
                }
            });
            Log.v("HEY","Eltemaforsabe");

            if (this == null ) {
            } else {
                Log.v("HEY","Just one time");
                progress.dismiss();

                // The adapter receives the gift maps only when the multicheckin branch built them.
                if (regalos != null) {
                    adapter = new AdapterPromoReservas(this, promos, false, dictSelected, regalos);
                } else {
                    adapter = new AdapterPromoReservas(this, promos, false);
                }
                listView.setAdapter(adapter);
            }

        } else {

            // The class name depends on the setup: with multipuesto and a client orden above 0 it
            // is 'Lastminute' plus orden, e.g. orden 3 queries Lastminute3; otherwise it is plain
            // Lastminute.
            ParseQuery<ParseObject> query = ParseQuery.getQuery(app.multipuesto && Singleton.getInstance().getCliente().getInt("orden")>0 ?"Lastminute"+Singleton.getInstance().getCliente().getInt("orden"):"Lastminute");
            // Only promotions that are not hidden and have reservas above 0 are fetched.
            query.whereEqualTo("ocultarpromo", false);
            query.whereGreaterThan("reservas", 0);

            // Admin users also see promotions whose fechaFinal has passed; everyone else gets only
            // those ending after now.
            if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getBoolean("admin")) {
            }
            else
                query.whereGreaterThan("fechaFinal", Calendar.getInstance().getTime());

            // Items with cleantheme or articuloOnline set to true are excluded.
            query.whereNotEqualTo("cleantheme", true);
            query.whereNotEqualTo("articuloOnline", true);

            // A category other than Sin_Clasificar must appear in the item's categorias array;
            // whereContainsAll with a single element acts as a membership test.
            if(categoria!=null && categoria.length() > 0&& !categoria.equals("Sin_Clasificar")){
                ArrayList<String> arr=new ArrayList();
                arr.add(categoria);
                query.whereContainsAll("categorias",arr);
            }

            query.findInBackground(new FindCallback<ParseObject>() {

                // On success the result is copied, filtered, sorted and shown; on error the dialog
                // closes, the message is toasted and no adapter is set.
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        if (objects == null)
                            objects = new ArrayList<ParseObject>();

                        // Filtering works on a copy, so the list the callback received is left
                        // untouched.
                        List<ParseObject> copyOf = new ArrayList<ParseObject>(objects);
                        Iterator<ParseObject> iter = copyOf.iterator();

                        while (iter.hasNext()) {
                            ParseObject o = iter.next();
                            // Drops items that have desactivarMotor set but not carroCompra; an
                            // item with both flags, or with neither, stays.
                            if (!(o.getBoolean("desactivarMotor") && !o.getBoolean("carroCompra"))) {
                            } else {
                                iter.remove();
                            }
                        }

                        // Non-admins do not see items whose fechaVisible is in the future, or,
                        // when fechaVisible is unset, items whose fecha is in the future. Items
                        // with neither date stay.
                        if (!Singleton.getInstance().localAdmin) {
                            int temp = 0;
                            Log.v("tag", "vamos a eliminar");
                            // The loop walks a snapshot while removing by index from copyOf, so
                            // temp tracks the item's current position there. A removal is followed
                            // by temp-- and then the shared temp+1, leaving temp unchanged.
                            // Example: removing index 1 keeps temp at 1 for the next item, which
                            // has moved into that slot.
                            for (ParseObject o : new ArrayList<ParseObject>(copyOf)) {
                                if (o.getDate("fechaVisible") != null) {

                                    if (!o.getDate("fechaVisible").after(new Date())) {
                                    } else {
                                        copyOf.remove(temp);
                                        temp--;
                                    }


                                } else {
                                    if (o.getDate("fecha") != null)
                                        if (!o.getDate("fecha").after(new Date())) {
                                        } else {
                                            copyOf.remove(temp);
                                            temp--;
                                        }
                                }
                                temp = temp + 1;
                            }
                        }

                        progress.dismiss();

                        // An empty result still gets an empty adapter after the toast.
                        if (copyOf.size() == 0) {
                            Toast toast = Toast.makeText(ReservarActivity.this, getString(R.string.NO_PROMOS), Toast.LENGTH_SHORT);
                            toast.show();
                        }

                        promos  = copyOf;
                        Log.d("Counter", "Retrieved hacerr" + promos.size() + " categorias");
                        Collections.sort(promos, new Comparator<ParseObject>() {
                            public int compare(ParseObject o1, ParseObject o2) {
                                Date date1=o1.getDate("fechaFinal");
                                Date date2=o2.getDate("fechaFinal");
                                if(date1!=null && date2!=null){
                                    return o1.getDate("fechaFinal").compareTo(o2.getDate("fechaFinal"));
                                }else{
                                    Date da=o1.getDate("fecha");
                                    Date d=ItemDetalle.addMinutesToDate(o1.getInt("contador")/60,da);
                                    Date now=new Date();
                                    long millis1=d.getTime()-now.getTime();

                                    Date da2=o2.getDate("fecha");
                                    Date d2=ItemDetalle.addMinutesToDate(o2.getInt("contador")/60,da2);
                                    Date now2=new Date();
                                    long millis2=d2.getTime()-now2.getTime();

                                    return millis1 >= millis2 ? (millis1 == millis2 ? 0 : 1) : -1;
                                }
                            }
                        });


                        if (ReservarActivity.this == null ) {

                        } else {
                            Log.v("HEY","Just one time");
                            // Same adapter choice as on the unclassified path.
                            if (regalos != null) {
                                adapter = new AdapterPromoReservas(ReservarActivity.this, promos, false, dictSelected, regalos);
                            } else {
                                adapter = new AdapterPromoReservas(ReservarActivity.this, promos, false);
                            }

                            listView.setAdapter(adapter);

                        }

                    } else {
                        Log.d("Error", "Categorias Error: " + e.getMessage());
                        progress.dismiss();
                        Toast.makeText(ReservarActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // paraHoy picks the preference key and the button background: var1 with btnreservarmesa,
        // or var2 with the orange variant. The key is set to 5 only while it is still 0.
        if(Singleton.getInstance().paraHoy){
            SharedPreferences sharedPref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            int counter= sharedPref.getInt("var1", 0);
            if(counter==0){
                SharedPreferences.Editor editor=sharedPref.edit();
                editor.putInt("var1",5);
                editor.commit();
            }
            btn.setBackgroundResource(R.drawable.btnreservarmesa);
        }else{
            SharedPreferences sharedPref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            int counter= sharedPref.getInt("var2", 0);
            if(counter==0){
                SharedPreferences.Editor editor=sharedPref.edit();
                editor.putInt("var2",5);
                editor.commit();
            }
            btn.setBackgroundResource(R.drawable.btnreservarmesaorange);
        }

        // Button text starts from empresaDeServicios, may then be replaced by the localized
        // reservarTitle fields, and finally by reservarBtnTitle, so later steps win.
        if (((AppDelegate)getApplication()).empresaDeServicios)
            btn.setText("cita previa");
        else
            btn.setText("reservar");

        if (Singleton.getInstance().getCliente().getString("es_reservarTitle") != null &&  Singleton.getInstance().getCliente().getString("es_reservarTitle").length() > 0) {
            String lang = Locale.getDefault().getLanguage();
            // Same language lookup as for the condition text: lang_reservarTitle when it is
            // non-empty, else the fallback keys below.
            if (Singleton.getInstance().getCliente().getString(lang + "_reservarTitle") != null) {
                if (Singleton.getInstance().getCliente().getString(lang + "_reservarTitle").length() == 0) {

                    if (Singleton.getInstance().getCliente().getString("en_reservarTitle ") != null) {
                        if (Singleton.getInstance().getCliente().getString("es_reservarTitle ").length() == 0) {

                            if (Singleton.getInstance().getCliente().getString("es_reservarTitle ") != null &&  Singleton.getInstance().getCliente().getString("es_reservarTitle ").length() != 0) {

                                btn.setText(Singleton.getInstance().getCliente().getString("es_reservarTitle "));

                            }

                        } else {
                            btn.setText(Singleton.getInstance().getCliente().getString("en_reservarTitle "));
                        }
                    }

                } else {
                    btn.setText(Singleton.getInstance().getCliente().getString(lang + "_reservarTitle"));
                }
            } else {
                if (Singleton.getInstance().getCliente().getString("en_reservarTitle ") != null) {
                    if (Singleton.getInstance().getCliente().getString("es_reservarTitle ").length() == 0) {
                        if (Singleton.getInstance().getCliente().getString("es_reservarTitle ") != null &&  Singleton.getInstance().getCliente().getString("es_reservarTitle ").length() != 0) {
                            btn.setText(Singleton.getInstance().getCliente().getString("es_reservarTitle "));
                        }
                    } else {
                        btn.setText(Singleton.getInstance().getCliente().getString("en_reservarTitle "));
                    }
                }
            }
        }

        // A non-empty reservarBtnTitle overrides every text set above.
        if (Singleton.getInstance().getCliente().getString("reservarBtnTitle") != null &&  Singleton.getInstance().getCliente().getString("reservarBtnTitle").length() > 0) {
            btn.setText(Singleton.getInstance().getCliente().getString("reservarBtnTitle"));
        }

        // colorAzul changes the background only in the paraHoy case, replacing the one set
        // earlier.
        if (Singleton.getInstance().paraHoy && Singleton.getInstance().getCliente().getBoolean("colorAzul"))
            btn.setBackgroundResource(R.drawable.botonexpress02);

        // reservarBtn false hides the button; the admin swipe below also clears that flag.
        if (!Singleton.getInstance().getCliente().getBoolean("reservarBtn"))
            btn.setVisibility(View.GONE);

        // For a local admin with a logged-in user, the button also gets a swipe listener: a left
        // swipe offers to hide it, and a tap is reported through GestureListener.onSingleTapUp.
        if (ParseUser.getCurrentUser() != null && Singleton.getInstance().localAdmin) {


            btn.setOnTouchListener(new OnSwipeTouchListener(ReservarActivity.this) {
                public void onSwipeLeft() {
                    AlertDialog.Builder alertDialogBuilder;
                    alertDialogBuilder = new AlertDialog.Builder(ReservarActivity.this)
                            .setTitle(ReservarActivity.this.getString(R.string.ATENCION))
                            .setMessage(ReservarActivity.this.getString(R.string.MSG_ELIMINAR_BOTON))

                            .setPositiveButton("Ocultar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Hiding clears the title and both flags on the client object
                                    // and saves them in the background, then hides the button at
                                    // once without waiting for the save.
                                    Singleton.getInstance().getCliente().put("reservarBtnTitle","");
                                    Singleton.getInstance().getCliente().put("reservarBtn",false);
                                    Singleton.getInstance().getCliente().put("colorAzul",false);
                                    Singleton.getInstance().getCliente().saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {

                                        }
                                    });
                                    dialog.dismiss();
                                    btn.setVisibility(View.GONE);
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.show();
                }

            });

        }

    }

    /**
     * Removes items flagged nodisponible from the adapter's filtered list through its iterator,
     * which avoids a ConcurrentModificationException, then refreshes the list view.
     */
    public void reload() {
        Iterator<ParseObject> iter = adapter.filteredValues.iterator();

        while (iter.hasNext()) {
            ParseObject o = iter.next();

            if (o.getBoolean("nodisponible")) {
                iter.remove();
                Log.v("Multicheckin","Removed");
            }

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the cart screen; the cart item's action view, wired in onCreateOptionsMenu, opens the
     * same screen.
     */
    public void irCarro(MenuItem m) {
        Intent newIntent = new Intent(this, Carro1Activity.class);
        startActivity(newIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reservar, menu);
        // Kept for hideOption, showOption, the cart animation and onResume; before this runs the
        // field is null.
        this.menu = menu;

        // The cart item uses a custom action view, so its click is wired on that view directly.
        this.menu.findItem(R.id.action_carro).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent newIntent = new Intent(ReservarActivity.this, Carro1Activity.class);
                startActivity(newIntent);

            }
        });

        // Cart item visibility follows Singleton's carroCompra flag.
        if (Singleton.getInstance().carroCompra) {
            showOption(R.id.action_carro);
        } else {
            hideOption(R.id.action_carro);
        }

        if (this.menu != null)
            CartMenuModel.updateMenuItem(this.menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Clears the Singleton back-references so they no longer point at this destroyed activity.
        super.onDestroy();

        Singleton.getInstance().previousActivity = null;
        Singleton.getInstance().reservarActivity = null;
    }

    /**
     * Turns raw touches into tap and horizontal swipe callbacks through a GestureDetector; users
     * of this class override onSwipeLeft or onSwipeRight, which do nothing by default.
     */
    public class OnSwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context ctx){
            gestureDetector = new GestureDetector(ctx, new GestureListener());
        }

        /**
         * Returns the detector's result. Because onDown returns true, the touch sequence is
         * consumed from the first event, so a tap is reported through onSingleTapUp instead of the
         * view's click listener.
         */
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Both thresholds are raw values, pixels for distance and pixels per second for
             * velocity, not dp.
             */
            private static final int SWIPE_DISTANCE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap opens the same screens as the click listener, but sends the regalo extra
                // instead of disableNotif and leaves objToReservar as it is.
                Log.v("test", "Vamos a hoy!");

                if (((AppDelegate) getApplication()).profesionales) {
                    Intent intent = new Intent(ReservarActivity.this, ProfesionalesListView.class);
                    intent.putExtra("regalo", regalo);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ReservarActivity.this, SolicitarReservaActivity.class);
                    Singleton.getInstance().previousActivity = ReservarActivity.this;
                    intent.putExtra("regalo", regalo);
                    startActivity(intent);
                }

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts as a swipe only when it is mostly horizontal, longer than 100px
                // and faster than 100px/s. For example, dx -150, dy 20 and velocityX -400 calls
                // onSwipeLeft, while dx 80 is ignored.
                boolean result = false;
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceX > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    result = true;
                }

                return result;
            }
        }

        public void onSwipeRight() {
        }

        public void onSwipeLeft() {
        }
    }

    @Override
    public void onResume() {
        // Refreshes the cart menu item on every return to this screen once the menu exists; before
        // onCreateOptionsMenu has run, the field is null and the call is skipped.
        super.onResume();
        Log.v("OnResume", "On Resume");
        if (this.menu != null)
            CartMenuModel.updateMenuItem(this.menu);
    }

}
