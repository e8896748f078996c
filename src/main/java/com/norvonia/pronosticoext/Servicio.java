/*
 * Runs a background service that, every 15 minutes, fetches XML feeds over HTTP, compares them
 * with what is stored in the default SharedPreferences, and posts Android notifications. The timer
 * task first checks the silent-hours preference. It then calls notificarTodo, which runs each
 * notificarX checker, and finally calls actualizarGeoUbicacion, which refreshes the stored
 * coordinates. Checkers read coordinates from "lat_0"/"lon_0", so each tick uses the location
 * saved by an earlier tick. Every checker turns remote items into a call to mostrarNotificacion.
 * Per-item "seen" flags and countdown counters, kept in preferences, stop the same item from being
 * announced again.
 */
package com.norvonia.pronosticoext;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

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

public class Servicio extends Service {
    private static final String TAG = "Servicio";
    /**
     * Set once the timer has been scheduled, so repeated start commands to the same instance do
     * not add more fixed-rate tasks.
     */
    private boolean bRunning;
    /**
     * Set just before notificarTodo runs and cleared at its end; while it is true, a tick skips
     * the notification and location work.
     */
    private boolean bNotificando;
    /**
     * Period of the timer in milliseconds: 900000 ms is 15 minutes.
     */
    private final int INTERVAL = 900000;
    private Timer timer = new Timer();

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        bRunning = false;
        bNotificando = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without this guard, each startService call would schedule another task on the shared
        // Timer, and the checks would run several times per period.
        if (!bRunning) {
            bRunning = true;

            // Delay 0 makes the first run happen at once; later runs are spaced INTERVAL apart on
            // the Timer's own background thread, not the main thread.
            timer.scheduleAtFixedRate( new TimerTask() {
                public void run() {
                    try {
                        // During silent hours the whole tick is skipped, including the location
                        // refresh, so stored coordinates stay as they were until a later tick.
                        if (!bNotificando && !modoSilencio()) {
                            Log.d(TAG, "El servicio arranca: obtenerGeoUbicacion()");
                            bNotificando = true;
                            // Notifications run before the location refresh, so they use the
                            // coordinates stored by a previous tick. On the very first run, with
                            // no stored coordinates, the location-based checks return early.
                            notificarTodo();
                            actualizarGeoUbicacion();
                        }
                    } catch (Exception e) { }
                }
            }, 0, INTERVAL);
        }

        // Returns the base Service result; the timer keeps running until onDestroy cancels it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Silent only when "notif_silenciar" is true and the local time of day in milliseconds lies
     * strictly between "notif_rango_1" and "notif_rango_2". A time equal to either bound is not
     * silenced.
     */
    private Boolean modoSilencio() {
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean bSilencio = false;

        if (prefers.getBoolean("notif_silenciar", false)) {
            long ahora = System.currentTimeMillis();
            // Adds the zone offset to UTC milliseconds, then takes the remainder of a day
            // (86400000 ms) to get the local time of day; for example, 10:30 local gives 37800000.
            // The defaults below, 3600000 and 32400000, are 01:00 and 09:00.
            long hora = (ahora + TimeZone.getDefault().getOffset(ahora)) % 86400000;
            long hora_1 = prefers.getLong("notif_rango_1", 3600000);
            long hora_2 = prefers.getLong("notif_rango_2", 32400000);

            if ((hora > hora_1) && (hora < hora_2))
                bSilencio = true;
        }

        return bSilencio;
    }

