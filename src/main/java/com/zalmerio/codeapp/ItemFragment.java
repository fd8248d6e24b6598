/*
 * Shows a list of promotions in a ListView with a search box, and opens a link or a detail screen
 * when a row is tapped. LastMinuteActivity sets categoria, disableNotif, articuloOnline and
 * categoriaSelected before the fragment is attached; onCreateView then builds the views and
 * onActivityCreated calls reload. reload either sorts the in-memory Singleton list for the
 * Sin_Clasificar category or runs a Parse query in the background, and in both cases installs a
 * fresh ItemAdapter and reapplies the search text. A row tap can start a detail activity through
 * the host activity with request code 333 or 334, and the host's onActivityResult calls reload
 * again to refresh the list.
 */
package com.zalmerio.codeapp;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements OnItemClickListener itself; onCreateView registers it on the list.
 */
public class ItemFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Category name from the host intent; "Sin_Clasificar" switches reload to the local Singleton
     * list, and any other non-empty value restricts the query's categorias array.
     */
    String categoria;
    String categoriaSelected;
    List<ParseObject> promos;
    ListView listView;
    boolean cleantheme;
    boolean disableNotif;
    ItemAdapter adapter;
    /**
     * Both maps are assigned only in the multicheckin branch of reload; while either is null the
     * adapter is built without gift data and onItemClick records nothing.
     */
    HashMap dictSelected;
    HashMap regalos;
    /**
     * Set from the "tienda" intent extra; limits the query to store items.
     */
    boolean articuloOnline;
    EditText editText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_item_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.listViewItem);
        listView.setOnItemClickListener(this);
        editText = (EditText) rootView.findViewById(R.id.editText77);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("Text [" + s + "]");
                // Each keystroke refilters whichever adapter reload installed last. Before the first
                // one, reload applies the typed text when it installs it.
                if (adapter != null) adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (Singleton.getInstance().getCliente().getBoolean("cat_dark")) {
            ImageView fondo = (ImageView) rootView.findViewById(R.id.imageView204);
        }

        ImageView fondoAtras = (ImageView) rootView.findViewById(R.id.imageView204);
        fondoAtras.setImageResource(R.drawable.bggraymotorreservas4);

        return rootView;
    }

    /**
     * Refreshes the list. requestCode and resultCode come from the finished detail activity, or
     * are 0 and 0 on first load; resultCode 1 shows a success toast chosen by code, 333 for a
     * promotion and 334 for a clean theme item.
     */
    public void reload(final int requestCode, final int resultCode) {

        if (resultCode == 1) {
            String mensaje = "";
            if (requestCode == 333) mensaje = getString(R.string.EXITO_PROMOCION);
            else if (requestCode == 334) mensaje = getString(R.string.EXITO_CLEANTHEME);
            Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
        }

        // With multicheckin on, gift promos are indexed in regalos by the objectId of their
        // pointer when they have one, otherwise by their own objectId, each entry holding max and
        // the promo itself; onItemClick looks rows up in it by their objectId.
        if (((AppDelegate) getActivity().getApplication()).conMulticheckin) {
            dictSelected = Singleton.getInstance().dictSelected;
            regalos = new HashMap<>();

            Log.v("arrpromos", "arr: " + Singleton.getInstance().arrPromosRegalo);

            // A null gift list leaves regalos empty but not null, so the gift-aware adapter is
            // still used when dictSelected exists.
            if (Singleton.getInstance().arrPromosRegalo != null) {

                for (ParseObject objPromo : Singleton.getInstance().arrPromosRegalo) {
                    if (objPromo.getParseObject("pointer") == null) {
                        HashMap dict = new HashMap();
                        dict.put("max", objPromo.get("max"));
                        dict.put("object", objPromo);
                        regalos.put(objPromo.getObjectId(), dict);
                    } else {
                        HashMap dict = new HashMap();
                        dict.put("max", objPromo.get("max"));
                        dict.put("object", objPromo);
                        regalos.put(objPromo.getParseObject("pointer").getObjectId(), dict);
                    }

                    Log.v("regalos", "added");
                }
            }

            Log.v("regalos", "regalos:: " + regalos);
        }

        AppDelegate app = (AppDelegate) getActivity().getApplication();
        if (categoria != null && categoria.equals("Sin_Clasificar")) {
            // promos is the Singleton list itself, not a copy, so the sort below reorders the
            // shared list in place.
            promos = Singleton.getInstance().sinClasificar;

            // When both items have fechaFinal, the earlier fechaFinal comes first. Otherwise the
            // items are ordered by remaining time, fechaFinal (or, without one, fecha plus
            // contador/60 minutes) minus now, so both ways measure the same end.
            // Integer division drops the remainder, so contador 90 adds 1 minute.
            Collections.sort(promos, new Comparator<ParseObject>() {
                public int compare(ParseObject obj1, ParseObject obj2) {
                    int flag = -1;
                    if (obj1.getDate("fechaFinal") != null && obj2.getDate("fechaFinal") != null) {
                        return obj1.getDate("fechaFinal").compareTo(obj2.getDate("fechaFinal"));
                    } else {

                        Date fecha = obj1.getDate("fecha");
                        Date valueFinal = (obj1.getDate("fechaFinal") != null) ? obj1.getDate("fechaFinal") : ItemDetalle.addMinutesToDate(obj1.getInt("contador") / 60, fecha);

                        Date currentDate = new Date();

                        long diff = valueFinal.getTime() - currentDate.getTime();

                        Date fecha2 = obj2.getDate("fecha");
                        Date valueFinal2 = (obj2.getDate("fechaFinal") != null) ? obj2.getDate("fechaFinal") : ItemDetalle.addMinutesToDate(obj2.getInt("contador") / 60, fecha2);

                        long diff2 = valueFinal2.getTime() - currentDate.getTime();

                        if (diff < diff2) {
                            flag = -1;
                        } else if (diff == diff2) {
                            flag = 0;
                        } else {
                            flag = 1;
                        }
                        return flag;
                    }
                }
            });

            // The fragment may no longer be attached to an activity, in which case no adapter is
            // built.
            if (getActivity() != null) {
                if (regalos != null && dictSelected != null) {
                    adapter = new ItemAdapter(getActivity(), promos, cleantheme, articuloOnline, dictSelected, regalos);
                    listView.setAdapter(adapter);
                } else {
                    adapter = new ItemAdapter(getActivity(), promos, cleantheme, articuloOnline);
                    listView.setAdapter(adapter);
                }

                // A new adapter starts unfiltered, so text already in the search box is applied
                // again.
                if (editText.getText().toString() != null && editText.getText().toString().length() > 0) {
                    adapter.getFilter().filter(editText.getText().toString());
                }
            }
        } else
        {
        // The class name carries the client's orden on multipuesto apps, so orden 3 queries
        // Lastminute3, while orden 0 or no multipuesto queries Lastminute.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(

                (app.multipuesto && Singleton.getInstance().getCliente().getInt("orden") > 0) ? "Lastminute" + Singleton.getInstance().getCliente().getInt("orden") : "Lastminute"
        );


        if (categoria != null && categoria.length() > 0 && !categoria.equals("Sin_Clasificar")) {

            ArrayList<String> arrCategoria = new ArrayList<String>();
            arrCategoria.add(categoria);
            // whereContainsAll with a one-element list requires the item's categorias array to
            // contain this category.
            query.whereContainsAll("categorias", arrCategoria);
        }

            if (cleantheme) {
                // Visitors and users without localAdmin see only clean theme items with contador
                // above 1 that are not marked ocultarpromo; local admins also see the rest.
                if (ParseUser.getCurrentUser() == null || !Singleton.getInstance().localAdmin) {
                    query.whereGreaterThan("contador", 1);
                    query.whereNotEqualTo("ocultarpromo", true);
                }

                query.whereEqualTo("cleantheme", true);
            } else {

                // Outside clean theme, the same visitors see only items whose fechaFinal is still
                // in the future and whose ocultarpromo is false.
                if (ParseUser.getCurrentUser() == null || !Singleton.getInstance().localAdmin) {
                    query.whereGreaterThan("fechaFinal", Calendar.getInstance().getTime());
                    query.whereEqualTo("ocultarpromo", false);
                }

                query.whereNotEqualTo("cleantheme", true);
            }
            // articuloOnline splits store items from promotions; ocultarTienda hides a store item
            // from everyone but local admins.
            if (articuloOnline) {
                query.whereEqualTo("articuloOnline", true);
                if (!Singleton.getInstance().localAdmin) query.whereNotEqualTo("ocultarTienda", true);
            } else {
                query.whereNotEqualTo("articuloOnline", true);
            }

            if ("codeapp015".equals("cell")) {
                if (ParseUser.getCurrentUser() == null || ParseUser.getCurrentUser().getBoolean("admin") != true) {

                    if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getBoolean("usuario") == true) query.whereEqualTo("usuarios", true);
                    if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getBoolean("empresa") == true) query.whereEqualTo("empresas", true);
                    if (ParseUser.getCurrentUser() == null) query.whereEqualTo("usuarios", true);

                }
            }

