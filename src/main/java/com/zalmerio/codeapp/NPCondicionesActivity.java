/*
 * Collects the terms text for an offer in six languages through one shared text box, plus a link,
 * as one step of a publishing wizard. The two radio groups act as a single language selector: each
 * switch stores the box's text under the old language through checkLang, then loads the stored
 * text of the new one. publicar copies every language and the link into the Singleton. If
 * categoriasModulo is set, it opens the category screen; otherwise it saves the offer through
 * Singleton.saveLastminute, may send a push notification, and closes the earlier wizard screens
 * held in the Singleton.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.s3.AmazonS3Client;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class NPCondicionesActivity extends AppCompatActivity {
    EditText condiciones;
    EditText editTextLink;
    RadioGroup radioGroup1;
    RadioGroup radioGroup2;
    /**
     * Language codes shared with the radio button tags: 1 es, 2 ca, 3 en, 4 de, 5 fr, 6 it.
     */
    int currentLanguage;
    /**
     * Per-language buffers, filled only by checkLang, so a language the user never edited stays
     * null.
     */
    String esCondiciones;
    String caCondiciones;
    String itCondiciones;
    String enCondiciones;
    String frCondiciones;
    String deCondiciones;
    AmazonS3Client s3Client;
    /**
     * Read from the launching intent and forwarded as "tienda" to the category screen.
     */
    boolean articuloOnline;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npcondiciones);
        // Starting at 1 means whatever is typed before any language is picked is kept as the
        // Spanish text.
        currentLanguage = 1;
        articuloOnline = getIntent().getBooleanExtra("articuloOnline",false);
        condiciones = (EditText)findViewById(R.id.editTextEs);
        editTextLink = (EditText)findViewById(R.id.editTextLink);
        TextView lblEnlace = (TextView)findViewById(R.id.textView42);
        TextView lblCondiciones = (TextView)findViewById(R.id.textView41);

        Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        Button button = (Button)findViewById(R.id.button9);
        button.setTypeface(tf);
