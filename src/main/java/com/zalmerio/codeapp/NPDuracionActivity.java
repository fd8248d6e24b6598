package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class NPDuracionActivity extends Activity {

    /**
     * Excluded periods, one "day_slot" string per row ("" when not chosen yet). AdapterExcluir
     * edits this list through its activity reference.
     */
    public ArrayList<String> excludedArr = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
