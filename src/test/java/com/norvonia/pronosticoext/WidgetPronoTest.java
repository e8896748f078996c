/*
 * Robolectric tests for the forecast widget. Each test seeds the default shared preferences with a
 * location and per-widget settings, then either places widgets through the shadow AppWidgetManager
 * or sends the refresh broadcast, and reads the views rendered for each widget id. Anfitrion gets
 * PRONOSTICOS once per class and again before every test, so data that one test writes with
 * escribirDatos does not reach the next. Tests call Anfitrion.terminarTareas before checking a
 * finished forecast.
 */
package com.norvonia.pronosticoext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetPronoTest {
    /**
     * Two forecasts at two points. Saving lat -34.6 selects the first; lat -31.42 with lon -64.18
     * selects the second. The asserts show temperatures cut rather than rounded: 23.7 appears as
     * 23° and 28.1 as 28°.
     */
    private static final String PRONOSTICOS =
            "<pronostico lat='-34.60' lon='-58.38'><report unix_date='1765990800.0'/>"
            + "<observation temperature='23.7' sky='Nublado' icon='7' daylight='N'/></pronostico>"
            + "<pronostico lat='-31.42' lon='-64.18'><report unix_date='1765990800.0'/>"
            + "<observation temperature='28.1' sky='Despejado' icon='1' daylight='D'/></pronostico>";

    private Application app;
    private AppWidgetManager manager;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        Anfitrion.iniciarServidor(PRONOSTICOS);
    }

    @AfterClass
    public static void detenerServidor() throws Exception {
        Anfitrion.detenerServidor();
    }

    @Before
    public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        Anfitrion.usarHiloDeTareas();
        Anfitrion.escribirDatos(PRONOSTICOS);
    }

    /**
     * Fills location slot 0 with the name "Buenos Aires", the given latitude and a fixed longitude
     * of -58.38. commit() writes synchronously, so the values are in place before the widget is
     * created or refreshed. A caller that needs another longitude overwrites lon_0 afterwards.
     */
    private void guardarUbicacion(String lat) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("location_0", "Buenos Aires").putString("lat_0", lat).putString("lon_0", "-58.38").commit();
    }

    private String texto(int widgetId, int viewId) {
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * Returns the resource id that the drawable was created from, so images are compared by
     * R.drawable id.
     */
    private int imagen(int widgetId, int viewId) {
        ImageView vista = shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
        return shadowOf(vista.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void colocarElWidgetMuestraElPronostico() throws Exception {
        guardarUbicacion("-34.6");
        // The keys name widget id 1 because they must exist before createWidget runs; the assert
        // below confirms that the first id handed out is 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putFloat("widget1_alpha", 0.5f).putString("widget1_tamanio", "2").commit();

        int id = shadowOf(manager).createWidget(WidgetProno.class, R.layout.widget_prono);
        Anfitrion.terminarTareas();

        assertEquals(1, id);
        assertEquals("Buenos Aires", texto(id, R.id.pronoLocalidad));
        assertEquals("23\u00b0", texto(id, R.id.pronoTemperatura));
        assertEquals("Nublado", texto(id, R.id.pronoCondicion));
        // unix_date is in seconds. Multiplied by 1000 it becomes the millisecond Date, which is
        // formatted in the default time zone.
        assertEquals(new SimpleDateFormat("dd/MM HH:mm").format(new Date(1765990800000L)), texto(id, R.id.pronoActualizado));
        // Icon 7 with daylight N selects the night cloudy background and the prono7 image.
        assertEquals(R.drawable.wallpaper_nublado_noche_768, imagen(id, R.id.prono_widget_bg));
        assertEquals(R.drawable.prono7, imagen(id, R.id.pronoImageView));
        View widget = shadowOf(manager).getViewFor(id);
        // An alpha of 0.5f reaches the image as 128, since 0.5 × 255 = 127.5 comes out rounded up.
        assertEquals(128, ((ImageView) widget.findViewById(R.id.prono_widget_bg)).getImageAlpha());
        // Size "2" gives a text size of 34. A widget with no size key gets 30, as
        // cadaWidgetMuestraSuTamanioYSusBotonesSonSuyos checks.
        assertEquals(34f, ((TextView) widget.findViewById(R.id.pronoTemperatura)).getTextSize(), 0.01f);
    }

    @Test
    public void actualizarMuestraActualizandoYLuegoElPronostico() throws Exception {
        // The widget is created before any location is saved, so only the later broadcast has the
        // second forecast's point to ask for.
        int id = shadowOf(manager).createWidget(WidgetProno.class, R.layout.widget_prono);
        guardarUbicacion("-31.42");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lon_0", "-64.18").commit();

        actualizar(id);
        View widget = shadowOf(manager).getViewFor(id);
        // Between the broadcast and terminarTareas, the widget shows "Actualizando..." and hides
        // its refresh button.
        assertEquals("Actualizando...", texto(id, R.id.pronoActualizado));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widgetPronoActualizar).getVisibility());
        // While it updates, a tap on the widget opens the app and the button refreshes this widget.
        widget.findViewById(R.id.widget_prono_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so each click check sees only the
        // activity that this click started.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.widgetPronoActualizar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The last broadcast comes from the refresh click, not from actualizar. Its extra must
        // therefore name this widget. The default of 0 cannot match, because ids start at 1.
        Intent refresco = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(WidgetProno.class.getName(), refresco.getComponent().getClassName());
        assertEquals(id, refresco.getIntExtra("ActualizarID", 0));

        Anfitrion.terminarTareas();
        assertEquals("28\u00b0", texto(id, R.id.pronoTemperatura));
        // Daylight D selects the background without the night variant.
        assertEquals(R.drawable.wallpaper_despejado_768, imagen(id, R.id.prono_widget_bg));
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widgetPronoActualizar).getVisibility());
    }

    private void actualizar(int id) {
        // Idling the main looper delivers the broadcast before the caller reads the views.
        app.sendBroadcast(new Intent(app, WidgetProno.class).putExtra("ActualizarID", id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void cadaWidgetMuestraSuTamanioYSusBotonesSonSuyos() throws Exception {
        guardarUbicacion("-34.6");
        int uno = shadowOf(manager).createWidget(WidgetProno.class, R.layout.widget_prono);
        int dos = shadowOf(manager).createWidget(WidgetProno.class, R.layout.widget_prono);
        // Only the second widget gets size "2". The key is written after createWidget, yet the
        // size is applied once terminarTareas has run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widget" + dos + "_tamanio", "2").commit();
        Anfitrion.terminarTareas();
        assertEquals(30f, ((TextView) shadowOf(manager).getViewFor(uno).findViewById(R.id.pronoTemperatura)).getTextSize(), 0.01f);
        assertEquals(34f, ((TextView) shadowOf(manager).getViewFor(dos).findViewById(R.id.pronoTemperatura)).getTextSize(), 0.01f);

        View widget = shadowOf(manager).getViewFor(dos);
        widget.findViewById(R.id.widgetPronoConfigurar).performClick();
        assertEquals(dos, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Each id is rebuilt by calling the update service's onHandleIntent directly. Afterwards,
        // the second widget's buttons must still carry the second widget's id.
        for (int id : new int[] {uno, dos}) {
            Intent servicio = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            Robolectric.buildService(WidgetProno.UpdateWidgetPronoService.class).create().get().onHandleIntent(servicio);
        }
        widget.findViewById(R.id.widgetPronoConfigurar).performClick();
        assertEquals(dos, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        widget.findViewById(R.id.widgetPronoActualizar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Actualizando...", texto(dos, R.id.pronoActualizado));
        // Refreshing the second widget affects only that widget: the first keeps its refresh
        // button visible.
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(uno).findViewById(R.id.widgetPronoActualizar).getVisibility());
        Anfitrion.terminarTareas();
    }

    @Test
    public void sinUbicacionNoPideYSinPronosticoVuelveElBotonActualizar() throws Exception {
        int id = shadowOf(manager).createWidget(WidgetProno.class, R.layout.widget_prono);
        Anfitrion.terminarTareas();
        assertEquals("", texto(id, R.id.pronoTemperatura));

        guardarUbicacion("-34.6");
        // "<": the stand-in fails and closes the connection; "": its answer holds no forecast.
        for (String datos : new String[] {"<", ""}) {
            Anfitrion.escribirDatos(datos);
            // After each failed answer, the temperature stays empty and the "Actualizando..." text
            // remains, but the refresh button becomes visible again.
            actualizar(id);
            Anfitrion.terminarTareas();
            assertEquals("", texto(id, R.id.pronoTemperatura));
            assertEquals("Actualizando...", texto(id, R.id.pronoActualizado));
            assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widgetPronoActualizar).getVisibility());
        }
    }
}
