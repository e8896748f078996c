/*
 * Runs Servicio's rounds against the local server and checks the notifications they post, by id
 * and text, and the preferences they leave. DATOS has one lightning report near the saved place
 * and one hail report far from it, three alerts, a warning, a highlight, a news item and a
 * forecast. Each test starts from that data, an empty geocoder, and a place at -34.6, -58.38 that
 * is both saved and given as the GPS location. The tests cover cooldown counters, alerts notified
 * only once, quiet hours, the device's own location and an absent server.
 */
package com.norvonia.pronosticoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {
    /**
     * Worked numbers: the lightning point is 0.05° south and 0.02° west of the saved place, about
     * 6 km away, inside the 10 km in the expected text, while the hail point is about 180 km away.
     * Alert 102-1's box (-35..-34, -59..-58) holds the place, 105-1's box does not, and 101-1 has
     * no box, which fits the 2 alerts expected.
     */
    private static final String DATOS =
            "<rayo lat='-34.65' lon='-58.40'/><granizo lat='-32.95' lon='-60.65'/>"
            + "<alerta id='101-1' tipo='Tormentas' color='#F80' hora='18:00' provincias='Buenos Aires'/>"
            + "<alerta id='102-1' tipo='Vientos' color='#FF0' hora='21:00' provincias='Buenos Aires'"
            + " latMin='-35' latMax='-34' lonMin='-59' lonMax='-58'/>"
            + "<alerta id='105-1' tipo='Nevadas' color='#FFF' hora='06:00' provincias='Chubut'"
            + " latMin='-46' latMax='-42' lonMin='-72' lonMax='-63'/>"
            + "<aviso id='201' tipo='Lluvias intensas' color='#F00' hora='17:30' departamentos='La Plata'/>"
            + "<destacado id='301' encabezado='Ola de calor' titulo='Más de 35° hasta el viernes'/>"
            + "<notificacion id='401' encabezado='Novedades' titulo='Nuevo radar' url='https://www.pronostico.example/radar'/>"
            + "<pronostico lat='-34.9' lon='-57.9'><report unix_date='1765990800'/>"
            + "<observation temperature='19.2' sky='Despejado' icon='1' daylight='D'/></pronostico>";

    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager bandeja;
    private ServiceController<Servicio> servicio;

    /**
     * One server process serves the whole class; starting it can take up to about a minute of
     * polling.
     */
    @BeforeClass
    public static void iniciarServidor() throws Exception {
        Anfitrion.iniciarServidor(DATOS);
    }

    @AfterClass
    public static void detenerServidor() throws Exception {
        Anfitrion.detenerServidor();
    }

    @Before
    public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        bandeja = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Tests rewrite the served data, so each one begins from DATOS again.
        Anfitrion.escribirDatos(DATOS);
        // The geocoder's address list is static and outlives each test.
        Anfitrion.Geocodificador.direcciones.clear();
        // commit writes synchronously, so the service reads these values.
        prefs.edit().putString("lat_0", "-34.6").putString("lon_0", "-58.38").commit();
        Anfitrion.ubicarEquipo(LocationManager.GPS_PROVIDER, -34.6, -58.38, 20);
    }

    @After
    public void detener() {
        // Only tests that started the service leave a controller to destroy.
        if (servicio != null)
            servicio.destroy();
    }

    /** Starts the service, whose first round runs at once; the round ends by saving the place. */
    private void ronda() throws Exception {
        servicio = Robolectric.buildService(Servicio.class).create().startCommand(0, 1);
        Anfitrion.esperar(() -> prefs.contains("location_0"));
    }

    private String texto(int id) {
        return bandeja.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void unaRondaNotificaCadaNovedad() throws Exception {
        ronda();

        assertEquals("RadSat detectó rayos a menos de 10 km de tu ubicación.", texto(0));
        // A lightning notification leaves the counter at 3; the cooldown test shows it then counts
        // down by one per round without notifying, so 2 becomes 1.
        assertEquals(3, prefs.getInt("notificar_rayos_cuenta", 0));
        // No notification with id 3 is expected, since the hail report is far from the place.
        assertNull(bandeja.getNotification(3));
        assertEquals("Hay 2 alertas meteorológicas vigentes para tu ubicación.", texto(1));
        assertEquals("Aviso por lluvias intensas.", texto(2));
        assertEquals("Más de 35° hasta el viernes", texto(4));
        Notification noticia = bandeja.getNotification(5);
        assertEquals("Novedades", noticia.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("https://www.pronostico.example/radar", shadowOf(noticia.contentIntent).getSavedIntent().getStringExtra("url"));
        // Ids 0, 1, 2, 4 and 5.
        assertEquals(5, bandeja.size());
    }

    @Test
    public void laUbicacionDelEquipoLlegaAlWidget() throws Exception {
        // Removing the saved place leaves the device's location as its only source.
        prefs.edit().remove("lat_0").remove("lon_0").commit();
        Anfitrion.ubicarEquipo(LocationManager.NETWORK_PROVIDER, -34.0, -58.0, 900);
        // Two locations are given, a network one at 900 m accuracy and a GPS one at 30 m; the
        // place saved below is the GPS one.
        Anfitrion.ubicarEquipo(LocationManager.GPS_PROVIDER, -34.92, -57.95, 30);
        Anfitrion.darDireccion("La Plata", "Buenos Aires", "Argentina");
        ronda();

        assertEquals("-34.92", prefs.getString("lat_0", ""));
        assertEquals("-57.95", prefs.getString("lon_0", ""));
        // Locality and province are joined by a comma, and the country is left out.
        assertEquals("La Plata, Buenos Aires", prefs.getString("location_0", ""));

        // Set before placing the widget, so its forecast task queues and terminarTareas can run
        // it.
        Anfitrion.usarHiloDeTareas();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProno.class, R.layout.widget_prono);
        Anfitrion.terminarTareas();
        TextView localidad = shadowOf(manager).getViewFor(id).findViewById(R.id.pronoLocalidad);
        assertEquals("La Plata, Buenos Aires", localidad.getText().toString());
    }

    @Test
    public void alertasUnaVezYSoloLasNuevasSalvoConActualizaciones() throws Exception {
        // Three alerts with no colors or areas; 101-1 has its notified flag set to false
        // beforehand.
        Anfitrion.escribirDatos("<alerta id='101-1' tipo='Tormentas' hora='18:00'/>"
                + "<alerta id='103-2' tipo='Vientos' hora='21:00'/><alerta id='104-1' tipo='Granizo' hora='15:00'/>");
        prefs.edit().putBoolean("alerta_notif_101-1", false).commit();
        Servicio s = Robolectric.buildService(Servicio.class).create().get();

        // Called straight on a created service, so no round and no other news run.
        s.notificarAlertas("-34.6", "-58.38");
        // Notifications for new alerts share id 1, which ends up showing the hail alert.
        assertEquals("Alerta por granizo (15:00 horas).", texto(1));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        s.notificarAlertas("-34.6", "-58.38");
        // After the shade is cleared, the same data posts nothing, so alerts already notified are
        // not repeated.
        assertEquals(0, bandeja.size());

        // With alertas_actual on, id 1 is expected to show the vientos alert, titled as an update.
        prefs.edit().putBoolean("alertas_actual", true).commit();
        s.notificarAlertas("-34.6", "-58.38");
        assertEquals("Alerta actualizado", bandeja.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alerta por vientos (21:00 horas).", texto(1));
    }

    @Test
    public void enfriamientoYModoCeroNoNotifican() throws Exception {
        // Counters above zero hold back lightning and hail for this round and are lowered by one;
        // alert mode "0" posts no alerts.
        prefs.edit().putInt("notificar_rayos_cuenta", 2).putInt("notificar_granizo_cuenta", 1)
                .putString("alertas_notif", "0").commit();
        ronda();

        assertEquals(0, bandeja.size());
        assertEquals(1, prefs.getInt("notificar_rayos_cuenta", 0));
        assertEquals(0, prefs.getInt("notificar_granizo_cuenta", 0));
        // The geocoder knows no address here, so the saved place is the app's default_location
        // text.
        assertEquals(app.getString(R.string.default_location), prefs.getString("location_0", ""));
    }

    @Test
    public void horasDeSilencio() throws Exception {
        Calendar ahora = Calendar.getInstance();
        // Milliseconds since local midnight: at 14:30 this is 52,200,000, which makes the silent
        // range 48,600,000 to 55,800,000.
        long hora = ahora.get(Calendar.HOUR_OF_DAY) * 3600000L + ahora.get(Calendar.MINUTE) * 60000L;
        prefs.edit().putBoolean("notif_silenciar", true)
                .putLong("notif_rango_1", hora - 3600000).putLong("notif_rango_2", hora + 3600000).commit();
        servicio = Robolectric.buildService(Servicio.class).create().startCommand(0, 1);
        // When a round should not run there is no condition to wait for, so a fixed two seconds
        // pass before checking that none did.
        Thread.sleep(2000);
        assertEquals(0, bandeja.size());
        assertFalse(prefs.contains("location_0"));
        servicio.destroy();

        // The range now starts an hour ahead, so the current time falls outside it and the round
        // runs.
        prefs.edit().putLong("notif_rango_1", hora + 3600000).putLong("notif_rango_2", hora + 7200000).commit();
        ronda();
        assertEquals("RadSat detectó rayos a menos de 10 km de tu ubicación.", texto(0));
    }

    @Test
    public void sinServidorNoHayNotificaciones() throws Exception {
        Anfitrion.detenerServidor();
        try {
            // The round still ends by saving the place even with no server to answer.
            ronda();
            assertEquals(0, bandeja.size());
        } finally {
            // Restarted so that later tests in the class find the server running.
            Anfitrion.iniciarServidor(DATOS);
        }
    }
}
