/*
 * Starts a named application jar that sits beside the running launcher jar, after it first brings
 * that jar up to date from a web directory. The main path runs in a fixed order. downloadUpdate
 * fetches a newer copy into NAME_download.jar and renames it to NAME_update.jar.
 * applyPendingUpdate compares certificates, then swaps NAME_update.jar in for the old jar.
 * loadMainOrRecover reads the jar's Main-Class into a fresh class loader, and its main is then
 * invoked with the remaining arguments. Two other modes print timestamps ("time") or write a Linux
 * .desktop launcher ("icon"). Any failure while updating or loading shows an error through
 * ProgressWindow and ends the process with status 0.
 */
package prg.run;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.jar.JarFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * All members are static, and nothing is shared between calls except the default SSL socket
 * factory that installTrustManager may replace for every later HTTPS connection in the JVM.
 */
public class Main {

    public static void main(String[] args) throws IOException, IllegalAccessException, InterruptedException, InvocationTargetException, URISyntaxException {

        // With no arguments only the usage lines are printed, so every later branch can rely on
        // args[0] existing.
        if (args.length == 0) {
            System.out.println("Parámetros ejecución: nombre_aplicación [parámetros_de_la_aplicación]");
            System.out.println("Parámetros icono Linux: icon nombre_aplicacion icono.png descripción");
            System.out.println("Parámetros Run-LastModified: time");
            System.exit(0);
        }

        // runJar is null when Main was not loaded from a jar, and dirJar is then null as well; new
        // File(null, name) resolves the name against the working directory instead.
        File runJar = findRunningJar();
        String dirJar = getParentDirectory(runJar);
        Method method;
        String nombreApp = args[0];

        // The "time" mode needs exactly one argument: "time x" falls through and treats "time" as
        // an application name.
        if ("time".equals(nombreApp) && args.length == 1) {

            printJarInfo(runJar);

        } else if ("icon".equals(nombreApp) && args.length == 4) {

            // The "icon" mode needs exactly four arguments: the word icon, the application name,
            // the icon file and the description.
            createDesktopEntry(dirJar, args[1], args[2], args[3]);

        } else {
            // This is the default download directory; an argument starting with "http" replaces it
            // below.
            String urlApp = "https://www.vendor.example/descargas/";
            // Si nombreApp es una url se obtiene dicha url y se obtiene el nombre de la aplicación
            if (nombreApp.startsWith("http")) {
                int k = nombreApp.lastIndexOf('/') + 1;
                urlApp = nombreApp.substring(0, k);
                nombreApp = nombreApp.substring(k);
            }
            // The local jar is always looked for next to the launcher, whichever URL it is
            // downloaded from.
            File appJar = new File(dirJar, nombreApp + ".jar");
            // This runs before loading so that a pending update has already replaced the jar when
            // the class loader opens it.
            checkForUpdate(dirJar, urlApp, nombreApp, appJar);
            method = loadMainOrRecover(urlApp, nombreApp, appJar);

            // Paso a la aplicación principal los parametros recibidos (quitando nombreApp)
            Object params = dropFirstArg(args);

            // The receiver is null because main is static; params is typed Object so the String[]
            // goes in as the single argument rather than being spread as varargs. Exceptions
            // thrown by the application arrive wrapped in InvocationTargetException and leave
            // main.
            method.invoke(null, params);
        }
    }

    /**
     * Turns the resource URL "jar:file:/dir/Run.jar!/prg/run/Main.class" into "file:/dir/Run.jar"
     * by stripping the "jar:" prefix and the "!/…class" suffix, then into a File. It returns null
     * for any other URL form, such as a class directory.
     */
    private static File findRunningJar() throws IOException, URISyntaxException {
        
        String protJar = "jar:"; String separador = "!";
        String clas = Main.class.getName().replace('.','/');
        String patron = "/"+clas+".class";
        URL url = Main.class.getResource(patron);
        if (url == null) {
            throw new IOException("Recurso no encontrado: "+patron);
        }
        String spec = url.toString();
        if (spec.startsWith(protJar) && spec.endsWith(separador+patron)) {
            spec = spec.substring(protJar.length());
            spec = spec.substring(0, spec.length() - (separador+patron).length());
            return new File(new URI(spec));
        }
        return null;
    }

    private static String getParentDirectory(File file) {
        return (file == null) ? null : file.getParent();
    }

