// Sustituto del servidor de descargas del fabricante: no es el servidor real.
// Sirve los ficheros de una carpeta con los encabezados que lee Run.jar
// ('last-modified' con la fecha del fichero y Content-Length) y responde 404 si no existe.
// Uso: java stubs/DownloadServer.java CARPETA PUERTO [https]
// Con 'https' crea al arrancar, con keytool, un certificado autofirmado para localhost.

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadServer {

    public static void main(String[] args) throws Exception {
        File carpeta = new File(args[0]);
        InetSocketAddress direccion = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1]));
        HttpServer server;
        if (args.length > 2 && "https".equals(args[2])) {
            HttpsServer httpsServer = HttpsServer.create(direccion, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(direccion, 0);
        }
        SimpleDateFormat formatoHttp = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        formatoHttp.setTimeZone(TimeZone.getTimeZone("GMT"));
        server.createContext("/", exchange -> {
            File fichero = new File(carpeta, new File(exchange.getRequestURI().getPath()).getName());
            if (!fichero.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                synchronized (formatoHttp) {
                    exchange.getResponseHeaders().set("last-modified", formatoHttp.format(new Date(fichero.lastModified())));
                }
                exchange.sendResponseHeaders(200, fichero.length());
                try (OutputStream os = exchange.getResponseBody()) {
                    Files.copy(fichero.toPath(), os);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Sirviendo " + carpeta.getAbsolutePath() + " en el puerto " + args[1]);
    }

    private static SSLContext createSslContext() throws Exception {
        File almacen = File.createTempFile("servidor", ".p12");
        almacen.delete();
        almacen.deleteOnExit();
        char[] clave = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "servidor", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "365",
                "-keystore", almacen.getPath(), "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool ha fallado");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream is = new FileInputStream(almacen)) {
            keyStore.load(is, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, clave);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        return sslContext;
    }
}
