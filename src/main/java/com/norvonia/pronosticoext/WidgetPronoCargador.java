/*
 * Fetches forecast XML for one widget in the background and draws it. doInBackground sends a POST
 * to the stored url and parses the response into a DOM; onPostExecute reads the first report's
 * unix_date and the first observation's temperature, sky, icon and daylight, then builds a full
 * RemoteViews with texts, a background and icon picked from the icon code, text sizes, paddings
 * and opacity taken from the widget's settings, and click actions. A null document or any failure
 * while reading it only makes the refresh button visible again, through a partial update. Every
 * field is set in the constructor and then only read.
 */
package com.norvonia.pronosticoext;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The result type is the parsed Document, or null when nothing usable came back.
 */
public class WidgetPronoCargador extends AsyncTask<Void, Void, Document>{
	private AppWidgetManager manager;
	private Context context;
	private int widgetId;
	private String url;
	private String loc;
	public WidgetPronoCargador(String url,String loc,Context context,AppWidgetManager manager,int widgetId){
		this.url = url;
		this.loc = loc;
		this.context = context;
		this.manager = manager;
		this.widgetId = widgetId;
	}
	/**
	 * Returns the parsed document or null. A network failure is printed and leaves xml null, so
	 * the StringReader below throws NullPointerException, which is caught and turned into null.
	 */
	public Document abrirXMLRemoto(String url){
		Document doc = null;	
		String xml = null;

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			// The body is read whatever the HTTP status; only the parse below decides whether it
			// is usable.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			xml = EntityUtils.toString(httpEntity);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations so the remote XML cannot pull in external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
	    try {
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(xml));
	        doc = db.parse(is); 
	    } 
	    catch (ParserConfigurationException e) {
	        return null;
	    } 
	    catch (SAXException e) {
	        return null;
	    } 
	    catch (IOException e) {
	       return null;
	    }
	    catch (NullPointerException e) {
	        return null;
	    }
		if (doc != null)
			Log.d("com.norvonia.prono", "WidgetPronoCargador: Documento XML creado!");
		return doc;
	}	

	@Override
	protected Document doInBackground(Void... params) {
		try{	
			Log.d("com.norvonia.prono", "WidgetProno: Abriremos url "+ this.url);
			
			return abrirXMLRemoto(this.url);
		}
	catch(Exception e){
        Log.d("com.norvonia.prono","Error: no se obtuvo un XML: "+e.getMessage());
        e.printStackTrace();
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_prono);
        Intent intent = new Intent(context, MainActivity.class);
        // Intents that differ only in extras share one PendingIntent; an action made from the
        // current time makes this one distinct.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.putExtra("ver","");
    	views.setOnClickPendingIntent(R.id.widget_prono_layout, PendingIntent.getActivity(context, 0, intent, 0));
    	
        Intent updateIntent = new Intent(context, WidgetProno.class);
        updateIntent.putExtra("ActualizarID", widgetId);
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, widgetId, updateIntent, 0);
        views.setOnClickPendingIntent(R.id.widgetPronoActualizar, updatePendingIntent);

        Intent config = new Intent(context, WidgetPronoSettings.class);
    	config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, widgetId, config, 0);
        views.setOnClickPendingIntent(R.id.widgetPronoConfigurar, configPendingIntent);        
    	
    	views.setViewVisibility(R.id.widgetPronoVacio, View.INVISIBLE);    	
    	views.setViewVisibility(R.id.widgetPronoActualizar,  View.VISIBLE);
      	
        Log.d("com.norvonia.prono", "Actualizando Prono Widget "+this.widgetId);
	        			
	    this.manager.updateAppWidget(this.widgetId, views);    	   
        return null;
	}
    
	}
	@Override
	protected void onPostExecute(Document doc) {
		super.onPostExecute(doc);
	    // With no document, the widget is left as it was, but for the refresh button.
	    if (doc==null) { mostrarActualizar(); return; }
      	RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_prono);	      	
        
      	// Any missing element or attribute throws here, and the catch then leaves the widget
      	// unchanged but for the refresh button.
      	try{      		
            // Only item(0) of report and of observation is read; if either element is absent,
            // item(0) is null and the resulting exception goes to the catch below.
            NodeList nodes = doc.getElementsByTagName("report");

            views.setTextViewText(R.id.pronoLocalidad, this.loc);         

            NodeList nodesObservation = doc.getElementsByTagName("observation");
                        
            // The value is cut at the first dot, so "23.7" shows as "23°" and "-1.5" as "-1°".
            views.setTextViewText(R.id.pronoTemperatura, nodesObservation.item(0).getAttributes().getNamedItem("temperature").getNodeValue().split("\\.")[0]+"\u00b0");
            views.setTextViewText(R.id.pronoCondicion, nodesObservation.item(0).getAttributes().getNamedItem("sky").getNodeValue());         
            
          	// Seconds with any fraction dropped and parsed as an int; a value outside int range
          	// throws into the catch. unixTime is a long, so the multiplication by 1000 is done in
          	// long.
          	long unixTime = Integer.parseInt(nodes.item(0).getAttributes().getNamedItem("unix_date").getNodeValue().split("\\.")[0]);
            Date d = new Date(unixTime*1000);
            // Formats as day/month hours:minutes in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm");
            views.setTextViewText(R.id.pronoActualizado, format.format(d));
            		
            String imgCodigo = nodesObservation.item(0).getAttributes().getNamedItem("icon").getNodeValue();
            
            // Clear sky is the default; an icon code found in neither list below keeps it.
            String fondo = "wallpaper_despejado";

            // icon codes that select the partly cloudy and cloudy backgrounds
            String[] parcialesIcons = {
                    "3",
                    "4",
                    "6",
                    "14",
                    "15",
                    "17",
                    "18",
                    "19"
                };
                List<String> parcialesIconsList = Arrays.asList(parcialesIcons);
                
                String[] cloudyIcons = {
                        "7",
                        "11",
                        "20",
                        "21",
                        "22",
                        "23",
                        "24",
                        "25",
                        "26",
                        "27",
                        "28",
                        "29",
                        "30",
                        "32",
                        "33",
                        "34",
                        "35"
                    };
                    List<String> cloudyIconsList = Arrays.asList(cloudyIcons);


                    // The lists share no code, so at most one test matches, e.g. "7" gives
                    // wallpaper_nublado. Codes compare as exact strings, so "07" would not match
                    // "7".
                    if (parcialesIconsList.contains(imgCodigo) ) 
                        fondo = "wallpaper_parcial";
                    
                    if (cloudyIconsList.contains(imgCodigo) ) 
                        fondo = "wallpaper_nublado";
                    
                    // Any daylight value other than "D" counts as night, e.g. icon "14" at night
                    // gives wallpaper_parcial_noche, and then the drawable
                    // wallpaper_parcial_noche_768.
                    boolean isNight = !nodesObservation.item(0).getAttributes().getNamedItem("daylight").getNodeValue().equals("D");

                    fondo += isNight ? "_noche" : "";
                            
        

			views.setImageViewResource(R.id.prono_widget_bg,
			        this.context.getResources().getIdentifier(fondo+"_768", "drawable", this.context.getPackageName()));
			
			// Opacity is 0 to 1 and scaled to 0 to 255, e.g. 0.5 gives 128 after rounding 127.5,
			// and the default 0.25 gives 64.
			if (Integer.parseInt(Build.VERSION.SDK) > 7){
		        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		        float opacidad = settings.getFloat("widget"+this.widgetId+"_alpha", 0.25f);
				views.setInt(R.id.prono_widget_bg, "setAlpha", Math.round(opacidad* 255));				
			}

           	// Icon code "7" loads the drawable prono7.
           	String pronoImagen = "prono"+imgCodigo;
            views.setImageViewResource(R.id.pronoImageView, this.context.getResources().getIdentifier(pronoImagen, "drawable", this.context.getPackageName()));
           	final float scale = this.context.getResources().getDisplayMetrics().density;	      
         	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
         	// The size setting is a string; a non-numeric value throws into the catch. With
         	// density 2.0 and tamanio 1 the sizes are 16, 34 and 15.
         	int tamanio = Integer.parseInt(settings.getString("widget"+this.widgetId+"_tamanio", "1"));	
        	views.setFloat(R.id.pronoLocalidad, "setTextSize", (1.0f * scale)*(2.0f*tamanio)+12.0f);         	
        	views.setFloat(R.id.pronoTemperatura, "setTextSize", (1.0f * scale)*(4.0f*(tamanio))+26.0f); 
        	views.setFloat(R.id.pronoCondicion, "setTextSize", (1.0f * scale)*(2.0f*tamanio)+11.0f); 
	        // Runs only above API level 15.
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){

	        	// Larger sizes shrink the icon's right and bottom padding: with density 2.0,
	        	// tamanio 1 gives 160 and tamanio 3 gives 80.
	        	int sobrante = (int)Math.floor( (20.0f*scale*(3 - tamanio)) + 80.0f);
	        	views.setViewPadding(R.id.pronoImageView, 0, 0, sobrante, sobrante);

	        	// With density 2.0 and tamanio 1: XPadding 280, XPadding2 450, YPadding2 124, and
	        	// the temperature's top padding 70.
	        	int XPadding = (int)Math.floor( (35.0f*scale*(tamanio)) + 210.0f);	         	
	        	int XPadding2 = (int)Math.floor( (65.0f*scale*(tamanio)) + 320.0f);
	        	int YPadding2 = (int)Math.floor( (22.0f*scale*(tamanio)) + 80.0f);
	        	views.setViewPadding(R.id.pronoLocalidad, XPadding, 0, 0, 0); 
	        	views.setViewPadding(R.id.pronoTemperatura,XPadding,(int)Math.floor( (15.0f*scale*(tamanio)) + 40.0f),0, 0); 		            		
            	views.setViewPadding(R.id.pronoCondicion,XPadding2,YPadding2,0, 0); 					        	
	        }

            // The time-based action and the random extra make a new PendingIntent on each redraw
            // instead of reusing one with stale extras.
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Long.toString(System.currentTimeMillis()));
            intent.putExtra("ver","main");
            intent.putExtra("random", Math.random());
        	views.setOnClickPendingIntent(R.id.widget_prono_layout, PendingIntent.getActivity(context, 0, intent, 0));

            Intent updateIntent = new Intent(context, WidgetProno.class);
            updateIntent.setAction(Long.toString(System.currentTimeMillis()));
            updateIntent.putExtra("ActualizarID", widgetId);
            updateIntent.putExtra("random", Math.random());
            // Request code 0 is shared by all widgets here; the time-based action keeps each
            // widget's PendingIntent separate.
            PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
            views.setOnClickPendingIntent(R.id.widgetPronoActualizar, updatePendingIntent);

            Intent config = new Intent(context, WidgetPronoSettings.class);
        	config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        	config.putExtra("random", Math.random());
        	config.putExtra("ver","main");
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, widgetId, config, 0);
            views.setOnClickPendingIntent(R.id.widgetPronoConfigurar, configPendingIntent);

        	views.setViewVisibility(R.id.widgetPronoVacio, View.INVISIBLE);    	
        	views.setViewVisibility(R.id.widgetPronoActualizar,  View.VISIBLE);

            Log.d("com.norvonia.prono", "Actualizando Prono Widget "+this.widgetId);

    	    // This full update replaces the busy state set in WidgetProno.onReceive, including the
    	    // "Actualizando..." label, which now shows the report time.
    	    this.manager.updateAppWidget(this.widgetId, views);
            	}
            catch (Exception e)
        	{
        		mostrarActualizar();
        	}
		}

	/**
	 * Shows the refresh button again, which WidgetProno hid when the refresh started, so that the
	 * user can retry. The rest of the widget stays as it was.
	 */
	private void mostrarActualizar(){
		RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_prono);
		views.setViewVisibility(R.id.widgetPronoActualizar, View.VISIBLE);
		// A partial update merges into the widget's current views, so only visibility changes.
		this.manager.partiallyUpdateAppWidget(this.widgetId, views);
	}
}
