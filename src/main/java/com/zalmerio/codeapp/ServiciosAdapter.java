/*
 * Turns each service record into a list row showing a localized name and description, a photo, and
 * an hours line. The hours line is teal when the service is open right now and red otherwise. The
 * photo is read from the app's private "imageDir" folder. When it is not there, it is downloaded
 * from the remote gallery and written back into that folder through saveToInternalSorage, so later
 * rows read the local copy. Whether the service is open combines two checks: today must fall
 * inside one of the season date pairs, and the current time inside one of the hour pairs. When it
 * is closed, the row shows the next opening range instead.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ServiciosAdapter extends ArrayAdapter<ParseObject> {
    /**
     * Static, so every adapter instance shares the context of the most recently constructed one.
     */
    private static Context context;
    private final List<ParseObject> values;
    CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * values is the same list handed to ArrayAdapter, so getView's position indexes both alike.
     */
    public ServiciosAdapter(Context context, List<ParseObject> values) {
        super(context, R.layout.item_row, values);
        this.context = context;
        this.values = values;
        // Initialize the Amazon Cognito credentials provider
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                "eu-west-1:00000000-0000-0000-0000-000000000000", // Identity Pool ID
                Regions.EU_WEST_1 // Region
        );

    }

    /**
     * Builds a new row on each call and returns it synchronously. Only the photo download finishes
     * later, through its callback.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.servicios_row, parent, false);
        final ParseObject servicio = values.get(position);

        // The language code, such as "fr", forms keys like name_fr and descripcion_fr.
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        final ImageView imgServicio = (ImageView) rowView.findViewById(R.id.imageViewServicios);
        TextView nombre = (TextView) rowView.findViewById(R.id.textViewServicios1);
        TextView descripcion = (TextView) rowView.findViewById(R.id.textViewServicios2);
        TextView horario = (TextView) rowView.findViewById(R.id.textViewServicios3);

        // The name is looked up as name_<lang>, then name_en, then name_es, and shown in upper
        // case. Example: with lang "fr", name_fr "" and name_en "Spa", the row shows "SPA". When
        // no branch sets it, the TextView keeps its layout text.
        if (servicio.getString("name_" + lang) != null) {
            if (servicio.getString("name_" + lang).length() == 0) {
                if (servicio.getString("name_en") != null) {
                    if (servicio.getString("name_en").length() == 0) {
                        if (servicio.getString("name_es") != null) {
                            if (servicio.getString("name_es").length() != 0) {
                                nombre.setText(servicio.getString("name_es").toUpperCase());
                            }
                        }
                    } else {
                        nombre.setText(servicio.getString("name_en").toUpperCase());
                    }
                }
            } else {
                nombre.setText(servicio.getString("name_" + lang).toUpperCase());
            }
        } else {
            if (servicio.getString("name_en") != null) {
                if (servicio.getString("name_en").length() == 0) {
                    if (servicio.getString("name_es") != null) {
                        if (servicio.getString("name_es").length() != 0) {
                            nombre.setText(servicio.getString("name_es").toUpperCase());
                        }
                    }
                } else {
                    nombre.setText(servicio.getString("name_en").toUpperCase());
                }
            } else if (servicio.getString("name_es") != null) {
                nombre.setText(servicio.getString("name_es").toUpperCase());
            }
        }

        // Same lookup order as the name, for the description keys, but the text is left in its
        // original case.
        if (servicio.getString("descripcion_" + lang) != null) {
            if (servicio.getString("descripcion_" + lang).length() == 0) {
                if (servicio.getString("descripcion_en") != null) {
                    if (servicio.getString("descripcion_en").length() == 0) {
                        if (servicio.getString("descripcion_es") != null) {
                            if (servicio.getString("descripcion_es").length() != 0) {
                                descripcion.setText(servicio.getString("descripcion_es"));
                            }
                        }
                    } else {
                        descripcion.setText(servicio.getString("descripcion_en"));
                    }
                }
            } else {
                descripcion.setText(servicio.getString("descripcion_" + lang));
            }
        } else {
            if (servicio.getString("descripcion_en") != null) {
                if (servicio.getString("descripcion_en").length() == 0) {
                    if (servicio.getString("descripcion_es") != null) {
                        if (servicio.getString("descripcion_es").length() != 0) {
                            descripcion.setText(servicio.getString("descripcion_es"));
                        }
                    }
                } else {
                    descripcion.setText(servicio.getString("descripcion_en"));
                }
            } else if (servicio.getString("descripcion_es") != null) {
                descripcion.setText(servicio.getString("descripcion_es"));
            }
        }


        // The three font files are loaded from assets on every row; each must exist under these
        // exact names.
        nombre.setTypeface(Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Bold.ttf"));

        horario.setTypeface(Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf"));

        descripcion.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));

        // Load PHOTO
        final String imagePath = servicio.getString("imgPath");
        // Without imgPath the image view keeps whatever the row layout defines.
        if (imagePath != null) {
            try {
                Bitmap decodedBitmap;
                ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
                // getDir creates the private directory when needed; saveToInternalSorage writes
                // into the same one.
                File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
                File f = new File(directory, imagePath);
                FileInputStream fs = new FileInputStream(f);
                decodedBitmap = BitmapFactory.decodeStream(fs);
                fs.close();
                // The file size in bytes, not pixel size, triggers the shrink. Past 100000 bytes
                // both sides are divided by 1.5, so 1200x900 becomes 800x600.
                if (f.length() > 100000) {
                    // Resize
                    float scaledWidth = (float) (decodedBitmap.getWidth() / 1.5), scaledHeight = (float) (decodedBitmap.getHeight() / 1.5);
                    Log.v("Resize", "ScaledHeight: " + scaledHeight + "ScaledWidth: " + scaledWidth);
                    decodedBitmap = Bitmap.createScaledBitmap(decodedBitmap, (int) scaledWidth, (int) scaledHeight, true);
                }
                imgServicio.setImageBitmap(decodedBitmap);
                Log.v("Adapter", "Leyendo...");
            } catch (FileNotFoundException e) {

                // Only a missing local file leads to a download; other read errors are just
                // printed.
                String path = "http://media.example/galerias/" + imagePath;
                Log.v("Img Download", "Downloading from: " + path);
                // The load is asynchronous: this row is returned first, and the callback later
                // sets the image on this row's view and caches the bitmap under the same name.
                ImageLoader.getInstance().loadImage(path, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            imgServicio.setImageBitmap(loadedImage);
                            saveToInternalSorage(loadedImage, imagePath);
                        }
                    }
                });

                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //DETECTAR TEMPORADA
        boolean temporada = false;
        // Season dates are read as consecutive start/end pairs. A null list means always in
        // season. An empty list leaves temporada false, and a trailing unpaired date is skipped.
        List<Date> fechas = servicio.getList("temporadas");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        if (fechas == null) {
            temporada = true;
        }

        if (fechas != null) {
            // Acting only on even i makes the loop visit the pairs (0,1), (2,3) and so on; it
            // stops at the first matching season.
            for (int i = 1; i < fechas.size() + 1; i++) {
                if (i % 2 == 0) {
                    Date fechaIncio = fechas.get(i - 2);
                    Date fechaFin = fechas.get(i - 1);

                    //COMPROBAR TEMPORADA
                    String mes1 = (String) DateFormat.format("MM", fechaIncio),
                            mes2 = (String) DateFormat.format("MM", fechaFin),
                            day1 = (String) DateFormat.format("dd", fechaIncio),
                            day2 = (String) DateFormat.format("dd", fechaFin),
                            year1 = (String) DateFormat.format("yyyy", fechaIncio),
                            year2 = (String) DateFormat.format("yyyy", fechaFin);

                    Log.v("ServiciosAdapter", "Mes1: " + mes1 + " Mes2: " + mes2 + " Dia1: " + day1 + " Dia2: " + day2);

                    // Calendar.MONTH is zero-based, the "MM" pattern is one-based. Today goes into
                    // the end year, or into the start year when its day falls after the end's day
                    // of the year (a season across New Year).
                    String anio = (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH) > Integer.parseInt(mes2 + day2) ? year1 : year2;
                    // Worked example for the year choice: an end of month 03, day 15 gives 315;
                    // today month 6, day 10 gives 610. Since 610 is larger, the start year is
                    // used. The rebuilt string has no time part, so it parses to midnight.
                    String currentDateString = anio + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
                    Date utilDate = null;
                    try {
                        // "MM" and "dd" also accept the unpadded month and day written above.
                        utilDate = new SimpleDateFormat("yyyy/MM/dd").parse(currentDateString);
                        System.out.println("utilDate:" + utilDate);
                    } catch (ParseException ex) {
                        System.out.println(ex.toString());
                        ex.printStackTrace();
                    }

                    // after and before are strict, so a rebuilt date equal to the stored start or
                    // end does not count as in season.
                    if (utilDate.after(fechaIncio) && utilDate.before(fechaFin)) {
                        temporada = true;
                        Log.v("ServiciosAdapter", "En Temporada!");
                        break;
                    }
                }
            }
        }


        //DETECTAR HORARIO
        boolean horarioAtencion = false;
        String finalHorario = "";
        String prevHorario = "";
        // Hours are "H:mm" strings in start/end pairs. A null or empty list means always open and
        // skips the loop.
        List<String> horarios = servicio.getList("horarios");

        if (horarios == null || horarios.size() == 0) {
            horarioAtencion = true;
        }

        if (!horarioAtencion) {
            String hour1 = "";
            // previous starts far above any possible gap (at most 24 hours), so the first
            // candidate always replaces it.
            float previous = 10000;
            for (int i = 1; i < horarios.size() + 1; i++) {
                if (i % 2 == 0) {

                    //OBTENER HORA 1
                    hour1 = horarios.get(i - 2).split(":")[0]; // obtener la primera hora
                    String min1 = horarios.get(i - 2).split(":")[1]; // obtener los minutos

                    //CONVERTIR HORARIOS A FLOAT
                    float time1 = Float.valueOf(hour1) + (Float.valueOf(min1) / 60);
                    Log.v("Servicios", "Hora 1: " + time1);

                    //OBTENER HORA 2
                    String hour2 = horarios.get(i - 1).split(":")[0]; // obtener la segunda hora
                    String min2 = horarios.get(i - 1).split(":")[1]; // obtener los minutos
                    float time2 = Float.valueOf(hour2) + (Float.valueOf(min2) / 60);
                    Log.v("Servicios", "Hora 2: " + time2);

                    float actual = cal.get(Calendar.HOUR_OF_DAY) + (((float) cal.get(Calendar.MINUTE)) / 60);
                    Log.v("Servicios", "Hora Actual: " + actual + " MIN: " + cal.get(Calendar.MINUTE));

                    //COMPARAR HORARIOS
                    if (time1 < time2) {
                        // La hora de inicio es menor a la fin.
                        if (actual > time1 && actual < time2) {
                            // El parseObject está en el mismo horario
                            Log.v("Servicios", "En horario");
                            horarioAtencion = true;
                            finalHorario = horarios.get(i - 2) + " - " + horarios.get(i - 1);
                        }
                    } else {
                        // An overnight range such as 22:00-02:00 is open after 22.0 or before 2.0.
                        // A pair whose start equals its end is never open.
                        if (time1 > time2) {
                            // La hora de inicio es mayor a la fin (ejemplo: 10:00pm - 2:00am)
                            if (actual > time1) {
                                // La hora actual es mayor a la hora de inicio
                                horarioAtencion = true;
                                finalHorario = horarios.get(i - 2) + " - " + horarios.get(i - 1);
                            } else {
                                if (actual < time2) {
                                    //La hora actual es menor a la hora de fin
                                    horarioAtencion = true;
                                    finalHorario = horarios.get(i - 2) + " - " + horarios.get(i - 1);
                                }
                            }
                        }
                    }

                    float newInterval;
                    //CONSEGUIR PROXIMO HORARIO
                    if (actual < time1) {
                        newInterval = time1 - actual;
                        Log.v("Servicios", "NewInterval: " + newInterval);
                        if (newInterval < previous) {
                            previous = newInterval;
                            prevHorario = horarios.get(i - 2) + " - " + horarios.get(i - 1);
                        }
                    } else {
                        if (actual > time1) {
                            newInterval = 24 - actual + time1;
                            if (newInterval < previous) {
                                previous = newInterval;
                                prevHorario = horarios.get(i - 2) + " - " + horarios.get(i - 1);
                            }
                        }
                    }
                }

            }
        }

        //CONSULTAR SI ESTA ABIERTO O CERRADO
        if (horarioAtencion == true && temporada == true) {
            horario.setText(finalHorario);
            horario.setTextColor(Color.parseColor("#008080"));
        } else {
            horario.setText(prevHorario);
            horario.setTextColor(Color.parseColor("#D0021B"));
        }

        return rowView;
    }

    /**
     * Writes the bitmap as JPEG under name in the private "imageDir" folder and returns that
     * folder's path. The existing file's size picks the quality: over 100000 bytes gives 80.
     * Anything else, including an absent file of length 0, gives 100. Write errors are printed and
     * not thrown.
     */
    public String saveToInternalSorage(Bitmap bitmapImage, String name) {
        //Create a file wrapper object to save the fill to the location
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File path = new File(directory, name);
        FileOutputStream fos = null;
        Bitmap.CompressFormat outputFormat;
        int outputQuality;

        if (path.length() > 100000) {
            outputFormat = Bitmap.CompressFormat.JPEG;
            Log.v("Size", "M\ufffds de 100000 - " + path.length());
            outputQuality = 80;
        } else {
            outputFormat = Bitmap.CompressFormat.JPEG;
            outputQuality = 100;
        }

        try {
            fos = new FileOutputStream(path);
            bitmapImage.compress(outputFormat, outputQuality, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();

    }
}
