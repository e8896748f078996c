/*
 * Runs the whole app once under Robolectric and prints what a user would see. It starts the local
 * weather server on the sample data file, queues AsyncTasks for Anfitrion's worker thread, and
 * gives the device a GPS location and an address. It then opens MainActivity and runs the services
 * it asked for until a place is saved. Next it places one forecast widget and one alerts widget,
 * runs the services and tasks those start, and prints the widget texts, drawable names, alert rows
 * and posted notifications.
 */
package com.norvonia.pronosticoext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app in its host, Robolectric, against the servers' stand-in and its sample
 * data, and prints what the widgets and the notification shade show. Run: mvn -B test -Dtest=Lanzador
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {
    private Application app;

    @Test
    public void lanzar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Anfitrion.iniciarServidor(new File("stubs/servidor/datos.xml"));
        // The server is stopped in the finally block, so an exception in any step below still
        // frees ports 80 and 443 for the next run.
        try {
            // Set before anything starts a task, so every AsyncTask from here on waits in
            // Anfitrion's queue until terminarTareas runs it.
            Anfitrion.usarHiloDeTareas();
            // A GPS location at -34.60, -58.38 with 20 m accuracy; the address given next is what
            // the geocoder returns for it.
            Anfitrion.ubicarEquipo(LocationManager.GPS_PROVIDER, -34.60, -58.38, 20);
            Anfitrion.darDireccion("Buenos Aires", "Ciudad Autónoma de Buenos Aires", "Argentina");

            Robolectric.buildActivity(MainActivity.class).setup();
            // MainActivity only asks for Servicio, and Robolectric just records that request, so
            // the service is created and started here.
            iniciarServicios();
            // location_0 appears once the service's first round has saved the place; esperar gives
            // up after 400 polls of 50 ms, about 20 s.
            Anfitrion.esperar(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("location_0"));

            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            // Rebuilds the views inside a host view on each update, which the alert list needs to
            // get its adapter.
            shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
            int prono = shadowOf(manager).createWidget(WidgetProno.class, R.layout.widget_prono);
            int alertas = shadowOf(manager).createWidget(WidgetAlertas.class, R.layout.widget_alertas);
            // Placing the widgets requests more services, such as the alerts loader; they run
            // here, before the tasks they queued.
            iniciarServicios();
            Anfitrion.terminarTareas();

            View widget = shadowOf(manager).getViewFor(prono);
            System.out.println("== Forecast widget");
            for (int id : new int[] {R.id.pronoLocalidad, R.id.pronoTemperatura, R.id.pronoCondicion, R.id.pronoActualizado})
                System.out.println(((TextView) widget.findViewById(id)).getText());
            for (int id : new int[] {R.id.prono_widget_bg, R.id.pronoImageView}) {
                ImageView imagen = widget.findViewById(id);
                // Prints the name of the drawable resource each image was created from.
                System.out.println("drawable " + app.getResources().getResourceEntryName(shadowOf(imagen.getDrawable()).getCreatedFromResId()));
            }

            System.out.println("== Alerts widget");
            ListView lista = shadowOf(manager).getViewFor(alertas).findViewById(R.id.widgetAlertasLista);
            // Prints no rows while the list has no adapter.
            for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
                View fila = lista.getAdapter().getView(i, null, lista);
                System.out.println(((TextView) fila.findViewById(R.id.tipo)).getText() + " | "
                        + ((TextView) fila.findViewById(R.id.hora)).getText() + " | "
                        + ((TextView) fila.findViewById(R.id.provincias)).getText());
            }

            List<Notification> bandeja = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            System.out.println("== Notifications posted so far: " + bandeja.size());
            for (Notification n : bandeja)
                System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        } finally {
            Anfitrion.detenerServidor();
        }
    }

    /** Starts the services that the app asked for, as the system would. */
    private void iniciarServicios() {
        // Drains Robolectric's queue of requested services. Only Servicio and
        // WidgetAlertasServicio are created and started; any other request is dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Servicio.class.getName()))
                Robolectric.buildService(Servicio.class, intent).create().startCommand(0, 1);
            else if (intent.getComponent().getClassName().equals(WidgetAlertasServicio.class.getName()))
                Robolectric.buildService(WidgetAlertasServicio.class, intent).create().startCommand(0, 1);
        }
    }
}