    /**
     * Prints the launcher's modification time and the current time, both in epoch milliseconds; it
     * fails when no launcher jar was found.
     */
    private static void printJarInfo(File runJar) throws IOException {
        if (runJar == null) {
            throw new IOException("No se está ejecutando 'Run.jar'.");
        }
        System.out.println("Run-LastModified: " + runJar.lastModified());
        System.out.println("JarDate: " + System.currentTimeMillis());
    }

    /**
     * Locale.US keeps English day and month names parseable whatever the default locale is. A
     * missing header yields 0, which downloadUpdate treats as the remote file not existing.
     */
    private static long getLastModified(URLConnection urlConnection) throws ParseException {
        // Fecha de última modificación del archivo 'jar' en Internet
        // Formato encabezado HTTP 'last-modified'
        SimpleDateFormat formatoLastModified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        String lastModifiedStr = urlConnection.getHeaderField("last-modified");
        return (lastModifiedStr == null) ? 0L : formatoLastModified.parse(lastModifiedStr).getTime();
    }

    /**
     * Copies args[1..] into a new array; main's empty-argument check keeps the length at zero or
     * more.
     */
    private static Object dropFirstArg(String[] args) {
        String[] paramsApp = new String[args.length - 1];
        System.arraycopy(args, 1, paramsApp, 0, paramsApp.length);
        return paramsApp;
    }

    /**
     * Any Throwable from loading is fatal: the jar is deleted only for allowed apps, then the
     * error is shown and the process exits. The AssertionError only marks that the catch block
     * never completes normally, so method is definitely assigned on return.
     */
    private static Method loadMainOrRecover(String urlApp, String nombreApp, File appJar) throws InterruptedException, InvocationTargetException {

        Method method;

        try {
            method = loadMainMethod(appJar);
        } catch (final Throwable th) {
            try {
                // Fichero 'jar' corrompido, en general Main-Class no definido. Se borra.
                if (isAllowedApp(urlApp,nombreApp)) deleteWithRetry(appJar);
            } finally {
                ProgressWindow.showError(th);
                System.exit(0);
            }
            throw new AssertionError();
        }

        return method;
    }

    /**
     * The manifest is read with verification off. A jar without a manifest makes getManifest
     * return null, and the resulting exception is caught as a Throwable by loadMainOrRecover.
     */
    private static Method loadMainMethod(File appJar) throws IOException, ClassNotFoundException, NoSuchMethodException {

        String mainClass;

        try (JarFile jar = new JarFile(appJar, false)) {
            mainClass = jar.getManifest().getMainAttributes().getValue("Main-Class");
        }

        if (mainClass == null) {
            throw new IOException("No se ha definido: Main-Class");
        }

        // Cargo la clase principal 'mainClass' que se encuentra en 'appjar'.
        URL appUrl = appJar.toURI().toURL();
        URL[] urls = {appUrl};
        // The loader stays open because the invoked application keeps loading its classes through
        // it while it runs.
        URLClassLoader loader = new URLClassLoader(urls);
        // Para inicializar las aserciones en true en la aplicación
        loader.setDefaultAssertionStatus(true);
        // Libraries that look up resources through the context class loader then see the
        // application jar.
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> cls = loader.loadClass(mainClass);
        // getMethod finds only a public main(String[]); any other signature throws
        // NoSuchMethodException.
        return cls.getMethod("main", String[].class);
    }

    /**
     * A failure in either step stops the process before the application is loaded, so a
     * half-applied update is never run.
     */
    private static void checkForUpdate(String dirJar, String urlApp, String nombreApp, File appJar) throws InterruptedException, InvocationTargetException {

        try {

            downloadUpdate(dirJar, urlApp, nombreApp, appJar);
            applyPendingUpdate(dirJar, nombreApp, appJar);

        } catch (final Throwable throwable) {
            ProgressWindow.showError(throwable);
            System.exit(0);
        }
    }

