/*
 * Hosts an ItemFragment in a FrameLayout built in code, copying the category, disableNotif and
 * tienda extras from the launching intent into the fragment's fields before adding it. It
 * registers itself in the Singleton for as long as it lives. Detail screens opened by the fragment
 * report back here with codes 333 or 334, and the activity either reloads the fragment or closes
 * when the unclassified list has run out. The options menu shows the new-promo item to logged-in
 * superadmins and the cart item when carroCompra is on.
 */
package com.zalmerio.codeapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.parse.ParseUser;

public class LastMinuteActivity extends AppCompatActivity {

    ItemFragment newFragment;
    Menu menu;
    boolean disableNotif;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the Singleton reference so nothing reaches this activity after it is destroyed.
        Singleton.getInstance().lastMinuteActivity = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout mainLayout = new FrameLayout(this);
        // The id lets the fragment transaction below place the fragment in this layout.
        mainLayout.setId(R.id.frameLayout);
        setContentView(mainLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            Singleton.getInstance().lastMinuteActivity = this;
        Log.v("pppppppppppppppf", "que");
        // On recreation the fragment manager restores the fragment itself and newFragment stays
        // null, so onActivityResult then skips the reload.
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup

            newFragment = new ItemFragment();
            if (getIntent().getStringExtra("categoria") != null) newFragment.categoria = getIntent().getStringExtra("categoria");
            disableNotif = getIntent().getBooleanExtra("disableNotif", false);
            newFragment.disableNotif = disableNotif;
            newFragment.articuloOnline = getIntent().getBooleanExtra("tienda", false);
            if (getIntent().getStringExtra("categoriaSelected") != null) newFragment.categoriaSelected = getIntent().getStringExtra("categoriaSelected");

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.frameLayout, newFragment)
                    .commit();
        }
    }

    void hideOption(int id)
    {
        if (menu == null) Log.v("Menu", "Menu is null.");
        else {
            MenuItem item = menu.findItem(id);
            if (item == null) Log.v("Menu", "MenuItem is null.");
            else item.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // menu stays null until onCreateOptionsMenu has run, so the cart item is refreshed here
        // only on later resumes.
        if (menu != null) CartMenuModel.updateMenuItem(menu);
    }

    /**
     * Called only from onCreateOptionsMenu, after menu has been assigned.
     */
    void showOption(int id)
    {
        MenuItem item = menu.findItem(id);

        if (menu == null) Log.v("Tag", "Menu is null");
        else if (item == null) Log.v("Tag", "item is null");
        else item.setVisible(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_item, menu);
        this.menu = menu;
        // newPromo is shown only to a logged-in user when superadmin is set.
        if (ParseUser.getCurrentUser() != null)
        {
            Log.v("sUPERADMIN", "superadmin: " + Singleton.getInstance().superadmin);
            if (Singleton.getInstance().superadmin) showOption(R.id.newPromo);
            else hideOption(R.id.newPromo);
        }
        else {
            hideOption(R.id.newPromo);
        }

        if (Singleton.getInstance().carroCompra) showOption(R.id.action_carro);
        else hideOption(R.id.action_carro);

        if (this.menu != null) CartMenuModel.updateMenuItem(this.menu);

        // Taps on a custom action view go to the view, not to onOptionsItemSelected, so the cart
        // opens from this listener.
        this.menu.findItem(R.id.action_carro).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(LastMinuteActivity.this, Carro1Activity.class);
                startActivity(intent);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("Tag", "onActivityResult");
        // 333: promotion detail, 334: clean theme detail
        if (requestCode == 333 || requestCode == 334) {

            if (newFragment != null) {

                // An unclassified category with nothing left closes the screen instead of
                // reloading an empty list.
                if (newFragment.categoria != null && newFragment.categoria.equals("Sin_Clasificar")) {
                    if (Singleton.getInstance().sinClasificar == null || Singleton.getInstance().sinClasificar.size() == 0) {
                        this.finish();
                    } else newFragment.reload(requestCode, resultCode);
                } else newFragment.reload(requestCode, resultCode);
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.animation4, R.anim.animation3);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu selection that reaches here opens SelectTipoLastminuteActivity, whatever item
        // was chosen.
        Intent intent;
        intent = new Intent(this, SelectTipoLastminuteActivity.class);
        startActivity(intent);

        return super.onOptionsItemSelected(item);
    }

    /**
     * The public method with a MenuItem parameter matches the signature Android needs for an
     * android:onClick handler on a menu item.
     */
    public void irCarro(MenuItem item) {

        Intent intent = new Intent(this, Carro1Activity.class);
        startActivity(intent);
    }
}
