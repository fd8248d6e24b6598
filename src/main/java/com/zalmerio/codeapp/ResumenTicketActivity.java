package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;

public class ResumenTicketActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