    /**
     * Does nothing unless NAME_update.jar exists. The certificate check only informs the user: a
     * difference shows the new-version dialog, and errors there are reported without stopping the
     * replacement that follows.
     */
    private static void applyPendingUpdate(String dirJar, String nombreApp, File appJar) throws IOException, InterruptedException, InvocationTargetException {

        File descargaJar = new File(dirJar, nombreApp + "_update.jar");
        if (!descargaJar.exists()) return;

        try {
            ProgressWindow progreso = ProgressWindow.beginSession(nombreApp);
            try {
                CertificateInfo certOld;
                // An old jar that is missing or unreadable leaves certOld null, and the launcher's
                // own Run.jar certificate is compared instead.
                try {
                    certOld = CertificateInfo.fromFile(appJar);
                } catch (Exception ex) {
                    certOld = null;
                }
                CertificateInfo certNew = CertificateInfo.fromFile(descargaJar);
                if (certOld == null) {
                    // El certificado de la aplicación anterior no existe.
                    // Tomo el certificado de 'Run.jar'.
                    certOld = CertificateInfo.fromFile(new File(dirJar, "Run.jar"));
                }
                ProgressWindow.markChecked(progreso);
                if (!certNew.equals(certOld)) {
                    ProgressWindow.showNewVersion(nombreApp, certNew);
                }
            } catch (Exception ex) {
                ProgressWindow.showUpdateError(nombreApp, ex);
            } finally {
                ProgressWindow.endSession(progreso);
            }

            // The result is ignored, but if the old jar survives, renameWithRetry sees the
            // destination exists and returns false, which raises the IOException below.
            deleteWithRetry(appJar);

            if (!renameWithRetry(descargaJar, appJar)) {
                throw new IOException("No se ha podido actualizar.");
            }

        } finally {
            // This runs even after a failed rename, so a failure leaves neither jar and the next
            // run downloads again; after a successful rename the file no longer exists and the
            // delete has nothing to do.
            deleteWithRetry(descargaJar);
        }
    }

    private static void downloadUpdate(String dirJar, String urlApp, String nombreApp, File appJar) throws IOException, InterruptedException, InvocationTargetException, KeyManagementException, NoSuchAlgorithmException, ParseException {

        // Names that are not allowed skip the download entirely and run whatever local jar exists.
        if (!isAllowedApp(urlApp,nombreApp)) return;

        String archivoEnRed = nombreApp + ".jar";

        URLConnection urlConnectionRed = openSecureConnection(urlApp + archivoEnRed, nombreApp);

        long redLastModified = getLastModified(urlConnectionRed);
        // The length is -1 when the server sends no Content-Length, and that value flows on to the
        // progress window and the read loop.
        int redContentLength = urlConnectionRed.getContentLength();

        if (redLastModified == 0) {
            throw new IOException("No existe:\n" + urlApp + archivoEnRed);
        }
        // Example: local time 1000 and remote time 2500 differ by 1500, so nothing is downloaded;
        // a remote time of 3000 differs by 2000, which is not less, so it is downloaded. Because
        // downloadToFile stamps the remote time on the file, the next run normally matches.
        if (Math.abs(appJar.lastModified() - redLastModified) < 2000) {
            // El archivo en la red tiene la misma fecha de última modificación
        } else {
            // Recibir fichero 'jar' por red
            ProgressWindow progreso = ProgressWindow.createProgress("Obteniendo una actualización de", nombreApp, redContentLength);

            try {
                downloadToFile(dirJar, nombreApp, urlConnectionRed, redLastModified, redContentLength, progreso);
            } finally {
                ProgressWindow.closeProgress(progreso);
            }
        }
    }

    /**
     * Any URL other than the default directory is always allowed; on the default directory only
     * the listed names are.
     */
    private static boolean isAllowedApp(String urlApp, String nombreApp) {
        if (!urlApp.equals("https://www.vendor.example/descargas/")) {
            return true;
        }
        switch (nombreApp) {
            case "ContC":
            case "FactC":
            case "GestC":
            case "Dore":
            case "Ftex":
            case "IDulces":
            case "Lirios":
            case "SoporteMenu":
                return true;
            default:
                return false;
        }
    }

