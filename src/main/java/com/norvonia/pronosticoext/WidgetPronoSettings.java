/*
 * Lets the user set one widget's opacity and text size. The widget id comes from the launching
 * intent's EXTRA_APPWIDGET_ID, and the screen shows the saved opacity and a list of sizes. On OK
 * the values are stored as widget<id>_alpha and widget<id>_tamanio, the keys WidgetPronoCargador
 * reads; the activity then returns RESULT_OK with the id, starts UpdateWidgetPronoService and
 * finishes. The result is set to RESULT_CANCELED at creation and on each resume, so leaving any
 * other way reports a cancellation.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class WidgetPronoSettings extends Activity {

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    int mOpacidad = 1;
    
    /**
     * Index into tamaniosValores; it stays 1 unless the user taps a row.
     */
    int mTamanio = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.widget_prono_settings);

        // onResume repeats this work, so the id and the shown values are loaded again each time
        // the activity returns to the front.
        setResult(RESULT_CANCELED);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        leerPreferencias();
 
    }
    
  @Override
  protected void onResume(){
    	super.onResume();
    	setResult(RESULT_CANCELED);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        leerPreferencias();   	
    }
  
    public void leerPreferencias() {
    	
	  final Button botonOK = (Button) findViewById(R.id.okButton);
	  
	  botonOK.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			  handleOkButton();
		  }
	  });

	  // With no valid id, only the OK button is wired and the fields stay empty.
	  if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        
		  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

	       
		  final EditText txtOpacidad = (EditText)findViewById(R.id.txtTransparencia);
	      // Shows 0.75 when nothing has been saved for this widget.
	      float alpha = settings.getFloat("widget" + mAppWidgetId + "_alpha", 0.75f);
	      txtOpacidad.setText(Float.toString(alpha));
		    

		  final ListView listaSize = (ListView) findViewById(R.id.pronoTamanio);
		  String[] tamanios = getResources().getStringArray(R.array.tamaniosArray);

		  	
		  // Each row's text is forced to black as it is drawn.
		  listaSize.setAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_single_choice, tamanios) {
		    	
			  public View getView(int position, View convertView, ViewGroup parent) {		            
			    View view = super.getView(position, convertView, parent);
		    
		            TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    
		            textView.setTextColor(Color.BLACK);
		    
		            return view;
		        }
			  });
		    
	      
		  // Moves to the first row but does not change mTamanio.
		  listaSize.setSelection(0);
		  listaSize.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
		  @Override
		  public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			  // Labels in tamaniosArray and values in tamaniosValores are matched by position, so
			  // both arrays must have the same length and order.
			  mTamanio = position;
		  }


	    });
      }
    }

    private void handleOkButton() {

      EditText txtOpacidad = (EditText)findViewById(R.id.txtTransparencia);
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = settings.edit();
      // The text must parse as a float, for example 0.5; the loader multiplies it by 255. An empty
      // or non-numeric field keeps the saved value.
      float alpha;
      try {
        alpha = Float.parseFloat(txtOpacidad.getText().toString());
      } catch (NumberFormatException e) {
        alpha = settings.getFloat("widget"+mAppWidgetId+"_alpha", 0.75f);
      }
      editor.putFloat("widget"+mAppWidgetId+"_alpha", alpha);
      
      // Stored as a string, which the loader parses with Integer.parseInt to scale text sizes and
      // paddings.
      String[] tamanios = getResources().getStringArray(R.array.tamaniosValores);  
      editor.putString("widget"+mAppWidgetId+"_tamanio", tamanios[mTamanio]);
      editor.commit();
        
      this.showAppWidget();
      
    }

    /**
     * Reads the id from the intent again. With extras, it returns the id to the caller, starts the
     * service that rebinds the widget's buttons and finishes; without a valid id it only finishes.
     */
    private void showAppWidget() {
    	
    	mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
 
            AppWidgetManager.getInstance(getBaseContext()).getAppWidgetInfo(mAppWidgetId);        
 
            Intent intent = new Intent(this, WidgetProno.UpdateWidgetPronoService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            
            intent.setAction("FROM CONFIGURATION ACTIVITY");

            // The caller receives the widget id in the result intent.
            setResult(RESULT_OK, intent);
            startService(intent);            
            this.finish();
            
            
        }
 
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            this.finish();
        }
 
    }
}
