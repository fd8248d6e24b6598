package com.zalmerio.codeapp;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The establishment's bookings, or its orders in cart mode, for admins, professionals and
 * verReservas users: every row not hidden for the admin, newest first, with its user's data. With
 * reservasFiltradas set (the agenda) only the bookings of that day.
 */
public class AdminReservasFragment extends Fragment {

    /**
     * The bookings shown; the same list instance the adapter is given as its values, since
     * AdapterAdminReservas removes rows from it.
     */
    public List<ParseObject> reservas;
    public AdapterAdminReservas adapter;
    /**
     * Day to show, set by AgendaListViewActivity before the fragment starts. Null means no date
     * filter.
     */
    public Date reservasFiltradas;

    ListView listView;

    public AdminReservasFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_admin_reservas, container, false);

        // The same class name as MisReservasFragment reads: "Reserva" or "ReservaTienda", with the
        // client's orden appended when it is above 0.
        String reservaClass = "Reserva";
        if (Singleton.getInstance().carroCompra)
            reservaClass = "ReservaTienda";
        int orden = Singleton.getInstance().getCliente().getInt("orden");
        if (orden > 0)
            reservaClass = reservaClass + orden;

        ParseQuery<ParseObject> query = ParseQuery.getQuery(reservaClass);
        query.whereNotEqualTo("ocultarParaAdmin", true);
        if (reservasFiltradas != null) {
            // The agenda passes the start of the chosen day.
            Calendar finDia = Calendar.getInstance();
            finDia.setTime(reservasFiltradas);
            finDia.add(Calendar.DAY_OF_MONTH, 1);
            query.whereGreaterThanOrEqualTo("fecha", reservasFiltradas);
            query.whereLessThan("fecha", finDia.getTime());
        }
        query.addDescendingOrder("fecha");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> reservas, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }
                ArrayList<String> userIds = new ArrayList<>();
                for (ParseObject reserva : reservas) {
                    userIds.add(reserva.getString("userId"));
                }
                ParseQuery<ParseUser> usuarios = ParseUser.getQuery();
                usuarios.whereContainedIn("objectId", userIds);
                usuarios.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> list, ParseException e) {
                        HashMap<String, ParseUser> usuariosDict = new HashMap<>();
                        if (list != null) {
                            for (ParseUser usuario : list) {
                                usuariosDict.put(usuario.getObjectId(), usuario);
                            }
                        }
                        if (getActivity() == null) {
                            return;
                        }
                        // Users who may only see the bookings get no action buttons.
                        boolean hideButtons = !Singleton.getInstance().localAdmin
                                && ParseUser.getCurrentUser().getBoolean("verReservas");
                        AdminReservasFragment.this.reservas = reservas;
                        // The adapter casts its (static) context to MainActivity, also when the
                        // agenda hosts this fragment.
                        adapter = new AdapterAdminReservas(Singleton.getInstance().mainActivity, reservas,
                                AdminReservasFragment.this, hideButtons, usuariosDict);
                        listView.setAdapter(adapter);
                    }
                });
            }
        });
        return listView;
    }

    /**
     * Forwarded by MainActivity from the agenda menu item: asks for a date and shows that day's
     * bookings in AgendaListViewActivity.
     */
    public void agenda(MenuItem item) {
        Calendar hoy = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar dia = Calendar.getInstance();
                dia.clear();
                dia.set(year, month, dayOfMonth);
                Intent intent = new Intent(getActivity(), AgendaListViewActivity.class);
                intent.putExtra("reservasFiltradas", dia.getTimeInMillis());
                startActivity(intent);
            }
        }, hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH), hoy.get(Calendar.DAY_OF_MONTH)).show();
    }
}
