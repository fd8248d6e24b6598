/*
 * Shows the categories of one level, read from a Parse class, and sends taps to a deeper list, a
 * booking screen or an offers screen. Each load runs two background queries: one fetches the
 * categories, and in booking mode drops leaves that have no bookable offers; the other fetches the
 * offers that count as unclassified at this level. A shared loaded flag makes whichever callback
 * finishes second build the AdapterCategorias and dismiss the progress dialog opened in
 * onActivityCreated. The flags reservar, tienda, loadSubcategories and isConfiguring shape both
 * queries and what a tap does. Superadmins can also long-press a category to edit it and swipe it
 * to delete it.
 */
package com.zalmerio.codeapp;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentCategorias extends Fragment implements AdapterView.OnItemClickListener {

    DynamicListView listView;
    /**
     * Categories of the current level in display order; a list position below its size is the same
     * index here, and the position equal to its size is the unclassified row.
     */
    ArrayList<ParseObject> categorias;
    /**
     * Offers that belong to no deeper category at this level; its size is handed to the adapter as
     * the unclassified count.
     */
    ArrayList<ParseObject> sinClasificarArr;
    /**
     * True when the list shows the children of one parent category, whose id is in categoria and
     * whose children are listed in subIds.
     */
    boolean loadSubcategories = false;
    /**
     * When false, onCreateView clears the padding of the root layout.
     */
    boolean paddingTop = true;
    AdapterCategorias adapterCategorias;
    /**
     * When true, the ids in Singleton's categoriasSeleccionadas are marked in seleccionadas once
     * the adapter exists.
     */
    boolean editing = false;
    /**
     * Object id of the parent category in a subcategory list; it narrows the unclassified offers
     * and is used to unlink a deleted child from its parent.
     */
    String categoria;
    boolean reservar = false;
    boolean regalo = false;
    boolean disableNotif = false;
    ArrayList<String> subIds;
    boolean tienda = false;
    /**
     * Join flag for the two queries in loadFragment: the first callback to finish sets it, and the
     * second sees it set and builds the list.
     */
    boolean loaded = false;
    /**
     * In configuring mode the list shows every category without children, and a tap toggles its
     * selection instead of opening a screen.
     */
    boolean isConfiguring;
    /**
     * Set only when, outside configuring mode, at least one unclassified offer was found.
     */
    boolean sinClasificar;
    /**
     * Selected category ids, each mapped to itself; the adapter is given this map, so a change
     * here shows after notifyDataSetChanged.
     */
    HashMap<String,String> seleccionadas;
    ProgressDialog progress;
    HashMap categoriasSelected;


    /**
     * Returning true lets the pending draw go ahead; the listener only logs.
     */
    final ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            Log.v("CHANGED happened", "Buuuueni");
            return true;
        }
    };


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog stays up until categoriesLoaded or the offers callback builds the list.
        progress = new ProgressDialog(getActivity());
        progress.setTitle(getString(R.string.ATENCION));
        progress.setMessage(getString(R.string.CARGANDO));
        progress.show();


    }

    @Override
    public void onResume() {
        super.onResume();


        // Both queries run again on every resume, so the list is rebuilt after returning from any
        // screen this fragment opens.
        loadFragment();

    }

    public void loadFragment() {

        // Reset so that the two callbacks below join again: each one either marks loaded or, if
        // the other already did, builds the list.
        loaded = false;

        if (Singleton.getInstance().superadmin) {
            // For superadmins a long-press edits the category: it is handed over through Singleton
            // before AddCategoriaActivity starts.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.v("hey", "long press");

                    Intent intent = new Intent(getActivity(), AddCategoriaActivity.class);
                    Singleton.getInstance().categoriaToEdit = categorias.get(position);
                    startActivity(intent);
                    return true;
                }
            });
        }
        // A fresh map on each load, so loadPreviousCategs toggles starting from empty.
        seleccionadas = new HashMap<>();

        sinClasificarArr = new ArrayList<>();
        AppDelegate objetoApp = ((AppDelegate)getActivity().getApplication());
        // With multipuesto on and a client orden above zero, the number is added to the class
        // name: orden 3 reads Categoria3, and orden 0 reads plain Categoria.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(objetoApp.multipuesto && Singleton.getInstance().getCliente().getInt("orden")>0?"Categoria"+Singleton.getInstance().getCliente().getInt("orden"):"Categoria");

        // Normal browsing filters by level; configuring lists every category with no subcategorias
        // field, at any level.
        if (!isConfiguring) {
            query.whereEqualTo("isSubcategory", loadSubcategories);
            if (loadSubcategories) {
                // subIds holds the child ids passed in from the parent's tap, so only those
                // children are fetched.
                query.whereContainedIn("objectId", subIds);
            }
        }
        else {
            query.whereDoesNotExist("subcategorias");
        }

        query.addAscendingOrder("orden");

        // Top-level lists show either shop or non-shop categories; subcategory lists skip this
        // filter.
        if (!loadSubcategories) {
            query.whereEqualTo("tienda",tienda);
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> subcat, ParseException e) {
                if (subcat != null) {
                Log.v("subc", "count!!: " + subcat.size());
                }
                else {
                    Log.v("subc", "count!!: 0");

                }

                if (Singleton.getInstance().objToEditCat==null){
                    categoriasSelected = new HashMap();
                }
                List<ParseObject> encontradas = subcat;
                // A failed query gives null, which is treated as no categories so that the join
                // below still completes.
                if (encontradas == null) {
                    encontradas = new ArrayList<>();
                }

                categorias = new ArrayList<>(encontradas);

                // When booking, drop leaf categories that have no bookable offers
                if (reservar) {


                    Iterator itB = categorias.iterator();

                    while (itB.hasNext()) {

                        ParseObject dato = (ParseObject) itB.next();
                        // Only leaves are checked; a category with children stays even if no offer
                        // names it directly.
                        if (dato.get("subcategorias")==null ||dato.getList("subcategorias").size()==0) {

                            // If the fragment is detached, the loop stops and the remaining
                            // categories stay unchecked.
                            if (getActivity()==null)
                            {
                                break;
                            }

                            AppDelegate appDelegate = ((AppDelegate)getActivity().getApplication());
                            ParseQuery<ParseObject> query = ParseQuery.getQuery(appDelegate.multipuesto && Singleton.getInstance().getCliente().getInt("orden")>0?"Lastminute"+Singleton.getInstance().getCliente().getInt("orden"):"Lastminute");
                            ArrayList<String> includeObjects = new ArrayList<>();
                            includeObjects.add(dato.getObjectId());

                            query.whereEqualTo("ocultarpromo", false);
                            query.whereGreaterThan("reservas", 0);

                            if (ParseUser.getCurrentUser()==null || !ParseUser.getCurrentUser().getBoolean("admin")) {
                                Log.v("hey", "not an admin");
                                // Non-admins count only offers whose end date is still in the
                                // future.
                                query.whereGreaterThan("fechaFinal", Calendar.getInstance().getTime());

                            }
                            query.whereNotEqualTo("cleantheme", true);

                            query.whereNotEqualTo("articuloOnline", true);



                            query.whereContainsAll("categorias", includeObjects);


                            int i=0;
                            try {
                                // This is a blocking find, run once for each leaf, and
                                // categoriesLoaded is not reached until every leaf has been
                                // checked.
                                List<ParseObject> objects = query.find();

                                // The count starts at all matching offers and drops each offer
                                // that has the booking engine off and is not a cart item. Example:
                                // 3 offers, 2 of them with desactivarMotor true and carroCompra
                                // false, give 1, so the category stays; if all 3 were like that,
                                // the count would be 0.
                                i = objects.size();
                                Log.v("Checking", "Checking: " + i);
                                for (ParseObject objetoCheck : objects) {

                                    if (!objetoCheck.getBoolean("carroCompra") && objetoCheck.getBoolean("desactivarMotor")) {
                                        Log.v("Remove", "REmove object");
                                        i--;
                                    }



                                }

                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }

                            // A query error leaves i at 0, so the category is removed then as
                            // well.
                            if (i == 0) {
                                Log.v("Enga","Removin");
                                itB.remove();

                            }
                        }
                    }
                }

                // Called after the pruning, so the list the join uses is already filtered.
                categoriesLoaded();
            }
        });


        // The second query finds the offers that count as unclassified at this level; they fill
        // the extra row after the categories.
        String lm = "Lastminute";

        AppDelegate appDelegate = ((AppDelegate)getActivity().getApplication());

        ParseQuery<ParseObject> queryB = ParseQuery.getQuery(appDelegate.multipuesto && Singleton.getInstance().getCliente().getInt("orden")>0?lm+Singleton.getInstance().getCliente().getInt("orden"):lm);
        // In booking mode these filters follow the per-category check above, except that offers
        // with desactivarMotor set are excluded outright.
        if (reservar) {
            queryB.whereEqualTo("ocultarpromo", false);
            queryB.whereGreaterThan("reservas", 0);
            queryB.whereNotEqualTo("desactivarMotor",true);
            if (ParseUser.getCurrentUser()==null || !ParseUser.getCurrentUser().getBoolean("admin")) {
                queryB.whereGreaterThan("fechaFinal", Calendar.getInstance().getTime());

            }
        }

        // A shop list counts only online articles; other lists exclude them.
        if (tienda) {
            queryB.whereEqualTo("articuloOnline", tienda);
        }
        else {
            queryB.whereNotEqualTo("articuloOnline", true);

        }

        queryB.whereNotEqualTo("cleantheme",true);





        if (!loadSubcategories) { //Main categories: offers without any category
            queryB.whereDoesNotExist("categorias");
        } else { //In case it is subcategory, then get all objects from this selected category. Only adding category ID, ignoring subcategories within
            ArrayList<String> includeObjects = new ArrayList<>();
            includeObjects.add(categoria);


            queryB.whereContainedIn("categorias", includeObjects);
        }
        // Cleared so that a count from an earlier load cannot carry into this one.
        sinClasificar = false;



        queryB.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                sinClasificar = false;
                if (objects != null && objects.size() > 0) {

                    List<ParseObject> arraySinClasificar = new ArrayList<ParseObject>(objects);
                    // In a subcategory list, only offers whose categorias is exactly the parent id
                    // stay. Example: with parent P, an offer in [P] stays and one in [P, C] is
                    // dropped.
                    if (categoria != null && categoria.length() > 0 && loadSubcategories) {

                        for (ParseObject object : objects) {

                            List<String> categorias = object.getList("categorias");

                            if (!(categorias!=null && categorias.size() == 1 && categorias.get(0).equals(categoria))) {

                                arraySinClasificar.remove(object);

                            }
                        }

                    }
                    sinClasificarArr = new ArrayList<>(arraySinClasificar);

                    // Configuring mode never turns on the unclassified row; otherwise the offers
                    // are also shared through Singleton with the screens opened from this list.
                    if (!isConfiguring && sinClasificarArr.size() > 0) {
                        sinClasificar = true;
                        Log.v("hey", "sin clasificar: "+sinClasificarArr);

                        Singleton.getInstance().sinClasificar = sinClasificarArr;
                    }
                }

                // If the categories callback has already run, this one builds the list; otherwise
                // it only marks loaded.
                if (loaded) {

                    if (categorias != null && getActivity() != null) {
                        adapterCategorias = new AdapterCategorias(categorias, getActivity().getApplicationContext(),sinClasificar ? sinClasificarArr.size() : 0, seleccionadas);

                    }
                    // Here the selection marks are applied before setAdapter and in
                    // categoriesLoaded after it; both leave the same map.
                    loadPreviousCategs();

                    listView.setAdapter(adapterCategorias);

                    // The timer dismisses the progress dialog shown in onActivityCreated, then
                    // cancels itself.
                    final Timer timer = new Timer();

                    // The task runs at once on the timer's thread, and cancelling inside it makes
                    // it fire a single time despite the one-second period.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            timer.cancel();

                        }
                    }, 0, 1000);

                } else {

                    loaded = true;
                }

            }});



    }

    /**
     * Join point for the categories query: it builds the adapter and the list only when the offers
     * callback has already run, and otherwise marks loaded for that callback.
     */
    public void categoriesLoaded() {

        // Guards against a null map or list in case this runs before loadFragment has set them.
        if (seleccionadas==null) {
            seleccionadas = new HashMap<>();
        }

        if (sinClasificarArr==null) {
            sinClasificarArr = new ArrayList<>();
        }


        if (loaded) {
            if (getActivity()!=null) {
                // The unclassified count is passed only when sinClasificar is set, and 0
                // otherwise.
                adapterCategorias = new AdapterCategorias(categorias, getActivity().getApplicationContext(),sinClasificar ? sinClasificarArr.size() : 0, seleccionadas);

                listView.setAdapter(adapterCategorias);
                loadPreviousCategs();
                final Timer timer = new Timer();

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        timer.cancel();

                    }
                }, 0, 1000);

            }

        } else {
            loaded = true;


        }

    }

    /**
     * Toggles rather than sets: an id already in seleccionadas is removed. Starting from the empty
     * map of loadFragment, ids [A, B] end up selected, while an id listed twice ends up
     * unselected.
     */
    public void loadPreviousCategs() {

        if (editing) {

            if (adapterCategorias != null) {

                for (String categoria : Singleton.getInstance().categoriasSeleccionadas) {

                    if (seleccionadas.get(categoria)!=null) {
                        seleccionadas.remove(categoria);
                    }
                    else {
                        seleccionadas.put(categoria,categoria);
                    }
                }

                adapterCategorias.notifyDataSetChanged();
            }
        }

    }



    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Builds the list view once; the data arrives later, through loadFragment on resume.
        View v = inflater.inflate(R.layout.fragment_categorias, container, false);
        if (!paddingTop) {
            RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.relFragmentCat);
            layout.setPadding(0,0,0,0);
        }

        listView = (DynamicListView)v.findViewById(R.id.dynamicList);

        listView.setDivider(null);

        // The background image follows the client's cat_dark flag.
        if (Singleton.getInstance().getCliente().getBoolean("cat_dark")) {
            listView.setBackgroundResource(R.drawable.bggraymotorreservasx);
        }
        else
        {
            listView.setBackgroundResource(R.drawable.bggraymotorreservas4);


        }


        // The fragment is its own click listener; see onItemClick.
        listView.setOnItemClickListener(this);

        if (Singleton.getInstance().superadmin) {
            // Swipe-to-dismiss is turned on only for superadmins; a swipe removes nothing by
            // itself, only the dialogs below do.
            listView.enableSwipeToDismiss(
                    new OnDismissCallback() {
                        @Override
                        public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
                            // Each swiped position gets its own confirmation dialog. The
                            // unclassified row past the categories is no category and is skipped.
                            for (final int position : reverseSortedPositions) {
                                if (position == categorias.size()) continue;
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getActivity().getString(R.string.ATENCION))
                                        .setMessage("Va a eliminar la categoría, ¿está seguro?")

                                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })

                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Read when the user confirms, using the position
                                                // captured when the row was swiped.
                                                final ParseObject cate = categorias.get(position);

                                                // A category with children cannot be deleted; a
                                                // refusal dialog appears and nothing changes.
                                                if (cate.getList("subcategorias") != null && cate.getList("subcategorias").size() > 0) {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle(getActivity().getString(R.string.ATENCION))
                                                            .setMessage("No es posible eliminar la categoría porque contiene subcategorías")
                                                            .create().show();


                                                } else {

                                                    AppDelegate appDelegate = ((AppDelegate)getActivity().getApplication());
                                                    ParseQuery<ParseObject> query = ParseQuery.getQuery(appDelegate.multipuesto && Singleton.getInstance().getCliente().getInt("orden")>0?"Lastminute"+Singleton.getInstance().getCliente().getInt("orden"):"Lastminute");

                                                    ArrayList<String> includeObjects = new ArrayList<>();
                                                    includeObjects.add(cate.getObjectId());
                                                    // Counts every offer linked to the category, without
                                                    // the date or visibility filters used when listing.
                                                    query.whereContainsAll("categorias", includeObjects);

                                                    query.countInBackground(new CountCallback() {
                                                        @Override
                                                        public void done(int i, ParseException e) {
                                                            if (i == 0) {

                                                                // The category is deleted only when the count is 0.
                                                                cate.deleteInBackground();

                                                                // In a subcategory list, categoria is the parent's
                                                                // id: the parent is fetched from the same class, and
                                                                // this child's id is dropped from its subcategorias.
                                                                if (categoria != null) {

                                                                    final ParseObject object = ParseObject.create(cate.getClassName());
                                                                    object.setObjectId(categoria);

                                                                    object.fetchInBackground(new GetCallback<ParseObject>() {
                                                                        public void done(ParseObject object, ParseException e) {
                                                                            if (e != null || object.getList("subcategorias") == null) {
                                                                                return;
                                                                            }

                                                                            List<String> subcategorias = object.getList("subcategorias");

                                                                            ArrayList<String> newSubcategorias = new ArrayList<>(subcategorias);
                                                                            newSubcategorias.remove(cate.getObjectId());

                                                                            // An emptied list removes the field altogether, so
                                                                            // the parent becomes a leaf again and matches the
                                                                            // whereDoesNotExist filter used when configuring.
                                                                            if (newSubcategorias.size() == 0) {
                                                                                object.remove("subcategorias");

                                                                            } else {
                                                                                object.put("subcategorias", newSubcategorias);
                                                                            }
                                                                            object.saveInBackground();

                                                                        }
                                                                    });
                                                                }
                                                                // The row leaves the local list at once, without
                                                                // waiting for the delete in the background.
                                                                categorias.remove(position);
                                                                adapterCategorias.notifyDataSetChanged();
                                                            } else {


                                                                new AlertDialog.Builder(getActivity())
                                                                        .setTitle(getActivity().getString(R.string.ATENCION))
                                                                        .setMessage("No es posible eliminar la categoría porque contiene promociones")
                                                                        .create().show();
                                                            }

                                                        }
                                                    });

                                                }


                                            }
                                        })

                                        .show();


                            }
                        }


                    });


        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            Log.v("onListItemClick", "click");

            // The position equal to categorias.size() is the unclassified row after all the
            // categories.
            if (i == categorias.size()) {
                // Booking goes to ReservarActivity unless the client uses atributos; in that case
                // the offers open in LastMinuteActivity.
                if (reservar && !Singleton.getInstance().cliente.getBoolean("atributos")) {
                    Intent intent = new Intent(getActivity(), ReservarActivity.class);

                    if (loadSubcategories) {
                        // The hosting activity is kept in Singleton: in cat2Act for a subcategory
                        // list, in cat1Act at top level.
                        Singleton.getInstance().cat2Act = (CategoriasActivity) getActivity();
                    } else {
                        Singleton.getInstance().cat1Act = (CategoriasActivity) getActivity();
                    }

                    // Sin_Clasificar is passed as the category, while the offers themselves travel
                    // in Singleton.sinClasificar.
                    intent.putExtra("categoria", "Sin_Clasificar");
                    intent.putExtra("regalo", regalo);

                    intent.putExtra("disableNotif", disableNotif);

                    if (categoria!=null) {
                        intent.putExtra("categoriaSelected", categoria);
                    }

                    Singleton.getInstance().sinClasificar = sinClasificarArr;


                    intent.putExtra("tienda",tienda);
                    startActivity(intent);


                } else {
                    Intent intent = new Intent(getActivity(), LastMinuteActivity.class);

                    intent.putExtra("categoria", "Sin_Clasificar");

                    intent.putExtra("disableNotif", disableNotif);

                    if (categoria!=null) {
                        intent.putExtra("categoriaSelected", categoria);
                    }

                    Singleton.getInstance().sinClasificar = sinClasificarArr;


                    intent.putExtra("tienda",tienda);
                    startActivity(intent);
                }
            } else if (isConfiguring) {

                //Seleccionamos la categoría que se va a enlazar con la que viene como parametro
                final ParseObject category = categorias.get(i);

                // Parents cannot be linked. Selection is a toggle on the object id in seleccionadas,
                // which the adapter receives.
                if (category.getList("subcategorias")!=null && category.getList("subcategorias").size()>0) {
                    Toast.makeText(getActivity(), "No es posible enlazarlo con esta categoría porque contiene una subcategoría.", Toast.LENGTH_LONG).show();
                }
                else {

                    // A tap on a selected id unselects it, and a tap on any other id selects it.
                    if (seleccionadas.get(category.getObjectId()) != null) {
                        seleccionadas.remove(category.getObjectId());
                        adapterCategorias.notifyDataSetChanged();

                    } else {
                        seleccionadas.put(category.getObjectId(),category.getObjectId());
                        adapterCategorias.notifyDataSetChanged();

                    }
                }

            } else {

                ParseObject category = categorias.get(i);

                // A category with children opens a new CategoriasActivity showing those children.
                if (category.getList("subcategorias")!=null && category.getList("subcategorias").size()>0) {
                    Log.v("heyheyhye", "tengo una subcategoria");


                    Intent intent = new Intent(getActivity(), CategoriasActivity.class);

                    intent.putExtra("loadSubcategories", true);
                    intent.putExtra("reservar", reservar);
                    intent.putExtra("regalo", regalo);
                    intent.putExtra("categoria", category.getObjectId());
                    intent.putExtra("tienda", tienda);

                    if (reservar) {
                        Singleton.getInstance().cat1Act = (CategoriasActivity) getActivity();
                    }

                    // The child ids become the new list's subIds, so its query fetches only them.
                    intent.putStringArrayListExtra("subIds", new ArrayList<>(category.<String>getList("subcategorias")));

                    Bundle bndlanimation =
                            ActivityOptions.makeCustomAnimation(getActivity().getApplicationContext(), R.anim.animation, R.anim.animation2).toBundle();

                    Log.v("A categorias", "A las categorias");

                    // Started from the activity with request code 100, so the result goes to the
                    // activity and not to this fragment.
                    getActivity().startActivityForResult(intent, 100, bndlanimation);


                } else {


                    // A leaf opens booking or offers, chosen by the same reservar and atributos
                    // rule as the unclassified row.
                    if (reservar && !Singleton.getInstance().cliente.getBoolean("atributos")) {

                        if (loadSubcategories) {
                            Singleton.getInstance().cat2Act = (CategoriasActivity) getActivity();
                        } else {
                            Singleton.getInstance().cat1Act = (CategoriasActivity) getActivity();
                        }


                        Intent intent = new Intent(getActivity(), ReservarActivity.class);

                        // Here the category's own object id is sent, not Sin_Clasificar.
                        intent.putExtra("categoria", category.getObjectId());
                        intent.putExtra("regalo", regalo);

                        getActivity().startActivity(intent);

                    } else {
                        Log.v("heyhyehy", "vamos ya a lm!");
                        Intent intent = new Intent(getActivity(), LastMinuteActivity.class);
                        // Offers for a leaf open with the same custom animation used when opening
                        // subcategories.
                        intent.putExtra("categoria", category.getObjectId());
                        intent.putExtra("tienda", tienda);

                        Bundle bndlanimation =
                                ActivityOptions.makeCustomAnimation(getActivity().getApplicationContext(), R.anim.animation, R.anim.animation2).toBundle();
                        getActivity().startActivity(intent, bndlanimation);

                    }
                }


            }
    }


}
