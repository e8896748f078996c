/*
 * Picks the alerts URL for one widget from shared preferences and hands it to
 * WidgetAlertasCargador, which downloads and parses the XML in the background, broadcasts the
 * result and stops this service.
 */
package com.norvonia.pronosticoext;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class WidgetAlertasServicio extends Service 
{
	/**
	 * Overwritten by each start command carrying the widget id, and read by obtenerAlertas right
	 * after.
	 */
	private int widgetId;
	private String modo = "1";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent == null)
		    return -1;
		
		if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
	    {
	    	widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	obtenerAlertas();
	    }
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public IBinder onBind(Intent intent)
	{
		return null;
  	}
	
	// Obtener alertas y avisos
	private void obtenerAlertas()
	{
		try{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
			
			// URL para traformar XML y pasarlo a String, devolviendo un objeto Document ya procesado y parseado
			modo = sharedPref.getString("widget"+ widgetId +"_alerta", "1");
			
			String URLCargar = "";
			
			// Mode "1", also the default when the widget has no saved mode, requests the general
			// list; any other mode appends the stored lat_0 and lon_0 values as coordinates.
			if(modo.equals("1"))
				URLCargar = "http://www.alertas-meteo.example/servicios/obtener-alertas-avisos.php";
			else
				URLCargar = "http://www.alertas-meteo.example/servicios/obtener-alertas-avisos.php?lat="+ sharedPref.getString("lat_0","") +"&lon="+ sharedPref.getString("lon_0","");
			
			// Atender al widget para recargar datos con onReceive
			WidgetAlertasCargador cargador = new WidgetAlertasCargador(URLCargar, this, widgetId);
		    cargador.execute();
		}
		catch(Exception e)
		{
			
		}
	}
}
