/*
 * Identifies who signed a jar file. fromFile verifies the jar while reading it and wraps the
 * signer's X.509 certificate. The getters turn that certificate into readable subject, issuer and
 * validity texts for dialogs. equals and hashCode delegate to the certificate, so two jars signed
 * with the same key compare equal.
 */
package prg.run;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class CertificateInfo {

    private final X509Certificate certificate;

    public CertificateInfo(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public static CertificateInfo fromFile(File jar) throws IOException {
        byte[] buffer = new byte[4 * 1024];
        // Opening with verification on makes the jar check each entry's signature as the entry is
        // read. Entries without signers give null certificates and are skipped.
        try (JarFile jarFile = new JarFile(jar, true)) {
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                // Los firmantes de una entrada se conocen después de leerla entera
                try (InputStream is = jarFile.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                        // Se lee hasta el final
                    }
                }
                Certificate[] certificates = entry.getCertificates();
                // Only the first certificate of the first signed entry is used.
                if (certificates != null && certificates[0] instanceof X509Certificate) {
                    return new CertificateInfo((X509Certificate) certificates[0]);
                }
            }
        }
        // Reached when no entry has certificates, as for an unsigned jar; CertificateInfoTest
        // checks this exact message.
        throw new IOException("No está firmado: " + jar);
    }

    public String getServer() {
        // Subject distinguished name in RFC 2253 form, such as CN=localhost.
        return certificate.getSubjectX500Principal().getName();
    }

    public String getIssuer() {
        return certificate.getIssuerX500Principal().getName();
    }

    public String getValidFrom() {
        return formatDate(certificate.getNotBefore());
    }

    public String getValidTo() {
        return formatDate(certificate.getNotAfter());
    }

    private static String formatDate(Date date) {
        // Long date style for Spanish in Spain, so the month is written as a word.
        return DateFormat.getDateInstance(DateFormat.LONG, new Locale("es", "ES")).format(date);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof CertificateInfo) && certificate.equals(((CertificateInfo) obj).certificate);
    }

    @Override
    public int hashCode() {
        return certificate.hashCode();
    }

}
