package com.zalmerio.codeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.onesignal.OneSignal;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.sendgrid.SendGrid;
import com.sendgrid.SendGridException;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The booking request screen. Carro2Activity also creates it with new and uses it as a plain
 * helper object holding the order's date and hour state; on that path it has no Activity
 * lifecycle of its own and must work through selfContext.
 */
public class SolicitarReservaActivity extends FragmentActivity implements DialogInterface.OnDismissListener {

    // Set by Carro2Activity when used as a helper.
    public Carro2Activity selfContext;
    public EditText fechaTxtf;
    public EditText horaTxtf;
    public boolean superTramo;
    public boolean tienda;
    public CompletionHandlerAppearence completionHandlerAppearence;
    public CompletionHandler completionHandler;
    public String titleEntrega;
    public String titleEntregaAdmin;
    public Date selectedDate;
    public ParseObject metodoSeleccionado;

    // Set by Carro3Activity through Singleton.solicitarReservaActivity.
    public String notas;
    public String telefonoStr;
    public boolean cash;

    // The booking screen: its extras. The calendar it shows is also the one checkDatesForMonth
    // shows on the helper path, made by startUp.
    boolean multiseleccion;
    boolean regalo;
    boolean disableNotif;
    CaldroidSampleCustomFragment calendario;
    NumberPickerCustomPicker horasPicker;

