/*
 * Drives a home-screen widget that lists weather warnings. onUpdate starts WidgetAlertasServicio
 * for a widget id. A tap on the refresh button comes back here as a broadcast carrying
 * "ActualizarID"; it first swaps the refresh icon for the busy indicator, then starts the same
 * service. When the "alertas_cargadas" broadcast from WidgetAlertasCargador arrives, onReceive
 * rebuilds the layout with a list adapter fed by that broadcast's strings and shows the refresh
 * icon again. UpdateWidgetAlertasService, started from the settings screen, draws the first layout
 * and asks for data.
 */
package com.norvonia.pronosticoext;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class WidgetAlertas extends AppWidgetProvider
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The base class turns the standard widget broadcasts into onUpdate and the other
		// callbacks, and the custom cases below are handled in addition to that.
		super.onReceive(context, intent);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		// SI LLEGAN LAS ALERTAS DEL SERVICIO, ACTUALIZAR EL WIDGET CON LISTA
		// -------------------------------------------------------------------
		
		if( intent.getAction() != null )
		{
			// Each entry of the "alertas" list has the form ID|TIPO|COLOR|HORA|UBICACIONES|aviso
			// or alerta|, as built by WidgetAlertasCargador.
			if( intent.getAction().equals("com.norvonia.pronosticoext.alertas_cargadas") )
			{
				Log.d("com.norvonia.prono", "Actualizando listado alertas...");
				
				int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				
				RemoteViews rViews = updateWidgetListView(context, id, intent.getStringArrayListExtra("alertas") );
				
				rViews.setViewVisibility(R.id.widgetAlertasActualizar, View.VISIBLE);
				rViews.setViewVisibility(R.id.widgetAlertasActualizando, View.INVISIBLE);
				
				// Makes the list adapter reload its data, then the rebuilt layout replaces this
				// widget's views.
				appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widgetAlertasLista);			
				appWidgetManager.updateAppWidget(id, rViews);
			}
		}
		
		// SI ES UN CLICK EN BOTON ACTUALIZAR
		// -------------------------------------------------------------------
		
		Bundle extras = intent.getExtras();
		
		if (extras != null)
	    {
			// Only the refresh button's PendingIntents set this key. The alertas_cargadas
			// broadcast also has extras but lacks it, so it yields INVALID_APPWIDGET_ID and skips
			// this block.
			int appWidgetId = extras.getInt("ActualizarID", AppWidgetManager.INVALID_APPWIDGET_ID);

	        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
	        { 	
	        	Log.d("com.norvonia.prono", "Actualizando widget alertas...");
	        	
	        	// A whole new layout is pushed, so the click handlers must be attached again;
	        	// without generarAcciones the buttons on this widget would stop responding.
	        	RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.widget_alertas); 
	        	
	        	generarAcciones(context, rViews, appWidgetId);
	        	rViews.setViewVisibility(R.id.widgetAlertasActualizar, View.INVISIBLE);
				rViews.setViewVisibility(R.id.widgetAlertasActualizando, View.VISIBLE);
				
	 	        appWidgetManager.updateAppWidget(appWidgetId, rViews);
	 	        
	 	        Intent servicio = new Intent(context, WidgetAlertasServicio.class);
	 			servicio.putExtra("appWidgetId", appWidgetId);

	 			context.startService(servicio);
	        }
	    }
	}

	/**
	 * Attaches the three tap targets. The main-activity intent uses request code 0 for every
	 * widget, while refresh and settings use the widget id, since extras alone do not make
	 * PendingIntents distinct; for widget 7 the refresh tap delivers ActualizarID=7 back to
	 * onReceive.
	 */
	private void generarAcciones(Context context, RemoteViews rViews, int id)
	{
		// Icono pida principal
        Intent in = new Intent(context, MainActivity.class);
        in.putExtra("ver", "alertas");
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, in, 0);
        rViews.setOnClickPendingIntent(R.id.widget_alertas_layout, pIntent);
        // The same intent serves as the template for list rows, whose fill-in intents add each
        // item's extras.
        rViews.setPendingIntentTemplate(R.id.widgetAlertasLista, pIntent);
	    
        // Icono actualizar
        Intent actualizar = new Intent(context, WidgetAlertas.class);
		actualizar.putExtra("ActualizarID", id);
	   	PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, id, actualizar, 0);
	   	rViews.setOnClickPendingIntent(R.id.widgetAlertasActualizar, pendingUpdateIntent);
	   	
	   	// Icono configuracion
        Intent config = new Intent(context, WidgetAlertasSettings.class);
        config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, id, config, 0);
        rViews.setOnClickPendingIntent(R.id.widgetAlertasConfigurar, configPendingIntent);
	}
	
	/**
	 * Builds the full layout with the list bound to WidgetAlertasListaServicio, passing the alert
	 * strings inside the service intent. toUri serializes the random extra into the data URI, so
	 * each call yields an intent that does not match the previous one, and a new adapter with the
	 * new list is bound instead of a cached one.
	 */
	@SuppressWarnings("deprecation")
	private RemoteViews updateWidgetListView(Context context, int appWidgetId, ArrayList<String> alertas)
	{
	    //which layout to show on widget
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_alertas);        

	    //RemoteViews Service needed to provide adapter for ListView
	    Intent svcIntent = new Intent(context, WidgetAlertasListaServicio.class);

	    //passing app widget id to that RemoteViews Service
	    svcIntent.putExtra("appWidgetId", appWidgetId);
	    
	    // Enviar lista con datos
	    svcIntent.putStringArrayListExtra("alertas", alertas); 
	    
	    // Algo aleatorio para que le llegue el intent
	    svcIntent.putExtra("random", Math.random()); 
	    
	    //setting a unique Uri to the intent
	    svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

	    //setting adapter to listview of the widget
	    remoteViews.setRemoteAdapter(appWidgetId, R.id.widgetAlertasLista,
	            svcIntent);
	                
	    // When the adapter reports no rows, widgetAlertasVacio is shown in place of the list.
	    remoteViews.setEmptyView(R.id.widgetAlertasLista, R.id.widgetAlertasVacio);
	    
	    // Generar los OnClick de widgets
	    generarAcciones(context, remoteViews, appWidgetId);

	    return remoteViews;
	}
	
	/**
	 * Each widget id the system asks to refresh gets its own service start, with the id under the
	 * "appWidgetId" extra.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		// Para cada widget existente, pedir las alertas al servicio
		for(int i = 0; i < appWidgetIds.length; i++)
		{
			Intent servicio = new Intent(context, WidgetAlertasServicio.class);
			servicio.putExtra("appWidgetId", appWidgetIds[i]);
			
			context.startService(servicio);
		}
	}
	
	//Intent service class which will execute on widget update
	public static class UpdateWidgetAlertasService extends IntentService
	{
	    /**
	     * IntentService runs onHandleIntent on a worker thread; WidgetAlertasSettings starts this
	     * service with EXTRA_APPWIDGET_ID after saving its options.
	     */
	    public UpdateWidgetAlertasService()
	    {
	        super("UpdateWidgetAlertasService");
	    }
	     
	    @Override
	    protected void onHandleIntent(Intent intent)
	    {
	        AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        	        
	        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

	        //updating the widget if it already exists
	        if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
	        {
	            try
	            {
	                updateWidget(manager, appWidgetId);
	            }
	            catch(NullPointerException e)
	            {
	                //widget not exist
	            }
	             
	        }
	    }
	     
	    //defining pending intent and registering onclick, updatewidget methods
	    @SuppressWarnings("deprecation")
		public void updateWidget(AppWidgetManager manager, int appWidgetId)
	    {
	        // Draws the widget's first layout with the same tap targets as generarAcciones except
	        // the list row template, then starts WidgetAlertasServicio to fetch its data.
	        Context context = getBaseContext();
	        
	        //which layout to show on widget
	        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_alertas);
	         
	        //pending intent to be called on widget tap
	        Intent widgetIntent = new Intent(context, MainActivity.class);
	        widgetIntent.putExtra("ver", "alertas");
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, widgetIntent, 0);
	        //registering onclick
	        remoteViews.setOnClickPendingIntent(R.id.widget_alertas_layout, pendingIntent);
	        
	        // Icono actualizar
	        Intent actualizar = new Intent(context, WidgetAlertas.class);
			actualizar.putExtra("ActualizarID", appWidgetId);
		   	PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, appWidgetId, actualizar, 0);
		   	remoteViews.setOnClickPendingIntent(R.id.widgetAlertasActualizar, pendingUpdateIntent);
		   	
		   	// Icono configuracion
	        Intent config = new Intent(context, WidgetAlertasSettings.class);
	        config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, config, 0);
	        remoteViews.setOnClickPendingIntent(R.id.widgetAlertasConfigurar, configPendingIntent);
	         
	        //updating the widget
	        manager.updateAppWidget(appWidgetId, remoteViews);
	        
	        Intent servicio = new Intent(this, WidgetAlertasServicio.class);
			servicio.putExtra("appWidgetId", appWidgetId);
			startService(servicio);
	    }
	}
}