    /**
     * Any exception on the first connect leads to a trust manager that records the server
     * certificate, a second connect, and a prompt asking the user to accept. Declining prints the
     * stack trace and exits. The trust manager stays installed for the rest of the process.
     */
    private static URLConnection openSecureConnection(String url, String nombreApp) throws IOException, InterruptedException, InvocationTargetException, KeyManagementException, NoSuchAlgorithmException {

        try {
            // Si la conexión no da error de seguridad se retorna un valor válido
            return openConnectionWithRetry(url, nombreApp);
        } catch (Exception ex) {

            // This one-element array is handed to PinnedTrustManager, and certificates[0] is read
            // after reconnecting; if it is still null, the warning shows no certificate details.
            X509Certificate[] certificates = new X509Certificate[1];

            // Si la conexión da error se instala el administrador de confianza que
            // guarda el certificado utilizado en el servidor web donde se ubica el fichero 'jar'.
            installTrustManager(certificates);


            // Intento conectar de nuevo para obtener el 'certificates[0]'
            URLConnection urlConnection = openConnectionWithRetry(url, nombreApp);

            StringBuilder sb = new StringBuilder();

            sb.append("<HTML>");
            sb.append("<style type='text/css'>");
            sb.append("body{font-family:sans-serif");
            // The font size is taken from AppFonts.bodyFont, so the warning text matches the
            // application's body font.
            sb.append(";font-size:"+AppFonts.bodyFont.getSize());
            sb.append(";}</style><p>");
            sb.append("La conexión al servidor web no es de confianza.");
            sb.append("<br><br>");
            sb.append("El certificado no es válido y no se puede utilizar");
            sb.append("<br>para verificar la identidad del servidor web.");

            if (certificates[0] != null) {

                CertificateInfo certInfo = new CertificateInfo(certificates[0]);

                sb.append("<br><br>Estos son los datos del certificado:");
                sb.append("<ul>");
                sb.append("<li>Servidor web:<br>");
                sb.append(certInfo.getServer());
                sb.append("<br><small>&nbsp;</small>");
                sb.append("<li>Verificado por:<br>");
                sb.append(certInfo.getIssuer());
                sb.append("<br><small>&nbsp;</small>");
                sb.append("<li>Periodo de validez:<br>");
                sb.append("desde ");
                sb.append(certInfo.getValidFrom());
                sb.append(" hasta ");
                sb.append(certInfo.getValidTo());
                sb.append("</ul>");
            }

            sb.append("</HTML>");

            if (!ProgressWindow.confirmWarning("Advertencia de seguridad", sb.toString())) {
                ex.printStackTrace();
                System.exit(0);
            }
            return urlConnection;
        }
    }

    /**
     * Only IOException is retried. Attempts 1 to 30 fail into a progress window that is created on
     * the first failure and advanced each second, and a failure on attempt 31 closes the window
     * and rethrows, giving about thirty seconds of waiting.
     */
    private static URLConnection openConnectionWithRetry(String url, String nombreApp) throws IOException, InterruptedException, InvocationTargetException {
        ProgressWindow progress = null;
        int attempt = 1;
        final int maxAttempts = 30;
        while (true) {
            try {
                URLConnection urlConnection = toUrl(url).openConnection();
                // Only the read timeout of 5000 ms is set; the connect timeout keeps its default.
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();
                if (progress != null) ProgressWindow.closeProgress(progress);
                return urlConnection;
            } catch (IOException x) {
                if (attempt > maxAttempts) {
                    if (progress != null) ProgressWindow.closeProgress(progress);
                    throw x;
                } else {
                    if (progress == null) {
                        progress = ProgressWindow.createProgress("Esperando conexión de red para", nombreApp, maxAttempts);
                    }
                    progress.setProgress(attempt);
                }
            }
            Thread.sleep(1000);
            attempt++;
        }
    }

    /**
     * Parsing through URI rejects bad syntax that new URL would accept. A URISyntaxException
     * becomes a MalformedURLException with the same message and stack trace, so callers handle
     * only IOException types; an empty message falls back to toString().
     */
    private static URL toUrl(String spec) throws MalformedURLException {

        try {
            return new URI(spec).toURL();
        } catch (URISyntaxException use) {
            String message = use.getMessage();
            if (message == null || message.length() == 0) {
                message = use.toString();
            }
            MalformedURLException mue = new MalformedURLException(message);
            mue.setStackTrace(use.getStackTrace());
            throw mue;
        }
    }

