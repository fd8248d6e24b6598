/*
 * Displays rating statistics for the client held in Singleton: four per-category averages with
 * titles and progress bars, their overall mean, the number of ratings and the date of the last
 * one. onCreateView parses the client's "valoracion" summary string, picks a label for each
 * category from the most specific source available, and writes every view in one pass. Nothing is
 * refreshed afterwards; onResume only calls the superclass.
 */
package com.zalmerio.codeapp;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class EstadisticasFragment extends Fragment {

    public static EstadisticasFragment newInstance(String param1, String param2) {

        EstadisticasFragment fragment = new EstadisticasFragment();
        return fragment;
    }

    ProgressBar progressBar1;
    ProgressBar progressBar2;
    ProgressBar progressBar3;
    ProgressBar progressBar4;

    /**
     * Rounds to decimalPlace places, half up. Going through Float.toString rounds the printed
     * decimal rather than the float's binary expansion: 0.125f becomes 0.13.
     */
    public float roundOneDecimal(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_estadisticas, container, false);
        
        float value1 = 0;
        float value2 = 0;
        float value3 = 0;
        float value4 = 0;
        // Start at zero so that a client without a summary shows 0 in every title, bar and count.
        int valoracionesTotales = 0;

        String fecha = "nunca";

        // Expected as [summary, date]. A list holding only the summary keeps "nunca" as the date.
        ArrayList valoraciones = (ArrayList)Singleton.getInstance().getCliente().get("valoracion");

        // Format: "v1+v2+v3+v4-total", followed by the date of the last rating
        if(valoraciones!=null&&valoraciones.size()>0)
        {

            // The summary must contain "-" and four "+"-separated counts, otherwise the split
            // indexing throws. Example "80+60+90+70-10": total 10, so the four values become 8.0,
            // 6.0, 9.0 and 7.0, each category sum divided by the total.
            valoracionesTotales = Integer.valueOf(((String) valoraciones.get(0)).split("-")[1]);

            String numValoraciones = ((String) valoraciones.get(0)).split("-")[0];
            String[] valoracionesSeparadas = numValoraciones.split("\\+");

            // With a zero total the division yields NaN or infinity, and roundOneDecimal then
            // throws NumberFormatException because BigDecimal cannot parse that text.
            value1 = roundOneDecimal( Float.valueOf(valoracionesSeparadas[0]) /valoracionesTotales,2);
            value2 = roundOneDecimal(Float.valueOf(valoracionesSeparadas[1])/valoracionesTotales,2);
            Log.v("value2","value2 : " + value2);

            value3 = roundOneDecimal(Float.valueOf(valoracionesSeparadas[2])/valoracionesTotales,2);
            value4 = roundOneDecimal(Float.valueOf(valoracionesSeparadas[3])/valoracionesTotales,2);
            if (valoraciones.size() > 1)
                fecha = (String) valoraciones.get(1);
        }
        
        // Label precedence, lowest first: Singleton defaults, then non-null AppDelegate values,
        // then non-empty texts from the client's "valoracion1" to "valoracion4" maps; each later
        // source overwrites the earlier one.
        String valorDeLosValores1 = Singleton.getInstance().valor1Str;
        String valorDeLosValores2 = Singleton.getInstance().valor2Str;
        String valorDeLosValores3 = Singleton.getInstance().valor3Str;
        String valorDeLosValores4 = Singleton.getInstance().valor4Str;

        Log.v("valor1Str singleton", Singleton.getInstance().valor1Str);

        AppDelegate mAppDelegate = (AppDelegate) getActivity().getApplication();

        if (mAppDelegate.valor1Str != null) {
            valorDeLosValores1 = mAppDelegate.valor1Str;
        } 
        if (mAppDelegate.valor2Str != null) {
            valorDeLosValores2 = mAppDelegate.valor2Str;
        }
        if (mAppDelegate.valor3Str != null) {
            valorDeLosValores3 = mAppDelegate.valor3Str;
        }
        if (mAppDelegate.valor4Str != null) {
            valorDeLosValores4 = mAppDelegate.valor4Str;
        }
        
       
        // Singleton.getValoracionText turns the client's per-category map into a label; an empty
        // or null result keeps the earlier label.
        if (Singleton.getInstance().getCliente().get("valoracion1")!= null){
        			
        		String valorDeSingleton = Singleton.getValoracionText((HashMap) Singleton.getInstance().getCliente().get("valoracion1"));
        		if ( (valorDeSingleton != null) && (valorDeSingleton.length() > 0)) {
        			valorDeLosValores1 = valorDeSingleton;
        		}
        }        
        if (Singleton.getInstance().getCliente().get("valoracion2")!= null){
        
            String valorDeSingleton = Singleton.getValoracionText((HashMap) Singleton.getInstance().getCliente().get("valoracion2"));
            if ( (valorDeSingleton != null) && (valorDeSingleton.length() > 0)) {
                valorDeLosValores2 = valorDeSingleton;
            }
        }        
        if (Singleton.getInstance().getCliente().get("valoracion3")!= null){
        
            String valorDeSingleton = Singleton.getValoracionText((HashMap) Singleton.getInstance().getCliente().get("valoracion3"));
            if ( (valorDeSingleton != null) && (valorDeSingleton.length() > 0)) {
                valorDeLosValores3 = valorDeSingleton;
            }
        }        
        if (Singleton.getInstance().getCliente().get("valoracion4")!= null){
        
            String valorDeSingleton = Singleton.getValoracionText((HashMap) Singleton.getInstance().getCliente().get("valoracion4"));
            if ( (valorDeSingleton != null) && (valorDeSingleton.length() > 0)) {
                valorDeLosValores4 = valorDeSingleton;
            }
        }
      

        value1Title = (TextView)rootView.findViewById(R.id.textView73);
        value2Title = (TextView)rootView.findViewById(R.id.textView74);
        value3Title = (TextView)rootView.findViewById(R.id.textView75);
        value4Title = (TextView)rootView.findViewById(R.id.textView76);

        TextView promedioTxt = (TextView)rootView.findViewById(R.id.textView71);
        TextView vecesMarcadoTxt = (TextView)rootView.findViewById(R.id.textView72);
        TextView ultimaActualizacion = (TextView)rootView.findViewById(R.id.textView78);


        progressBar1 = (ProgressBar)rootView.findViewById(R.id.progressBar);
        progressBar2 = (ProgressBar)rootView.findViewById(R.id.progressBar2);
        progressBar3 = (ProgressBar)rootView.findViewById(R.id.progressBar3);
        progressBar4 = (ProgressBar)rootView.findViewById(R.id.progressBar4);

        // value2 is divided separately only for the log line below; its title uses the same
        // division by 10 as the others.
        float value2float = value2/10;

        Log.v("value2","value2 AFTA: " + value2float);
        // Titles show each value divided by 10 and rounded to two places; Float.toString always
        // uses a dot, so replacing ".0)" turns "(1.0)" into "(1)" while "(0.8)" stays.
        value1Title.setText((valorDeLosValores1.toUpperCase() + " ("+roundOneDecimal(value1/10,2)+")").replace(".0)",")"));
        value2Title.setText((valorDeLosValores2.toUpperCase() + " ("+roundOneDecimal(value2float,2)+")").replace(".0)",")"));
        value3Title.setText((valorDeLosValores3.toUpperCase() + " ("+roundOneDecimal(value3/10,2)+")").replace(".0)",")"));
        value4Title.setText((valorDeLosValores4.toUpperCase() + " ("+roundOneDecimal(value4/10,2)+")").replace(".0)",")"));

        // Bars get the undivided value truncated to an int, so 8.0 gives 8 and 6.9 gives 6.
        progressBar1.setProgress((int) value1);
        progressBar2.setProgress((int) value2);
        progressBar3.setProgress((int) value3);
        progressBar4.setProgress((int) value4);

        // Mean of the four values on the same tenth scale as the titles: (8+6+9+7)/4 = 7.5, then
        // 0.75.
        float promedio = (value1+value2+value3+value4)/4;
        promedio/=10;

        Typeface face = Typeface.createFromAsset(getActivity().getAssets(),"RobotoCondensed-Regular.ttf");

        TextView txtValoraciones = (TextView)rootView.findViewById(R.id.textView70);
        TextView txtVecesMarcado = (TextView)rootView.findViewById(R.id.textView77);



        value1Title.setTypeface(face);
        value2Title.setTypeface(face);
        value3Title.setTypeface(face);
        value4Title.setTypeface(face);
        txtValoraciones.setTypeface(face);
        txtVecesMarcado.setTypeface(face);
        ultimaActualizacion.setTypeface(face);
        promedioTxt.setTypeface(face);
        vecesMarcadoTxt.setTypeface(face);

        // Formatted with the default locale; in locales with a decimal comma a whole number such
        // as "1,0" loses ",0" and shows "1", while "1.0" under a dot locale stays as it is.
        String promedioFormatted = String.format("%.1f", promedio);
        if(promedioFormatted.contains(",0"))
            promedioFormatted = promedioFormatted.replace(",0","");

        promedioTxt.setText(promedioFormatted);
        // Total ratings and the date; both stay 0 and "nunca" when the client has no summary.
        vecesMarcadoTxt.setText(valoracionesTotales+"");
        ultimaActualizacion.setText(getString(R.string.ULTIMA_VALORACION) + " " + fecha);

        return rootView;
    }

    TextView value1Title;
    TextView value2Title;
    TextView value3Title;
    TextView value4Title;





    @Override
    public void onResume()
    {
        super.onResume();

      
    }
}
