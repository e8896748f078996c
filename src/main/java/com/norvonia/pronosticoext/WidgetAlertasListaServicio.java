package com.norvonia.pronosticoext;

import android.content.Intent;
import android.widget.RemoteViewsService;

// Servicio que entrega al widget de alertas las filas de su lista
public class WidgetAlertasListaServicio extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return new WidgetAlertasListProvider(getApplicationContext(), intent);
	}
}
