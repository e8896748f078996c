package com.norvonia.pronosticoext;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// ---------------------------------------------------------------------------------
// INICIAR LA CREACION DE DOCUMENTO XML EN SEGUNDO PLANO
// ---------------------------------------------------------------------------------
public class WidgetAlertasCargador extends AsyncTask<Void, Void, Document>
{
	private String url;
	private WidgetAlertasServicio service;
	private int widgetId;
	
	public WidgetAlertasCargador(String url, WidgetAlertasServicio service, int idWidget)
	{
		this.url = url;
		this.service = service;
		this.widgetId = idWidget;
	}
	
	// Traduccion de datos meteorologicos en formato XML y URL extraidos a objeto
	@SuppressWarnings("deprecation")
	public Document abrirXMLRemoto(String url)
	{
		// Leer XML remotamente convertido en String
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		String respString = null;
		
		try
		{
			HttpResponse response = httpClient.execute(httpPost);	
			HttpEntity entity = response.getEntity();
			respString = EntityUtils.toString(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Si no hubo error, procesar XML a objeto DOM
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// No expandir entidades del XML recibido
		dbf.setExpandEntityReferences(false);
		Document doc = null;
		
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respString));
			
			doc = db.parse(is);
		} 
		catch(ParserConfigurationException | SAXException | IOException | NullPointerException e) {
			return null;
		}
		
		if(doc != null)
			Log.d("com.norvonia.prono", "abrirXMLRemoto: Documento XML creado!");
		
		return doc;
	}
	
	@Override
	protected Document doInBackground(Void... v)
	{
		try
		{
			return abrirXMLRemoto(url);
		}
		catch(Exception e)
		{
			Log.d("com.norvonia.prono", "Error: no se obtuvo un XML: " + e.getMessage() );
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
    @SuppressWarnings("unused")
	protected void onPostExecute(Document respuesta)
    {
        super.onPostExecute(respuesta);
        
        /* Estructura de cadena que vuelve finalmente
         * 	ID|TIPO|COLOR|HORA|UBICACIONES|aviso o alerta|
         */
        
        // Guardar en array con formato propio
    	ArrayList<String> avisosAlertas = new ArrayList<String>();
    	
    	Log.d("com.norvonia.prono", "iniciando obtenerAlertas()");
    		
		// SI HA DETECTADO AL MENOS UNA ETIQUETA AVISO, LISTARLAS POR PANTALLA
    	if( respuesta == null)
    	{
    		// Sin datos: volver a mostrar el boton actualizar y terminar el servicio
    		RemoteViews rViews = new RemoteViews(service.getPackageName(), R.layout.widget_alertas);
    		rViews.setViewVisibility(R.id.widgetAlertasActualizar, View.VISIBLE);
    		rViews.setViewVisibility(R.id.widgetAlertasActualizando, View.INVISIBLE);
    		AppWidgetManager.getInstance(service).partiallyUpdateAppWidget(widgetId, rViews);
    		service.stopSelf();
    		return;
    	}
		
		NodeList nListaAlertas = respuesta.getElementsByTagName("aviso");
 
    	// Aviso
		for (int i = 0; i < nListaAlertas.getLength(); i++)
		{
			String infoAlerta = "";
			
			// ID: dentro de atributo
			infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("id").getNodeValue() + "|";
			
			// Tipo
			infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("tipo").getNodeValue() + "|";
		
			// Color
			infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("color").getNodeValue() + "|";
			
			// Hora
			infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("hora").getNodeValue() + "|";
			
			// Localizaciones
			infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("departamentos").getNodeValue() + "|";

			infoAlerta += "aviso|";
			
			avisosAlertas.add(infoAlerta);
		}
		
		// SI HA DETECTADO AL MENOS UNA ETIQUETA ALERTA, LISTARLAS POR PANTALLA
		nListaAlertas = respuesta.getElementsByTagName("alerta");
	   	
    	for (int i = 0; i < nListaAlertas.getLength(); i++)
		{
    		String infoAlerta = "";

			// ID: dentro de atributo
    		infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("id").getNodeValue() + "|";
			
			// Tipo
    		infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("tipo").getNodeValue() + "|";
		
			// Color
    		infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("color").getNodeValue() + "|";
			
			// Hora
    		infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("hora").getNodeValue() + "|";
			
			// Localizaciones
    		infoAlerta += nListaAlertas.item(i).getAttributes().getNamedItem("provincias").getNodeValue() + "|";

			infoAlerta += "alerta|";
			
			avisosAlertas.add(infoAlerta);
		}	  
 
    	Intent datosActualizados = new Intent();
		datosActualizados.setAction("com.norvonia.pronosticoext.alertas_cargadas");
		datosActualizados.setPackage(service.getPackageName());
		datosActualizados.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		datosActualizados.putExtra("random", Math.random());
		datosActualizados.putStringArrayListExtra("alertas", avisosAlertas);
        
		service.sendBroadcast(datosActualizados);
		
		// Eliminar el servicio una vez cargados los datos
		service.stopSelf();
		
	}
}