    public SolicitarReservaActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitar_reserva);

        multiseleccion = getIntent().getBooleanExtra("multiseleccion", false);
        regalo = getIntent().getBooleanExtra("regalo", false);
        // Sent by the newPromo path of "Mis reservas": such a booking is not announced to the admins.
        disableNotif = getIntent().getBooleanExtra("disableNotif", false);

        fechaTxtf = (EditText) findViewById(R.id.editTextFecha);
        horaTxtf = (EditText) findViewById(R.id.editTextHora);
    }

    /**
     * Initialisation for the helper path, called right after selfContext is set.
     */
    public void startUp() {
        calendario = new CaldroidSampleCustomFragment();
        Bundle args = new Bundle();
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        calendario.setArguments(args);
        // Days before today can't be chosen.
        calendario.setMinDate(new Date());
        calendario.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                selectedDate = date;
                fechaTxtf.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date));
                completionHandlerAppearence.dateSelected();

                // The hours come from that weekday's "H:mm" open/close pairs in the client's
                // schedule (Monday first), one an hour from the opening, or each whole pair as one
                // slot with superTramo. Without a schedule the store is open all day, as in
                // Singleton.availableAtDate. Hours already past are left out.
                Calendar dia = Calendar.getInstance();
                dia.setTime(date);
                int weekday = (dia.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                List horario = Singleton.getInstance().cliente.getList("arrHorario");
                List pares = Arrays.asList("0:00", "24:00");
                if (horario != null && horario.size() >= 7 && ((Map) horario.get(weekday)).get("horarios") != null) {
                    pares = (List) ((Map) horario.get(weekday)).get("horarios");
                }
                ArrayList<String> horas = new ArrayList<>();
                for (int i = 0; i + 1 < pares.size(); i += 2) {
                    int abre = Singleton.minutos(String.valueOf(pares.get(i)));
                    int cierra = Singleton.minutos(String.valueOf(pares.get(i + 1)));
                    if (superTramo) {
                        if (date.getTime() + cierra * 60000L > System.currentTimeMillis()) {
                            horas.add(pares.get(i) + " - " + pares.get(i + 1));
                        }
                        continue;
                    }
                    for (int minuto = abre; minuto < cierra; minuto += 60) {
                        if (date.getTime() + minuto * 60000L > System.currentTimeMillis()) {
                            horas.add(minuto / 60 + ":" + String.format(Locale.US, "%02d", minuto % 60));
                        }
                    }
                }
                completionHandler.gotHours(horas);
                calendario.dismiss();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Caldroid counts months from 1.
                checkDatesForMonth(year, month - 1);
            }
        });
    }

    /**
     * Shows the dates of the given month (month is 0-based, as Calendar.MONTH) to choose from.
     */
    public void checkDatesForMonth(int year, int month) {
        // The days the store is closed (weekly schedule and holidays) can't be chosen.
        Calendar dia = Calendar.getInstance();
        dia.clear();
        dia.set(year, month, 1);
        calendario.setDisableDates(diasCerrados(dia, dia.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (calendario.isAdded()) {
            calendario.refreshView();
        } else {
            calendario.getArguments().putInt(CaldroidFragment.MONTH, month + 1);
            calendario.getArguments().putInt(CaldroidFragment.YEAR, year);
            calendario.showNow(selfContext.getSupportFragmentManager(), "calendario");
        }
    }

    /**
     * Updates the state from Singleton.multiseleccionDict.
     */
    public void multicheckinUpdateWithAddition(boolean addition) {
        // Gifts exist only in multi-check-in mode. A selected offer is a gift while it is in the
        // "actual" of its gift's group (Singleton.dictSelected, keyed by the gift's
        // parentObjectId); with addition it also takes a free place there, up to the group's
        // "max". Cart lines ({"obj": offer}) get "regalo" set to whether they are gifts.
        AppDelegate app = (AppDelegate) (selfContext != null ? selfContext.getApplication() : getApplication());
        Singleton s = Singleton.getInstance();
        if (!app.conMulticheckin || s.multiseleccionDict == null || s.dictSelected == null || s.arrPromosRegalo == null) {
            return;
        }
        for (Object entrada : s.multiseleccionDict.values()) {
            ParseObject oferta = entrada instanceof ParseObject ? (ParseObject) entrada : (ParseObject) ((Map) entrada).get("obj");
            boolean regalo = false;
            for (ParseObject promo : s.arrPromosRegalo) {
                String id = promo.getParseObject("pointer") != null ? promo.getParseObject("pointer").getObjectId() : promo.getObjectId();
                HashMap grupo = s.dictSelected.get(promo.getString("parentObjectId"));
                if (grupo != null && oferta.getObjectId().equals(id)) {
                    HashMap actual = (HashMap) grupo.get("actual");
                    if (addition && !actual.containsKey(id) && actual.size() < ((Number) grupo.get("max")).intValue()) {
                        actual.put(id, oferta);
                    }
                    regalo = regalo || actual.containsKey(id);
                }
            }
            if (entrada instanceof Map) {
                ((Map) entrada).put("regalo", regalo);
            }
        }
    }

    /**
     * Shows the calendar from today on, with the days the establishment is closed (weekly schedule
     * and holidays) disabled. Choosing a day clears the hour.
     */
    public void elegirFecha(View view) {
        Calendar hoy = Calendar.getInstance();
        calendario = new CaldroidSampleCustomFragment();
        Bundle args = new Bundle();
        args.putInt(CaldroidFragment.MONTH, hoy.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, hoy.get(Calendar.YEAR));
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        calendario.setArguments(args);
        calendario.setMinDate(hoy.getTime());
        cerrarDias(hoy.get(Calendar.MONTH) + 1, hoy.get(Calendar.YEAR));
        calendario.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                selectedDate = date;
                fechaTxtf.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date));
                horaTxtf.setText("");
                calendario.dismiss();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                cerrarDias(month, year);
                calendario.refreshView();
            }
        });
        calendario.show(getSupportFragmentManager(), "calendario");
    }

    /**
     * Disables the closed days of the grid that shows the month (1-based, as Caldroid gives it):
     * the month and the weeks around it.
     */
    void cerrarDias(int month, int year) {
        Calendar dia = Calendar.getInstance();
        dia.set(year, month - 1, 1, 12, 0, 0);
        dia.add(Calendar.DAY_OF_MONTH, -7);
        calendario.setDisableDates(diasCerrados(dia, 49));
    }

    /**
     * The days, of the given number from dia on, on which the establishment is closed.
     */
    ArrayList<Date> diasCerrados(Calendar dia, int dias) {
        ArrayList<Date> cerrados = new ArrayList<>();
        for (int i = 0; i < dias; i++) {
            if (!Singleton.getInstance().availableAtDate(Singleton.getInstance().getCliente(), dia.getTime(), true)) {
                cerrados.add(dia.getTime());
            }
            dia.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cerrados;
    }

    /**
     * Lists the free hours of the chosen day to pick one.
     */
    public void elegirHora(View view) {
        if (selectedDate == null) {
            return;
        }
        ArrayList<String> horas = horasDelDia(selectedDate);
        if (horas.size() == 0) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.ATENCION)).setMessage(getString(R.string.NO_HORARIOS)).show();
            return;
        }
        horasPicker = new NumberPickerCustomPicker();
        horasPicker.ctxt = this;
        horasPicker.data = horas;
        horasPicker.show(getFragmentManager(), "hora");
    }

    /**
     * The hour picker closed: its value is the index of the chosen hour.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        horaTxtf.setText(String.valueOf(horasPicker.data.get(horasPicker.picker.getValue())));
    }

    /**
     * The day's booking hours ("HH:mm"): from each opening of the schedule, one every
     * tiempoEntreReservas minutes of the offer (30 without one) while it stays open; past hours
     * are left out.
     */
    ArrayList<String> horasDelDia(Date dia) {
        ParseObject oferta = Singleton.getInstance().objToReservar;
        int paso = oferta != null && oferta.getInt("tiempoEntreReservas") > 0 ? oferta.getInt("tiempoEntreReservas") : 30;
        ArrayList<String> horas = new ArrayList<>();
        Calendar hora = Calendar.getInstance();
        hora.setTime(dia);
        hora.set(Calendar.SECOND, 0);
        hora.set(Calendar.MILLISECOND, 0);
        int ultima = -paso;
        for (int minuto = 0; minuto < 24 * 60; minuto += 5) {
            hora.set(Calendar.HOUR_OF_DAY, minuto / 60);
            hora.set(Calendar.MINUTE, minuto % 60);
            if (!Singleton.getInstance().availableAtDate(Singleton.getInstance().getCliente(), hora.getTime(), false)) {
                ultima = -paso;
            } else if (minuto - ultima >= paso) {
                ultima = minuto;
                if (hora.getTime().after(new Date())) {
                    horas.add(String.format(Locale.US, "%02d:%02d", minuto / 60, minuto % 60));
                }
            }
        }
        return horas;
    }

    /**
     * Saves the booking (Reserva, with the client's orden when above 0, as "Mis reservas" reads
     * it), adds it to the user's misReservas, counts it for today's cap, tells the admins and
     * closes the screens that led here.
     */
    public void solicitar(View view) {
        if (selectedDate == null || horaTxtf.getText().length() == 0) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.ATENCION)).setMessage(getString(R.string.CART_POPUP_MSG_SELECT)).show();
            return;
        }
        final Singleton singleton = Singleton.getInstance();
        ParseUser user = ParseUser.getCurrentUser();
        int orden = singleton.getCliente().getInt("orden");
        final ParseObject reserva = ParseObject.create(orden > 0 ? "Reserva" + orden : "Reserva");

        String hora = horaTxtf.getText().toString();
        Calendar fecha = Calendar.getInstance();
        fecha.setTime(selectedDate);
        fecha.set(Calendar.HOUR_OF_DAY, Singleton.minutos(hora) / 60);
        fecha.set(Calendar.MINUTE, Singleton.minutos(hora) % 60);
        reserva.put("fecha", fecha.getTime());
        reserva.put("hora", hora);

        String personas = ((EditText) findViewById(R.id.editTextPersonas)).getText().toString();
        String ninos = ((EditText) findViewById(R.id.editTextNinos)).getText().toString();
        reserva.put("personas", personas);
        reserva.put("ninos", ninos);
        reserva.put("numberReservas", (personas.length() > 0 ? Integer.parseInt(personas) : 0) + (ninos.length() > 0 ? Integer.parseInt(ninos) : 0));
        reserva.put("notas", ((EditText) findViewById(R.id.editTextNotas)).getText().toString());

        reserva.put("userId", user.getObjectId());
        reserva.put("username", user.getUsername());
        HashMap<String, String> userData = new HashMap<>();
        String nombre = user.getString("name") != null ? user.getString("name") : user.getUsername();
        userData.put("nombre", (nombre + " " + (user.getString("surname") != null ? user.getString("surname").trim() : "")).trim());
        userData.put("telefono", ((EditText) findViewById(R.id.editTextTelefono)).getText().toString());
        reserva.put("userData", userData);

        if (singleton.profesional != null) {
            reserva.put("profesional", singleton.profesional.getObjectId());
            Singleton.ponerTexto(reserva, "profName", singleton.profesional.getString("titulo"));
            Singleton.ponerTexto(reserva, "imageProf", singleton.profesional.getString("image"));
        }

        reserva.put("regalo", regalo);
        if (multiseleccion) {
            ArrayList<HashMap<String, Object>> lastminutes = new ArrayList<>();
            for (Object promo : singleton.multiseleccionDict.values()) {
                HashMap<String, Object> linea = lineaReserva((ParseObject) promo);
                linea.put("verificada", false);
                lastminutes.add(linea);
            }
            reserva.put("lastminutes", lastminutes);
        } else if (singleton.objToReservar != null) {
            HashMap<String, Object> linea = lineaReserva(singleton.objToReservar);
            linea.put("regalo", regalo || (Boolean) linea.get("regalo"));
            for (String clave : linea.keySet()) {
                reserva.put(clave, linea.get(clave));
            }
            reserva.put("lmObjectId", singleton.objToReservar.getObjectId());
        }

        reserva.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e("SolicitarReserva", "Error: " + e.getMessage());
                    Toast.makeText(SolicitarReservaActivity.this, getString(R.string.ERROR_RESERVA), Toast.LENGTH_LONG).show();
                    return;
                }
                ParseUser.getCurrentUser().add("misReservas", reserva.getObjectId());
                ParseUser.getCurrentUser().saveInBackground();

                SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                String hoy = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
                prefs.edit().putInt(hoy, prefs.getInt(hoy, 0) + 1).commit();

                if (!disableNotif) {
                    notificarAdmins(reserva);
                }

                Toast.makeText(SolicitarReservaActivity.this, getString(R.string.RESERVA_SOLICITADA), Toast.LENGTH_LONG).show();
                for (Activity anterior : new Activity[]{singleton.previousActivity, singleton.reservarActivity, singleton.profesionalesActivity, singleton.cat1Act, singleton.cat2Act}) {
                    if (anterior != null) {
                        anterior.finish();
                    }
                }
                finish();
            }
        });
    }

    /**
     * What a booking keeps of one offer, as "Mis reservas" and the admin list read it, at the
     * top of the booking or as one of its lastminutes. A gift taken from a multi-check-in card
     * counts the card's check-ins, which a cancellation gives back.
     */
    HashMap<String, Object> lineaReserva(ParseObject promo) {
        HashMap<String, Object> linea = new HashMap<>();
        HashMap<String, String> nameOferta = new HashMap<>();
        for (String clave : promo.keySet()) {
            if (clave.startsWith("nameoferta_") && promo.getString(clave) != null) {
                nameOferta.put(clave, promo.getString(clave));
            }
        }
        linea.put("nameOferta", nameOferta);
        linea.put("precio", promo.getDouble("precioahora"));
        linea.put("count", 1);
        if (promo.getString("imglastminute") != null) {
            linea.put("imglastminute", promo.getString("imglastminute"));
        }
        if (promo.getList("imglastminutes") != null) {
            linea.put("imglastminutes", promo.getList("imglastminutes"));
        }
        linea.put("checkin", promo.getBoolean("checkin"));
        linea.put("checked", false);
        boolean esRegalo = promo.get("regalo") != null;
        linea.put("regalo", esRegalo);
        int checkins = 0;
        if (esRegalo && Singleton.getInstance().arrPromosRegalo != null) {
            linea.put("precioRegalo", promo.getNumber("precioRegalo") != null ? promo.getNumber("precioRegalo") : 0);
            for (ParseObject grupo : Singleton.getInstance().arrPromosRegalo) {
                ParseObject tarjeta = Singleton.getInstance().dictConCheckins.get(grupo.getString("parentObjectId"));
                boolean esEste = promo.getObjectId().equals(grupo.getParseObject("pointer") != null ? grupo.getParseObject("pointer").getObjectId() : grupo.getObjectId());
                if (esEste && tarjeta != null) {
                    checkins = tarjeta.getInt("cCheckins");
                }
            }
        }
        linea.put("checkins", checkins);
        return linea;
    }

    /**
     * Tells the admins of the new booking as a cancellation does: a OneSignal push to their
     * players (a Parse push to their channel before the migration) and a mail to the
     * establishment.
     */
    void notificarAdmins(ParseObject reserva) {
        AppDelegate app = (AppDelegate) getApplication();
        final String admin = "admin" + Singleton.sufijoTienda(Singleton.getInstance().getCliente(), app);
        final String mensaje = "Nombre de usuario: " + ((HashMap) reserva.get("userData")).get("nombre")
                + "\nNueva reserva: " + reserva.getNumber("numberReservas")
                + "\nFecha: " + new SimpleDateFormat("dd-MM-yyyy").format(reserva.getDate("fecha"))
                + "\nHora: " + reserva.getString("hora");

        if (app.migrada) {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo(admin, true);
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> admins, ParseException e) {
                    if (e != null) {
                        return;
                    }
                    // The player ids are stored already quoted.
                    ArrayList<String> players = new ArrayList<>();
                    for (ParseUser usuario : admins) {
                        if (usuario.getString("playerid") != null) {
                            players.add(usuario.getString("playerid"));
                        }
                    }
                    OneSignal.postNotification("{\"app_id\": \"" + getString(R.string.ONESIGNAL_API) + "\", \"include_player_ids\": ["
                            + TextUtils.join(",", players) + "], \"contents\": {\"en\": " + JSONObject.quote(mensaje) + "}}", null);
                }
            });
        } else {
            ParsePush push = new ParsePush();
            push.setChannel(admin);
            push.setMessage(mensaje);
            push.sendInBackground();
        }

        final SendGrid.Email email = new SendGrid.Email();
        email.addTo(Singleton.getInstance().getCliente().getString("email"));
        email.setFrom(ParseUser.getCurrentUser().getEmail());
        email.setSubject("Nueva reserva");
        email.setText(mensaje);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new SendGrid("YOUR_SENDGRID_API_KEY").send(email);
                } catch (SendGridException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
