/*
 * Shows the signed-in user's reservations in a swipeable list and lets the user cancel or hide
 * one, or start a new booking. onCreateView binds the list and, outside shopping-cart mode,
 * installs a swipe handler. onActivityCreated shows a progress dialog and calls refresh, whose
 * Parse query fills the shared reservas list that both the adapter and the swipe handler index
 * into. Confirming a swipe hides the reservation from the user, deletes it and alerts the admins
 * when it is still upcoming, may re-enable the user's disabled Checkin rows, and then drops the
 * row locally. Admin alerts go out as a push notification and an email.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.onesignal.OneSignal;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sendgrid.SendGrid;
import com.sendgrid.SendGridException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MisReservasFragment extends Fragment {

    DynamicListView listView;
    MisReservasAdapter adapter;
    /**
     * Set to the query results in refresh; positions passed to the swipe handler index directly
     * into this list.
     */
    List<ParseObject> reservas;
    ProgressDialog progress;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog must exist before refresh runs, because both the query callback and the
        // no-user branch dismiss it.
        progress = new ProgressDialog(getActivity());
        progress.setTitle(getString(R.string.ATENCION));
        progress.setMessage(getString(R.string.CARGANDO));
        progress.show();
        // Lifts StrictMode limits for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // onCreateView has already run at this point, so listView is assigned before the query
        // callback sets its adapter.
        this.refresh();


    }



    /**
     * Reloads the list from Parse and can be called again, since each successful query replaces
     * both reservas and the adapter.
     */
    public void refresh()
    {
        // Does nothing while the fragment is detached from an activity.
        if(getActivity() != null) {

            AppDelegate appDelegate = (AppDelegate) getActivity().getApplication();
            String reservaClass = "Reserva";
            if (Singleton.getInstance().carroCompra)
                reservaClass = "ReservaTienda";
            // The class name gets the client's orden as a suffix when it is positive: with
            // carroCompra set and orden 2 the query targets ReservaTienda2, and with orden 0 it
            // targets just ReservaTienda.
            int orden = Singleton.getInstance().getCliente().getInt("orden");
            if (orden > 0)
                reservaClass = reservaClass + Singleton.getInstance().getCliente().getInt("orden");

            ParseQuery<ParseObject> query = ParseQuery.getQuery(reservaClass);
            // Without a signed-in user there is no id to filter by, so the no-reservations toast
            // is shown instead.
            if (ParseUser.getCurrentUser() != null) {
                query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
                // Reservations the user swiped away earlier are saved with ocultarUser true, and
                // this filter keeps them out of the list.
                query.whereNotEqualTo("ocultarUser", true);
                query.addDescendingOrder("fecha");

                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> resultados, ParseException e) {
                        progress.dismiss();
                        if (e == null) {

                            // A null result is treated as empty so that the sort and the adapter
                            // still run.
                            if (resultados == null)
                                resultados = new ArrayList<ParseObject>();

                            if (resultados.size() == 0) {
                                progress.dismiss();
                                Toast.makeText(getActivity(), getString(R.string.NO_RESERVAS), Toast.LENGTH_SHORT).show();
                            }
                            // reservas and the adapter hold the same list, sorted in place. The
                            // swipe handler removes from reservas and only needs
                            // notifyDataSetChanged to refresh the view.
                            reservas = resultados;
                            Log.d("Counter", "Retrieved " + resultados.size() + " categorias");


                            // Re-sorts ascending by fecha, so the final order is oldest first
                            // whatever order the server returned.
                            Collections.sort(reservas, new Comparator<ParseObject>() {
                                @Override
                                public int compare(ParseObject t1, ParseObject t2) {
                                    Date d1 = t1.getDate("fecha");
                                    Date d2 = t2.getDate("fecha");
                                    if (d1.before(d2)) return -1;
                                    if (d1.after(d2)) return 1;

                                    return 0;
                                }
                            });

                            // The activity may have gone while the query ran; in that case
                            // reservas is updated but no adapter is built.
                            if (getActivity() != null) {
                                adapter = new MisReservasAdapter(getActivity(), resultados);
                                listView.setAdapter(adapter);
                            }
                        } else {
                            Log.d("Error", "Categorias Error: " + e.getMessage());
                        }
                    }
                });
            } else {
                Toast.makeText(getActivity(), getString(R.string.NO_RESERVAS), Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }
        }

    }

    /**
     * Entry point for the booking action: it sends a user without a session to login, and
     * otherwise applies a daily limit and then picks the booking screen from client and app flags.
     */
    public void reservar1(MenuItem item)
    {
        if(ParseUser.getCurrentUser() == null)
        {
            Intent intent = new Intent(getActivity(), LoginMenuActivity.class);
            intent.putExtra("terminate", true);
            startActivity(intent);
        }else if(Singleton.getInstance().getCliente() != null && Singleton.getInstance().getCliente().getBoolean("buttonHome"))
        {

            AppDelegate appDelegate = (AppDelegate) getActivity().getApplication();
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Reads a per-day counter keyed by today's date in yyyy-MM-dd form, defaulting to 0;
            // this method only reads it and never changes it.
            int count = sharedPreferences.getInt(sdf.format(Calendar.getInstance().getTime()), 0);


            // The limit is strict: a count of 11 shows the limit alert, while 10 still lets the
            // user book, and demo apps skip the check.
            if(count > 10 && !appDelegate.demo)
            {
                AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.ATENCION)).setMessage(getString(R.string.MAX_RESERVAS));
                alerta.show();
            }
            else if(appDelegate.profesionales)
            {
                Intent intent = new Intent(getActivity(), ProfesionalesListView.class);
                startActivity(intent);
            }else {
                Intent intent;
                intent = new Intent(getActivity(), SolicitarReservaActivity.class);
                Singleton.getInstance().paraHoy = false;
                intent.putExtra("indiferente", false);
                intent.putExtra("regalo", false);
                startActivity(intent);
            }
        }
        else {

            // Same daily limit check as the buttonHome branch, followed by a different choice of
            // screen.
            AppDelegate appDelegate = (AppDelegate) getActivity().getApplication();


            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            int count = sharedPreferences.getInt(sdf.format(Calendar.getInstance().getTime()), 0);

            if(count > 10 && !appDelegate.demo)
            {
                AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.ATENCION)).setMessage(getString(R.string.MAX_RESERVAS));
                alerta.show();
            }
            else {

                // Starts the new booking with an empty multiseleccionDict, so selections from an
                // earlier flow are dropped.
                Singleton.getInstance().multiseleccionDict = new HashMap<>();
                // The category screen opens only when both category flags are set; otherwise the
                // booking screen opens directly.
                if(Singleton.getInstance().showCategoriasLm && Singleton.getInstance().categoriasModulo) {
                    Intent intent = new Intent(getActivity(), CategoriasActivity.class);
                    intent.putExtra("regalo", false);
                    intent.putExtra("reservar", true);

                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(getActivity(), ReservarActivity.class);
                    intent.putExtra("regalo", false);
                    startActivity(intent);

                }
            }
        }
    }


    /**
     * Inflates the layout and binds listView. Swipe-to-dismiss is enabled only when carroCompra is
     * off, so store reservations cannot be swiped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_mis_reservas, container, false);



        listView = (DynamicListView) rootView.findViewById(R.id.dynamicList);
        if(!Singleton.getInstance().carroCompra) {
            listView.enableSwipeToDismiss(
                    new OnDismissCallback() {
                        @Override
                        public void onDismiss(@NonNull final ViewGroup listView,
                                              @NonNull final int[] reverseSortedPositions) {

                            // Each swiped position opens its own confirmation dialog, and reservas
                            // is indexed with that position again only when Aceptar is pressed.
                            for (final int position : reverseSortedPositions) {
                                String text = "";
                                text = getString(R.string.CANCELAR_RESERVA);
                                // Reservations flagged gracias get the hide wording instead of the
                                // cancel wording; the action taken on Aceptar is the same for
                                // both.
                                if (reservas.get(position).getBoolean("gracias")) {
                                    text = getString(R.string.OCULTAR_RESERVA);

                                }

                                AlertDialog dialog = new AlertDialog.Builder(Singleton.getInstance().mainActivity)
                                        .setTitle(Singleton.getInstance().mainActivity.getString(R.string.ATENCION))
                                        .setMessage(text)
                                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancelar only closes the dialog and leaves
                                                // reservas and the stored objects untouched.
                                                dialog.dismiss();
                                            }
                                        })
                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                final ParseObject reserva = reservas.get(position);

                                                // Removes the reservation's objectId from the user's
                                                // misReservas list before the user is saved.
                                                ArrayList<String> mReservas = (ArrayList<String>) ParseUser.getCurrentUser().get("misReservas");
                                                if (mReservas != null) {
                                                    Iterator<String> i = ((ArrayList<String>) ParseUser.getCurrentUser().get("misReservas")).iterator();
                                                    while (i.hasNext()) {
                                                        String id = "";
                                                        try {
                                                            // A non-string entry throws after the iterator has
                                                            // advanced, which leaves id empty so that entry is
                                                            // kept; a null entry becomes the text null and is
                                                            // kept too.
                                                            id = (String) i.next();
                                                        } catch (ClassCastException exception) {
                                                        }
                                                        id = "" + id;
                                                        if (id.equals(reserva.getObjectId())) {
                                                            i.remove();                   // must use iterator's remove()
                                                        }
                                                    }
                                                }
                                                // Set before either save, so a past reservation
                                                // stays stored but no longer matches the refresh
                                                // query.
                                                reserva.put("ocultarUser", true);

                                                if (mReservas != null)
                                                    ParseUser.getCurrentUser().put("misReservas", mReservas);
                                                ParseUser.getCurrentUser().saveInBackground();

                                                Date date = Calendar.getInstance().getTime();

                                                // Only a reservation still in the future counts as a
                                                // real cancellation: the admins are notified and the
                                                // object is deleted. A past one is just saved with
                                                // ocultarUser, which hides it from this list.
                                                if(reserva.getDate("fecha").after(date)) {
                                                    notificarAdminReservaCancelada(reserva);
                                                    reserva.deleteInBackground();
                                                }else
                                                    reserva.saveInBackground();

                                                //Multicheckin
                                                AppDelegate appDelegate = (AppDelegate) getActivity().getApplication();
                                                Calendar cal1 = Calendar.getInstance();
                                                cal1.setTime(reserva.getDate("fecha"));
                                                // Checkins are returned only when the cancellation
                                                // comes more than 60 minutes before fecha. For an
                                                // 18:00 reservation dateBase is 17:00, so cancelling
                                                // at 16:30 returns them and cancelling at 17:15 does
                                                // not.
                                                cal1.add(Calendar.MINUTE, -60);
                                                Date dateBase = cal1.getTime();
                                                if(appDelegate.conMulticheckin && new Date().before(dateBase)) {

                                                    int checkins = 0;
                                                    // A gift reservation returns its own checkins.
                                                    // Otherwise each lastminutes entry flagged regalo
                                                    // adds its checkins when they are positive; for
                                                    // example, entries with 2 and 0 add 2.
                                                    if (reserva.getBoolean("regalo"))
                                                        checkins = reserva.getInt("checkins");
                                                    else if (reserva.getList("lastminutes") != null && reserva.getList("lastminutes").size() > 0) {
                                                        for (Iterator<HashMap<String, Object>> iterator = (Iterator<HashMap<String, Object>>) (Object) reserva.getList("lastminutes").iterator(); iterator.hasNext(); ) {
                                                            HashMap<String, Object> elem = iterator.next();
                                                            if((boolean) elem.get("regalo"))
                                                                if((int) elem.get("checkins") > 0)
                                                                    checkins = checkins + (int) elem.get("checkins");
                                                        }
                                                    }

                                                    if (reserva.get("productosSeleccionados") != null) {
                                                        // Product fields are separated by "|+|": field 3 flags multicheckin, field 5 holds its checkins
                                                        for (String producto : reserva.<String>getList("productosSeleccionados")) {
                                                            boolean conMulticheckin = false;
                                                            // Only products with at least six fields are
                                                            // counted. A product whose field 3 is true and field
                                                            // 5 is 2 adds two checkins, and field 3 reads as
                                                            // false for any text other than true, ignoring case.
                                                            if (producto.split("\\|\\+\\|").length >= 6)
                                                                conMulticheckin = Boolean.valueOf(producto.split("\\|\\+\\|")[3]);
                                                            if (conMulticheckin) {
                                                                checkins = checkins + Integer.valueOf(producto.split("\\|\\+\\|")[5]);
                                                            }
                                                        }
                                                    }
                                                    // Re-enables up to checkins of the user's disabled
                                                    // Checkin objects: with checkins 3 at most 3 are
                                                    // changed, and fewer if fewer exist.
                                                    if (checkins > 0) {
                                                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Checkin");
                                                        query.setLimit(checkins);
                                                        query.whereEqualTo("disabled", true);
                                                        query.whereEqualTo("userId", reserva.getString("userId"));
                                                        query.findInBackground(new FindCallback<ParseObject>() {
                                                            @Override
                                                            public void done(List<ParseObject> objects, ParseException e) {
                                                                // A failed query is only logged; the save or delete
                                                                // of the reservation has already been started.
                                                                if (e != null) {
                                                                    e.printStackTrace();
                                                                    return;
                                                                }
                                                                for (ParseObject checkin : objects) {
                                                                    checkin.put("disabled", false);
                                                                    checkin.saveInBackground();

                                                                }
                                                            }
                                                        });
                                                    }


                                                }
                                                //Fin del multicheckin



                                                reservas.remove(position);
                                                // Removing from reservas also removes from the
                                                // adapter's list, because both are the same object.
                                                adapter.notifyDataSetChanged();


                                            }
                                        }).show();


                            }
                        }
                    });
        }
        return rootView;
    }
    /**
     * Alerts the admins that a reservation was cancelled. It builds a plain and an HTML message
     * from the reservation, then sends a push, either through OneSignal to admin users' player ids
     * or through a Parse push channel depending on appDelegate.migrada, and finally emails the
     * client address.
     */
    public void notificarAdminReservaCancelada(final ParseObject reserva) {

        final SendGrid sendgrid = new SendGrid("YOUR_SENDGRID_API_KEY");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");

        // Dates are shown day first, in dd-MM-yyyy form.
        String fecha = sdf2.format(reserva.getDate("fecha"));

        String nombreOferta = null;
        if(Singleton.getInstance().objToReservar != null) {
            nombreOferta = Singleton.getInstance().objToReservar.getString("nameoferta_es");
        }
        AppDelegate appDelegate = (AppDelegate) getActivity().getApplication();

        String nombre = appDelegate.genericoReservas;
        if(nombreOferta != null)
            nombre = nombreOferta;

        // userData is read as a map of strings, and its nombre goes into both messages.
        HashMap<String, String> userData = (HashMap<String, String>) reserva.get("userData");

        // Plain version with <b> tags and line separators; the tags are stripped wherever it is
        // used as text.
        String msgAdmin = "<b>Nombre de usuario: </b>" + userData.get("nombre") +
                System.getProperty("line.separator") +  "<b>Reserva cancelada: </b>" + reserva.getNumber("numberReservas") +
                System.getProperty("line.separator") + "<b>Fecha: </b>" + fecha +
                System.getProperty("line.separator") + "<b>Hora: </b>" + reserva.getString("hora");

        // HTML version for the email body: every value is escaped with htmlEncode and lines are
        // joined with <br>.
        String msgAdminHtml = "<b>Nombre de usuario: </b>" + TextUtils.htmlEncode(String.valueOf(userData.get("nombre"))) +
                "<br>" + "<b>Reserva cancelada: </b>" + TextUtils.htmlEncode(String.valueOf(reserva.getNumber("numberReservas"))) +
                "<br>" + "<b>Fecha: </b>" + TextUtils.htmlEncode(fecha) +
                "<br>" + "<b>Hora: </b>" + TextUtils.htmlEncode(String.valueOf(reserva.getString("hora")));


        // Payload for the Parse push branch; a JSONException while building it is only logged.
        JSONObject obj = null;
        try {
            obj = new JSONObject("{\"badge\": \"Increment\",\"sound\": \"default\"}");
            obj.put("alert", msgAdmin.replace("<b>", "").replace("</b>", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }




        if(appDelegate.migrada)
        {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            String adminString = "admin";
            // With multipuesto set and a positive orden, the admin flag gets the orden as a
            // suffix, so orden 3 queries users whose admin3 field is true.
            if(appDelegate.multipuesto && Singleton.getInstance().getCliente().getInt("orden") > 0)
                adminString = adminString + Singleton.getInstance().getCliente().getInt("orden");
            query.whereEqualTo(adminString, true);
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> list, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }
                    ArrayList<String> adminList = new ArrayList<>();

                    // Only admins with a stored playerid are collected.
                    for(ParseUser usuario:list){
                        if(usuario.getString("playerid") != null)
                            adminList.add(usuario.getString("playerid"));
                    }
                    ArrayList<String> admins = adminList;

                    if(admins == null)
                        admins = new ArrayList<String>();
                    int a = 0;
                    // Builds the array text by hand: for ids X and Y the loop gives [X,Y], closing
                    // the bracket on the last element.
                    String strArray = "[";
                    for(String str:admins) {
                        a++;
                        if(a == admins.size())
                            strArray = strArray + str + "]";
                        else
                            strArray = strArray + str + ",";
                    }
                    // The message is passed through JSONObject.quote, so quotes and line
                    // separators in it are escaped inside contents.
                    OneSignal.postNotification("{\n" +
                            "  \"app_id\": \"" + getString(R.string.ONESIGNAL_API) + "\",\n" +
                            "  \"include_player_ids\": "+ strArray + ",\n" +
                            "  \"contents\": {\"en\": " + JSONObject.quote(msgAdmin.replace("<b>", "").replace("</b>", "")) + "},\n" +
                            "  \"ios_badgeType\": 'Increase',\n" +
                            "  \"ios_badgeCount\": 1\n" +
                            "}", new OneSignal.PostNotificationResponseHandler() {
                        // Both outcomes are only logged.
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.v("Success", response.toString());
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            Log.v("Failure", response.toString());
                        }
                    });
                }
            });

        }else {
            ParsePush push = new ParsePush();
            String adminChannel = "admin";
            // Same orden suffix rule as the admin field, giving a channel such as admin3.
            if(appDelegate.multipuesto && Singleton.getInstance().getCliente().getInt("orden") > 0)
                adminChannel = adminChannel + Singleton.getInstance().getCliente().getInt("orden");
            push.setChannel(adminChannel);
            push.setData(obj);

            push.sendInBackground();
        }
        // The email goes to the client's address, is sent from the signed-in user's address, and
        // carries both a plain and an HTML body.
        final SendGrid.Email email = new SendGrid.Email();

        email.addTo(Singleton.getInstance().getCliente().getString("email"));
        email.setFrom(ParseUser.getCurrentUser().getEmail());
        email.setSubject("Reserva cancelada desde CodeApp");
        email.setText(msgAdmin.replace("<b>", "").replace("</b>", ""));
        email.setHtml(msgAdminHtml);

        try {
            // Setting the template is wrapped so that any failure is only logged and the email is
            // still sent.
            String templateId = "YOUR_SENDGRID_TEMPLATE_ID";
            email.setTemplateId(templateId);


        } catch (Exception e) {
            e.printStackTrace();
        }


        // A blocking network call, so it runs off the main thread. Failures are only logged, and
        // the cancellation has already gone ahead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendgrid.send(email);
                } catch (SendGridException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
