package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;

public class Cuestionario2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
