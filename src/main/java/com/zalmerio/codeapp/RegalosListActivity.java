package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the "Promocion" objects whose "parentObjectId" matches the intent extra, shown through
 * RegalosMulticheckinAdapter.
 */
public class RegalosListActivity extends ListActivity {
    String parentObjectId;
    int position;
    AlertDialog dia;
    ProgressDialog progress;
    ArrayList<ParseObject> arr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.ATENCION));
        progress.setMessage(getString(R.string.CARGANDO));
        // The dialog stays up until the query returns and is dismissed on both success and error.
        progress.show();

        parentObjectId = this.getIntent().getStringExtra("parentObjectId");

        // A missing extra becomes an empty string before it is used as the query value.
        if (parentObjectId == null) {
            parentObjectId = "";
        }

        boolean multiPuesto = false;

        multiPuesto = ((AppDelegate) getApplication()).multipuesto;

        String clase = null;
        // As in the professionals list, a positive client "orden" in multi-site mode selects a
        // numbered class, e.g. orden 2 queries "Promocion2".
        if (multiPuesto == true) {
            if (Singleton.getInstance().getCliente().getInt("orden") > 0) {
                clase = "Promocion" + Singleton.getInstance().getCliente().getInt("orden");
            } else {
                clase = "Promocion";
            }
        } else {
            clase = "Promocion";
        }

        ParseQuery<ParseObject> promoQuery = new ParseQuery<>(clase);
        promoQuery.whereEqualTo("parentObjectId", parentObjectId);
        promoQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // On error no adapter is set, so the list stays empty.
                if (e == null) {
                    arr = new ArrayList<ParseObject>(list);
                    RegalosMulticheckinAdapter regalosMulticheckinAdapter = new RegalosMulticheckinAdapter(arr, RegalosListActivity.this);
                    setListAdapter(regalosMulticheckinAdapter);
                }
                progress.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the query returns closes the dialog here; its later dismiss does nothing.
        progress.dismiss();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
