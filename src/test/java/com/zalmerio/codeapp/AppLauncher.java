/*
 * Starts MainActivity, waits for the home page to show the establishment's title, and prints the
 * app name, each drawer entry, and the home page's title, description and hours. Each printed line
 * is prefixed with "| ".
 */
package com.zalmerio.codeapp;

import android.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this host: launches MainActivity with the real AppDelegate against the Parse
 * Server of stubs/parse-server and prints what the first screen shows. Run by scripts/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the content frame holds the home fragment and its title text is filled in.
        Ui.waitUntil("the home page", () -> homePage(main) != null && Ui.hasText(homePage(main), R.id.txtTitulo));
        View home = homePage(main);
        StringBuilder out = new StringBuilder("== " + main.getString(R.string.app_name) + " ==\nMenu:\n");
        for (DrawerItem item : main.dataList) {
            out.append("  - ").append(item.getItemName()).append('\n');
        }
        out.append("Establecimiento: ").append(Ui.text(home, R.id.txtTitulo)).append('\n')
                .append("Descripción: ").append(Ui.text(home, R.id.txtDesc)).append('\n')
                .append("Horario: ").append(Ui.text(home, R.id.textView182)).append('\n');
        // The multiline anchor matches the start of every line, so each one gets the prefix.
        System.out.println(out.toString().replaceAll("(?m)^", "| "));
    }

    static View homePage(MainActivity main) {
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        // Null while the content frame holds some other fragment or none.
        return f instanceof DetalleFragment ? f.getView() : null;
    }
}
