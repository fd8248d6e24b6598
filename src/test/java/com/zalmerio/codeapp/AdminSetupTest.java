/*
 * Drives the establishment's admin screens under Robolectric against the live client row returned
 * by Reservas.cliente(), checking both what the screens show and what they store. guardarCliente
 * and restaurar bracket every test: the four fields in CAMPOS_CLIENTE are saved and cleared
 * before, then written back or removed after, and the Singleton's admin flags are reset. Each test
 * signs up an admin through abrirComoSuperadmin and then walks from screen to screen with
 * siguiente, which builds whatever activity the previous screen last started. Dialogs are found by
 * their message with pregunta and answered with responder.
 */
package com.zalmerio.codeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import hirondelle.date4j.DateTime;

/**
 * The establishment's set-up by its superadmin, from the launcher: opening hours and holidays, the
 * booking engine switch, professionals, services and rates.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminSetupTest {

    /**
     * The client fields these tests write: the week, the holidays, the engine switch and the
     * number of services at once.
     */
    static final String[] CAMPOS_CLIENTE = {"arrHorario", "diasFestivos", "desactivarMotor", "numServicios"};
    /**
     * A field the row lacked is stored here as null, and restaurar removes it again instead of
     * writing a null.
     */
    final Map<String, Object> clienteAntes = new HashMap<>();

    /** Keeps the fields these tests change and starts from a client with no week set. */
    @Before
    public void guardarCliente() throws Exception {
        ParseObject cliente = Reservas.cliente();
        for (String campo : CAMPOS_CLIENTE) {
            clienteAntes.put(campo, cliente.get(campo));
            // Removing each field makes the wizard start with no week, holidays or engine switch
            // set.
            cliente.remove(campo);
        }
        // Saved before any screen opens, so the screens that read the row find it already cleared.
        cliente.save();
    }

    @After
    public void restaurar() throws Exception {
        ParseObject cliente = Reservas.cliente();
        for (String campo : CAMPOS_CLIENTE) {
            // A null here also covers a field that held an explicit null, which is then removed
            // rather than put back.
            if (clienteAntes.get(campo) == null) {
                cliente.remove(campo);
            } else {
                cliente.put(campo, clienteAntes.get(campo));
            }
        }
        cliente.save();
        // Clearing the user and both flags keeps the next test from starting as an admin, since
        // abrirComoSuperadmin waits for superadmin to turn true.
        ParseUser.logOut();
        Singleton.getInstance().superadmin = false;
        Singleton.getInstance().localAdmin = false;
    }

    @Test
    public void horariosYFestivosSeGuardanYSeLeen() throws Exception {
        MainActivity main = abrirComoSuperadmin();
        // The manager entry starts the first day screen, which siguiente then builds from the
        // started intent.
        main.menu.performIdentifierAction(R.id.AdminGestor, 0);

        String[] dias = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"};
        Activity anterior = main;
        ActivityController<ConfigurarHorariosActivity> domingo = null;
        // Seven day screens, Monday to Sunday, each built from the intent its predecessor started;
        // anterior carries that predecessor forward.
        for (int i = 0; i < 7; i++) {
            ActivityController<ConfigurarHorariosActivity> c = siguiente(anterior, ConfigurarHorariosActivity.class);
            ConfigurarHorariosActivity dia = c.get();
            // Tuesday is the day used for the rotation and recreation checks.
            if (i == 1) {
                // A turned screen stays on its day.
                Configuration girada = new Configuration(dia.getResources().getConfiguration());
                girada.orientation = Configuration.ORIENTATION_LANDSCAPE;
                c.configurationChange(girada);
                // Equality with the earlier instance shows the rotation was handled without
                // recreating the activity.
                assertEquals(c.get(), dia);
                // Recreated, it stays on its day too.
                dia = c.recreate().get();
            }
            assertEquals(dias[i], Ui.text(dia.getWindow().getDecorView(), R.id.textView45));
            // Monday to Saturday (i 0 to 5) get a 9:30 to 14 morning; only Monday to Friday (i 0
            // to 4) also get 16:30 to 20:30.
            if (i < 6) {
                Ui.type(dia, R.id.editText24, "9:30");
                Ui.type(dia, R.id.editText26, "14");
            }
            if (i < 5) {
                Ui.type(dia, R.id.editText27, "16:30");
                Ui.type(dia, R.id.editText28, "20:30");
            }
            // Sunday is marked closed, and its controller is kept so the test can come back to it
            // from the holidays screen.
            if (i == 6) {
                dia.findViewById(R.id.checkBox5).performClick();
                domingo = c;
            }
            Ui.click(dia, "Siguiente");
            anterior = dia;
        }

        // Back from the holidays to Sunday and on again keeps seven days.
        ActivityController<DiasFestivosActivity> cf = siguiente(anterior, DiasFestivosActivity.class);
        cf.get().finish();
        cf.pause().stop().destroy();
        Ui.click(domingo.get(), "Siguiente");
        DiasFestivosActivity festivos = siguiente(domingo.get(), DiasFestivosActivity.class).get();
        assertEquals(7, Singleton.getInstance().arrHorario.size());

        // The 15th of this month, moved forward past a weekend: a Saturday 15th becomes Monday
        // 17th, so the day never leaves the month that pulsarDia looks for.
        Calendar festivo = Calendar.getInstance();
        festivo.set(Calendar.DAY_OF_MONTH, 15);
        while (festivo.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || festivo.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            festivo.add(Calendar.DAY_OF_MONTH, 1);
        }
        pulsarDia(festivos.caldroidFragment, festivo);
        Ui.click(festivos, "Guardar");
        // Saving runs in the background, so the test waits for the screen to finish.
        Ui.waitUntil("the week saved", festivos::isFinishing);

        // Saving also finishes the first day screen held by the Singleton and the Sunday screen.
        assertTrue(Singleton.getInstance().configActivity1.isFinishing());
        assertTrue(domingo.get().isFinishing());
        // Saving moves on to the professionals list, flagged as still configuring.
        Intent config = shadowOf(festivos).getNextStartedActivity();
        assertEquals(ProfesionalesListView.class.getName(), config.getComponent().getClassName());
        assertTrue(config.getBooleanExtra("isConfiguring", false));

        ParseObject cliente = Reservas.cliente();
        List semana = cliente.getList("arrHorario");
        assertEquals(7, semana.size());
        // The typed "14" comes back as "14:00", so the hours are stored as H:MM.
        assertEquals(Arrays.asList("9:30", "14:00", "16:30", "20:30"), ((Map) semana.get(0)).get("horarios"));
        assertEquals(Boolean.TRUE, ((Map) semana.get(6)).get("cerrado"));
        // Holidays are stored as yyyy-MM-dd strings.
        String festivoStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(festivo.getTime());
        assertEquals(Arrays.asList(festivoStr), cliente.getList("diasFestivos"));

        // availableAtDate reads the saved week: Monday to Friday 9:30-14:00 and 16:30-20:30,
        // Saturday mornings, Sunday closed, and the holiday closed.
        Singleton s = Singleton.getInstance();
        // At least 35 days ahead and then on to a Monday, which is always past the current month,
        // so that week never contains the holiday.
        Calendar lunes = Calendar.getInstance();
        lunes.add(Calendar.DAY_OF_MONTH, 35);
        while (lunes.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            lunes.add(Calendar.DAY_OF_MONTH, 1);
        }
        // 10:00 and 17:00 fall inside the two ranges, 15:00 falls in the gap and 20:30 is
        // rejected, so the closing hour itself is outside.
        assertTrue(s.availableAtDate(cliente, hora(lunes, 0, 10, 0), false));
        assertFalse(s.availableAtDate(cliente, hora(lunes, 0, 15, 0), false));
        assertTrue(s.availableAtDate(cliente, hora(lunes, 0, 17, 0), false));
        assertFalse(s.availableAtDate(cliente, hora(lunes, 0, 20, 30), false));
        // Offset 5 is Saturday, open in the morning only.
        assertTrue(s.availableAtDate(cliente, hora(lunes, 5, 10, 0), false));
        assertFalse(s.availableAtDate(cliente, hora(lunes, 5, 17, 0), false));
        // With the third argument true, midnight is passed and Tuesday is still expected open,
        // which the hour ranges alone would reject; Sunday and the holiday stay closed.
        assertFalse(s.availableAtDate(cliente, hora(lunes, 6, 0, 0), true));
        assertTrue(s.availableAtDate(cliente, hora(lunes, 1, 0, 0), true));
        assertFalse(s.availableAtDate(cliente, festivo.getTime(), true));

        // Opened again after a restart, the wizard shows the saved week and holiday.
        ParseUser.logOut();
        main = abrirComoSuperadmin();
        main.menu.performIdentifierAction(R.id.AdminGestor, 0);
        ConfigurarHorariosActivity lunesPantalla = siguiente(main, ConfigurarHorariosActivity.class).get();
        assertEquals("9:30", Ui.text(lunesPantalla.getWindow().getDecorView(), R.id.editText24));
        assertEquals("20:30", Ui.text(lunesPantalla.getWindow().getDecorView(), R.id.editText28));
    }

    @Test
    public void motorDeReservasSeApagaDesdeElPrimerDia() throws Exception {
        MainActivity main = abrirComoSuperadmin();
        main.menu.performIdentifierAction(R.id.AdminGestor, 0);
        ActivityController<ConfigurarHorariosActivity> c = siguiente(main, ConfigurarHorariosActivity.class);
        // The engine box starts checked because desactivarMotor was removed before the test.
        CheckBox motor = (CheckBox) c.get().findViewById(R.id.checkBox4);
        assertTrue(motor.isChecked());

        // Back does not close the question; cancelling puts the box back.
        motor.performClick();
        // Unchecking asks for confirmation; back must not dismiss it, and the negative answer
        // restores the checked box.
        AlertDialog pregunta = pregunta(main.getString(R.string.MOTOR_DESACTIVADO));
        pregunta.onBackPressed();
        assertTrue(pregunta.isShowing());
        responder(pregunta, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(motor.isChecked());
        assertTrue(motor.isEnabled());

        motor.performClick();
        responder(pregunta(main.getString(R.string.MOTOR_DESACTIVADO)), DialogInterface.BUTTON_POSITIVE);
        // The wait on isEnabled relies on the box being enabled again once the save has ended.
        Ui.waitUntil("the switch saved", motor::isEnabled);
        assertTrue(Reservas.cliente().getBoolean("desactivarMotor"));

        // The wizard opened again in the same session shows the engine off.
        c.pause().stop().destroy();
        main.menu.performIdentifierAction(R.id.AdminGestor, 0);
        ConfigurarHorariosActivity otra = siguiente(main, ConfigurarHorariosActivity.class).get();
        assertFalse(((CheckBox) otra.findViewById(R.id.checkBox4)).isChecked());
    }

    @Test
    public void profesionalesSeAnadenBorranYFijanServicios() throws Exception {
        abrirComoSuperadmin();
        // The list is opened the way the week wizard opens it, with isConfiguring true.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("isConfiguring", true);
        ActivityController<ProfesionalesListView> c = Robolectric.buildActivity(ProfesionalesListView.class, intent).setup();
        ProfesionalesListView lista = c.get();

        // The nanoTime suffix gives a title that matches only this test's row.
        String nombre = "Prof " + System.nanoTime();
        shadowOf(lista).clickMenuItem(R.id.newProf);
        Intent alta = shadowOf(lista).getNextStartedActivity();
        AddProfesionalActivity add = Robolectric.buildActivity(AddProfesionalActivity.class, alta).setup().get();
        Ui.type(add, R.id.editTextTitulo, nombre);
        Ui.type(add, R.id.editTextEslogan, "Color y corte");
        Ui.click(add, "Guardar");
        Ui.waitUntil("the professional saved", add::isFinishing);
        ParseObject guardado = ParseQuery.getQuery("Profesional").whereEqualTo("titulo", nombre).getFirst();
        assertEquals("Color y corte", guardado.getString("eslogan"));

        // Back in the list, the new professional is there.
        shadowOf(lista).receiveResult(alta, shadowOf(add).getResultCode(), null);
        Ui.waitUntil("the list built again", () -> posicion(c.get(), nombre) >= 0);

        // Swiped away and confirmed, it is deleted.
        ProfesionalesListView nueva = c.get();
        // Dismissing the row's position stands for the swipe; after confirmation the row leaves
        // the list at once, while the server delete is waited for.
        nueva.listView.dismiss(posicion(nueva, nombre));
        responder(pregunta(nueva.getString(R.string.ELIMINAR_PROFESIONAL)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, posicion(nueva, nombre));
        Ui.waitUntil("the professional deleted", () -> {
            try {
                return ParseQuery.getQuery("Profesional").whereEqualTo("titulo", nombre).count() == 0;
            } catch (com.parse.ParseException e) {
                // The lambda cannot throw the checked ParseException, so it is rethrown as a
                // failure.
                throw new AssertionError(e);
            }
        });

        // The configuration button leads to how many services each one takes at once.
        Ui.click(nueva, "Servicios a la vez");
        NumberServiciosActivity numero = siguiente(nueva, NumberServiciosActivity.class).get();
        Ui.type(numero, R.id.editTextNumServicios, "3");
        Ui.click(numero, "Guardar");
        Ui.waitUntil("the number saved", numero::isFinishing);
        assertEquals(3, Reservas.cliente().getInt("numServicios"));
        assertTrue(nueva.isFinishing());
    }

    @Test
    public void serviciosSeVenYSeAnaden() throws Exception {
        MainActivity main = abrirComoSuperadmin();
        // The HORARIO entry shows the services list, whose add item appears on the menu only after
        // it loads.
        Ui.tapDrawerEntry(main, main.getString(R.string.HORARIO));
        Ui.waitUntil("the add option", () -> main.menu.findItem(R.id.newPromo) != null && main.menu.findItem(R.id.newPromo).isVisible());
        main.menu.performIdentifierAction(R.id.newPromo, 0);
        AddServiciosActivity add = siguiente(main, AddServiciosActivity.class).get();

        // A unique name lets the query find just the row this test creates.
        String nombre = "Lavado " + System.nanoTime();
        Ui.type(add, R.id.editTextNombre, nombre);
        Ui.type(add, R.id.editTextDescripcion, "Lavado y secado");
        // Each hour is picked through the time picker; the A pair is complete and B only has its
        // opening hour.
        elegirHora(add, R.id.textViewA1, 9, 0);
        elegirHora(add, R.id.textViewA2, 14, 0);
        // A pair with only its opening hour is left out.
        elegirHora(add, R.id.textViewB1, 16, 30);
        // The picked 9:00 is shown zero-padded.
        assertEquals("09:00", Ui.text(add.getWindow().getDecorView(), R.id.textViewA1));
        Ui.click(add, "Guardar");
        Ui.waitUntil("the service saved", add::isFinishing);
        ParseObject servicio = ParseQuery.getQuery("Conserje").whereEqualTo("name_es", nombre).getFirst();
        // Only the complete A pair is stored.
        assertEquals(Arrays.asList("09:00", "14:00"), servicio.getList("horarios"));
        // A season across New Year that began yesterday.
        Calendar desde = Calendar.getInstance();
        // The season runs from yesterday to one year later minus a day: from 10 March to 9 March
        // of the next year, so it always crosses a New Year and contains today.
        desde.add(Calendar.DAY_OF_MONTH, -1);
        Calendar hasta = (Calendar) desde.clone();
        hasta.add(Calendar.YEAR, 1);
        hasta.add(Calendar.DAY_OF_MONTH, -1);
        String temporada = Ui.create("Conserje", "{\"name_es\":\"T" + nombre + "\",\"temporadas\":["
                + BookingTest.fecha(desde.getTime()) + "," + BookingTest.fecha(hasta.getTime()) + "]}");

        try {
            // Tapping the entry again reloads the list so that both rows are present.
            Ui.tapDrawerEntry(main, main.getString(R.string.HORARIO));
            ListView lista = ((android.app.ListFragment) contenido(main)).getListView();
            // Names are listed uppercased in the first text of each row.
            Ui.waitUntil("the service listed", () -> fila(lista, nombre.toUpperCase()) >= 0);
            View row = lista.getAdapter().getView(fila(lista, nombre.toUpperCase()), null, lista);
            assertEquals("Lavado y secado", Ui.text(row, R.id.textViewServicios2));
            assertEquals("09:00 - 14:00", Ui.text(row, R.id.textViewServicios3));
            View enTemporada = lista.getAdapter().getView(fila(lista, ("T" + nombre).toUpperCase()), null, lista);
            // A service whose season contains today shows its hours text in #008080.
            assertEquals(Color.parseColor("#008080"), ((TextView) enTemporada.findViewById(R.id.textViewServicios3)).getCurrentTextColor());

            // Clicking the row opens its detail screen, which fills in after loading.
            lista.performItemClick(row, fila(lista, nombre.toUpperCase()), 0);
            DetalleServiciosActivity detalle = siguiente(main, DetalleServiciosActivity.class).get();
            View d = detalle.getWindow().getDecorView();
            Ui.waitUntil("the detail", () -> Ui.hasText(d, R.id.textViewNombreServicio));
            assertEquals(nombre.toUpperCase(), Ui.text(d, R.id.textViewNombreServicio));
            assertEquals("Lavado y secado", Ui.text(d, R.id.textViewDescripcionServicio));
            assertEquals("09:00 - 14:00", Ui.text(d, R.id.textViewHorariosServicio));
        } finally {
            servicio.delete();
            Ui.delete("Conserje", temporada);
        }
    }

    @Test
    public void tarifasSeMuestranParaSuTitulo() throws Exception {
        // The rate row is saved before the app starts, so the rates list already includes it.
        ParseObject tarifa = new ParseObject("Tarifa");
        String marca = "Marca " + System.nanoTime();
        tarifa.put("Marca", marca);
        tarifa.put("Referencia", "R-1");
        tarifa.put("Descripcion", "Tinte");
        tarifa.put("precio", 12.5);
        tarifa.save();
        try {
            MainActivity main = Ui.launch();
            // The test appends a rates entry to the drawer and selects it by index, the last one.
            main.dataList.add(new DrawerItem(main.getString(R.string.TARIFAS), R.drawable.ic_launcher));
            main.SelectItem(main.dataList.size() - 1);
            // Waits until the rates fragment is in place and its adapter is set.
            Ui.waitUntil("the rates", () -> contenido(main) instanceof TarifasFragment
                    && ((TarifasFragment) contenido(main)).getListAdapter() != null);
            ListView lista = ((TarifasFragment) contenido(main)).getListView();
            View row = null;
            // Every row is built and compared; the last one with this brand is kept.
            for (int i = 0; i < lista.getAdapter().getCount(); i++) {
                View v = lista.getAdapter().getView(i, null, lista);
                if (marca.equals(Ui.text(v, R.id.textView11))) {
                    row = v;
                }
            }
            assertNotNull(row);
            assertEquals("R-1", Ui.text(row, R.id.textView12));
            assertEquals("Tinte", Ui.text(row, R.id.textView10));
            // A price of 12.5 is shown as "12.5€".
            assertEquals("12.5€", Ui.text(row, R.id.textView13));
        } finally {
            tarifa.delete();
        }
    }

    // --- helpers

    /** Signs up a user with the "admin" flag (the single store's superadmin) and opens the app. */
    static MainActivity abrirComoSuperadmin() throws Exception {
        // A unique user name, with the admin flag set to true.
        Ui.signUp("admin" + System.nanoTime(), "secreto1", null, "admin", true);
        MainActivity main = Ui.launch();
        // The menu item and the Singleton flag are set while the app loads, so both are awaited.
        Ui.waitUntil("the superadmin menu", () -> main.menu.findItem(R.id.AdminGestor) != null
                && main.menu.findItem(R.id.AdminGestor).isVisible() && Singleton.getInstance().superadmin);
        return main;
    }

    /**
     * Consumes the latest activity started from desde, fails if there is none or it is of another
     * class, and builds it through setup so it is already resumed.
     */
    static <T extends Activity> ActivityController<T> siguiente(Activity desde, Class<T> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertNotNull("nothing started from " + desde, intent);
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup();
    }

    /**
     * Opens the picker from the view, sets the hour and minute, confirms, and waits until the
     * dialog closes.
     */
    static void elegirHora(Activity a, int id, int h, int m) {
        a.findViewById(id).performClick();
        Ui.waitUntil("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog dialogo = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialogo.updateTime(h, m);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("the picker closed", () -> !dialogo.isShowing());
    }

    /** Taps that day on the calendar's current month. */
    static void pulsarDia(CaldroidFragment caldroid, Calendar dia) {
        DateTime fecha = CalendarHelper.convertDateToDateTime(dia.getTime());
        Ui.waitUntil("the calendar", () -> caldroid.getFragments() != null && caldroid.getDateViewPager() != null);
        for (DateGridFragment pagina : caldroid.getFragments()) {
            // The third row always lies inside the page's month.
            List<DateTime> dias = pagina.getGridAdapter().getDatetimeList();
            // Index 14 is the first cell of the third row in a seven-column grid.
            if (dias.get(14).getMonth() == fecha.getMonth()) {
                int pos = dias.indexOf(fecha);
                pagina.getGridView().performItemClick(pagina.getGridView().getChildAt(pos), pos, pos);
                return;
            }
        }
        // No page of the calendar shows that month.
        throw new AssertionError("no page for " + fecha);
    }

    static AlertDialog pregunta(String mensaje) {
        // Waits for the latest alert dialog to be showing with exactly this message;
        // String.valueOf turns a null message into "null", which never matches.
        Ui.waitUntil(mensaje, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && mensaje.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void responder(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        // Idling the main looper runs the work posted by the click before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A copy of lunes moved by masDias and set to h:m; seconds and milliseconds keep their values
     * from when lunes was created, so hora(lunes, 5, 10, 0) is Saturday at 10:00.
     */
    static Date hora(Calendar lunes, int masDias, int h, int m) {
        Calendar c = (Calendar) lunes.clone();
        c.add(Calendar.DAY_OF_MONTH, masDias);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return c.getTime();
    }

    static Fragment contenido(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Returns -1 while the list has not loaded its professionals yet.
     */
    static int posicion(ProfesionalesListView lista, String titulo) {
        if (lista.profesionales == null) {
            return -1;
        }
        for (int i = 0; i < lista.profesionales.size(); i++) {
            if (titulo.equals(lista.profesionales.get(i).getString("titulo"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first row whose name text equals texto, or -1 when there is no adapter or no match.
     */
    static int fila(ListView lista, String texto) {
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (texto.equals(Ui.text(adapter.getView(i, null, lista), R.id.textViewServicios1))) {
                return i;
            }
        }
        return -1;
    }
}
