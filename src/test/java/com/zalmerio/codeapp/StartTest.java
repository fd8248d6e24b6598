/*
 * Launches MainActivity as the launcher would, waits until the home page shows a title, and checks
 * that the drawer list is filled and that the title is the seeded establishment's name.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsDrawerAndSeededEstablishment() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitUntil("the home page", () -> AppLauncher.homePage(main) != null
                && Ui.hasText(AppLauncher.homePage(main), R.id.txtTitulo));
        assertFalse(main.dataList.isEmpty());
        View home = AppLauncher.homePage(main);
        assertEquals("Peluquería Codeapp", Ui.text(home, R.id.txtTitulo));
    }
}
