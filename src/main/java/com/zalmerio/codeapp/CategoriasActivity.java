/*
 * Hosts a category-picking fragment in a screen built entirely in code, and can publish a
 * last-minute offer from it through the shared Singleton. onCreate copies the intent extras into
 * fields and, on first creation, into the fragment. On recreation it looks the fragment up again
 * by its "categorias" tag. The bottom publish button calls siguiente, which stores the fragment's
 * selected keys in Singleton.categoriasSeleccionadas, saves the offer, optionally sends a push and
 * then finishes the wizard screens held by the Singleton. The options menu shows or hides the
 * add-category and cart items according to the intent and the Singleton.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoriasActivity extends AppCompatActivity{

    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu exists; onResume, hideOption
     * and showOption read it.
     */
    Menu menu;
    /**
     * Created in onCreate on first launch or found again by tag after recreation; siguiente,
     * onBackPressed and onOptionsItemSelected read its selection and category list.
     */
    FragmentCategorias newFragment;

    /**
     * Read from the "tienda" extra; it is handed to the fragment as tienda and to
     * AddCategoriaActivity as "articuloOnline".
     */
    boolean articuloOnline;

    /**
     * Each flag comes from the intent extra of the same name and defaults to false when the extra
     * is absent.
     */
    boolean loadSubcategories, reservar, disableNotif, regalo, editing, isConfiguring;
    String categoria;
    ArrayList<String> subIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        articuloOnline = getIntent().getBooleanExtra("tienda", false);
        // The root layout gets the fixed id R.id.frameLayout, while the button and the fragment
        // container get generated ids that the RelativeLayout rules below refer to.
        RelativeLayout relativeLayoutWrapper = new RelativeLayout(this);
        relativeLayoutWrapper.setId(R.id.frameLayout);
        setContentView(relativeLayoutWrapper, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        Button okButton = new Button(this);
        int buttonId = Button.generateViewId();
        okButton.setId(buttonId);

        int fragmentLayoutId = Button.generateViewId();
        // Converts 60 dp to pixels for the button height; at a display density of 2.0 this gives
        // 120 px.
        int heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightInPx);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        okButton.setText(getString(R.string.ADD_BTN_PUBLICAR));
        okButton.setBackgroundResource(R.drawable.btnsiguiente01);
        okButton.setLayoutParams(layoutParams);
        Typeface robotoLight = Typeface.createFromAsset(this.getAssets(), "Roboto-Light.ttf");
        okButton.setTypeface(robotoLight);
        okButton.setTextColor(Color.WHITE);
        okButton.setTextSize(26);

        // The click runs the publish flow; a FileNotFoundException from siguiente is only printed.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    siguiente();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });


        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(fragmentLayoutId);
        RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Places the fragment container from the top edge down to the top of the publish button,
        // so the button never covers the list.
        frameLayoutParams.addRule(RelativeLayout.ABOVE, buttonId);
        frameLayout.setLayoutParams(frameLayoutParams);
        relativeLayoutWrapper.addView(frameLayout);


        loadSubcategories = getIntent().getBooleanExtra("loadSubcategories", false);
        reservar = getIntent().getBooleanExtra("reservar", false);
        regalo = getIntent().getBooleanExtra("regalo", false);
        disableNotif = getIntent().getBooleanExtra("disableNotif", false);

        categoria = getIntent().getStringExtra("categoria");
        subIds = getIntent().getStringArrayListExtra("subIds");
        editing = getIntent().getBooleanExtra("editing", false);
        isConfiguring = getIntent().getBooleanExtra("isConfiguring", false);

        // The publish button is added only while configuring a new offer; when editing, this
        // screen offers no publish action.
        if (isConfiguring && !getIntent().getBooleanExtra("editing", false)) {
            relativeLayoutWrapper.addView(okButton);
        }

        // The flags are assigned straight to the fragment's fields, before the fragment is
        // committed to the container.
        if(savedInstanceState == null) {
            newFragment = new FragmentCategorias();
            newFragment.loadSubcategories = loadSubcategories;
            newFragment.reservar = reservar;
            newFragment.categoria = categoria;
            newFragment.subIds = subIds;
            newFragment.regalo = regalo;
            newFragment.disableNotif = disableNotif;
            newFragment.isConfiguring = isConfiguring;
            newFragment.tienda = articuloOnline;
            newFragment.editing = editing;
            newFragment.paddingTop = false;

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().add(fragmentLayoutId, newFragment, "categorias").commit();
        } else {
            // Recreated, e.g. after a rotation: the fragment manager has restored the fragment.
            newFragment = (FragmentCategorias) getFragmentManager().findFragmentByTag("categorias");
        }
    }
    public void siguiente() throws FileNotFoundException {
        // The notice is shown at once, before the save starts; the save callback dismisses it on
        // both failure and success.
        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ATENCION))
                .setMessage(getString(R.string.MSG_PUBLICAR_LASTMINUTE))
                .show();
        // The selection is the key set of the fragment's seleccionadas map, copied into a new list
        // for the Singleton.
        ArrayList<String> categorias = new ArrayList<>();
        categorias.addAll(newFragment.seleccionadas.keySet());
        Singleton.getInstance().categoriasSeleccionadas = categorias;
        // In editing mode only the selection is stored here and nothing is saved.
        if (!getIntent().getBooleanExtra("editing", false)) {
            Singleton.getInstance().saveLastminute(this, new Singleton.SaveObjectCallback() {
                @Override
                public void objectSaved(ParseObject o, ParseException e) {
                    // A failed save keeps the wizard and its object open, so it can be sent again.
                    if (e != null) {
                        dialog.dismiss();
                        Toast.makeText(CategoriasActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A push is sent only when the Singleton's push flag is set. The migrada flag
                    // chooses between the OneSignal REST call and ParsePush.
                    if (Singleton.getInstance().push) {
                        if (((AppDelegate)getApplication()).migrada){
                            // The request is sent from its own thread, as network calls on the UI
                            // thread throw.
                            new Thread(new Runnable() { @Override public void run() {
                            try{
                                // Posts one notification to the OneSignal notifications endpoint,
                                // aimed at the "All" segment, using the key and app id read from
                                // string resources.
                                URL url = new URL("https://onesignal.com/api/v1/notifications");
                                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                                con.setUseCaches(false);
                                con.setDoOutput(true);
                                con.setDoInput(true);

                                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                con.setRequestProperty("Authorization", "Basic " +  getString(R.string.ONESIGNAL_ID_M));
                                con.setRequestMethod("POST");

                                // The body is built by string concatenation. The title goes
                                // through JSONObject.quote so that quotes or newlines in it stay
                                // valid JSON, while the app id is inserted as it stands.
                                String strJsonBody = "{"
                                        +   "\"app_id\": \""+getString(R.string.ONESIGNAL_API)+"\","
                                        +   "\"included_segments\": [\"All\"],"
                                        +   "\"contents\": {\"en\": "+ JSONObject.quote(Singleton.getInstance().tituloEs)+"},\n"
                                        +  "  \"ios_badgeType\": \"Increase\",\n"
                                        +   "  \"ios_badgeCount\": 1\n"
                                        + "}";


                                System.out.println("strJsonBody:\n" + strJsonBody);

                                byte[] sendBytes = strJsonBody.getBytes("UTF-8");
                                // Fixed-length streaming needs the exact byte count, so it is set
                                // from the UTF-8 bytes before getOutputStream is called.
                                con.setFixedLengthStreamingMode(sendBytes.length);

                                OutputStream outputStream = con.getOutputStream();
                                outputStream.write(sendBytes);

                                int httpResponse = con.getResponseCode();
                                System.out.println("httpResponse: " + httpResponse);

                                Scanner scanner;
                                // For status codes from 200 to 399 the body is read from the input
                                // stream; for any other code it is read from the error stream,
                                // because getInputStream throws on error statuses.
                                if (  httpResponse >= HttpURLConnection.HTTP_OK
                                        && httpResponse < HttpURLConnection.HTTP_BAD_REQUEST) {
                                    scanner = new Scanner(con.getInputStream(), "UTF-8");
                                } else {
                                    scanner = new Scanner(con.getErrorStream(), "UTF-8");
                                }
                                // The "\A" delimiter matches only at the start of input, so the
                                // whole response becomes one token; an empty body yields "".
                                String jsonResponse = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                                scanner.close();

                                System.out.println("jsonResponse:\n" + jsonResponse);

                            } catch(Throwable t) {
                                t.printStackTrace();
                            }
                            }}).start();

                        }else{
                            ParsePush push = new ParsePush();
                            // Distributor accounts push only to the channel stored in their
                            // "canal" field; for other users no channel is set on the push.
                            if (ParseUser.getCurrentUser().getBoolean("distribuidor")) {
                                push.setChannel(ParseUser.getCurrentUser().getString("canal"));
                            }
                            JSONObject data = null;
                            try {
                                // The payload carries the saved object's id under "o" along with
                                // the title, badge and sound. If building the JSON fails, data
                                // stays null.
                                data = new JSONObject("{\"alert\": " + JSONObject.quote(Singleton.getInstance().tituloEs) + ",\"badge\": \"Increment\",\"sound\": \"Default\",\"o\": \"" + o.getObjectId() + "\"}");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            push.setData(data);
                            push.sendInBackground();
                        }
                    }
                    Toast.makeText(CategoriasActivity.this, getString(R.string.EXITO_PROMOCION), Toast.LENGTH_SHORT).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Closes every wizard screen the Singleton holds and then this one, so each of
                    // these references must be set by the earlier screens before publishing.
                    Singleton.getInstance().condicionesActivity.finish();
                    Singleton.getInstance().opcionActivity.finish();
                    Singleton.getInstance().tituloActivity.finish();
                    Singleton.getInstance().opcionActivity.finish();
                    Singleton.getInstance().imageActivity.finish();
                    Singleton.getInstance().duracionActivity.finish();
                    Singleton.getInstance().selectTipoLastminuteActivity.finish();
                    finish();

                    // Cleared last so that later screens start without an object to edit.
                    Singleton.getInstance().objToEdit = null;
                }
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        Log.v("Categoria added", "Yes");
        Log.v("OnResume", "On Resume");
        // The first onResume runs before onCreateOptionsMenu, so the cart item is refreshed only
        // once the menu exists.
        if(menu != null) {
            CartMenuModel.updateMenuItem(menu);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes the activity first; the cleanup below still runs while the
        // activity is finishing.
        super.onBackPressed();


        // When editing, the current selection is written back to the Singleton so that the editing
        // screen sees it, and the user is reminded to save there.
        if (getIntent().getBooleanExtra("editing", false)) {

                ArrayList<String> categorias = new ArrayList<>();
                categorias.addAll(newFragment.seleccionadas.keySet());
                Singleton.getInstance().categoriasSeleccionadas = categorias;

                Toast.makeText(this, "Debe guardar los cambios pulsando en el botón de \"Guardado\" situado en la esquina superior derecha.", Toast.LENGTH_LONG).show();

        }

        // The multiple-selection map is replaced by a new empty one each time the user leaves this
        // screen.
        Singleton.getInstance().multiseleccionDict = new HashMap<>();

        // For each key in dictSelected, this removes the entry with that same key from its inner
        // map, so {"p1": {"p1": true, "c2": true}} becomes {"p1": {"c2": true}}. Every inner map
        // must be non-null.
        if(Singleton.getInstance().dictSelected != null) {
            ArrayList<String> partners = new ArrayList<>();
            partners.addAll(Singleton.getInstance().dictSelected.keySet());
            for (String key : partners) {
                HashMap<String, Boolean> dict = Singleton.getInstance().dictSelected.get(key);
                dict.remove(key);
                Singleton.getInstance().dictSelected.put(key, dict);
            }
        }
        // The custom back animation is skipped when the reservar flag is set.
        if(!reservar) {
            overridePendingTransition(R.anim.animation4, R.anim.animation3);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_categorias, menu);
        this.menu = menu;

        // Re-reads the extra, so the add-category item follows the intent even if the field has
        // changed since onCreate.
        isConfiguring = getIntent().getBooleanExtra("isConfiguring", false);
        if(isConfiguring){
            showOption(R.id.newCategory);
        }else{
            hideOption(R.id.newCategory);
        }
        if(Singleton.getInstance().carroCompra){
            showOption(R.id.action_carro);
        }else{
            hideOption(R.id.action_carro);
        }
        if(menu != null) {
            CartMenuModel.updateMenuItem(menu);
        }

        // The cart item uses a custom action view. Clicks on it are handled by this listener
        // rather than by onOptionsItemSelected, and they open the cart screen.
        menu.findItem(R.id.action_carro).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CategoriasActivity.this, Carro1Activity.class);
                startActivity(intent);
            }
        });
        return true;
    }
    void hideOption(int id)
    {
        // A missing menu or item is only logged, so calling this before the menu is inflated does
        // nothing.
        if(menu == null){
            Log.v("Menu", "Menu is null.");
        }else {
            MenuItem item = menu.findItem(id);
            if (item == null) {
                Log.v("Menu", "MenuItem is null.");
            } else {
                item.setVisible(false);
            }
        }
    }

    void showOption(int id)
    {
        Log.v("tag", "setting item " + id + " visible");
        MenuItem item = menu.findItem(id);
        if(menu == null){
            Log.v("Tag", "Menu is null");
        }else if(item == null){
            Log.v("Tag", "item is null");
        }else
            item.setVisible(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.newCategory) {
            Intent intent = new Intent(CategoriasActivity.this, AddCategoriaActivity.class);
            intent.putExtra("articuloOnline", articuloOnline);
            // The subcategories are removed in place through the iterator, which avoids a
            // ConcurrentModificationException. The list is the fragment's own object, so the
            // fragment also loses them.
            ArrayList<ParseObject> superCategorias = newFragment.categorias;
            Iterator<ParseObject> iterator = superCategorias.iterator();
            while (iterator.hasNext()) {
                ParseObject o = iterator.next();
                if (o.getBoolean("isSubcategory") == true) {
                    iterator.remove();
                }
            }
            // AddCategoriaActivity receives the top-level categories through the Singleton rather
            // than through the intent.
            Singleton.getInstance().supercategorias = superCategorias;

            CategoriasActivity.this.startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only asks the runtime for a garbage collection; it may run later or not at all.
        System.gc();
    }
}
