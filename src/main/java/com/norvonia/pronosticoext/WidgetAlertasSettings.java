/*
 * Configuration screen for one alerts widget: two single-choice lists set an alert mode and a text
 * size. The OK button stores them under "widget<id>_alerta" and "widget<id>_tamanio", which
 * WidgetAlertasServicio and the list factory read. The result stays RESULT_CANCELED until OK, so
 * leaving any other way reports cancellation. After saving, UpdateWidgetAlertasService is started
 * to draw the widget and request its alerts.
 */
package com.norvonia.pronosticoext;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class WidgetAlertasSettings extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.widget_alertas_settings);
	    setResult(RESULT_CANCELED);
	    
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    }
	    
	    // Adapters and listeners are attached here and again in onResume, each time replacing the
	    // previous ones.
	    leerPreferencias();
	}
	
	@Override
	protected void onResume() {

		super.onResume();
	    setResult(RESULT_CANCELED);
	    
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    }
	    
	    leerPreferencias();
	}
	
	/**
	 * While this stays INVALID_APPWIDGET_ID, leerPreferencias leaves both lists unfilled.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		
	/**
	 * Row positions picked in each list, used by handleOkButton as indexes into
	 * alertasWidgetValores and tamaniosValores; both start at 1, so if no row is tapped the second
	 * value of each array is saved.
	 */
	int mModo     = 1;
	int mTamanio  = 1;
	
	// AL CARGAR ACTIVITY DE CONFIGURACION
	public void leerPreferencias()
	{	
	    // Bind the action for the save button.
	    findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		handleOkButton();
	      }
	    });
	    
	    if ( mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID )
	    {
		    // Lista de modos de alerta
		    ListView listaAlertas = (ListView)findViewById(R.id.listaAlertas);
		    
		    String[] valores      = getResources().getStringArray(R.array.alertasWidgetArray);
		    
		    //adapter used for populating listview 
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
		    														android.R.layout.simple_list_item_single_choice,
		    														valores) 
			{
		    	@Override
		    	public View getView(int position, View convertView, ViewGroup parent)
	    		{
		    		View view = super.getView(position, convertView, parent);
	
		    		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    		// Rows are drawn with black text whatever the application context's theme
		    		// sets.
		    		textView.setTextColor(Color.BLACK);
	
		    		return view;
	    		};
		    };
		    
		    listaAlertas.setAdapter(adapter);
			
			// CREAR EVENTO para detectar a cual le da click
			listaAlertas.setSelection(0);
		    listaAlertas.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) 
					{
						// Stores the tapped row's position, not its value; the position becomes a
						// stored value only when OK is pressed.
						mModo = position;
					}
		    	});
	    	
		    // Lista de tamanios de texto
		    ListView alertasTamanio = (ListView)findViewById(R.id.alertasTamanio);
		    
		    valores = getResources().getStringArray(R.array.tamaniosArray);
		    
		    //adapter used for populating listview 
		    adapter = new ArrayAdapter<String>(getApplicationContext(),
		    										android.R.layout.simple_list_item_single_choice,
		    										valores) 
			{
		    	@Override
		    	public View getView(int position, View convertView, ViewGroup parent)
	    		{
		    		View view = super.getView(position, convertView, parent);
	
		    		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    		textView.setTextColor(Color.BLACK);
	
		    		return view;
	    		};
		    };
		    
		    alertasTamanio.setAdapter(adapter);
			
			// CREAR EVENTO para detectar a cual le da click
			alertasTamanio.setSelection(0);
			alertasTamanio.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) 
					{
						mTamanio = position;
					}
		    	});
	    }
	}
	
	/**
	 * Writes both preferences before showAppWidget, so the services it starts read the new mode
	 * and size.
	 */
	private void handleOkButton()
	{	
		guardarPreferencia("alerta", getResources().getStringArray(R.array.alertasWidgetValores)[mModo]);
		guardarPreferencia("tamanio", getResources().getStringArray(R.array.tamaniosValores)[mTamanio]);
		showAppWidget();
	}
	
	private void showAppWidget()
	{
		// The id is read again from the launching intent; without extras it stays invalid and the
		// activity just closes.
		mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) 
	    {
	      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
	      appWidgetManager.getAppWidgetInfo(mAppWidgetId);
	      
	      // Sent back as the result with RESULT_OK and the widget id, and also started here so
	      // UpdateWidgetAlertasService draws the widget and asks for its alerts.
	      Intent intent = new Intent(this, WidgetAlertas.UpdateWidgetAlertasService.class);
	      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	      intent.setAction("FROM CONFIGURATION ACTIVITY");
	      setResult(RESULT_OK, intent);
	      
	      // Cargar widget
	      this.startService(intent);
	      
	      finish();
	    }
	    
	    if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
	    	finish();   
	}
	
	void guardarPreferencia(String opcion, String valor)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// Keys are per widget: option "tamanio" for widget 12 gives widget12_tamanio; commit
		// writes synchronously.
		editor.putString("widget" + mAppWidgetId + "_" + opcion, valor);
		editor.commit();
	}
}
