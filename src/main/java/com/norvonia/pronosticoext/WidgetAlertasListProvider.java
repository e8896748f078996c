package com.norvonia.pronosticoext;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

public class WidgetAlertasListProvider implements RemoteViewsService.RemoteViewsFactory 
{
	private Context context=null;
	private int appWidgetId;
	private ArrayList<String> listItemList = new ArrayList<String>();
    
    public WidgetAlertasListProvider(Context context, Intent intent)
    {
    	this.context = context;
	    appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	     
	    ArrayList<String> list = intent.getStringArrayListExtra("alertas");
	    
	    if(list != null)
	    	listItemList = (ArrayList<String>)(list.clone());
	    else
	    	listItemList = new ArrayList<String>();
    }
    
    @Override
    public int getCount()
    {
        return listItemList.size();	
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() 
    {
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position)
    {
        // position will always range from 0 to getCount() - 1.
        // We construct a remote views item based on our widget item xml file, and set the
        // text based on the position.
    	RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_alertas_item);
                
        String id = "";
        
        try
        {
        	String[] alerta = listItemList.get(position).split("\\|");
        	
			// ID: dentro de atributo
			id = alerta[0];
			String tipo   = alerta[1];
			String color  = alerta[2];
			String hora   = alerta[3];
			String lugar  = alerta[4];
			String esTipo = alerta[5];
			
			if( esTipo.equals("alerta") )
				rv.setTextViewText(R.id.tipo, "Alerta por " + tipo.toLowerCase() );
			else
				rv.setTextViewText(R.id.tipo, "Aviso por " + tipo.toLowerCase() );
			
			rv.setTextViewText(R.id.hora, hora);
			rv.setTextViewText(R.id.provincias, lugar );
			
			if(color.length() < 6)
			{
				color = color.substring(0, 1) + color.substring(1, 2) + color.substring(1, 2) + color.substring(2, 3) + color.substring(2, 3) + color.substring(3, 4) + color.substring(3, 4);
			}
			
			rv.setInt(R.id.tipo, "setTextColor", Color.parseColor(color) );
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int tamanio = Integer.parseInt( prefs.getString("widget" + appWidgetId +"_tamanio", "1") );
			
			rv.setFloat(R.id.tipo,  "setTextSize", 12.0f + 4 * tamanio);
			
			if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
				rv.setViewPadding(R.id.tipo, 0, 0, 80 + (40 * tamanio), 0);
			
			rv.setFloat(R.id.hora,  "setTextSize", 12.0f + 4 * tamanio);
			rv.setFloat(R.id.provincias, "setTextSize", 8.0f + 4 * tamanio);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        //next intent: opening the app on the alerts view
        Intent fillInIntent = new Intent(context, MainActivity.class);
        fillInIntent.setAction( Long.toString(System.currentTimeMillis() ));
        fillInIntent.putExtra("ver", "alertas" );
        fillInIntent.putExtra("random", Math.random() );   // Garantizar unico de cada widget
        fillInIntent.putExtra("id", id);	// Informar de que alerta es el item de la cual hemos entrado al click
        
        // Match the intent to the view in the layout
        // This fillInIntent is the generic one which is combined with
        // the PendingIntent template to launch the Activity in MainActivity.class
        rv.setOnClickFillInIntent(R.id.listRow, fillInIntent);
        
        return rv;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }
    

    @Override
    public void onCreate() {}

    @Override
    public void onDataSetChanged() {}

    @Override
    public void onDestroy() {}
}
