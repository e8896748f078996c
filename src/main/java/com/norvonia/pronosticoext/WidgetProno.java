/*
 * Keeps home-screen forecast widgets current. Both the system's periodic update and a tap on a
 * widget's refresh button end in a WidgetPronoCargador, which fetches forecast XML for the place
 * saved under location_0, lat_0 and lon_0 and redraws one widget. A refresh tap arrives as a
 * broadcast to this same provider carrying ActualizarID, and onReceive shows a busy state before
 * starting the loader. The nested service, started from WidgetPronoSettings, only rebinds a
 * widget's buttons. Ids flagged in onDeleted are skipped by later onUpdate calls.
 */
package com.norvonia.pronosticoext;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.net.URLEncoder;

public class WidgetProno extends AppWidgetProvider{
	
	
	/**
	 * IntentService, so onHandleIntent runs on a worker thread, one intent at a time; no forecast
	 * is fetched here.
	 */
	public static class UpdateWidgetPronoService extends IntentService{
		public UpdateWidgetPronoService() {
			super("UpdateWidgetPronoService");
		}
		@Override
		protected void onHandleIntent(Intent intent) {			
	      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	
	      // An intent without a widget id does nothing, and an exception thrown by updateWidget
	      // leaves the widget as it was.
	      int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	      if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
	    	  try{
	    		  updateWidget(appWidgetManager, appWidgetId, intent);
	    	  }
	    	  catch(Exception ex){
	    	  
	    	  }
	      }
		}
	
		public void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId, Intent intent){
	        Context context = getBaseContext();
	        RemoteViews remoteViews;

	        // These views set only the two click actions, and updateAppWidget below sends them as
	        // a full update for this id.
	        remoteViews = new RemoteViews(getPackageName(), R.layout.widget_prono);

	        // A tap sends this intent as a broadcast to WidgetProno, where onReceive finds
	        // ActualizarID and starts a refresh.
	        Intent updateIntent = new Intent(getBaseContext(), WidgetProno.class);
	        updateIntent.putExtra("ActualizarID", appWidgetId);
	        // Extras do not tell PendingIntents apart, so the widget id is the request code.
	        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(getBaseContext(), appWidgetId, updateIntent, 0);
	        
	        remoteViews.setOnClickPendingIntent(R.id.widgetPronoActualizar, updatePendingIntent);

	        Intent config = new Intent(context, WidgetPronoSettings.class);
	        config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, config, 0);

	     
	        remoteViews.setOnClickPendingIntent(R.id.widgetPronoConfigurar, configPendingIntent);

	        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}	
	
	@Override
    public void onReceive(Context context, Intent intent) {
      // The base class routes the standard widget actions to onUpdate and onDeleted; a refresh tap
      // carries no action, so it falls through to the code below.
      super.onReceive(context, intent);
      String loc;
      String lat;
      String lon;
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

      Bundle extras = intent.getExtras();
      if(extras == null) 
    	  return;
      // Only a refresh tap carries ActualizarID. An invalid id means some other broadcast, which is
      // left to the base class.
      int appWidgetId = extras.getInt("ActualizarID", AppWidgetManager.INVALID_APPWIDGET_ID);
      if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
    	  Log.d("com.norvonia.prono", "Actualizando widget prono...");
	      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_prono);
	      // The click actions are bound again on these new views so the buttons still work while
	      // the refresh runs.
	      generarAcciones(context,views,appWidgetId);     
	
	      // The refresh button stays hidden and the label reads "Actualizando..." until the loader
	      // redraws the widget, or shows the button again when it gets no forecast.
	      views.setViewVisibility(R.id.widgetPronoActualizar, View.INVISIBLE);
	      views.setTextViewText(R.id.pronoActualizado, "Actualizando...");      
	      
	      // The busy state is pushed before the loader starts, so it shows while the network
	      // request is in flight.
	      appWidgetManager.updateAppWidget(appWidgetId, views);
	
	 
	      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	      // Only the place at index 0 is read, so every widget shows the same location.
	      loc = prefs.getString("location_0", "");
	      lat = prefs.getString("lat_0", "");
	      lon = prefs.getString("lon_0", "");
	      // With no saved latitude no request is made.
	      if ("".equals(lat))
	        return;
	
	      // Only loc is URL-encoded, e.g. "San Luis" becomes "San+Luis"; lat and lon are appended
	      // exactly as stored.
	      String url = "http://www.pronosticoextendido.net/servicios/obtener-pronostico.php?loc=" + URLEncoder.encode(loc) +"&lat="+lat+"&lon="+lon;  
	      
	      // execute() returns at once; the fetch runs in the background and the widget is redrawn
	      // in the loader's onPostExecute.
	      WidgetPronoCargador cargadorProno = new WidgetPronoCargador(url,loc,context, appWidgetManager,appWidgetId);
	      cargadorProno.execute();
      }
    }
		
	/**
	 * Binds three taps: the whole layout opens MainActivity with request code 0, while refresh and
	 * settings use the widget id as request code so each widget keeps its own PendingIntents.
	 */
	private void generarAcciones(Context context,RemoteViews views,int appWidgetId){
    	Intent intent = new Intent(context,MainActivity.class);
    	views.setOnClickPendingIntent(R.id.widget_prono_layout,
    			 PendingIntent.getActivity(context, 0, intent, 0));

        Intent updateIntent = new Intent(context, WidgetProno.class);
        updateIntent.putExtra("ActualizarID", appWidgetId);
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, 0);
        views.setOnClickPendingIntent(R.id.widgetPronoActualizar, updatePendingIntent);

        Intent config = new Intent(context, WidgetPronoSettings.class);
    	config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);      
        
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, config, 0);
        views.setOnClickPendingIntent(R.id.widgetPronoConfigurar, configPendingIntent);
	}
	
    @Override
    public void onDeleted(Context context,int[] appWidgetIds){  
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (int i=0;i<appWidgetIds.length;i++){
			prefs.edit().putBoolean("widgetdeleted"+appWidgetIds[i],true).commit();
		}
	}	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,  int[] appWidgetIds) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	for (int i=0;i<appWidgetIds.length;i++){     	     	
        	if (prefs.getBoolean("widgetdeleted"+appWidgetIds[i], false))
        		continue;

			Log.d("com.norvonia.prono", "Iniciando WidgetPronoCargador()...");
		    String loc = prefs.getString("location_0", "");
		    String lat = prefs.getString("lat_0", "");
		    String lon = prefs.getString("lon_0", "");
		    if ("".equals(lat))
		      continue;

		    String url = "http://www.pronosticoextendido.net/servicios/obtener-pronostico.php?loc=" + URLEncoder.encode(loc) +"&lat="+lat+"&lon="+lon;  
		          
	        WidgetPronoCargador cargadorProno = new WidgetPronoCargador(url,loc,context, appWidgetManager,appWidgetIds[i]);
	        cargadorProno.execute();
    	}	        
    }

}
