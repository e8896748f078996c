package com.norvonia.pronosticoext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.RemoteViews;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for the tests and the launcher: the weather servers' stand-in from stubs/ as
 * its own process, a worker thread for the app's AsyncTasks, and the two things a device does
 * that Robolectric leaves out (named in robolectric.properties).
 */
public class Anfitrion {
    private static final File DATOS = new File("target/datos-prueba.xml");
    private static Process servidor;
    private static ExecutorService tareas;
    private static final List<Runnable> pendientes = new ArrayList<>();

    public static void iniciarServidor(File datos) throws Exception {
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/servidor/ServidorMeteo.java", datos.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/servidor.log")).start();
        for (int i = 0; !escucha(80) || !escucha(443); i++) {
            assertTrue("the stand-in server did not start, see target/servidor.log", servidor.isAlive() && i < 300);
            Thread.sleep(200);
        }
    }

    /** Starts the stand-in on data that a test writes. */
    public static void iniciarServidor(String datos) throws Exception {
        escribirDatos(datos);
        iniciarServidor(DATOS);
    }

    public static void detenerServidor() throws Exception {
        servidor.destroy();
        servidor.waitFor();
    }

    /** What the servers know from now on. */
    public static void escribirDatos(String datos) throws Exception {
        Files.write(DATOS.toPath(), ("<datos>" + datos + "</datos>").getBytes(StandardCharsets.UTF_8));
    }

    /** Gives the device a last known fix from the provider, which it enables. */
    public static void ubicarEquipo(String proveedor, double lat, double lon, float precision) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(proveedor, true);
        Location fix = new Location(proveedor);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(precision);
        shadowOf(lm).simulateLocation(fix);
    }

    /** The geocoder finds this place from now on. */
    public static void darDireccion(String localidad, String provincia, String pais) {
        Address direccion = new Address(Locale.getDefault());
        direccion.setLocality(localidad);
        direccion.setAdminArea(provincia);
        direccion.setCountryName(pais);
        Geocodificador.direcciones.add(direccion);
    }

    /** The app's AsyncTasks wait for terminarTareas, which runs them on a worker thread of their own. */
    public static void usarHiloDeTareas() {
        tareas = Executors.newSingleThreadExecutor();
        pendientes.clear();
        ShadowPausedAsyncTask.overrideExecutor(pendientes::add);
    }

    /** Runs the AsyncTasks started so far, one after another, and lets the main thread deliver their results. */
    public static void terminarTareas() throws Exception {
        while (!pendientes.isEmpty()) {
            tareas.submit(pendientes.remove(0)).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper run until the condition holds. */
    public static void esperar(BooleanSupplier condicion) throws Exception {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean())
                return;
            assertTrue("timed out", i < 400);
            Thread.sleep(50);
        }
    }

    private static boolean escucha(int puerto) {
        try (Socket s = new Socket("127.0.0.1", puerto)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** As the device's widget service does, a partial update is applied onto the widget's views. */
    @Implements(AppWidgetManager.class)
    public static class ActualizacionParcial extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /** The device's geocoder: it knows the addresses a test or the launcher gives it. */
    @Implements(Geocoder.class)
    public static class Geocodificador {
        public static final List<Address> direcciones = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
            return direcciones;
        }
    }
}
