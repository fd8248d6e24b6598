package com.zalmerio.codeapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the page given by the "url" argument (MainActivity sets it with setArguments).
 */
public class WebViewFragment extends Fragment {

    WebView webView;

    public WebViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (WebView) inflater.inflate(R.layout.activity_web_view, container, false);
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }
}
