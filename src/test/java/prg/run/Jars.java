/*
 * Builds test material with JDK tools. keytool makes key stores holding a self-signed key, javac
 * and jar build a one-class application, and jarsigner signs jars in place. A store exists only
 * after keyStore has run, so keyStore must come before certificate or sign for the same alias.
 */
package prg.run;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.spi.ToolProvider;

// Para las pruebas: aplicaciones 'App' en ficheros 'jar', firmadas con claves hechas por keytool
final class Jars {

    /**
     * Tools come from the JDK running the tests, not from the PATH.
     */
    private static final String BIN = System.getProperty("java.home") + "/bin/";

    // Almacén 'alias.p12' con una clave autofirmada de nombre 'alias'
    static Path keyStore(Path dir, String alias) throws Exception {
        Path store = dir.resolve(alias + ".p12");
        // Every store gets the same store password, which certificate and sign repeat.
        exec(BIN + "keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias,
                "-keystore", store.toString(), "-storepass", "changeit");
        return store;
    }

    static X509Certificate certificate(Path store, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream is = new FileInputStream(store.toFile())) {
            keyStore.load(is, "changeit".toCharArray());
        }
        // The cast is needed because KeyStore returns a generic Certificate.
        return (X509Certificate) keyStore.getCertificate(alias);
    }

    static void sign(Path jar, Path store, String alias) throws Exception {
        exec(BIN + "jarsigner", "-keystore", store.toString(), "-storepass", "changeit", jar.toString(), alias);
    }

    // 'dir/App.jar' cuya clase App escribe "App version [parámetros]"
    static Path app(Path dir, String version, boolean mainClass) throws Exception {
        // A fresh temporary directory for each call keeps the classes of different versions apart.
        Path classes = Files.createTempDirectory(dir, "app");
        Path source = Files.writeString(classes.resolve("App.java"), "public class App { public static void main(String[] a) {"
                + " System.out.println(\"App " + version + " \" + java.util.Arrays.toString(a)); } }");
        tool("javac", "-d", classes.toString(), source.toString());
        // Deleting the source leaves only App.class to pack.
        Files.delete(source);
        // The jar is always named App.jar inside dir, whatever the version.
        Path jar = dir.resolve("App.jar");
        List<String> args = new ArrayList<>(List.of("--create", "--file", jar.toString()));
        // Without a main class, 'java -jar' cannot start the jar; RunJarIT uses that to build a
        // broken App.jar.
        if (mainClass) {
            args.addAll(List.of("--main-class", "App"));
        }
        args.addAll(List.of("-C", classes.toString(), "."));
        tool("jar", args.toArray(new String[0]));
        return jar;
    }

    private static void tool(String name, String... args) {
        // javac and jar run inside the test JVM; a non-zero exit code means failure.
        if (ToolProvider.findFirst(name).orElseThrow().run(System.out, System.err, args) != 0) {
            throw new IllegalStateException(name + " ha fallado");
        }
    }

    private static void exec(String... command) throws Exception {
        // keytool and jarsigner run as child processes whose output goes to the test's console; a
        // non-zero exit status fails the test.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException(command[0] + " ha fallado");
        }
    }
}
