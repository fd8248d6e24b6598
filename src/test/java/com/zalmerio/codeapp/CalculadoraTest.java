/*
 * Robolectric tests of the financing calculator, opened from the drawer as a customer, against a
 * live Parse Server through the Ui helpers. The main test creates three Calculadora rows and sets
 * the client's requisitoscalc. It types amounts, confirms them with Back, and scrolls the term
 * picker, then checks the clamped amount, the terms offered, the fees, the requirements screen and
 * the e-mail intent. A finally block restores the client field and deletes the rows. The second
 * test adds no rows and expects the unavailable state.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 13: the financing calculator, as a customer (not the establishment's admin). */
@RunWith(RobolectricTestRunner.class)
public class CalculadoraTest {

    @Before
    public void procesoNuevo() throws Exception {
        // Each test starts from a new process state.
        Ui.freshProcess();
    }

    static void importe(CalculadoraFragment calculadora, String texto) {
        calculadora.editImporte.setText(texto);
    }

    static String[] plazos(CalculadoraFragment calculadora) {
        return calculadora.numberPicker.getDisplayedValues();
    }

    /** What the picker does when the user scrolls it to that term. */
    static void girar(CalculadoraFragment calculadora, int plazo) {
        // Calls NumberPicker's private setValueInternal with notify=true, so the value-change
        // listener runs as it does on a scroll; the public setValue does not notify.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, calculadora.numberPicker, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, plazo), ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    static void atras(MainActivity main) {
        // Back is sent to the activity's onKeyDown, as a hardware key press would be.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void cuotasPorPlazoConElImporteEnSuRango() throws Exception {
        // The monthly fee is the amount times the coefficient; comisionApertura is a percentage
        // added to the first fee.
        String[] filas = {
                Ui.create("Calculadora", "{\"meses\":12,\"coeficiente\":0.0403,\"comisionApertura\":2,\"conInteres\":false}"),
                Ui.create("Calculadora", "{\"meses\":24,\"coeficiente\":0.0251,\"comisionApertura\":2,\"conInteres\":false}"),
                Ui.create("Calculadora", "{\"meses\":36,\"coeficiente\":0.0175,\"comisionApertura\":0,\"conInteres\":true}"),
        };
        JSONObject antes = Ui.cliente();
        Ui.setCliente("{\"requisitoscalc\":\"Nómina y DNI\"}");
        try {
            MainActivity main = Ui.launch();
            Ui.tapDrawerEntry(main, main.getString(R.string.CALCULADORA));
            CalculadoraFragment calculadora = main.calculadoraFragment;
            // The picker is ready once it shows all three terms.
            Ui.waitUntil("the terms", () -> plazos(calculadora).length == 3);
            View pantalla = calculadora.getView();

            // Below the minimum: the smallest amount whose 12-month fee reaches 30 (30 / 0.0403 = 744.4).
            importe(calculadora, "500");
            assertEquals("500€", calculadora.editImporte.getText().toString());
            // Back in the field while the keyboard is up confirms the amount: 500 is raised to
            // 745.0, and only the 12-month term stays, since 745 × 0.0251 = 18.70 and 745 × 0.0175
            // = 13.04 are both under 30.
            calculadora.editImporte.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals("El importe mínimo es de 745.0 €", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(new String[]{"Financiación en 12 meses"}, plazos(calculadora));
            // 745 × 0.0403 = 30.02; the first fee adds 2% of 745, which is 14.90, giving 44.92.
            assertEquals("30.02€ mes", Ui.text(pantalla, R.id.textView141));
            assertEquals("Primera cuota: 44.92€", Ui.text(pantalla, R.id.textView140));

            // Above the maximum, with Back in the activity: every term reaches 30 a month.
            importe(calculadora, "30000");
            atras(main);
            assertEquals("El importe máximo es de 21000 €", ShadowToast.getTextOfLatestToast());
            assertEquals("21000€", calculadora.editImporte.getText().toString());
            assertEquals(3, plazos(calculadora).length);
            // 21000 × 0.0403 = 846.30 for the 12 months still selected.
            assertEquals("846.30€ mes", Ui.text(pantalla, R.id.textView141));

            // A decimal comma, then the longest term, which has no opening fee.
            importe(calculadora, "2000,5");
            atras(main);
            // The comma is read as a decimal point: 2000.5 × 0.0403 = 80.62.
            assertEquals("80.62€ mes", Ui.text(pantalla, R.id.textView141));
            girar(calculadora, 2);
            // 2000.5 × 0.0175 = 35.01; with no opening fee, the label reads only "Cuota".
            assertEquals("35.01€ mes", Ui.text(pantalla, R.id.textView141));
            assertEquals("Cuota", Ui.text(pantalla, R.id.textView140));

            Ui.click(pantalla, "Requisitos");
            InfoCalculadoraActivity info = Ui.next(main, InfoCalculadoraActivity.class);
            assertEquals("Nómina y DNI", Ui.text(Pantallas.vista(info), R.id.textView144));

            // The simulation goes by e-mail through the mail app the device has.
            ResolveInfo gmail = new ResolveInfo();
            gmail.activityInfo = new ActivityInfo();
            gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
            gmail.activityInfo.packageName = "com.google.android.gm";
            gmail.activityInfo.applicationInfo = new ApplicationInfo();
            gmail.activityInfo.applicationInfo.packageName = "com.google.android.gm";
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
            Ui.click(pantalla, "Enviar por email");
            Intent mail = shadowOf(main).getNextStartedActivity();
            assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
            assertEquals("Simulación de financiación.", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            String texto = mail.getStringExtra(Intent.EXTRA_TEXT);
            // The text keeps the amount as typed, with its comma.
            assertTrue(texto, texto.contains("Importe a financiar:  2000,5€") && texto.contains("Cuota mensual:  35.01€ mes")
                    && texto.contains("Período:  Financiación en 36 meses"));

            // A cleared field keeps only its euro sign: scrolling keeps the fee, confirming raises it to the minimum.
            importe(calculadora, "");
            girar(calculadora, 0);
            assertEquals("35.01€ mes", Ui.text(pantalla, R.id.textView141));
            atras(main);
            assertEquals("El importe mínimo es de 745.0 €", ShadowToast.getTextOfLatestToast());
            assertEquals("745.0€", calculadora.editImporte.getText().toString());
            assertEquals("30.02€ mes", Ui.text(pantalla, R.id.textView141));
        } finally {
            // Runs even when an assertion fails, so the shared client row and the server table are
            // left as they were.
            Pantallas.restaurarCliente(antes, "requisitoscalc");
            Ui.delete("Calculadora", filas);
        }
    }

    @Test
    public void sinFinanciaciones() throws Exception {
        MainActivity main = Ui.launch();
        Ui.tapDrawerEntry(main, main.getString(R.string.CALCULADORA));
        CalculadoraFragment calculadora = main.calculadoraFragment;
        // arr is set once loading ends, even when no row was found.
        Ui.waitUntil("the empty load", () -> calculadora.arr != null);
        importe(calculadora, "500");
        atras(main);
        assertEquals("No disponible", Ui.text(calculadora.getView(), R.id.textView141));
        // Sending with nothing to simulate must not throw.
        Ui.click(calculadora.getView(), "Enviar por email");
    }
}
