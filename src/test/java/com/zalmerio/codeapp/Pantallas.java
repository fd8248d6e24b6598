package com.zalmerio.codeapp;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Moving through the app's screens as a user, and the backend's rows a test sets up. */
final class Pantallas {

    /** Takes those fields of the establishment back to how they were (absent ones removed). */
    static void restaurarCliente(JSONObject antes, String... campos) throws Exception {
        JSONObject cambios = new JSONObject();
        for (String campo : campos) {
            cambios.put(campo, antes.has(campo) ? antes.get(campo) : new JSONObject().put("__op", "Delete"));
        }
        Ui.setCliente(cambios.toString());
    }

    /** Signs up and logs in a new user; with admin, the establishment's superadmin. */
    static ParseUser usuario(boolean admin) throws Exception {
        String name = "u" + System.nanoTime() + "@test.example";
        return Ui.signUp(name, "secreto1", name, "name", "Prueba", "surname", "Usuario", "admin", admin);
    }

    static View vista(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The text a list's (or grid's) rows show in that view, row by row. */
    static List<String> filas(AbsListView lista, int id) {
        List<String> textos = new ArrayList<>();
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            textos.add(Ui.text(adapter.getView(i, null, lista), id));
        }
        return textos;
    }
}
