package com.zalmerio.codeapp;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide state shared by the screens: the current establishment (Cliente) and the switches
 * taken from it, the logged-in user's roles, the data loaded by cargarDatos, the values collected by
 * the publishing wizard, the cart and booking in progress, and handles to open screens so later
 * steps can close earlier ones.
 */
public class Singleton {

    private static Singleton instance;

    public static Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }

    /**
     * Called with the saved offer, or with the error of the save.
     */
    public interface SaveObjectCallback {
        void objectSaved(ParseObject object, ParseException e);
    }

    // Session, identity, stores
    public MainActivity mainActivity;
    public ParseObject cliente;
    public List<ParseObject> clientes;
    // One store unless the store chooser says otherwise.
    public int numeroTiendas = 1;
    public boolean localAdmin;
    public boolean superadmin;
    // OneSignal player id, already JSON-quoted (AppDelegate).
    public String userId;
    // Braintree client token (AppDelegate.fetchClientToken).
    public String userToken;
    public Location userLoc;
    private Location location;

    // Switches of the current Cliente (setClienteVars)
    public boolean carroCompra;
    public boolean gestordereservas;
    public boolean desactivarMotor;
    public boolean categoriasModulo;
    public boolean conEstadisticas;
    public boolean iconMedical;
    public boolean showCategoriasLm;
    public boolean showCategoriasTienda;
    // Weekly schedule, Monday first: {"cerrado": Boolean or Integer 1, "horarios": ["H:mm", ...]}.
    public ArrayList arrHorario;
    public float progressConfig;
    // Default link for offers that open a web page; the client's "link" when it has one.
    public String link = "";
    public String valor1Str = "Servicio";
    public String valor2Str = "Atención";
    public String valor3Str = "Precio";
    public String valor4Str = "Instalaciones";

    // Loaded by cargarDatos
    public int countArticulosOnline;
    public List<ParseObject> metodosEnvio;
    public ParseObject objToEditCat;

    // Multi-check-in and gifts
    public HashMap<String, ParseObject> dictConCheckins = new HashMap<>();
    public HashMap<String, Object> dictUserCheckins = new HashMap<>();
    public HashMap<String, String> dictCatsCheckin = new HashMap<>();
    public HashMap<String, HashMap> dictSelected;
    public ArrayList<ParseObject> arrPromosRegalo;
    public ParseObject detalleRegalo;

    // Publishing wizard (saveLastminute)
    public String tituloEs;
    public String tituloEn;
    public String tituloCa;
    public String deTitulo;
    public String itTitulo;
    public String frTitulo;
    public String descripcionEs;
    public String descripcionEn;
    public String descripcionCa;
    public String deDescripcion;
    public String itDescripcion;
    public String frDescripcion;
    public String condicionesEs;
    public String condicionesEn;
    public String condicionesIt;
    public String condicionesFr;
    public String condicionesCa;
    public String condicionesDe;
    public float antes;
    public float ahora;
    public boolean ocultarduracion;
    public boolean push;
    public boolean mostrarTiempoServicio;
    public boolean desactivarReservas;
    public int solicitudes = 99999;
    // The seek bar's first position, 5 minutes, until it is moved.
    public int NPtiempoEntreReservas = 5;
    public boolean modoTarifa;
    public boolean articuloOnline;
    public ArrayList<String> categoriasSeleccionadas;
    public ArrayList<ParseObject> supercategorias;
    // Filled by the image step (NPImageActivity): file names served from the image host.
    public String imglastminute;
    public ArrayList<String> imglastminutes;
    // Filled by the duration step (NPDuracionActivity): start, end, first visible moment, the
    // duration in seconds and the excluded "day_slot" periods.
    public Date fecha;
    public Date fechaFinal;
    public Date fechaVisible;
    public int contador;
    public ArrayList<String> excluidos;
    public ParseObject objToEdit;
    public ParseObject categoriaToEdit;
    public String textReservarDetalle;

    // Booking
    public ParseObject objDetalle;
    public ParseObject objToReservar;
    public ParseObject objToRate;
    public boolean paraHoy;
    public HashMap<String, Object> multiseleccionDict;
    public ParseObject profesional;
    public ArrayList<ParseObject> profesionales;
    public ArrayList<ParseObject> profesionalesGlobal;
    public List<ParseObject> arrProfesionales;
    public float valor1;
    public float valor2;
    public float valor3;
    public float valor4;
    public ArrayList<ParseObject> sinClasificar;

    // Cart
    public ArrayList<HashMap<String, Object>> arrCarrito;
    public ParseObject metodoSeleccionado;
    public HashMap<String, Object> geoHashmap;
    public ArrayList arrProductos;
    public SolicitarReservaActivity solicitarReservaActivity;

    // Open screens, kept so that later steps can finish earlier ones
    public Carro1Activity carro1Activity;
    public Carro2Activity carro2Activity;
    public Carro3Activity carro3Activity;
    public CategoriasActivity cat1Act;
    public CategoriasActivity cat2Act;
    public ConfigurarHorariosActivity configActivity1;
    public ConfigurarHorariosActivity configActivity2;
    public ConfigurarHorariosActivity configActivity3;
    public ConfigurarHorariosActivity configActivity4;
    public ConfigurarHorariosActivity configActivity5;
    public ConfigurarHorariosActivity configActivity6;
    public ConfigurarHorariosActivity configActivity7;
    public Cuestionario1Activity cuestionario1;
    public LastMinuteActivity lastMinuteActivity;
    public ReservarActivity reservarActivity;
    public Activity previousActivity;
    public ProfesionalesListView profesionalesActivity;
    public SelectTipoLastminuteActivity selectTipoLastminuteActivity;
    public NPTituloActivity tituloActivity;
    public NPDescripcionActivity descripcionActivity;
    public NPOpcionActivity opcionActivity;
    public NPCondicionesActivity condicionesActivity;
    public Activity imageActivity;
    public Activity duracionActivity;
    public Ubicacion1Activity ubicacion1Activity;

    public ParseObject getCliente() {
        return cliente;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Suffix of the per-store classes: the client's orden in multi-store mode when it is above 0
     * ("Lastminute3"), nothing otherwise ("Lastminute").
     */
    static String sufijoTienda(ParseObject cliente, AppDelegate app) {
        if (app.multipuesto && cliente != null && cliente.getInt("orden") > 0) {
            return String.valueOf(cliente.getInt("orden"));
        }
        return "";
    }

    static boolean carroActivado(ParseObject cliente) {
        Map carro = cliente.getMap("carroCompra");
        return carro != null && Boolean.TRUE.equals(carro.get("carroActivado"));
    }

    /**
     * Copies the client's switches into the fields the screens read. With no client nothing
     * changes.
     */
    public static void setClienteVars(ParseObject cliente, AppDelegate app) {
        if (cliente == null) {
            return;
        }
        Singleton s = getInstance();
        s.carroCompra = carroActivado(cliente);
        s.gestordereservas = cliente.getBoolean("gestordereservas");
        s.desactivarMotor = cliente.getBoolean("desactivarMotor");
        s.categoriasModulo = cliente.getBoolean("categoriasModulo");
        s.conEstadisticas = cliente.getBoolean("conEstadisticas");
        s.iconMedical = cliente.getBoolean("iconMedical");

        List horario = cliente.getList("arrHorario");
        s.arrHorario = horario != null ? new ArrayList(horario) : null;

        if (cliente.getString("link") != null) {
            s.link = cliente.getString("link");
        }

        // In multi-store mode the store chooser counts the stores.
        if (!app.multipuesto) {
            s.numeroTiendas = 1;
        }
    }

    /**
     * Loads, off the main thread, what the screens need besides the client: the first Cliente by
     * orden when none is chosen yet (single-store mode), the number of shop articles, the shipping
     * methods when the cart is on, and in multi-check-in mode the user's check-ins. Then, on the
     * main thread and always (also on error), stores them and calls handler.handle with
     * "checkinsCompletados" (parentObjectId → {"max", "actual"}) and "predeterminado" (a list).
     */
    public static void cargarDatos(Context ctx, final CompletionHandler handler) {
        final AppDelegate app = (AppDelegate) ctx.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                ParseObject cliente = getInstance().cliente;
                ParseObject clienteLeido = null;
                int articulos = getInstance().countArticulosOnline;
                List<ParseObject> metodos = getInstance().metodosEnvio;
                HashMap<String, ParseObject> conCheckins = new HashMap<>();
                HashMap<String, Object> userCheckins = new HashMap<>();
                HashMap<String, HashMap> completados = new HashMap<>();

                try {
                    // Same choice as DetalleFragment.loadDetail: the first Cliente by ascending orden.
                    if (cliente == null && !app.multipuesto) {
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Cliente");
                        query.addAscendingOrder("orden");
                        query.setLimit(1);
                        List<ParseObject> list = query.find();
                        if (list.size() > 0) {
                            clienteLeido = list.get(0);
                            cliente = clienteLeido;
                        }
                    }

                    if (cliente != null) {
                        String sufijo = sufijoTienda(cliente, app);

                        if (app.mostrarTienda) {
                            ParseQuery<ParseObject> query = ParseQuery.getQuery("Lastminute" + sufijo);
                            query.whereEqualTo("articuloOnline", true);
                            articulos = query.count();
                        }

                        if (carroActivado(cliente)) {
                            metodos = ParseQuery.getQuery("MetodoEnvio" + sufijo).find();
                        }

                        if (app.conMulticheckin && ParseUser.getCurrentUser() != null) {
                            // Offers that collect check-ins, each with its "cCheckins" target.
                            ParseQuery<ParseObject> qOfertas = ParseQuery.getQuery("Lastminute" + sufijo);
                            qOfertas.whereEqualTo("checkin", true);
                            qOfertas.setLimit(1000);
                            for (ParseObject oferta : qOfertas.find()) {
                                conCheckins.put(oferta.getObjectId(), oferta);
                            }

                            // The user's check-ins still available (a gift disables the ones it used).
                            ParseQuery<ParseObject> qCheckins = ParseQuery.getQuery("Checkin");
                            qCheckins.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
                            qCheckins.whereEqualTo("classname", "Lastminute" + sufijo);
                            qCheckins.whereNotEqualTo("disabled", true);
                            qCheckins.setLimit(1000);
                            HashMap<String, Integer> cuenta = new HashMap<>();
                            for (ParseObject checkin : qCheckins.find()) {
                                String parent = checkin.getString("parentObjectId");
                                if (parent != null) {
                                    cuenta.put(parent, cuenta.get(parent) == null ? 1 : cuenta.get(parent) + 1);
                                }
                            }

                            for (String parent : cuenta.keySet()) {
                                HashMap<String, Object> checkins = new HashMap<>();
                                checkins.put("checkins", cuenta.get(parent));
                                userCheckins.put(parent, checkins);

                                // A full card gives one gift per cCheckins check-ins.
                                ParseObject oferta = conCheckins.get(parent);
                                if (oferta != null && oferta.getInt("cCheckins") > 0
                                        && cuenta.get(parent) >= oferta.getInt("cCheckins")) {
                                    HashMap<String, Object> completado = new HashMap<>();
                                    completado.put("max", cuenta.get(parent) / oferta.getInt("cCheckins"));
                                    completado.put("actual", new HashMap());
                                    completados.put(parent, completado);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("cargarDatos", "Error: " + e.getMessage());
                    e.printStackTrace();
                }

                final ParseObject finalClienteLeido = clienteLeido;
                final int finalArticulos = articulos;
                final List<ParseObject> finalMetodos = metodos;
                final HashMap<String, ParseObject> finalConCheckins = conCheckins;
                final HashMap<String, Object> finalUserCheckins = userCheckins;
                final HashMap<String, HashMap> finalCompletados = completados;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Singleton s = getInstance();
                        // A client chosen meanwhile (detail screen, store chooser) is kept.
                        if (finalClienteLeido != null && s.cliente == null) {
                            s.cliente = finalClienteLeido;
                            setClienteVars(finalClienteLeido, app);
                        }
                        s.countArticulosOnline = finalArticulos;
                        s.metodosEnvio = finalMetodos;
                        s.dictConCheckins = finalConCheckins;
                        s.dictUserCheckins = finalUserCheckins;

                        HashMap dict = new HashMap();
                        dict.put("checkinsCompletados", finalCompletados);
                        dict.put("predeterminado", new ArrayList<HashMap>());
                        handler.handle(dict);
                    }
                });
            }
        }).start();
    }

    /**
     * A price in the client's currency ("currency": "€" by default, "$", or an ISO code) with a
     * decimal comma and two decimals, so whole amounts end in ",00": 12 gives "12,00 €".
     */
    public static String priceFromDouble(double value) {
        String wantedCurrency = null;
        if (getInstance().getCliente() != null) {
            wantedCurrency = getInstance().getCliente().getString("currency");
        }
        if (wantedCurrency == null || wantedCurrency.length() == 0) {
            wantedCurrency = "€";
        }
        if (wantedCurrency.equals("€")) {
            wantedCurrency = "EUR";
        } else if (wantedCurrency.equals("$")) {
            wantedCurrency = "USD";
        }

        // The pattern is fixed, not the locale's currency format, so the separators are always
        // these: 1234.5 gives "1.234,50 €".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        DecimalFormat formatter = new DecimalFormat("#,##0.00", symbols);

        return formatter.format(value) + " " + Currency.getInstance(wantedCurrency).getSymbol();
    }

    /**
     * The rating criterion's name from a per-language map: the device language, then "en", then
     * "es". Null when there is none.
     */
    public static String getValoracionText(HashMap valoracion) {
        if (valoracion == null) {
            return null;
        }
        String[] idiomas = {Locale.getDefault().getLanguage(), "en", "es"};
        for (String idioma : idiomas) {
            Object texto = valoracion.get(idioma);
            if (texto != null && texto.toString().length() > 0) {
                return texto.toString();
            }
        }
        return null;
    }

    /**
     * Whether the store is open on that date: not a holiday ("diasFestivos": dates, or "yyyy-MM-dd"
     * strings) and not closed that weekday in "arrHorario" (Monday first). With diaCompleto false
     * the time of date must also fall inside one of that day's "H:mm" open/close pairs. A client
     * with no schedule is open every day.
     */
    public boolean availableAtDate(ParseObject cliente, Date date, boolean diaCompleto) {
        if (cliente == null || date == null) {
            return true;
        }

        SimpleDateFormat dia = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String diaStr = dia.format(date);
        List festivos = cliente.getList("diasFestivos");
        if (festivos != null) {
            for (Object festivo : festivos) {
                String festivoStr = festivo instanceof Date ? dia.format((Date) festivo) : String.valueOf(festivo);
                if (diaStr.equals(festivoStr)) {
                    return false;
                }
            }
        }

        List horario = cliente.getList("arrHorario");
        if (horario == null || horario.size() < 7) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs Sunday 1 .. Saturday 7; the schedule starts on Monday.
        int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (weekday < 0) {
            weekday = 6;
        }

        Map datos = (Map) horario.get(weekday);
        Object cerrado = datos.get("cerrado");
        if (Boolean.TRUE.equals(cerrado) || (cerrado instanceof Number && ((Number) cerrado).intValue() == 1)) {
            return false;
        }
        if (diaCompleto) {
            return true;
        }

        List horas = (List) datos.get("horarios");
        if (horas == null || horas.size() < 2) {
            return true;
        }
        int minuto = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (int i = 0; i + 1 < horas.size(); i += 2) {
            int abre = minutos(String.valueOf(horas.get(i)));
            int cierra = minutos(String.valueOf(horas.get(i + 1)));
            // A pair that closes at or before its opening runs past midnight.
            boolean dentro = abre < cierra ? (minuto >= abre && minuto < cierra) : (minuto >= abre || minuto < cierra);
            if (dentro) {
                return true;
            }
        }
        return false;
    }

    /** "9:30" gives 570. */
    static int minutos(String hora) {
        String[] partes = hora.trim().split(":");
        int minutos = Integer.parseInt(partes[0]) * 60;
        if (partes.length > 1) {
            minutos += Integer.parseInt(partes[1]);
        }
        return minutos;
    }

    /**
     * Saves the offer built by the publishing wizard as a new Lastminute (Lastminute<orden> in
     * multi-store mode) and calls back on the main thread with the saved object or the error.
     */
    public void saveLastminute(Context ctx, final SaveObjectCallback callback) {
        AppDelegate app = (AppDelegate) ctx.getApplicationContext();
        final ParseObject oferta = ParseObject.create("Lastminute" + sufijoTienda(cliente, app));

        ponerTexto(oferta, "nameoferta_es", tituloEs);
        ponerTexto(oferta, "nameoferta_en", tituloEn);
        ponerTexto(oferta, "nameoferta_ca", tituloCa);
        ponerTexto(oferta, "nameoferta_de", deTitulo);
        ponerTexto(oferta, "nameoferta_it", itTitulo);
        ponerTexto(oferta, "nameoferta_fr", frTitulo);
        ponerTexto(oferta, "descripcion_es", descripcionEs);
        ponerTexto(oferta, "descripcion_en", descripcionEn);
        ponerTexto(oferta, "descripcion_ca", descripcionCa);
        ponerTexto(oferta, "descripcion_de", deDescripcion);
        ponerTexto(oferta, "descripcion_it", itDescripcion);
        ponerTexto(oferta, "descripcion_fr", frDescripcion);
        ponerTexto(oferta, "condiciones_es", condicionesEs);
        ponerTexto(oferta, "condiciones_en", condicionesEn);
        ponerTexto(oferta, "condiciones_it", condicionesIt);
        ponerTexto(oferta, "condiciones_fr", condicionesFr);
        ponerTexto(oferta, "condiciones_ca", condicionesCa);
        ponerTexto(oferta, "condiciones_de", condicionesDe);
        ponerTexto(oferta, "link", link);

        oferta.put("precioantes", antes);
        oferta.put("precioahora", ahora);
        oferta.put("ocultarduracion", ocultarduracion);
        oferta.put("mostrarTiempoDuracion", mostrarTiempoServicio);
        oferta.put("tiempoEntreReservas", NPtiempoEntreReservas);
        oferta.put("desactivarMotor", desactivarReservas);
        // Bookings still available; 99999 stands for no limit.
        oferta.put("reservas", solicitudes);
        oferta.put("modoTarifa", modoTarifa);
        oferta.put("articuloOnline", articuloOnline);
        oferta.put("cleantheme", false);
        // The public lists ask for ocultarpromo == false, so it is always written.
        oferta.put("ocultarpromo", false);

        if (categoriasSeleccionadas != null) {
            oferta.put("categorias", categoriasSeleccionadas);
        }
        ponerTexto(oferta, "imglastminute", imglastminute);
        if (imglastminutes != null) {
            oferta.put("imglastminutes", imglastminutes);
        }
        if (excluidos != null) {
            oferta.put("excluidos", excluidos);
        }

        // Without a start the offer starts now; without an end it ends contador seconds later.
        Date inicio = fecha != null ? fecha : new Date();
        oferta.put("fecha", inicio);
        oferta.put("contador", contador);
        if (fechaFinal != null) {
            oferta.put("fechaFinal", fechaFinal);
        } else {
            oferta.put("fechaFinal", new Date(inicio.getTime() + contador * 1000L));
        }
        if (fechaVisible != null) {
            oferta.put("fechaVisible", fechaVisible);
        }

        // Parse calls back on the main thread.
        oferta.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e("saveLastminute", "Error: " + e.getMessage());
                }
                callback.objectSaved(oferta, e);
            }
        });
    }

    /** Parse refuses null values, so a text that was never filled in is left out. */
    static void ponerTexto(ParseObject objeto, String clave, String texto) {
        if (texto != null) {
            objeto.put(clave, texto);
        }
    }
}
