package com.zalmerio.codeapp;

import android.app.Fragment;
import android.view.MenuItem;

import com.parse.ParseObject;

import java.util.Date;
import java.util.List;

public class AdminReservasFragment extends Fragment {

    /**
     * The bookings shown; the same list instance the adapter is given as its values, since
     * AdapterAdminReservas removes rows from it.
     */
    public List<ParseObject> categorias;
    public AdapterAdminReservas adapter;
    /**
     * Day to show, set by AgendaListViewActivity before the fragment starts. Null means no date
     * filter.
     */
    public Date reservasFiltradas;

    public AdminReservasFragment() {
    }

    /**
     * Forwarded by MainActivity from the agenda menu item.
     */
    public void agenda(MenuItem item) {
    }
}
