package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;

public class DiasFestivosActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
