/*
 * Checks the two widget settings screens and MainActivity. Pressing OK on a settings screen saves
 * per-widget preferences under "widget" + id + a suffix, returns RESULT_OK and starts that
 * widget's update service. The update gives the widget a configure button that reopens the same
 * screen for the same id. Without a widget id, the screens fill no lists and cancel. MainActivity
 * starts Servicio and, when the intent carries a "url" extra, opens a view of that address.
 */
package com.norvonia.pronosticoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest {
    private Application app;
    private AppWidgetManager manager;
    private SharedPreferences prefs;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Opens a screen the way a widget's configuration is opened, with the widget id as
     * EXTRA_APPWIDGET_ID; setup takes it through create, start and resume.
     */
    private <T extends Activity> T abrir(Class<T> pantalla, int widgetId) {
        Intent intent = new Intent(app, pantalla).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    /**
     * Class name of the component an intent targets.
     */
    private String iniciado(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void ajustesDelPronosticoGuardanYPonenLasAcciones() {
        int id = shadowOf(manager).createWidget(WidgetProno.class, R.layout.widget_prono);
        WidgetPronoSettings pantalla = abrir(WidgetPronoSettings.class, id);
        EditText opacidad = pantalla.findViewById(R.id.txtTransparencia);
        // 0.75 is the opacity shown for a widget with nothing saved yet.
        assertEquals("0.75", opacidad.getText().toString());
        ListView tamanios = pantalla.findViewById(R.id.pronoTamanio);
        assertEquals(3, tamanios.getAdapter().getCount());

        opacidad.setText("0.5");
        // Clicks the third size; its position, 2, is what gets saved, as a string.
        shadowOf(tamanios).performItemClick(2);
        pantalla.findViewById(R.id.okButton).performClick();

        // Opacity is stored as a float, so the text "0.5" becomes 0.5f.
        assertEquals(0.5f, prefs.getFloat("widget" + id + "_alpha", 0), 0.001f);
        assertEquals("2", prefs.getString("widget" + id + "_tamanio", null));
        assertEquals(Activity.RESULT_OK, shadowOf(pantalla).getResultCode());
        assertTrue(pantalla.isFinishing());
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(WidgetProno.UpdateWidgetPronoService.class.getName(), iniciado(servicio));

        // onHandleIntent is called directly, so the update runs now on this thread and the widget
        // has its views and click intents before the button below is clicked.
        Robolectric.buildService(WidgetProno.UpdateWidgetPronoService.class, servicio).create().get().onHandleIntent(servicio);
        shadowOf(manager).getViewFor(id).findViewById(R.id.widgetPronoConfigurar).performClick();
        Intent ajustes = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetPronoSettings.class.getName(), iniciado(ajustes));
        // The settings intent carries the id of the widget whose button was clicked.
        assertEquals(id, ajustes.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // An emptied opacity field keeps the saved opacity.
        pantalla = abrir(WidgetPronoSettings.class, id);
        ((EditText) pantalla.findViewById(R.id.txtTransparencia)).setText("");
        pantalla.findViewById(R.id.okButton).performClick();
        // Still 0.5 from the first save, and the screen still returns OK.
        assertEquals(0.5f, prefs.getFloat("widget" + id + "_alpha", 0), 0.001f);
        assertEquals(Activity.RESULT_OK, shadowOf(pantalla).getResultCode());
    }

    @Test
    public void ajustesDeAlertasGuardanYRecarganElWidget() {
        int id = shadowOf(manager).createWidget(WidgetAlertas.class, R.layout.widget_alertas);
        // Placing the widget has already requested services; clearing them lets the check below
        // see only the one that OK starts.
        shadowOf(app).clearStartedServices();
        WidgetAlertasSettings pantalla = abrir(WidgetAlertasSettings.class, id);
        ListView modos = pantalla.findViewById(R.id.listaAlertas);
        ListView tamanios = pantalla.findViewById(R.id.alertasTamanio);
        // Two display modes and three sizes.
        assertEquals(2, modos.getAdapter().getCount());
        assertEquals(3, tamanios.getAdapter().getCount());

        shadowOf(modos).performItemClick(1);
        shadowOf(tamanios).performItemClick(0);
        pantalla.findViewById(R.id.okButton).performClick();

        // Modes are not saved by position: the second mode, clicked at position 1, is stored as
        // "2", while size position 0 is stored as "0".
        assertEquals("2", prefs.getString("widget" + id + "_alerta", null));
        assertEquals("0", prefs.getString("widget" + id + "_tamanio", null));
        assertEquals(Activity.RESULT_OK, shadowOf(pantalla).getResultCode());
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(WidgetAlertas.UpdateWidgetAlertasService.class.getName(), iniciado(servicio));

        // Running the update is expected to ask WidgetAlertasServicio to reload this widget's
        // list, passing the same id.
        Robolectric.buildService(WidgetAlertas.UpdateWidgetAlertasService.class, servicio).create().get().onHandleIntent(servicio);
        Intent recarga = shadowOf(app).getNextStartedService();
        assertEquals(WidgetAlertasServicio.class.getName(), iniciado(recarga));
        assertEquals(id, recarga.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        shadowOf(manager).getViewFor(id).findViewById(R.id.widgetAlertasConfigurar).performClick();
        assertEquals(WidgetAlertasSettings.class.getName(), iniciado(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void ajustesSinWidgetNoLlenanListasYSeCierranSinAceptar() {
        // Built with no intent extras, so there is no widget id.
        WidgetPronoSettings prono = Robolectric.buildActivity(WidgetPronoSettings.class).setup().get();
        assertNull(((ListView) prono.findViewById(R.id.pronoTamanio)).getAdapter());
        ((EditText) prono.findViewById(R.id.txtTransparencia)).setText("0.5");
        prono.findViewById(R.id.okButton).performClick();
        assertTrue(prono.isFinishing());
        // With no id, OK cancels instead of saving, even though an opacity was typed in.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prono).getResultCode());

        WidgetAlertasSettings alertas = Robolectric.buildActivity(WidgetAlertasSettings.class).setup().get();
        assertNull(((ListView) alertas.findViewById(R.id.listaAlertas)).getAdapter());
        alertas.findViewById(R.id.okButton).performClick();
        assertTrue(alertas.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alertas).getResultCode());
        // Neither screen started an update service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void abrirLaAppIniciaElServicioYLaUrlDeLaNotificacion() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Servicio.class.getName(), iniciado(shadowOf(app).getNextStartedService()));
        // Without a "url" extra, only the service is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent toque = new Intent(app, MainActivity.class).putExtra("url", "https://www.pronostico.example/radar");
        // The same launch as a notification tap, now carrying an address.
        Robolectric.buildActivity(MainActivity.class, toque).setup();
        Intent navegador = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals(Uri.parse("https://www.pronostico.example/radar"), navegador.getData());
    }
}