    private static void installTrustManager(X509Certificate[] certificates) throws KeyManagementException, NoSuchAlgorithmException {
        // La instalación del administrador de confianza guarda el certificado utlizado en el servidor web.
        // El certificado queda de confianza para la ejecución actual del programa.
        // Al acabar la ejecución finaliza la confianza en el certificado.

        TrustManager[] trustManagers = new TrustManager[]{
            new PinnedTrustManager(certificates)
        };

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustManagers, new SecureRandom());
        // This replaces the JVM-wide default, so every HttpsURLConnection opened afterwards,
        // including the retry in openSecureConnection, uses the new trust manager.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        // El nombre del servidor al que se ha conectado se sigue verificando con el del certificado

    }

    /**
     * Data goes to NAME_download.jar and is renamed to NAME_update.jar only when complete, so a
     * partial download never carries the name that applyPendingUpdate looks for. A stale update
     * file is removed first; if it cannot be removed, the AssertionError reaches checkForUpdate's
     * Throwable handler.
     */
    private static void downloadToFile(String dirJar, String nombreApp, URLConnection urlConnection, long redLastModified, int redContentLength, ProgressWindow progreso) throws IOException {
        File redArchivoTmp = new File(dirJar, nombreApp + "_download.jar");
        File descargaJar = new File(dirJar, nombreApp + "_update.jar");

        if (descargaJar.exists()
                && !deleteWithRetry(descargaJar)) {
           throw new AssertionError("No se ha podido borrar: "+descargaJar);
        }

        byte[] buffer = new byte[4 * 1024];
        int bytes;

        int contBytes = 0;
        long avisoMillis = System.currentTimeMillis();

        try (InputStream is = urlConnection.getInputStream();
                OutputStream os = new FileOutputStream(redArchivoTmp)) {
            // With a known length the loop stops once contBytes reaches it, and an earlier end of
            // stream is an error. Example: for length 10000, reads of 4096, 4096 and 1808 bring
            // contBytes to 10000 and the loop ends. With -1 it reads until end of stream.
            while (redContentLength < 0 || contBytes < redContentLength) {
                // La lectura del 'inputStream' en 'read' puede tardar
                if ((bytes = is.read(buffer)) == -1) {
                    // Sin Content-Length (-1) se lee hasta el final
                    if (redContentLength < 0) break;
                    throw new IOException("Error de actualización.");
                }
                // La escritura de 'outputStream' en 'write' no suele tardar
                os.write(buffer, 0, bytes);

                contBytes = contBytes + bytes;

                long ahoraMillis = System.currentTimeMillis();
                // The progress bar is updated at most once every 200 ms rather than after every 4
                // KB buffer.
                if ((ahoraMillis - avisoMillis) > 200) {
                    avisoMillis = ahoraMillis;
                    progreso.setProgress(contBytes);
                }
            }
        }
        progreso.setProgress(redContentLength);

        if (!renameWithRetry(redArchivoTmp, descargaJar)) {
            throw new IOException("No se ha podido renombrar a: "+descargaJar);
        }
        // Stamping the remote date here is what lets the next run's 2000 ms comparison in
        // downloadUpdate see the jar as current.
        descargaJar.setLastModified(redLastModified);
    }

    /**
     * Never overwrites: if the first rename fails and the destination exists, it returns false at
     * once. Otherwise it retries 10 times, 100 ms apart, for about one second, and an interrupt
     * during a wait restores the thread's interrupt status.
     */
    private static boolean renameWithRetry(File src, File dest) {
        
        if (src.renameTo(dest)) {
            return true;
        }
        if (dest.exists()) {
            // No se sobreescribe
            return false;
        }

        for (int i=0; i < 10; i++) {
            try {
                Thread.sleep(100);
                if (src.renameTo(dest)) return true;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /**
     * Returns false at once when the file does not exist, because nothing was deleted; otherwise
     * it retries 10 times, 100 ms apart, as renameWithRetry does.
     */
    private static boolean deleteWithRetry(File file) {
        
        if (file.delete()) {
            return true;
        }
        if (!file.exists()) {
            return false;
        }

        for (int i=0; i < 10; i++) {
            try {
                Thread.sleep(100);
                if (file.delete()) return true;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /**
     * Writes run_NAME.desktop into the parent of the launcher directory, with spaces in the name
     * turned into underscores and a URL name cut to its last path segment. Exec calls run.sh in
     * that parent directory with the name exactly as given, while Icon and Path point into the
     * launcher directory.
     */
    private static void createDesktopEntry(String dirJar, String nombreApp, String iconApp, String descripcion)
            throws IOException {
        // Crear fichero *.desktop en el directorio padre de dirJar

        String parentDirectory = new File(dirJar).getParentFile()
                .getAbsolutePath();
        String desktopName = nombreApp.replace(' ', '_');
        // Eliminar la url cuando nombreApp es la url al jar
        if (desktopName.startsWith("http:") || desktopName.startsWith("https:")) {
            desktopName = desktopName.substring(desktopName.lastIndexOf('/') + 1);
        }
        File desktopFile = new File(parentDirectory, "run_"+desktopName+".desktop");

        try(PrintStream out = new PrintStream(desktopFile, "UTF-8")) {
            out.println("[Desktop Entry]");
            out.println("Version=1.0");
            out.println("Type=Application");
            out.println("Name="+descripcion);
            out.println("Comment=");
            out.println("Exec="+parentDirectory+"/run.sh "+nombreApp);
            out.println("Icon="+dirJar+"/"+iconApp);
            out.println("Path="+dirJar);
            out.println("StartupNotify=true");
        }
        // The chmod process is started but not waited on, and its exit status is not checked.
        Runtime.getRuntime().exec(new String[] { "chmod", "+x", desktopFile.getAbsolutePath() });
    }

}
