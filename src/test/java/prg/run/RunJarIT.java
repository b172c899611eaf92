/*
 * Integration tests that start the packaged, signed Run.jar as a child process from a temporary
 * 'run' folder and compare what it prints. Each test gets a fresh tree: the launcher in root/run
 * and a 'servidor' folder. That folder is served over HTTP or HTTPS by a separate download server
 * process on a free port. One key store signs both Run.jar and every App.jar. Each child's output,
 * standard error included, goes to run/salida.txt, which finish reads back. Tests that must see
 * dialogs start Main through DialogAnswerer, which prints each dialog as a 'DIALOGO' line.
 */
package prg.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prg.run.dialogs.DialogAnswerer;

// Run.jar empaquetado, arrancado como lo arranca un usuario desde su carpeta 'run' de instalación
class RunJarIT {

    @TempDir
    Path root;
    Path install;
    Path server;
    Path keyStore;
    int port;
    Process downloadServer;

    @BeforeEach
    void install() throws Exception {
        install = Files.createDirectories(root.resolve("run"));
        server = Files.createDirectories(root.resolve("servidor"));
        keyStore = Jars.keyStore(root, "prueba");
        // Needs target/Run.jar and run.sh in the working directory, so these tests run after
        // packaging; run.sh is placed one folder above the install folder.
        Jars.sign(Files.copy(Paths.get("target/Run.jar"), install.resolve("Run.jar")), keyStore, "prueba");
        Files.copy(Paths.get("run.sh"), root.resolve("run.sh"));
        // Port 0 lets the system pick a free port, which is released at once so the server can
        // bind it later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @AfterEach
    void stopServer() {
        if (downloadServer != null) {
            // A server started by a test is killed after it.
            downloadServer.destroy();
        }
    }

    @Test
    void usage() throws Exception {
        // Without parameters, Run.jar prints its usage text.
        assertEquals("Parámetros ejecución: nombre_aplicación [parámetros_de_la_aplicación]\n"
                + "Parámetros icono Linux: icon nombre_aplicacion icono.png descripción\n"
                + "Parámetros Run-LastModified: time\n", runJar());
    }

    @Test
    void time() throws Exception {
        String out = runJar("time");
        // The 'time' command prints the jar file's modification time in milliseconds, followed by
        // a JarDate line.
        assertTrue(out.startsWith("Run-LastModified: " + install.resolve("Run.jar").toFile().lastModified() + "\nJarDate: "), out);
        String classes = Paths.get("target/classes").toAbsolutePath().toString();
        // Started from the classes folder instead of Run.jar, 'time' is expected to report this
        // IOException.
        assertTrue(run(List.of("java", "-cp", classes, "prg.run.Main", "time")).contains("java.io.IOException: No se está ejecutando 'Run.jar'."));
    }

    @Test
    void desktopEntryStartsTheApplicationThroughRunSh() throws Exception {
        signedApp(install, "1");
        // The unreachable URL is only written into the entry; nothing is downloaded.
        runJar("icon", "http://127.0.0.1:1/dir/App", "App.png", "Mi aplicación");
        File desktop = root.resolve("run_App.desktop").toFile();
        assertTrue(desktop.canExecute());
        List<String> lines = Files.readAllLines(desktop.toPath());
        // The entry starts run.sh from the folder above with the same first parameter, and uses
        // the install folder as its working folder and for the icon.
        assertTrue(lines.contains("Exec=" + root + "/run.sh http://127.0.0.1:1/dir/App"), lines.toString());
        assertTrue(lines.contains("Icon=" + install + "/App.png") && lines.contains("Path=" + install), lines.toString());

        runJar("icon", "App", "App.png", "Mi aplicación");
        // The sixth line holds Exec. Splitting it on spaces gives run.sh and the application name,
        // and running that must start the local App.jar.
        String exec = Files.readAllLines(root.resolve("run_App.desktop")).get(5).substring("Exec=".length());
        assertEquals("App 1 []\n", run(List.of(exec.split(" "))));
    }

    @Test
    void startsALocalApplication() throws Exception {
        signedApp(install, "1");
        assertEquals("App 1 [a, b]\n", runJar("App", "a", "b"));
        // A name with no local jar ends in an error dialog naming the missing file; answering 'no'
        // closes it.
        assertTrue(answering("no", "Falta").contains("DIALOGO Error: " + install.resolve("Falta.jar")));
    }

    @Test
    void updatesFromTheServerThenStarts() throws Exception {
        startServer(false);
        // The server file's time becomes the 'last-modified' header that the launcher compares.
        signedApp(server, "1").toFile().setLastModified(1_700_000_000_000L);
        assertEquals("App 1 [a, b]\n", runJar(url("App"), "a", "b"));

        Path app = signedApp(server, "2");
        // Ten seconds newer than the installed copy, so version 2 is downloaded.
        app.toFile().setLastModified(1_700_000_010_000L);
        assertEquals("App 2 [a]\n", runJar(url("App"), "a"));
        // The downloaded jar takes the server's time, and no App_update.jar is left behind.
        assertEquals(1_700_000_010_000L, install.resolve("App.jar").toFile().lastModified());
        assertFalse(Files.exists(install.resolve("App_update.jar")));

        // Misma fecha: no se descarga
        signedApp(server, "3").toFile().setLastModified(1_700_000_010_000L);
        assertEquals("App 2 []\n", runJar(url("App")));

        // The server answers 404 for a missing file, which shows as a 'No existe' error naming the
        // URL plus .jar.
        assertTrue(answering("no", url("Falta")).contains("DIALOGO Error: No existe:\n" + url("Falta") + ".jar"));
    }

    @Test
    void updatesFromAServerThatSendsNoLength() throws Exception {
        signedApp(install, "1");
        Path app = signedApp(server, "2");
        // Respuesta 'chunked', sin Content-Length
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        chunked.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("last-modified", "Tue, 14 Nov 2023 22:13:20 GMT");
            // A length of 0 makes this HttpServer send the body chunked, so the launcher gets no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream os = exchange.getResponseBody()) {
                Files.copy(app, os);
            }
        });
        chunked.start();
        try {
            // DialogAnswerer answers 'no' to any dialog; the expected output shows that version 2
            // ran.
            assertEquals("App 2 [a]\n", answering("no", url("App"), "a"));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    void waitsForTheServer() throws Exception {
        signedApp(server, "1");
        // The launcher starts before any server listens, and the server comes up three seconds
        // later. The launcher is expected to keep trying and then run version 1.
        Process launcher = start(List.of("java", "-jar", "Run.jar", url("App")));
        Thread.sleep(3000);
        startServer(false);
        assertEquals("App 1 []\n", finish(launcher));
    }

    @Test
    void deletesABrokenJarAndDownloadsItAgain() throws Exception {
        startServer(false);
        signedApp(server, "1").toFile().setLastModified(1_700_000_000_000L);
        // A local App.jar without Main-Class, with the same time as the server's copy, so it is
        // not replaced before the start.
        Jars.app(install, "roto", false).toFile().setLastModified(1_700_000_000_000L);
        assertTrue(answering("no", url("App")).contains("DIALOGO Error: No se ha definido: Main-Class"));
        // After the failed start the broken jar is gone, and the next run downloads version 1.
        assertFalse(Files.exists(install.resolve("App.jar")));
        assertEquals("App 1 []\n", runJar(url("App")));
    }

    @Test
    void asksBeforeTrustingAnUntrustedServer() throws Exception {
        startServer(true);
        signedApp(server, "1");
        // Otro nombre que el del certificado: no se pregunta ni se descarga
        String out = answering("si", "https://127.0.0.1:" + port + "/App", "a");
        assertTrue(out.contains("DIALOGO Error: ") && !out.contains("Advertencia"), out);
        assertFalse(Files.exists(install.resolve("App.jar")));

        out = answering("si", "https://localhost:" + port + "/App", "a");
        // Through localhost the launcher asks once and shows the server's subject; answering 'si'
        // trusts it and App runs.
        assertTrue(out.contains("DIALOGO Advertencia de seguridad: ") && out.contains("<li>Servidor web:<br>CN=localhost"), out);
        assertTrue(out.endsWith("App 1 [a]\n"), out);
    }

    private Path signedApp(Path dir, String version) throws Exception {
        Path jar = Jars.app(dir, version, true);
        // Signed with the same key as Run.jar.
        Jars.sign(jar, keyStore, "prueba");
        return jar;
    }

    private String url(String nombreApp) {
        return "http://127.0.0.1:" + port + "/" + nombreApp;
    }

    private void startServer(boolean https) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "stubs/DownloadServer.java", server.toString(), String.valueOf(port)));
        if (https) {
            command.add("https");
        }
        downloadServer = new ProcessBuilder(command).inheritIO().start();
        for (int i = 0; i < 100; i++) {
            // Polls up to 100 times, 200 ms apart (about 20 s), until the server accepts
            // connections. If it never does, the method still returns and the test fails later.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception ex) {
                Thread.sleep(200);
            }
        }
    }

    private String runJar(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-jar", "Run.jar"));
        command.addAll(List.of(args));
        return run(command);
    }

    // Main arrancado por DialogAnswerer, que contesta a los diálogos
    private String answering(String answer, String... args) throws Exception {
        // The folder or jar holding the test classes, placed beside Run.jar on the class path. The
        // -Drespuesta property carries the answer to DialogAnswerer.
        String testClasses = Paths.get(DialogAnswerer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        List<String> command = new ArrayList<>(List.of("java", "-Drespuesta=" + answer,
                "-cp", "Run.jar" + File.pathSeparator + testClasses, "prg.run.dialogs.DialogAnswerer"));
        command.addAll(List.of(args));
        return run(command);
    }

    private String run(List<String> command) throws Exception {
        return finish(start(command));
    }

    private String finish(Process process) throws Exception {
        // After 120 seconds the child is killed, and whatever it has written so far is still
        // returned.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return Files.readString(install.resolve("salida.txt"));
    }

    private Process start(List<String> command) throws Exception {
        // Each run starts in the install folder and overwrites salida.txt, so the file always
        // holds the latest run's output.
        return new ProcessBuilder(command).directory(install.toFile()).redirectErrorStream(true)
                .redirectOutput(install.resolve("salida.txt").toFile()).start();
    }
}
