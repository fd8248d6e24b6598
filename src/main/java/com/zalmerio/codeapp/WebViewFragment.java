package com.zalmerio.codeapp;

import android.app.Fragment;

/**
 * Shows the page given by the "url" argument (MainActivity sets it with setArguments).
 */
public class WebViewFragment extends Fragment {

    public WebViewFragment() {
    }
}
