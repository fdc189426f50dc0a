/*
 * Checks that SelfSigned keeps one identity per file and that pairingHash equals a SHA-256 digest
 * built here by hand.
 */
package com.zenberel.remote.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Test;

public class SelfSignedTest {

    @Test
    public void theIdentityIsMadeOnceAndKept() throws Exception {
        File file = new File(Files.createTempDirectory("identity").toFile(), "tv.p12");
        SelfSigned.Identity made = SelfSigned.load(file, "Zenberel Remote");
        SelfSigned.Identity kept = SelfSigned.load(file, "Zenberel Remote");
        assertArrayEquals(made.cert.getEncoded(), kept.cert.getEncoded());
        assertEquals(made.key, kept.key);
        // verify passing with the certificate's own public key shows it is self-signed.
        made.cert.verify(made.cert.getPublicKey());
    }

    @Test
    public void thePairingHashCoversBothKeysAndTheCodeAfterItsFirstByte() throws Exception {
        File dir = Files.createTempDirectory("identity").toFile();
        RSAPublicKey client = (RSAPublicKey) SelfSigned.load(new File(dir, "a"), "a").cert.getPublicKey();
        RSAPublicKey server = (RSAPublicKey) SelfSigned.load(new File(dir, "b"), "b").cert.getPublicKey();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (RSAPublicKey k : new RSAPublicKey[]{client, server}) {
            // The range assumes a 2048-bit modulus with its top bit set, which toByteArray gives
            // as 257 bytes led by a zero sign byte, so bytes 1 to 256 are the modulus; 1, 0, 1 is
            // exponent 65537.
            sha.update(Arrays.copyOfRange(k.getModulus().toByteArray(), 1, 257));
            sha.update(new byte[]{1, 0, 1});
        }
        // From code A1B2C3 only B2 and C3 are hashed, so the first byte and letter case do not
        // count, while swapping the two keys changes the digest.
        sha.update(new byte[]{(byte) 0xB2, (byte) 0xC3});
        byte[] want = sha.digest();
        assertArrayEquals(want, SelfSigned.pairingHash(client, server, "A1B2C3"));
        assertArrayEquals(want, SelfSigned.pairingHash(client, server, "ffb2c3"));
        assertFalse(Arrays.equals(want, SelfSigned.pairingHash(server, client, "A1B2C3")));
    }
}
