package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/** Users, bookings and screens for the booking-list tests, against the running Parse Server. */
final class Reservas {

    // Bookings far ahead, later on every run, so they lead the admin list (newest first).
    static final long LEJOS = System.currentTimeMillis() + 40L * 365 * 24 * 3600 * 1000;

    private Reservas() {
    }

    /** Signs up a new user with a unique name and the given fields; the user is then logged in. */
    static ParseUser usuario(Object... campos) throws Exception {
        String nombre = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        return Ui.signUp(nombre, "clave123", nombre + "@test.example", campos);
    }

    /** A booking of the user as the booking screen saves it, at fecha, plus the given fields. */
    static ParseObject reserva(String clase, ParseUser u, Date fecha, Object... campos) throws Exception {
        ParseObject r = new ParseObject(clase);
        HashMap<String, String> userData = new HashMap<>();
        userData.put("nombre", "Cliente " + u.getUsername());
        userData.put("telefono", "600" + u.getUsername().substring(1, 7));
        r.put("userId", u.getObjectId());
        r.put("username", u.getUsername());
        r.put("userData", userData);
        r.put("fecha", fecha);
        r.put("hora", "10:30");
        r.put("numberReservas", 2);
        r.put("personas", "2");
        poner(r, campos);
        r.save();
        return r;
    }

    static HashMap<String, Object> mapa(Object... pares) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < pares.length; i += 2) {
            m.put((String) pares[i], pares[i + 1]);
        }
        return m;
    }

    private static void poner(ParseObject o, Object... campos) {
        for (int i = 0; i < campos.length; i += 2) {
            o.put((String) campos[i], campos[i + 1]);
        }
    }

    static Date dias(double d) {
        return new Date(System.currentTimeMillis() + (long) (d * 24 * 3600 * 1000));
    }

    /** The establishment the app shows, as the server has it now. */
    static ParseObject cliente() throws Exception {
        return ParseQuery.getQuery("Cliente").addAscendingOrder("orden").getFirst();
    }

    /** Launches the app, waits for the home page and picks the drawer entry with that title. */
    static MainActivity abrir(int titulo) throws Exception {
        MainActivity main = lanzar();
        int pos = Ui.drawerEntry(main, main.getString(titulo));
        if (pos < 0) {
            throw new AssertionError("no drawer entry " + main.getString(titulo) + " in " + main.dataList);
        }
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, pos, 0);
        Ui.waitUntil("the screen", () -> {
            Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
            return f != null && !(f instanceof DetalleFragment) && f.getView() != null;
        });
        return main;
    }

    /** Launches the app as a fresh process would (a new Singleton) and opens the drawer. */
    static MainActivity lanzar() throws Exception {
        Ui.newSingleton();
        MainActivity main = Ui.launch();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return main;
    }

    /** Waits for the list to show the booking, scrolls to it and returns its row. */
    static View fila(ListView list, ParseObject reserva) {
        Ui.waitUntil("the row of " + reserva.getObjectId(), () -> posicion(list, reserva) >= 0);
        int pos = posicion(list, reserva);
        list.setSelection(pos);
        Ui.waitUntil("the row drawn", () -> pos >= list.getFirstVisiblePosition()
                && pos - list.getFirstVisiblePosition() < list.getChildCount());
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static int posicion(ListView list, ParseObject reserva) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (reserva.getObjectId().equals(((ParseObject) a.getItem(i)).getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    /** Presses the positive button of the dialog on screen. */
    static void aceptar() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("the dialog closed", () -> !dialog.isShowing());
    }

    /** The booking as the server has it now. */
    static ParseObject servidor(ParseObject o) {
        try {
            return ParseQuery.getQuery(o.getClassName()).get(o.getObjectId());
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    static int cuantas(ParseQuery<ParseObject> q) {
        try {
            return q.count();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }
}
