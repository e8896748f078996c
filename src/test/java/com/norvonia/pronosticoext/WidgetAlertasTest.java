/*
 * Places alerts widgets, runs the WidgetAlertasServicio each one starts along with its queued
 * tasks, and reads the rows back through the list's adapter. ALERTAS holds one alert with no area
 * and one warning limited to a box around La Plata. The tests check row texts, colors and sizes,
 * with the warning listed first. They also check the busy indicator and refresh button around a
 * normal and a failed reload, filtering by the saved place, two widgets kept apart, and the empty
 * view.
 */
package com.norvonia.pronosticoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetAlertasTest {
    /**
     * Worked case: the warning box spans latitudes -35.2 to -34.2 and longitudes -58.8 to -57.6,
     * so the place -31.4, -64.2 used below lies outside it and only the alert remains.
     */
    private static final String ALERTAS =
            "<alerta id='101-1' tipo='Tormentas' color='#F80' hora='18:00' provincias='Buenos Aires, La Pampa'/>"
            + "<aviso id='201' tipo='Lluvias intensas' color='#FF0000' hora='17:30' departamentos='La Plata, Berisso'"
            + " latMin='-35.2' latMax='-34.2' lonMin='-58.8' lonMax='-57.6'/>";

    private Application app;
    private AppWidgetManager manager;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        // One server serves the class and is fed new data through escribirDatos.
        Anfitrion.iniciarServidor(ALERTAS);
    }

    @AfterClass
    public static void detenerServidor() throws Exception {
        Anfitrion.detenerServidor();
    }

    @Before
    public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // Views applied inside an AppWidgetHostView, as on the home screen, so that the list gets its adapter.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        // A fresh worker and an empty task queue for each test.
        Anfitrion.usarHiloDeTareas();
        // Tests append to or break the data, so each one starts from ALERTAS.
        Anfitrion.escribirDatos(ALERTAS);
    }

    /** Runs the WidgetAlertasServicio that the widget started, as the system would. */
    private WidgetAlertasServicio cargar() throws Exception {
        Intent servicio = shadowOf(app).getNextStartedService();
        // Fails if the widget started no service, or a different one first.
        assertEquals(WidgetAlertasServicio.class.getName(), servicio.getComponent().getClassName());
        // Returned so a test can ask whether the service stopped itself.
        WidgetAlertasServicio cargador = Robolectric.buildService(WidgetAlertasServicio.class, servicio).create().startCommand(0, 1).get();
        Anfitrion.terminarTareas();
        return cargador;
    }

    private void actualizar(int id) {
        // A broadcast to the provider naming the widget in "ActualizarID"; idling the main looper
        // delivers it.
        app.sendBroadcast(new Intent(app, WidgetAlertas.class).putExtra("ActualizarID", id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView lista(int id) {
        // Read from the widget's current views, which are rebuilt on each update.
        return shadowOf(manager).getViewFor(id).findViewById(R.id.widgetAlertasLista);
    }

    private String texto(View fila, int viewId) {
        return ((TextView) fila.findViewById(viewId)).getText().toString();
    }

    @Test
    public void colocarElWidgetListaAvisosYAlertas() throws Exception {
        // Keyed to widget 1, the id the first widget created in a test receives; size "2" gives
        // the 20f text size checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widget1_tamanio", "2").commit();
        int id = shadowOf(manager).createWidget(WidgetAlertas.class, R.layout.widget_alertas);
        cargar();

        ListView lista = lista(id);
        // The warning comes first even though it is listed second in the data.
        assertEquals(2, lista.getAdapter().getCount());
        View aviso = lista.getAdapter().getView(0, null, lista);
        assertEquals("Aviso por lluvias intensas", texto(aviso, R.id.tipo));
        assertEquals("17:30", texto(aviso, R.id.hora));
        assertEquals("La Plata, Berisso", texto(aviso, R.id.provincias));
        // '#FF0000' is Color.RED; further down, the alert's short '#F80' is expected to show as
        // #FF8800.
        assertEquals(Color.RED, ((TextView) aviso.findViewById(R.id.tipo)).getCurrentTextColor());
        assertEquals(20f, ((TextView) aviso.findViewById(R.id.tipo)).getTextSize(), 0.01f);
        View alerta = lista.getAdapter().getView(1, null, lista);
        assertEquals("Alerta por tormentas", texto(alerta, R.id.tipo));
        assertEquals("Buenos Aires, La Pampa", texto(alerta, R.id.provincias));
        assertEquals(Color.parseColor("#FF8800"), ((TextView) alerta.findViewById(R.id.tipo)).getCurrentTextColor());
        // With rows to show, the empty view is hidden.
        assertEquals(View.GONE, shadowOf(manager).getViewFor(id).findViewById(R.id.widgetAlertasVacio).getVisibility());
    }

    @Test
    public void actualizarMuestraActualizandoYRecarga() throws Exception {
        int id = shadowOf(manager).createWidget(WidgetAlertas.class, R.layout.widget_alertas);
        cargar();
        // A third item, seen only after the reload.
        Anfitrion.escribirDatos(ALERTAS + "<alerta id='102-1' tipo='Vientos' color='#FF0' hora='21:00' provincias='Chubut'/>");

        actualizar(id);
        View widget = shadowOf(manager).getViewFor(id);
        // Right after the broadcast, before the loader runs, the busy indicator shows and the
        // refresh button hides.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetAlertasActualizando).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widgetAlertasActualizar).getVisibility());

        cargar();
        widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widgetAlertasActualizando).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetAlertasActualizar).getVisibility());
        // Three rows once the loader has run.
        assertEquals(3, lista(id).getAdapter().getCount());

        // A failed load shows the refresh button again and ends the service.
        Anfitrion.escribirDatos("<");
        // The "<" written above cannot be read as data, so this load fails.
        actualizar(id);
        // The loader is expected to stop itself after the failed load.
        assertTrue(shadowOf(cargar()).isStoppedBySelf());
        widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widgetAlertasActualizando).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetAlertasActualizar).getVisibility());
    }

    @Test
    public void miUbicacionFiltraYSinNadaMuestraElVacio() throws Exception {
        // Mode "2" shows only what applies to the saved place, and -31.4, -64.2 lies outside the
        // warning's box.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widget1_alerta", "2")
                .putString("lat_0", "-31.4").putString("lon_0", "-64.2").commit();
        int id = shadowOf(manager).createWidget(WidgetAlertas.class, R.layout.widget_alertas);
        cargar();
        assertEquals(1, lista(id).getAdapter().getCount());
        assertEquals("Alerta por tormentas", texto(lista(id).getAdapter().getView(0, null, lista(id)), R.id.tipo));

        // A second widget, showing all: each keeps its own list, and its buttons are its own.
        int todas = shadowOf(manager).createWidget(WidgetAlertas.class, R.layout.widget_alertas);
        cargar();
        assertEquals(2, lista(todas).getAdapter().getCount());
        assertEquals(1, lista(id).getAdapter().getCount());
        shadowOf(manager).getViewFor(todas).findViewById(R.id.widgetAlertasConfigurar).performClick();
        assertEquals(todas, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // This widget's refresh button marks only this widget as busy.
        shadowOf(manager).getViewFor(todas).findViewById(R.id.widgetAlertasActualizar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(todas).findViewById(R.id.widgetAlertasActualizando).getVisibility());
        assertEquals(View.INVISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widgetAlertasActualizando).getVisibility());
        // Runs that reload, so the service started by the next update is the one checked after it.
        cargar();

        // Empty data, so the widget ends up with no rows.
        Anfitrion.escribirDatos("");
        actualizar(id);
        cargar();
        assertEquals(0, lista(id).getAdapter().getCount());
        // With no rows, the empty view shows.
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widgetAlertasVacio).getVisibility());
    }
}
