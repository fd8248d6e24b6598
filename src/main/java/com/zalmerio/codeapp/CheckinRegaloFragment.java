/*
 * Shows the current client's check-in stamp card and a grid of its gifts. onCreateView makes
 * cCheckins stamp slots visible and loads the gifts from "Promocion", or from "Promocion" plus the
 * order number in multi-outlet mode. It then counts the current user's unexpired check-ins to
 * stamp slots and set currentCheckins and buttonEnabled. qrScanned finds the Checkin that has the
 * scanned code and appends a "userId||dd/MM/yyyy||username" entry for the user; after that save,
 * qrChecked stamps the next slot. buttonEnabled is passed to the gift detail screen as
 * "elegirRegalo", and scan starts a QR scanner from the main activity.
 */
package com.zalmerio.codeapp;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CheckinRegaloFragment extends Fragment {
    View view;
    static final String[] numbers = new String[] {
            "A", "B", "C",
            "D", "E", "F",
            "G", "H", "I",
            "J", "K", "L",
            "M", "N", "O",
            "P", "Q", "R",
            "S", "T", "U",
            "V", "W", "X",
            "Y", "Z"};
    /**
     * The number of stamped slots; slot ids run from 1, so the last stamped one is "qr" plus this
     * value.
     */
    int currentCheckins;
    /**
     * True once the stamped count reaches the client's cCheckins; it lets the gift detail screen
     * offer the choice.
     */
    boolean buttonEnabled;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);



    }
    /**
     * Gifts in grid order, with each pointer entry replaced by its target; item clicks index it by
     * grid position.
     */
    List<ParseObject> list;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A view kept from an earlier call is detached from its old parent before a new one is
        // inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_checkin_regalo, container, false);
        } catch (InflateException e) {
        }
        final GridView gridView = (GridView) this.view.findViewById(R.id.gridView2);


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Singleton.getInstance().detalleRegalo = list.get(position);
                Intent intent = new Intent(getActivity(), DetalleRegaloActivity.class);
                intent.putExtra("elegirRegalo", buttonEnabled);
                startActivity(intent);
            }
        });

        String tipo = "Promocion";
        // Multi-outlet apps read gifts from a class named after the client's order, so order 2
        // queries "Promocion2"; order 0 or single-outlet mode uses "Promocion".
        if (((AppDelegate)getActivity().getApplication()).multipuesto && Singleton.getInstance().getCliente().getInt("orden") > 0) {
            tipo = "Promocion" + Singleton.getInstance().getCliente().getInt("orden");
        }

        // The stamp slots are looked up by resource name, so cCheckins of 5 shows qr1 to qr5 and
        // number1 to number5; the layout must define an id for each one.
        for (int i = 1; i<= Singleton.getInstance().getCliente().getInt("cCheckins"); i++){
            int resId = getResources().getIdentifier("qr" + i, "id", getActivity().getApplicationContext().getPackageName());
            int numberResId = getResources().getIdentifier("number"+i, "id", getActivity().getApplicationContext().getPackageName());
            ImageButton button = (ImageButton) this.view.findViewById(resId);
            RelativeLayout relativeLayout = (RelativeLayout) this.view.findViewById(numberResId);
            relativeLayout.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
        }

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(tipo);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> regalos, ParseException e) {
                if (regalos != null) {
                    // Works on a copy so that entries can be swapped by index while the original
                    // list is iterated; count is the index of the current gift.
                    list = new ArrayList<ParseObject>(regalos);
                    int count = 0;
                    for (ParseObject object: regalos) {
                        if (object.getParseObject("pointer")!= null) {
                            list.remove(count);
                            try {
                                list.add(count, object.getParseObject("pointer").fetchIfNeeded());
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }
                        }
                        count ++;
                    }
                    // The adapter is set only when the query returns a list; on failure the grid
                    // stays empty.
                    gridView.setAdapter(new RegalosAdapter(getActivity(), list));
                }
            }
        });

        // Find users checkins and change layout
        if (ParseUser.getCurrentUser() != null) {
            // Loads every Checkin object and filters the users' entries in memory for the current
            // user.
            ParseQuery<ParseObject> checkinQuery = ParseQuery.getQuery("Checkin");
            checkinQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    // Like the gifts' query: a failed load leaves the card unstamped.
                    if (e != null) {
                        return;
                    }

                    ArrayList<String> arrayList = new ArrayList<String>();
                            Log.v("Hola", "Lo acabamos de cargar");
                    int count = 1;
                    for (ParseObject o : list) {
                        // Each entry has the form "userId||date||username", as written by
                        // qrScanned; a missing list is treated as empty.
                        ArrayList<String> users = (ArrayList<String>) o.<String>getList("users");
                        if (users == null) {
                            users = new ArrayList<String>();
                        }
                        if (users.size() > 0) {
                            Log.v("CheckinUsers", "Size > 0");
                        }
                        for (String userCInfo : users) {
                            String userId = userCInfo.split("\\|\\|")[0];
                            Log.v("userCInfo", userCInfo);
                            Log.v("UserId", userId);
                            if (userId.equals(ParseUser.getCurrentUser().getObjectId())) {
                                Log.v("Parece que", "el tema funciona");

                                String fechaStr = userCInfo.split("\\|\\|")[1];
                                Log.v("fecha str", "Fecha STR: " + fechaStr);
                                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                                // A two-digit year switches the pattern, so "05/03/24" is parsed
                                // with dd/MM/yy.
                                if (fechaStr.split("/")[2].length() == 2) {
                                    df= new SimpleDateFormat("dd/MM/yy");
                                }
                                try {
                                    Date date = df.parse(fechaStr);
                                    Calendar calendar = (Calendar) Calendar.getInstance().clone();
                                    calendar.setTime(date);

                                    // Adds duracionCheckin days, expressed in minutes, to the
                                    // check-in date, which is parsed at midnight. With 3 days, a
                                    // check-in on 05/03/2024 counts until 08/03/2024 00:00.
                                    calendar.add(Calendar.MINUTE, 24*60*Singleton.getInstance().getCliente().getInt("duracionCheckin"));
                                    Date dateWithTimeAdded = calendar.getTime();
                                    Log.v("DATE", "dateWithTimeAdded: " + dateWithTimeAdded + " duracionCheckin: " + Singleton.getInstance().getCliente().getInt("duracionCheckin") + " getTime(): " + Calendar.getInstance().getTime());
                                    if (dateWithTimeAdded.after(Calendar.getInstance().getTime())) {
                                        Log.v("LA FECHA", "Todo correcto?");
                                        arrayList.add(ParseUser.getCurrentUser().getObjectId());

                                        ArrayList<String> numbers = (ArrayList<String>) ParseUser.getCurrentUser().<String>getList("descuentosFin");
                                        if (numbers != null) {
                                            for (String num: numbers) {
                                                Integer n = Integer.valueOf(num);
                                            }
                                        }
                                        // Slots are stamped in the order the matching entries are
                                        // found, starting at qr1, whichever Checkin they came
                                        // from.
                                        int resId = getResources().getIdentifier("qr"+count, "id", getActivity().getApplicationContext().getPackageName());
                                        ImageButton button = (ImageButton) view.findViewById(resId);
                                        button.setImageResource(R.drawable.checkon);
                                        count++;
                                    }
                                } catch (java.text.ParseException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                    // count starts at 1 and is incremented after each stamp, so count minus one is
                    // the number of stamped slots.
                    currentCheckins = count-1;
                    if (currentCheckins >= Singleton.getInstance().getCliente().getInt("cCheckins")) {
                        buttonEnabled = true;
                    }else {
                        buttonEnabled = false;
                    }

                }
            });
        }
        return view;
    }

    public void qrScanned(String code) throws IOException {

        final AppDelegate ad = (AppDelegate)getActivity().getApplication();
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Checkin");
            query.whereEqualTo("code", code);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    // Only the first Checkin that matches the code is used; no match, or a failed
                    // query, falls through to the invalid-code branch.
                    if (list != null && list.size() > 0) {
                        List<String> users = list.get(0).getList("users");
                        if (users == null) {
                            users = new ArrayList<String>();
                        }
                        boolean contains = false;
                        // A repeat is detected by user id alone, whatever the stored date, so the
                        // same code cannot be stamped twice by one user.
                        for (String str: users) {
                            if (str.split("\\|\\|")[0].equals(ParseUser.getCurrentUser().getObjectId())) {
                               contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            ParseObject object = list.get(0);

                            Date date = new Date();
                            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                            String dayString = df.format(date);

                            // Appends the entry to the "users" array; the date is written with a
                            // four-digit year, today's date on the device.
                            object.add("users", ParseUser.getCurrentUser().getObjectId() + "||" + dayString+ "||"+ParseUser.getCurrentUser().getUsername());

                            // The stamp is drawn only after the save succeeds; a failed save shows
                            // the error message and changes nothing on screen.
                            object.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Log.v("ALL WORKING", "Working");
                                    try {
                                        qrChecked();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                        }else {
                            // For a repeated scan the alert sound plays and the card is left
                            // unchanged.
                            try {
                                AssetFileDescriptor afd = getActivity().getAssets().openFd("alert.mp3");
                                MediaPlayer player = new MediaPlayer();
                                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                player.prepare();
                                player.start();
                                Toast.makeText(getActivity(), "Ya ha realizado este Check-in anteriormente.", Toast.LENGTH_LONG).show();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }else {
                        try {
                            AssetFileDescriptor afd = getActivity().getAssets().openFd("alert.mp3");
                            MediaPlayer player = new MediaPlayer();
                            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            player.prepare();
                            player.start();
                            Toast.makeText(getActivity(), "El Check-in no es válido.", Toast.LENGTH_LONG).show();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
    }
    public void qrChecked() throws IOException {
        AssetFileDescriptor afd = getActivity().getAssets().openFd("song04.mp3");
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        player.prepare();
        player.start();

        // Incremented before the lookup, so that with 2 slots stamped this stamps qr3.
        currentCheckins++;
        int resId = getResources().getIdentifier("qr"+currentCheckins, "id", getActivity().getApplicationContext().getPackageName());
        ImageButton button = (ImageButton) view.findViewById(resId);
        button.setImageResource(R.drawable.checkon);

        // Re-evaluated after each stamp, so the gift choice opens as soon as the quota is reached.
        if (currentCheckins >= Singleton.getInstance().getCliente().getInt("cCheckins")) {
            buttonEnabled = true;
        }else {
            buttonEnabled = false;
        }
    }
    public void scan(View v) {
        try {
            //start the scanning activity from the com.google.zxing.client.android.SCAN intent
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            // The scan is started from the main activity held by the Singleton with request code
            // 1001, so the scan result is delivered to that activity and not to this fragment.
            Singleton.getInstance().mainActivity.startActivityForResult(intent, 1001);
        } catch (Exception e) {
            // If no installed app handles the scan intent, the start call throws and the store
            // page of the ZXing scanner app is opened instead.
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
            startActivity(marketIntent);

        }
    }
}
