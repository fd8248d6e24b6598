/*
 * Loads a URL from the intent in a WebView and, in PayPal mode, turns a redirect to a success page
 * into an activity result. When the "paypal" extra is true, a WebViewClient inspects each finished
 * URL. A URL containing "paymentSuccess" ends the activity with RESULT_OK, carrying the payer ID
 * parsed from that URL and the payment ID received at start. Without that flag no client is set
 * and JavaScript stays at the WebView default. The nested NPCondicionesActivity is a separate
 * screen that only shows its layout and menu.
 */
package com.zalmerio.codeapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends AppCompatActivity {

    WebView webView;
    String url;

    boolean paypal;

    String paymentID = "";

    /**
     * Returns everything after the first "PayerID=" up to the end of the line, since .* is greedy,
     * or "" when it is absent. Example: "...?PayerID=ABC&token=T" gives "ABC&token=T".
     */
    private String matches(final String text) {
        final String regex = "PayerID=(.*)";

        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(text);

        if( matcher.find () )
        {
            return matcher.group( 1 );
        }
        else
        {
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        url = getIntent().getStringExtra("url");
        // paymentID is not read from the page; it is only passed back unchanged in the success
        // result.
        paymentID = getIntent().getStringExtra("paymentID");

        paypal = getIntent().getBooleanExtra("paypal", false);

        Log.v("MATCH", "match: " + matches("jaohsdjkhnPayerID=nndamn2nkjs3"));

        webView = (WebView) findViewById(R.id.webView);



        if (paypal){

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.v("URL", "URL finished loading: " + url);

                    // The check runs on every finished page, so the first URL containing
                    // paymentSuccess ends the activity; setResult comes before finish so the
                    // caller receives the extras.
                    if (url.contains("paymentSuccess")){
                        Intent intent = new Intent();
                        intent.putExtra("payerID", matches(url));
                        intent.putExtra("paymentID", paymentID);

                        setResult(RESULT_OK, intent);
                        finish();
                    }else if (url.contains("paymentCancel")){

                    }
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        }


        webView.loadUrl(url);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this activity.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows activity_npcondiciones and inflates menu_npcondiciones; an action_settings click is
     * consumed with no further action.
     */
    public static class NPCondicionesActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_npcondiciones);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_npcondiciones, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle action bar item clicks here. The action bar will
            // automatically handle clicks on the Home/Up button, so long
            // as you specify a parent activity in AndroidManifest.xml.
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.action_settings) {
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }
}
