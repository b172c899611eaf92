/*
 * Trusts a server on first use through an array it shares with its caller. The caller creates that
 * array with one null slot and can read back the recorded certificate after a handshake. Order
 * matters: only the first check records, and every later check compares against it.
 */
package prg.run;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Administrador de confianza que guarda en 'certificates[0]' el certificado del servidor web
// la primera vez y, durante la ejecución actual, solo confía en ese certificado.
public class PinnedTrustManager implements X509TrustManager {

    private final X509Certificate[] certificates;

    public PinnedTrustManager(X509Certificate[] certificates) {
        this.certificates = certificates;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // No se comprueban certificados de cliente
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (certificates[0] == null) {
            // chain[0] is the server's own certificate; any further chain entries are ignored.
            certificates[0] = chain[0];
        } else if (!certificates[0].equals(chain[0])) {
            throw new CertificateException("Certificado no reconocido: " + chain[0].getSubjectX500Principal().getName());
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty list, since checkServerTrusted never consults issuers.
        return new X509Certificate[0];
    }

}
