package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;

public class GaleriaActivty extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called by GridViewAdapter with the position of the clicked image.
     */
    public void gridItemClick(int position) {
    }
}