// The callback runs after the query completes, by which time the fragment may have been detached,
// hence the getActivity checks inside.
query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(final List<ParseObject> promo_objects, ParseException e) {

                Log.v("QUERY FIND", "No of objects: " + (promo_objects == null ? 0 : promo_objects.size()));

                if (e == null) {
                    // we found objects!

                    List<ParseObject> promo_objectsMutable = (promo_objects == null) ? new ArrayList<ParseObject>() : promo_objects;
                    // A null result has already become an empty list; copying it into a new
                    // ArrayList lets the iterator below remove items from a list this code owns.
                    List<ParseObject> promo_objectsFinal = new ArrayList<ParseObject>(promo_objectsMutable);

                    // Non-admins don't see promos that are not yet visible or not yet started
                    if (!Singleton.getInstance().localAdmin) {
                        Log.v("tag", "vamos a eliminar");
                        Iterator<ParseObject> iter = promo_objectsFinal.iterator();

                        while (iter.hasNext()) {

                            ParseObject obj = iter.next();
                            // elim stops a second iter.remove on the same element, which Iterator
                            // forbids after one remove per next; an item is dropped when
                            // fechaVisible, or else fecha, lies in the future.
                            boolean elim = false;

                            if(obj.getDate("fechaVisible") != null && obj.getDate("fechaVisible").after(new Date())) {
                                iter.remove();
                                elim = true;
                            }
                            if (!elim) {
                                if(obj.getDate("fecha") != null && obj.getDate("fecha").after(new Date())) {
                                    iter.remove();
                                }
                            }
                        }

                    }

                    // An empty result still gets an adapter below, so the list is cleared as well
                    // as the toast shown.
                    if (promo_objectsFinal.size() == 0 && getActivity() != null) {
                        if (!cleantheme) Toast.makeText(getActivity(), getString(R.string.NO_PROMOS), Toast.LENGTH_SHORT).show();
                        else Toast.makeText(getActivity(), getString(R.string.MSG_CLEAN_THEME_NO_NOTIFICACION), Toast.LENGTH_SHORT).show();

                    }

                    // promos and promo_objectsFinal name the same list, so sorting promos also
                    // orders the list handed to the adapter.
                    promos = promo_objectsFinal;

                    Log.d("Counter", "Retrieved " + promo_objectsFinal.size() + " categorias");
                    Collections.sort(promos, new Comparator<ParseObject>() {
                        public int compare(ParseObject obj1, ParseObject obj2) {
                            int flag = 0;

                            // Clean theme items are ordered by end time, fecha plus contador/60
                            // minutes, latest first: with both at fecha 10:00, contador 1200 ends
                            // 10:20 and contador 600 ends 10:10, so the 1200 item comes first.
                            if (cleantheme) {
                                flag = 0;

                                Date fecha = obj1.getDate("fecha");
                                Date valueFinal = ItemDetalle.addMinutesToDate(obj1.getInt("contador") / 60, fecha);

                                Date currentDate = new Date();

                                long diff = valueFinal.getTime() - currentDate.getTime();

                                Date fecha2 = obj2.getDate("fecha");
                                Date valueFinal2 = ItemDetalle.addMinutesToDate(obj2.getInt("contador") / 60, fecha2);

                                long diff2 = valueFinal2.getTime() - currentDate.getTime();

                                if (diff < diff2) {
                                    flag = 1;
                                } else if (diff > diff2) {
                                    flag = -1;
                                }

                                Log.v("Value", "Comparison value: " + flag);


                                return flag;
                            } else {

                                // Other items use the same order as the Sin_Clasificar sort in
                                // reload, earliest end first.
                                if (obj1.getDate("fechaFinal") != null && obj2.getDate("fechaFinal") != null) {
                                    return obj1.getDate("fechaFinal").compareTo(obj2.getDate("fechaFinal"));
                                } else {
                                    flag = 0;

                                    Date fecha = obj1.getDate("fecha");
                                    Date valueFinal = (obj1.getDate("fechaFinal") != null) ? obj1.getDate("fechaFinal") : ItemDetalle.addMinutesToDate(obj1.getInt("contador") / 60, fecha);

                                    Date currentDate = new Date();

                                    long diff = valueFinal.getTime() - currentDate.getTime();

                                    Date fecha2 = obj2.getDate("fecha");
                                    Date valueFinal2 = (obj2.getDate("fechaFinal") != null) ? obj2.getDate("fechaFinal") : ItemDetalle.addMinutesToDate(obj2.getInt("contador") / 60, fecha2);

                                    long diff2 = valueFinal2.getTime() - currentDate.getTime();

                                    if (diff < diff2) {
                                        flag = -1;
                                    } else if (diff == diff2) {
                                        flag = 0;
                                    } else {
                                        flag = 1;
                                    }

                                }
                                return flag;
                            }
                        }
                    });

                    if (getActivity() != null) {
                        // The gift-aware adapter is chosen only when both gift maps exist, which
                        // needs a multicheckin pass in reload and a non-null Singleton
                        // dictSelected.
                        if (regalos != null && dictSelected != null) {
                            Log.v("tag", "El buen adapter");
                            adapter = new ItemAdapter(getActivity(), promo_objectsFinal, cleantheme, articuloOnline, dictSelected, regalos);
                            listView.setAdapter(adapter);
                        } else {
                            Log.v("tag", "El mal adapter");
                            adapter = new ItemAdapter(getActivity(), promo_objectsFinal, cleantheme, articuloOnline);
                            listView.setAdapter(adapter);
                        }

                        if (editText.getText().toString() != null && editText.getText().toString().length() > 0) {
                            adapter.getFilter().filter(editText.getText().toString());
                        }
                    }

                } else {
                    // On error the list keeps whatever adapter it had before.
                    Log.d("Error", "Categorias Error: " + e.getMessage());
                }
            }
        });

    }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so listView and editText exist; the 0 codes skip the success
        // toast.
        reload(0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent;

        ParseObject object = adapter.getItem(position);

        // Direct-link items open a browser instead of the detail screen, except for local admins,
        // who get the detail screen.
        if (object.getBoolean("linkDirecto") && !Singleton.getInstance().localAdmin) {


            String linkString = (object.getString("link") != null && !object.getString("link").equals("http://") && !object.getString("link").equals("")) ? object.getString("link") : Singleton.getInstance().link;

            if (!linkString.startsWith("https://") && !linkString.startsWith("http://")){
                linkString = "http://" + linkString;

            }

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkString));

                startActivity(i);



        }
        else {
            Log.v("LASTMINUTE","Abrir detalle");
            // Items with atributos open the store detail screen; all others open ItemDetalle.
            intent = (object.get("atributos") != null) ? new Intent(getActivity(), DetalleTiendaActivity.class) : new Intent(getActivity(), ItemDetalle.class);
            if (object.get("regalo") != null) Log.v("OnClick", "regalo ON");
            else Log.v("OnClick", "regalo OFF");

            // A gift tied to a parent (parentObjectId) that has an entry in dictSelected is recorded
            // there under the parent's id. The parent's entry is copied and the item is added to
            // its "actual" map.
            if (regalos != null && regalos.get(object.getObjectId()) != null && ((ParseObject) ((HashMap) regalos.get(object.getObjectId())).get("object")).getString("parentObjectId") != null
                    && dictSelected != null && dictSelected.get(((ParseObject) ((HashMap) regalos.get(object.getObjectId())).get("object")).getString("parentObjectId")) != null) {
                HashMap dict = new HashMap();
                Log.v("MAXACTUAL", "dictSelected: " + dictSelected);
                HashMap map = (HashMap) dictSelected.get(((ParseObject) ((HashMap) regalos.get(object.getObjectId())).get("object")).getString("parentObjectId"));
                Log.v("MAXACTUAL", "MAP: " + map);
                // putAll copies references, so actualDict is the same map held in the parent's old
                // entry and the add below changes that entry too.
                if (map != null) dict.putAll(map);
                HashMap actualDict = (HashMap) dict.get("actual");
                int max = (Integer) dict.get("max");
                if (actualDict == null) actualDict = new HashMap();
                // Additions are accepted while the map holds at most max entries, so with max 2 an
                // item is added at sizes 0, 1 and 2; an item already present only replaces itself.
                if (actualDict.size() <= max) {
                    actualDict.put(object.getObjectId(), object);
                    dict.put("actual", actualDict);
                }
                dictSelected.put(((ParseObject) ((HashMap) regalos.get(object.getObjectId())).get("object")).getString("parentObjectId"), dict);
            }
            // The tapped object reaches the detail screen through the Singleton, not through the
            // intent.
            Singleton.getInstance().objDetalle = object;
            intent.putExtra("cleantheme", cleantheme);
            intent.putExtra("disableNotif", disableNotif);
            intent.putExtra("articuloOnline", articuloOnline);

            // The codes must match those LastMinuteActivity.onActivityResult handles for reload to
            // run.
            int requestCode = (cleantheme) ? 334 : 333;

            if (categoria != null && categoria.equals("Sin_Clasificar")) intent.putExtra("sinClasificar", true);
            // Started from the activity, so the result arrives at the activity's onActivityResult
            // rather than this fragment's.
            getActivity().startActivityForResult(intent, requestCode);
        }
    }
}
