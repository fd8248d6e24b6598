package com.zalmerio.codeapp;

import android.app.Fragment;
import android.view.MenuItem;
import android.view.View;

public class GaleriaFragment extends Fragment {

    public GaleriaFragment() {
    }

    /**
     * Called by GridViewAdapter with the position of the clicked image.
     */
    public void abrirGaleria(int position) {
    }

    /**
     * Forwarded by MainActivity from the action_trash3 menu item.
     */
    public void eliminarGaleria(MenuItem item) {
    }

    /**
     * Forwarded by MainActivity from the row checkbox (its tag holds the row position).
     */
    public void imageSelected(View view) {
    }

    /**
     * Forwarded by MainActivity from the newImage menu item.
     */
    public void newImage(MenuItem item) {
    }
}
