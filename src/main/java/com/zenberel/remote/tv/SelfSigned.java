package com.zenberel.remote.tv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The app's TLS identity towards the TV: an RSA key and a self-signed certificate, made once and
 * kept in a file, so that a TV that was paired with this certificate stays paired after a restart.
 */
public final class SelfSigned {

    private static final String ALIAS = "identity";
    private static final char[] PASSWORD = new char[0];
    private static final long YEAR_MS = 365L * 24 * 60 * 60 * 1000;

    public static final class Identity {
        public final PrivateKey key;
        public final X509Certificate cert;

        Identity(PrivateKey key, X509Certificate cert) {
            this.key = key;
            this.cert = cert;
        }
    }

    private SelfSigned() { }

    /** The identity kept in {@code file}, made and written there first if the file is missing. */
    public static synchronized Identity load(File file, String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, PASSWORD);
            }
            return new Identity((PrivateKey) ks.getKey(ALIAS, PASSWORD),
                    (X509Certificate) ks.getCertificate(ALIAS));
        }
        Identity made = create(name);
        ks.load(null, null);
        ks.setKeyEntry(ALIAS, made.key, PASSWORD, new Certificate[]{made.cert});
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, PASSWORD);
        }
        return made;
    }

    private static Identity create(String name) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now), new Date(now - YEAR_MS), new Date(now + 20 * YEAR_MS),
                subject, pair.getPublic());
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        return new Identity(pair.getPrivate(), cert);
    }

    /**
     * The pairing secret: SHA-256 over the client's modulus and exponent, the server's modulus and
     * exponent, and the bytes of the hex code after its first byte pair.
     */
    public static byte[] pairingHash(PublicKey client, PublicKey server, String code) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        for (PublicKey k : new PublicKey[]{client, server}) {
            RSAPublicKey rsa = (RSAPublicKey) k;
            sha.update(unsigned(rsa.getModulus()));
            sha.update(unsigned(rsa.getPublicExponent()));
        }
        for (int i = 2; i + 2 <= code.length(); i += 2) {
            sha.update((byte) Integer.parseInt(code.substring(i, i + 2), 16));
        }
        return sha.digest();
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