// The label matches the branch publicar will take: a further step when categories are enabled, an
// immediate publish otherwise.
if(Singleton.getInstance().categoriasModulo){
    button.setText("siguiente");
}else{
    button.setText("publicar");
}
        lblEnlace.setTypeface(tf);
        lblCondiciones.setTypeface(tf);
        condiciones.setTypeface(tf);
        editTextLink.setTypeface(tf);


        radioGroup1 = (RadioGroup)findViewById(R.id.radioGroup5);
        radioGroup2 = (RadioGroup)findViewById(R.id.radioGroup6);

    }
    /**
     * Copies the box's text into the buffer of currentLanguage; it must run before currentLanguage
     * changes and before publishing, or the latest edits are lost. A code outside 1 to 6 stores
     * nothing.
     */
    public void checkLang(){
        if(currentLanguage == 1){
            esCondiciones = condiciones.getText().toString();
        }else if(currentLanguage == 2){
            caCondiciones = condiciones.getText().toString();
        }else if(currentLanguage == 3){
            enCondiciones = condiciones.getText().toString();
        }else if(currentLanguage == 4){
            deCondiciones = condiciones.getText().toString();
        }else if(currentLanguage == 5){
            frCondiciones = condiciones.getText().toString();
        }else if(currentLanguage == 6){
            itCondiciones = condiciones.getText().toString();
        }
    }
    /**
     * Click handler for the buttons of both radio groups; clearing the other group keeps only one
     * language checked across them. Example: while on 1 the user taps tag "3", so the box is saved
     * into esCondiciones, currentLanguage becomes 3 and the box shows enCondiciones.
     */
    public void idiomaCambiado(View view){
        Log.v("RadioButton", "Checked with tag: " + view.getTag());
        // Logged before checkLang and before the switch, so it reports the language being left.
        Log.v("RadioButton", "Lang " + currentLanguage + " saved");
        if(view.getParent().equals(radioGroup1)){
            radioGroup2.clearCheck();
        }else{
            radioGroup1.clearCheck();
        }
        checkLang();
        // Tags are compared as strings; an unknown tag leaves both currentLanguage and the box
        // unchanged.
        if(view.getTag().equals("1")){
            currentLanguage = 1;
            condiciones.setText(esCondiciones);
        }else if(view.getTag().equals("2")){
            currentLanguage = 2;
            condiciones.setText(caCondiciones);
        }else if(view.getTag().equals("3")){
            currentLanguage = 3;
            condiciones.setText(enCondiciones);
        }else if(view.getTag().equals("4")){
            currentLanguage = 4;
            condiciones.setText(deCondiciones);
        }else if(view.getTag().equals("5")){
            currentLanguage = 5;
            condiciones.setText(frCondiciones);
        }else if(view.getTag().equals("6")){
            currentLanguage = 6;
            condiciones.setText(itCondiciones);
        }
        Log.v("RadioButton", "Lang " + view.getTag() + " selected");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_npcondiciones, menu);
        return true;
    }
    public void checkPushChanged(View view) {
        // The warning only appears when the box becomes checked; its button just closes the
        // dialog.
        if (((CheckBox) view).isChecked()) {
              new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ATENCION))
                .setMessage(getString(R.string.ADD_MSG_NOTIFICACION))
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        }
    }
    public void publicar(View view) throws FileNotFoundException {
        // Run first so the language currently in the box is included in what is copied below.
        checkLang();
        Singleton.getInstance().condicionesEs = esCondiciones;
        Singleton.getInstance().condicionesEn= enCondiciones;
        Singleton.getInstance().condicionesIt = itCondiciones;
        Singleton.getInstance().condicionesFr = frCondiciones;
        Singleton.getInstance().condicionesCa = caCondiciones;
        Singleton.getInstance().condicionesDe = deCondiciones;
        Singleton.getInstance().link = editTextLink.getText().toString();
        // This branch saves nothing itself; it registers this screen in the Singleton and opens
        // the category screen in configuring mode.
        if (Singleton.getInstance().categoriasModulo) {
            ///ASOCIAR CATEGORIA
            Singleton.getInstance().condicionesActivity = this;
            Intent intent = new Intent(NPCondicionesActivity.this,CategoriasActivity.class);
            intent.putExtra("tienda",articuloOnline);
            intent.putExtra("isConfiguring",true);
            startActivity(intent);
        }else{
            ////PUBLICACION NORMAL
        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ATENCION))
                .setMessage(getString(R.string.MSG_PUBLICAR_LASTMINUTE))
                .show();
            // The callback gets the saved offer object, or a non-null exception when saving
            // failed.
            Singleton.getInstance().saveLastminute(this, new Singleton.SaveObjectCallback() {
                @Override
                public void objectSaved(final ParseObject oferta, ParseException e) {
                    // A failed save keeps the wizard and its object open, so it can be sent again.
                    if (e != null) {
                        dialog.dismiss();
                        Toast.makeText(NPCondicionesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (Singleton.getInstance().push) {
                        // migrada decides the push route: an HTTP POST to the notification API, or
                        // a Parse push.
                        if (((AppDelegate) getApplication()).migrada == true) {
                            // The request is sent from its own thread, as network calls on the UI
                            // thread throw.
                            new Thread(new Runnable() { @Override public void run() {
                            try {
                                URL url = new URL("https://onesignal.com/api/v1/notifications");
                                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                con.setUseCaches(false);
                                con.setDoOutput(true);
                                con.setDoInput(true);
                                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                con.setRequestProperty("Authorization", "Basic " + getString(R.string.ONESIGNAL_ID_M));
                                con.setRequestMethod("POST");
                                // The title goes through JSONObject.quote so quotes or line breaks
                                // in it cannot break the hand-built JSON; the "All" segment
                                // addresses every subscriber.
                                String strJsonBody = "{"
                                        + "\"app_id\": \"" + getString(R.string.ONESIGNAL_API) + "\","
                                        + "\"included_segments\": [\"All\"],"
                                        + "\"contents\": {\"en\": " + JSONObject.quote(Singleton.getInstance().tituloEs) + "},\n" +
                                        "   \"ios_badgeType\": \"Increase\",\n" +
                                        "  \"ios_badgeCount\": 1\n" +
                                        "}";
                                System.out.println("strJsonBody:\n" + strJsonBody);
                                byte[] sendBytes = strJsonBody.getBytes("UTF-8");
                                // The fixed length must be the UTF-8 byte count, not the character
                                // count: "é" is one character but two bytes.
                                con.setFixedLengthStreamingMode(sendBytes.length);
                                OutputStream outputStream = con.getOutputStream();
                                outputStream.write(sendBytes);
                                int httpResponse = con.getResponseCode();
                                System.out.println("httpResponse: " + httpResponse);
                                String jsonResponse;

                                // Codes 200 to 399 are read from the input stream and others from
                                // the error stream, since getInputStream throws for error codes.
                                if (httpResponse >= HttpURLConnection.HTTP_OK
                                        && httpResponse < HttpURLConnection.HTTP_BAD_REQUEST) {
                                    Scanner scanner = new Scanner(con.getInputStream(), "UTF-8");
                                    // The "\\A" delimiter matches only at the start of input, so
                                    // next() returns the whole body; an empty body gives "".
                                    jsonResponse = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                                    scanner.close();
                                } else {
                                    Scanner scanner = new Scanner(con.getErrorStream(), "UTF-8");
                                    jsonResponse = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                                    scanner.close();
                                }
                                System.out.println("jsonResponse:\n" + jsonResponse);

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            }}).start();
                        } else {
                            ParsePush push = new ParsePush();
                            // Distributor users send to their own channel, read from the "canal"
                            // field of the current user.
                            if(ParseUser.getCurrentUser().getBoolean("distribuidor") == true) {
                                push.setChannel(ParseUser.getCurrentUser().getString("canal"));
                            }
                            JSONObject json = null;
                            try {
                                // The "o" key carries the saved offer's object id alongside the
                                // alert, badge and sound keys.
                                json = new JSONObject("{\"alert\": " + JSONObject.quote(Singleton.getInstance().condicionesEs) + ","
                                        + "\"badge\": \"Increment\","
                                        + "\"sound\": \"Default\","
                                        + "\"o\": \"" + oferta.getObjectId() + "\"}"
                                );
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            push.setData(json);
                            push.sendInBackground();
                        }
                        }
                        // Reached right after the push is started, without waiting for it to be
                        // delivered.
                        Toast.makeText(NPCondicionesActivity.this,getString(R.string.EXITO_PROMOCION),Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // Each of these screen references must have been stored in the Singleton
                        // by earlier steps before this point is reached.
                        Singleton.getInstance().tituloActivity.finish();
                        Singleton.getInstance().opcionActivity.finish();
                        Singleton.getInstance().opcionActivity.finish();
                        Singleton.getInstance().imageActivity.finish();
                        Singleton.getInstance().duracionActivity.finish();
                        Singleton.getInstance().selectTipoLastminuteActivity.finish();
                        NPCondicionesActivity.this.finish();
                        // Clearing the object being edited means the next run of the wizard does
                        // not start from this offer.
                        Singleton.getInstance().objToEdit = null;

                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
