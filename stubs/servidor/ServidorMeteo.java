/*
 * Stand-in for the weather servers that the app asks, which can't be had here. It answers every
 * path of theirs from an XML data file that it reads at each request, over HTTP on 127.0.0.1:80
 * and HTTPS on 127.0.0.1:443 (key servidor.p12 beside it, password servidor). The hosts file beside it points the
 * servers' names at this machine. Start, from the project's folder:
 *   java stubs/servidor/ServidorMeteo.java <data file>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One handler serves both listeners. handle looks the path up in RESPUESTAS and sends 404 with no
 * body for unknown ones. Otherwise it gives the query decoded by parametros to responder, which
 * parses the data file anew and wraps the chosen elements in a respuesta root. For pronostico,
 * only the element nearest the asked lat and lon (straight-line distance in degrees) is used, and
 * its children are returned. A query with latMin gets the points inside that box. Otherwise items
 * are kept when no lat is asked, when they have no latMin area, or when their area holds the
 * point. Absent query numbers read as 0.
 */
public class ServidorMeteo implements HttpHandler {
    private static final String CLAVE = "servidor";

    /** What each path answers: the data's elements of these names. */
    private static final Map<String, String[]> RESPUESTAS = Map.of(
            "/servicios/obtener-rayos.php", new String[] {"rayo"},
            "/servicios/obtener-granizo.php", new String[] {"granizo"},
            "/servicios/obtener-alertas.php", new String[] {"alerta"},
            "/servicios/obtener-avisos.php", new String[] {"aviso"},
            "/servicios/obtener-destacados.php", new String[] {"destacado"},
            "/servicios/obtener-notificaciones.php", new String[] {"notificacion"},
            "/servicios/obtener-alertas-avisos.php", new String[] {"aviso", "alerta"},
            "/servicios/obtener-pronostico.php", new String[] {"pronostico"});

    private final File datos;

    ServidorMeteo(File datos) {
        this.datos = datos;
    }

    public static void main(String[] args) throws Exception {
        ServidorMeteo servidor = new ServidorMeteo(new File(args[0]));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", servidor);
        http.start();

        KeyStore clave = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/servidor/servidor.p12")) {
            clave.load(in, CLAVE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(clave, CLAVE.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", servidor);
        https.start();
        System.out.println("ServidorMeteo listo");
    }

    @Override
    public void handle(HttpExchange exchange) {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            String[] etiquetas = RESPUESTAS.get(exchange.getRequestURI().getPath());
            if (etiquetas == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] cuerpo = responder(etiquetas, parametros(exchange.getRequestURI().getRawQuery()));
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(cuerpo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> valores = new HashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                valores.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return valores;
    }

    private byte[] responder(String[] etiquetas, Map<String, String> q) throws Exception {
        Document entrada = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(datos);
        Document salida = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element raiz = salida.createElement("respuesta");
        salida.appendChild(raiz);

        Element cercano = null;
        double menorDistancia = Double.MAX_VALUE;
        for (String etiqueta : etiquetas) {
            NodeList items = entrada.getElementsByTagName(etiqueta);
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                if (etiqueta.equals("pronostico")) {
                    // The forecast nearest to the asked point.
                    double distancia = Math.hypot(numero(item, "lat") - numero(q, "lat"), numero(item, "lon") - numero(q, "lon"));
                    if (distancia < menorDistancia) {
                        menorDistancia = distancia;
                        cercano = item;
                    }
                } else if (q.containsKey("latMin")) {
                    // Points inside the box of the two latitudes and longitudes, in either order.
                    if (entre(numero(item, "lat"), numero(q, "latMin"), numero(q, "latMax"))
                            && entre(numero(item, "lon"), numero(q, "lonMin"), numero(q, "lonMax")))
                        raiz.appendChild(salida.importNode(item, true));
                } else if (!q.containsKey("lat") || !item.hasAttribute("latMin")
                        || (entre(numero(q, "lat"), numero(item, "latMin"), numero(item, "latMax"))
                            && entre(numero(q, "lon"), numero(item, "lonMin"), numero(item, "lonMax")))) {
                    // Everything, or the items whose area holds the asked point; no area: everywhere.
                    raiz.appendChild(salida.importNode(item, true));
                }
            }
        }
        if (cercano != null) {
            NodeList partes = cercano.getChildNodes();
            for (int i = 0; i < partes.getLength(); i++)
                raiz.appendChild(salida.importNode(partes.item(i), true));
        }

        StringWriter texto = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(salida), new StreamResult(texto));
        return texto.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean entre(double valor, double a, double b) {
        return valor >= Math.min(a, b) && valor <= Math.max(a, b);
    }

    private static double numero(Element item, String atributo) {
        return Double.parseDouble(item.getAttribute(atributo));
    }

    private static double numero(Map<String, String> q, String nombre) {
        return Double.parseDouble(q.getOrDefault(nombre, "0"));
    }
}
