package com.zalmerio.codeapp;

import android.app.Fragment;

public class TarifasFragment extends Fragment {

    public TarifasFragment() {
    }
}
