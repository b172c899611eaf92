/*
 * Checks trust on first use with two self-signed certificates. The first check records the server
 * certificate in the shared array, and a repeat with the same certificate passes. Another
 * certificate is rejected without replacing the recorded one.
 */
package prg.run;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PinnedTrustManagerTest {

    @Test
    void recordsAndTrustsOnlyTheFirstServerCertificate(@TempDir Path dir) throws Exception {
        X509Certificate servidor = Jars.certificate(Jars.keyStore(dir, "servidor"), "servidor");
        X509Certificate otro = Jars.certificate(Jars.keyStore(dir, "otro"), "otro");
        X509Certificate[] certificates = new X509Certificate[1];
        PinnedTrustManager trustManager = new PinnedTrustManager(certificates);

        trustManager.checkServerTrusted(new X509Certificate[] {servidor}, "RSA");
        // assertSame shows that the very instance from the chain is stored.
        assertSame(servidor, certificates[0]);
        trustManager.checkServerTrusted(new X509Certificate[] {servidor}, "RSA");
        assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(new X509Certificate[] {otro}, "RSA"));
        assertSame(servidor, certificates[0]);
    }
}
