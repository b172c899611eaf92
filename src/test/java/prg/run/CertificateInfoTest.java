/*
 * Checks that CertificateInfo tells signers apart. Copies of one unsigned jar signed with the same
 * key give equal infos, and a copy signed with another key gives a different one. The unsigned
 * original is rejected with its path in the message.
 */
package prg.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateInfoTest {

    @Test
    void comparesTheSignersOfJars(@TempDir Path dir) throws Exception {
        Path uno = Jars.keyStore(dir, "uno");
        Path otro = Jars.keyStore(dir, "otro");
        // Jars.app always writes dir/App.jar, so the jar is first copied to a fixed name that
        // stays unsigned while the copies are signed in place.
        Path unsigned = Files.copy(Jars.app(dir, "1", true), dir.resolve("unsigned.jar"));
        Path a = Files.copy(unsigned, dir.resolve("a.jar"));
        Path b = Files.copy(unsigned, dir.resolve("b.jar"));
        Path c = Files.copy(unsigned, dir.resolve("c.jar"));
        Jars.sign(a, uno, "uno");
        Jars.sign(b, uno, "uno");
        Jars.sign(c, otro, "otro");

        assertEquals(CertificateInfo.fromFile(a.toFile()), CertificateInfo.fromFile(b.toFile()));
        assertNotEquals(CertificateInfo.fromFile(a.toFile()), CertificateInfo.fromFile(c.toFile()));
        IOException ex = assertThrows(IOException.class, () -> CertificateInfo.fromFile(unsigned.toFile()));
        assertEquals("No está firmado: " + unsigned, ex.getMessage());
    }
}