    /**
     * Builds a readable place name from the first Geocoder match. If there is no match, or any
     * step throws, the default location string is returned. For example, a match in the default
     * country gives "locality, province"; one elsewhere gives "locality, province, country".
     */
    private String getCompleteAddress(double dLat, double dLon) {
        String ubicacion = getString(R.string.default_location);
        Geocoder geo = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geo.getFromLocation(dLat, dLon, 1);
            if ((addresses != null) && (!addresses.isEmpty())) {
                String localidad    = addresses.get(0).getLocality();
                String provincia    = addresses.get(0).getAdminArea();
                String pais         = addresses.get(0).getCountryName();

                // The country is compared case-insensitively with the default country resource and
                // is left out of the name when they match. A locality equal to the text "null"
                // falls back to province alone (plus the country when foreign).
                if (pais.toLowerCase().equals(getString(R.string.default_country).toLowerCase()))
                    ubicacion = localidad.toLowerCase().equals("null") ? provincia : localidad + ", " + provincia;
                else
                    ubicacion = localidad.toLowerCase().equals("null") ? provincia + ", " + pais : localidad + ", " + provincia + ", " + pais;
            }
        } catch (Exception e) { }

        return ubicacion;
    }

    /**
     * Reads the stored coordinates once and passes the same strings to every checker. An exception
     * from any checker ends the sequence for this tick, because they all share one try block.
     */
    private void notificarTodo() {
        SharedPreferences prefers   = PreferenceManager.getDefaultSharedPreferences(this);
        String sLatitud             = prefers.getString("lat_0", "");
        String sLongitud            = prefers.getString("lon_0", "");

        try {
            // A lightning alert sets this counter to 3; each later tick lowers it by one and skips
            // the check. Trace: 3→2, 2→1, 1→0, and the fourth tick checks again, so there are
            // about 45 minutes of silence after each alert.
            if (prefers.getInt("notificar_rayos_cuenta",0) <= 0) {
                notificarRayos(sLatitud, sLongitud);
            } else {
                SharedPreferences.Editor edit = prefers.edit();
                edit.putInt("notificar_rayos_cuenta", prefers.getInt("notificar_rayos_cuenta", 0) - 1);
                edit.commit();
            }

            if (prefers.getInt("notificar_granizo_cuenta",0) <= 0) {
                notificarGranizo(sLatitud, sLongitud);
            } else {
                SharedPreferences.Editor edit = prefers.edit();
                edit.putInt("notificar_granizo_cuenta", prefers.getInt("notificar_granizo_cuenta", 0) - 1);
                edit.commit();
            }

            // These four checkers share the "alertas_notif" mode and run in this fixed order. Each
            // one uses its own notification id, so they do not replace one another's
            // notifications.
            notificarDestacados(sLatitud, sLongitud);
            notificarNotificaciones(sLatitud, sLongitud);
            notificarAlertas(sLatitud, sLongitud);
            notificarAvisos(sLatitud, sLongitud);
        } catch (Exception e) { }

        // Placed after the catch, so the flag is cleared even when a checker throws; otherwise
        // every later tick would be skipped.
        bNotificando = false;
    }

    /**
     * Uses only cached last-known fixes from the enabled providers and does not request a new fix.
     * If no provider has a cached fix, the stored coordinates are left unchanged.
     */
    private void actualizarGeoUbicacion() {
        try {
            Location mLocation      = null;
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location tmpLocation    = null;

            List<String> matchingProviders = locationManager.getProviders(true);
            for (String provider: matchingProviders) {
                tmpLocation = locationManager.getLastKnownLocation(provider);
                if (tmpLocation != null) {
                    // A smaller accuracy value means a tighter error radius, so the loop keeps the
                    // most precise fix; the first non-null fix is taken whatever its accuracy.
                    if ((mLocation == null) || (tmpLocation.getAccuracy() < mLocation.getAccuracy()))
                        mLocation = tmpLocation;
                }
            }

            if (mLocation != null) {
                Log.d(TAG, "actualizarGeoUbicacion: Ubicación encontrada. Actualizando...");
                String sUbicacion = getCompleteAddress(mLocation.getLatitude(), mLocation.getLongitude());
                SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(this);
                // Coordinates are stored as Double.toString text, which the checkers later parse
                // back with Double.parseDouble.
                prefers.edit().putString("lat_0", Double.toString(mLocation.getLatitude())).commit();
                prefers.edit().putString("lon_0", Double.toString(mLocation.getLongitude())).commit();
                prefers.edit().putString("location_0", sUbicacion).commit();
            } else {
                Log.d(TAG, "actualizarGeoUbicacion: No se encontraron ubicaciones");
            }
        } catch (Exception e) { }
    }

    /**
     * Sends an HTTP POST to the URL and parses the response body as XML. It returns null on any
     * network or parse failure, and every caller checks for that before reading the Document.
     */
    public Document abrirXMLRemoto(String sURL) {
        Document parsedResult;
        String sXMLtext = null;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPostRequest = new HttpPost(sURL);
            HttpResponse httpResponse = httpClient.execute(httpPostRequest);
            HttpEntity httpEntity = httpResponse.getEntity();
            // If the request fails, the exception is only printed and sXMLtext stays null. The
            // StringReader below then throws NullPointerException, which the parse catch turns
            // into a null result.
            sXMLtext = EntityUtils.toString(httpEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Rechaza DOCTYPE para no resolver entidades externas del XML remoto
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) { }
        // Set whether or not the DOCTYPE feature above is supported, since that failure is ignored
        // and parsing still goes on.
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(sXMLtext));
            parsedResult = db.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException | NullPointerException e) {
            parsedResult = null;
        }

        if (parsedResult != null)
            Log.d(TAG, "abrirXMLRemoto: Documento XML creado! (" + sURL + ")");

        return parsedResult;
    }

    /**
     * Finds the lightning strike nearest to the stored coordinates among those the server returns
     * for a box around them. It notifies only when a strike lies closer than the configured
     * maximum distance in kilometres.
     */
    public void notificarRayos(String sLatitud, String sLongitud) {
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefers.getBoolean("rayos_notif", true)) {
            return;
        }

        float fMaxDistancia;
        double dDistanciaX;
        double dLatitudRayo;
        double dLongitudRayo;
        float[] fDistanciaVuelta = new float[1];

        if (sLatitud.equals("") || sLongitud.equals("")) {
            return;
        }

        try {
            double dLatitudPunto = Double.parseDouble(sLatitud);
            double dLongitudPunto = Double.parseDouble(sLongitud);
            // The maximum distance is stored as a string preference, with a string resource as
            // default. A non-numeric value throws NumberFormatException, and the catch below ends
            // the check silently.
            int iMaxDist = Integer.parseInt(prefers.getString("rayos_max_dist", getString(R.string.rayos_def_max_dist)));

            fMaxDistancia = iMaxDist;
            float fMaxDistanciaConfig = fMaxDistancia;
            // Converts the distance into a half-width in degrees. For example, 50 km gives
            // (50/100)*0.5 = 0.25, so the latMin sent is lat+0.25 and the latMax sent is lat−0.25,
            // and the same for longitude.
            dDistanciaX = (fMaxDistancia / 100) * 0.5;
            double latMin = dLatitudPunto + dDistanciaX;
            double lonMin = dLongitudPunto + dDistanciaX;
            double latMax = dLatitudPunto - dDistanciaX;
            double lonMax = dLongitudPunto - dDistanciaX;


            Document doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-rayos.php" + "?" + "latMin=" + latMin + "&lonMin=" + lonMin + "&latMax=" + latMax + "&lonMax=" + lonMax);
            if (doc == null)
                return;

            // Each "rayo" element must have numeric "lat" and "lon" attributes. If one is missing
            // or unparsable, an exception ends the whole check, and no notification is posted for
            // this tick.
            NodeList nListRayos = doc.getElementsByTagName("rayo");
            for (int itemvuelta = 0; itemvuelta < nListRayos.getLength(); itemvuelta++) {
                //Obtenemos la longitud y latitud del item (rayo)
                String lattemp = nListRayos.item(itemvuelta).getAttributes().getNamedItem("lat").getNodeValue();
                String longtemp = nListRayos.item(itemvuelta).getAttributes().getNamedItem("lon").getNodeValue();
                dLatitudRayo = Double.parseDouble(lattemp);
                dLongitudRayo = Double.parseDouble(longtemp);
                //Obtenemos la distancia entre las dos latitudes y longitudes en metros
                Location.distanceBetween(dLatitudRayo, dLongitudRayo, dLatitudPunto, dLongitudPunto, fDistanciaVuelta);
                //Convertimos a kilómetros
                fDistanciaVuelta[0] = fDistanciaVuelta[0] / 1000;
                //Si la distancia entre este item y la localidad de referencia,es menor que la distancia menor que
                //hemos configurado, se lo guardamos como distancia menor.
                if (fDistanciaVuelta[0] < fMaxDistancia) {
                    // fMaxDistancia starts at the configured limit and shrinks to each closer
                    // strike, so after the loop it holds the nearest distance below the limit. If
                    // no strike was closer, it still equals the limit.
                    fMaxDistancia = fDistanciaVuelta[0];
                }
            }

            //Si la distancia del rayo más cercano es inferior a la máxima configurada,
            //mostrar notificación.
            iMaxDist = (Math.round(fMaxDistancia / 10)) * 10;
            // Before this test the nearest distance is rounded to tens: 18.4 km gives
            // round(1.84)=2, so the text says 20 km. Anything under 5 km rounds to 0, which
            // Math.max turns into 1.
            if (fMaxDistancia < fMaxDistanciaConfig) {
                mostrarNotificacion("Rayo a tierra detectado",
                        "RadSat detectó rayos a menos de " + Math.max(1, iMaxDist) + " km de tu ubicación.",
                        "RadSat detectó rayos a tierra cerca tuyo",
                        R.mipmap.ic_rayo, 0, "radsat");

                SharedPreferences.Editor edit = prefers.edit();
                // Starts the three-tick countdown that notificarTodo reads before checking
                // lightning again.
                edit.putInt("notificar_rayos_cuenta",3);
                edit.commit();
            }
        } catch (Exception e) { }

    }

    /**
     * Mode "1" fetches every alert; any other value except "0" fetches alerts for the stored
     * coordinates and needs both to be present. Ids that qualify are marked as notified, and a
     * single summary or detail notification with id 1 is posted.
     */
    public void notificarAlertas(String sLatitud, String sLongitud) {
        String[] splitGuiones;
        Document doc;
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(this);
        String sAlertasNotif = prefers.getString("alertas_notif","2"); // 0=No, 1=Todas, 2=De la ubicación

        if (sAlertasNotif.equals("0")) {
            return;
        } else if (sAlertasNotif.equals("1")) {
            doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-alertas.php");
        } else {
            if (sLatitud.equals("") || sLongitud.equals(""))
                return;
            doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-alertas.php" + "?" + "lat=" + sLatitud + "&" + "lon=" + sLongitud);
        }
        if (doc == null)
            return;

        NodeList nListAlertas = doc.getElementsByTagName("alerta");
        // When "alertas_actual" is true, updated alerts are announced as well as new ones.
        // Otherwise only ids whose revision part is 1 or less qualify.
        Boolean bNuevo = prefers.getBoolean("alertas_actual", false);
        int iNumNuevos = 0;
        int itemNuevo = -1;
        String sAlertaId = "";
        String sNotifAlerta = "1";

        for (int itemvuelta=0; itemvuelta < nListAlertas.getLength(); itemvuelta++) {
            // The id is expected to look like "base-revision"; an id without a dash makes
            // splitGuiones[1] throw. That ends this method and, through notificarTodo, the
            // checkers after it.
            sAlertaId = nListAlertas.item(itemvuelta).getAttributes().getNamedItem("id").getNodeValue();

            // Any id not yet recorded defaults to true, so it counts as unseen. Once announced, it
            // is stored as false and is never counted again, even if it comes back later.
            if (prefers.getBoolean("alerta_notif_" + sAlertaId, true)) {
                splitGuiones = sAlertaId.split("-");
                // Example: "120-1" qualifies whatever the preference says; "120-3" qualifies only
                // when alertas_actual is true. sNotifAlerta keeps the revision of the last
                // qualifying id and later decides between the "new" and "updated" wording.
                if (bNuevo || Integer.parseInt(splitGuiones[1]) <= 1) {
                    sNotifAlerta = splitGuiones[1];
                    iNumNuevos++;
                    SharedPreferences.Editor edit = prefers.edit();
                    edit.putBoolean("alerta_notif_" + sAlertaId, false);
                    edit.commit();
                    itemNuevo = itemvuelta;
                }
            }
        }

        if (sAlertasNotif.equals("1")) { // Todas
            // Two or more qualifying alerts give a count-only notification. Exactly one gives its
            // "tipo" and "hora" attributes, read from the last qualifying element.
            if (iNumNuevos > 1) {
                mostrarNotificacion("Alertas vigentes",
                        "Hay " + iNumNuevos + " alertas meteorológicas vigentes.",
                        iNumNuevos + " alertas meteorológicas vigentes",
                        R.mipmap.ic_alerta, 1, "alertas");

            } else if (itemNuevo > -1){
                mostrarNotificacion(
                        sNotifAlerta.equals("1") ? "Alerta vigente" : "Alerta actualizado",
                        "Alerta por " + nListAlertas.item(itemNuevo).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + " (" + nListAlertas.item(itemNuevo).getAttributes().getNamedItem("hora").getNodeValue().toLowerCase() + " horas).",
                        sNotifAlerta.equals("1") ? "Nueva alerta meteorológica vigente" : "Actualización de alerta vigente",
                        R.mipmap.ic_alerta, 1, "alertas");
            }
        } else { // Ubicación
            if (iNumNuevos > 1) {
                mostrarNotificacion("Alertas vigentes",
                        "Hay " + iNumNuevos + " alertas meteorológicas vigentes para tu ubicación.",
                        iNumNuevos + " alertas meteorológicas para tu ubicación",
                        R.mipmap.ic_alerta, 1,"alertas");

            } else if (itemNuevo > -1) {
                mostrarNotificacion(
                        sNotifAlerta.equals("1") ? "Alerta vigente" : "Alerta actualizado",
                        "Alerta por " + nListAlertas.item(itemNuevo).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + " (" + nListAlertas.item(itemNuevo).getAttributes().getNamedItem("hora").getNodeValue().toLowerCase() + " horas).",
                        sNotifAlerta.equals("1") ? "Nueva alerta meteorológica para tu ubicación" : "Actualización de alerta meteorológica para tu ubicación",
                        R.mipmap.ic_alerta, 1, "alertas");
            }
        }
    }

    /**
     * Posts at most one notification with id 4 for featured items, even when several are unseen.
     * Every unseen item is marked as seen, but only the header and title of the last one are
     * shown.
     */
    public void notificarDestacados(String sLatitud, String sLongitud) {
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(this);
        String sAlertasNotif = prefers.getString("alertas_notif","2"); // 0=No, 1=Todos, 2=De la ubicación
        String sNotifId;
        Document doc;

        if (sAlertasNotif.equals("0")) {
            return;
        } else if (sAlertasNotif.equals("1")) {
            doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-destacados.php");
        } else {
            if (sLatitud.equals("") || sLongitud.equals(""))
                return;
            doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-destacados.php" + "?" + "lat=" + sLatitud + "&" + "lon=" + sLongitud);
        }
        if (doc == null)
            return;

        NodeList nListDestacados = doc.getElementsByTagName("destacado");
        int itemNuevo = -1;
        String sEncabezado = "";
        String sTitulo = "";

        for (int itemvuelta=0; itemvuelta < nListDestacados.getLength(); itemvuelta++) {
            sNotifId = nListDestacados.item(itemvuelta).getAttributes().getNamedItem("id").getNodeValue();

            // Items marked false on an earlier tick are skipped, so each id leads to a
            // notification at most once.
            if (!prefers.getBoolean("destacado_notif_" + sNotifId, true))
                continue;

            sEncabezado = nListDestacados.item(itemvuelta).getAttributes().getNamedItem("encabezado").getNodeValue();
            sTitulo = nListDestacados.item(itemvuelta).getAttributes().getNamedItem("titulo").getNodeValue();
            SharedPreferences.Editor edit = prefers.edit();
            edit.putBoolean("destacado_notif_" + sNotifId, false);
            edit.commit();

            itemNuevo = itemvuelta;
        }

        // itemNuevo stays −1 when no unseen item exists, so nothing is posted and the earlier
        // notification with id 4 is left alone.
        if (itemNuevo > -1) {
            mostrarNotificacion(sEncabezado, sTitulo, sTitulo, R.mipmap.ic_launcher, 4, "destacado");
        }
    }

    /**
     * Works like notificarDestacados, with notification id 5, and also reads the item's "url"
     * attribute. mostrarNotificacion passes that on to the activity instead of using it as ticker
     * text.
     */
    public void notificarNotificaciones(String sLatitud, String sLongitud) {
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(this);
        String sAlertasNotif = prefers.getString("alertas_notif","2"); // 0=No, 1=Todas, 2=De la ubicación
        String sNotifId;
        Document doc;

        if (sAlertasNotif.equals("0")) {
            return;
        } else if (sAlertasNotif.equals("1")) {
            doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-notificaciones.php");
        } else {
            if (sLatitud.equals("") || sLongitud.equals(""))
                return;
            doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-notificaciones.php" + "?" + "lat=" + sLatitud + "&" + "lon=" + sLongitud);
        }
        if (doc == null)
            return;

        NodeList nListNotificaciones = doc.getElementsByTagName("notificacion");
        int itemNuevo = -1;
        String sEncabezado = "";
        String sTitulo = "";
        String sUrl = "";

        for (int itemvuelta=0; itemvuelta < nListNotificaciones.getLength(); itemvuelta++) {
            sNotifId = nListNotificaciones.item(itemvuelta).getAttributes().getNamedItem("id").getNodeValue();

            if (!prefers.getBoolean("notificacion_notif_" + sNotifId, true))
                continue;

            sEncabezado = nListNotificaciones.item(itemvuelta).getAttributes().getNamedItem("encabezado").getNodeValue();
            sTitulo = nListNotificaciones.item(itemvuelta).getAttributes().getNamedItem("titulo").getNodeValue();
            // A "notificacion" element without a "url" attribute throws here after the earlier
            // items have already been marked as seen. That ends this method and skips the checkers
            // that run after it.
            sUrl = nListNotificaciones.item(itemvuelta).getAttributes().getNamedItem("url").getNodeValue();
            SharedPreferences.Editor edit = prefers.edit();
            edit.putBoolean("notificacion_notif_" + sNotifId, false);
            edit.commit();

            itemNuevo = itemvuelta;
        }

        if (itemNuevo > -1) {
            // sUrl goes in the ticker slot on purpose; for type 5, mostrarNotificacion uses the
            // description as the ticker and sends this value as the "url" extra.
            mostrarNotificacion(sEncabezado, sTitulo, sUrl, R.mipmap.ic_launcher, 5, "notificacion");
        }
    }

    /**
     * Marks every unseen short-term notice as seen and posts one notification with id 2. It shows
     * a count for two or more notices and the "tipo" of the last unseen one for exactly one.
     */
    public void notificarAvisos(String sLatitud, String sLongitud) {
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(this);
        String sAlertasNotif = prefers.getString("alertas_notif","2"); // 0=No, 1=Todas, 2=De la ubicación
        String sNotifId;
        Document doc;

        if (sAlertasNotif.equals("0")) {
            return;
        } else if (sAlertasNotif.equals("1")) {
            doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-avisos.php");
        } else {
            if (sLatitud.equals("") || sLongitud.equals(""))
                return;
            doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-avisos.php" + "?" + "lat=" + sLatitud + "&" + "lon=" + sLongitud);
        }
        if (doc == null)
            return;

        NodeList nListAvisos = doc.getElementsByTagName("aviso");
        int iNumNuevos = 0;
        int itemNuevo = -1;

        for (int itemvuelta=0; itemvuelta < nListAvisos.getLength(); itemvuelta++) {
            sNotifId = nListAvisos.item(itemvuelta).getAttributes().getNamedItem("id").getNodeValue();

            // Unlike alerts, notices have no revision part in the id; any unseen id counts as new.
            if (prefers.getBoolean("aviso_notif_" + sNotifId, true)) {
                iNumNuevos++;
                SharedPreferences.Editor edit = prefers.edit();
                edit.putBoolean("aviso_notif_" + sNotifId, false);
                edit.commit();

                itemNuevo = itemvuelta;
            }
        }

        if (sAlertasNotif.equals("1")) { // Todas
            if (iNumNuevos > 1)
                mostrarNotificacion("Avisos a corto plazo",
                        "Hay " + iNumNuevos + " nuevos avisos a corto plazo.",
                        iNumNuevos + " avisos a corto plazo",
                        R.mipmap.ic_alerta, 2, "alertas");
            else if (itemNuevo > -1)
                mostrarNotificacion("Aviso a corto plazo",
                        "Aviso por " + nListAvisos.item(itemNuevo).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + ".",
                        "Nuevo aviso a corto plazo",
                        R.mipmap.ic_alerta, 2, "alertas");
        } else { // Ubicación
            if (iNumNuevos > 1)
                mostrarNotificacion("Avisos a corto plazo",
                        "Hay " + iNumNuevos + " avisos a corto plazo para tu ubicación.",
                        iNumNuevos + " avisos a corto plazo para tu ubicación",
                        R.mipmap.ic_alerta, 2, "alertas");
            else if (itemNuevo > -1)
                mostrarNotificacion("Aviso a corto plazo",
                        "Aviso por " + nListAvisos.item(itemNuevo).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + ".",
                        "Nuevo aviso a corto plazo para tu ubicación",
                        R.mipmap.ic_alerta, 2, "alertas");
        }
    }

    /**
     * Works the same way as notificarRayos, but for hail reports: it uses its own distance
     * preference, notification id 3 and the "notificar_granizo_cuenta" countdown.
     */
    public void notificarGranizo(String sLatitud, String sLongitud) {
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefers.getBoolean("granizo_notif", true)) {
            return;
        }

        double dLatitudPunto;
        double dLongitudPunto;
        float fMaxDistancia;
        int iMaxDist;
        double dDistanciaX;
        double dLatitudGranizo;
        double dLongitudGranizo;

        if (sLatitud.equals("") || sLongitud.equals(""))
            return;

        try {
            dLatitudPunto = Double.parseDouble(sLatitud);
            dLongitudPunto = Double.parseDouble(sLongitud);
            iMaxDist = Integer.parseInt(prefers.getString("granizo_max_dist", getString(R.string.granizo_def_max_dist)));

            fMaxDistancia = iMaxDist;
            float fMaxDistanciaConfig = fMaxDistancia;
            // Example: a 100 km setting gives (100/100)*0.5 = 0.5 degrees on each side of the
            // stored point in the box sent to the server.
            dDistanciaX = (fMaxDistancia / 100) * 0.5;
            double latMin = dLatitudPunto + dDistanciaX;
            double lonMin = dLongitudPunto + dDistanciaX;
            double latMax = dLatitudPunto - dDistanciaX;
            double lonMax = dLongitudPunto - dDistanciaX;


            Document doc = abrirXMLRemoto("https://www.pronostico.example/servicios/obtener-granizo.php" + "?" + "latMin=" + latMin + "&lonMin=" + lonMin + "&latMax=" + latMax + "&lonMax=" + lonMax);
            if (doc == null)
                return;

            NodeList nListGranizo = doc.getElementsByTagName("granizo");
            float[] fDistanciaVuelta = new float[1];
            for (int itemvuelta=0; itemvuelta < nListGranizo.getLength(); itemvuelta++)	{
                String lattemp 	= nListGranizo.item(itemvuelta).getAttributes().getNamedItem("lat").getNodeValue();
                String longtemp = nListGranizo.item(itemvuelta).getAttributes().getNamedItem("lon").getNodeValue();

                dLatitudGranizo = Double.parseDouble(lattemp);
                dLongitudGranizo = Double.parseDouble(longtemp);

                Location.distanceBetween(dLatitudGranizo, dLongitudGranizo, dLatitudPunto, dLongitudPunto, fDistanciaVuelta);
                fDistanciaVuelta[0] = fDistanciaVuelta[0]/1000;

                if (fDistanciaVuelta[0] < fMaxDistancia) {
                    fMaxDistancia = fDistanciaVuelta[0];
                }
            }

            // Example: the nearest report at 43.7 km gives round(4.37)=4, so the text says 40 km.
            iMaxDist = (Math.round(fMaxDistancia / 10)) * 10;
            if (fMaxDistancia < fMaxDistanciaConfig) {
                mostrarNotificacion("Posibilidad de granizo",
                        "RadSat detectó posible granizo a menos de " + Math.max(1, iMaxDist) + " km de tu ubicación.",
                        "RadSat detectó posible granizo cerca tuyo",
                        R.mipmap.ic_granizo,
                        3, "radsat");

                SharedPreferences.Editor edit = prefers.edit();
                // Sets the countdown that makes notificarTodo skip the next three hail checks.
                edit.putInt("notificar_granizo_cuenta",3);
                edit.commit();
            }
        } catch (Exception e) { }

    }

    /**
     * Builds and posts one notification. iTipoNotif is also the notification id, so a new
     * notification of the same type replaces the earlier one still shown. Tapping it opens
     * MainActivity with "ver" set to sVentana.
     */
    public void mostrarNotificacion(String sTitulo, String sDescripcion, String sDescTicker, int iIcono,
                                    int iTipoNotif, String sVentana) {
        NotificationCompat.Builder notific = new NotificationCompat.Builder(this);
        notific.setContentTitle(sTitulo);
        notific.setContentText(sDescripcion);
        notific.setWhen(System.currentTimeMillis());
        notific.setShowWhen(true);

        // Type 5 passes a URL in sDescTicker, so its ticker shows the description instead.
        if (iTipoNotif== 5) {
            notific.setTicker(sDescripcion);
        } else {
            notific.setTicker(sDescTicker);
        }

        notific.setSmallIcon(iIcono);
        notific.setAutoCancel(true);
        notific.setStyle(new NotificationCompat.BigTextStyle().bigText(sDescripcion));
        notific.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        Intent intentNotif = new Intent(this, MainActivity.class);
        // Intents that differ only in extras count as the same PendingIntent. A time-based action
        // makes each one distinct, so FLAG_UPDATE_CURRENT does not change the extras of
        // notifications that are already shown.
        intentNotif.setAction(Long.toString(System.currentTimeMillis()));
        intentNotif.putExtra("ver", sVentana);
        // Only type 5 carries a URL for MainActivity to open.
        if (iTipoNotif== 5) {
            intentNotif.putExtra("url", sDescTicker);
        }
        intentNotif.putExtra("random", Math.random());
        PendingIntent pendingNotif = PendingIntent.getActivity(this, 0, intentNotif, PendingIntent.FLAG_UPDATE_CURRENT);
        notific.setContentIntent(pendingNotif);
        NotificationManager notManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // The ids used here are 0 lightning, 1 alerts, 2 notices, 3 hail, 4 featured and 5
        // notifications.
        notManager.notify(iTipoNotif, notific.build());
    }

    /**
     * Cancelling the Timer stops all further ticks. A task already running finishes its current
     * pass.
     */
    @Override
    public void onDestroy() {
        if (timer != null)
            timer.cancel();

        super.onDestroy();
    }

}
