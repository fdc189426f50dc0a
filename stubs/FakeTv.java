/*
 * A stand-in for an Android TV, for tests and tries on this machine: it shows nothing and drives
 * no screen. It listens with TLS on a host given as its first argument (default localhost), on
 * the remote port (second argument, default 6466) and the pairing port (third, default 6467),
 * does the TV's side of what TvClient expects, and prints every code, key, text and app link.
 */
package com.zenberel.remote.stubs;

import com.zenberel.remote.tv.Polo;
import com.zenberel.remote.tv.Proto;
import com.zenberel.remote.tv.SelfSigned;
import com.zenberel.remote.tv.TvClient;
import com.zenberel.remote.tv.TvMessage;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class FakeTv implements Closeable {

    private final SelfSigned.Identity identity;
    private final SSLServerSocket apiServer;
    private final SSLServerSocket pairServer;
    /** Moduli of the client certificates that paired; only those may open the remote port. */
    private final Set<BigInteger> paired = ConcurrentHashMap.newKeySet();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String code;

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int api = args.length > 1 ? Integer.parseInt(args[1]) : TvClient.API_PORT;
        int pair = args.length > 2 ? Integer.parseInt(args[2]) : TvClient.PAIR_PORT;
        new FakeTv(host, api, pair);
        System.out.println("fake TV on " + host + ", remote port " + api + ", pairing port " + pair);
        Thread.currentThread().join();
    }

    public FakeTv(String host, int apiPort, int pairPort) throws Exception {
        File file = File.createTempFile("fake-tv", ".p12");
        file.delete();
        identity = SelfSigned.load(file, "Fake TV");
        file.delete();
        InetAddress address = InetAddress.getByName(host);
        pairServer = listen(address, pairPort, chain -> { });
        apiServer = listen(address, apiPort, chain -> {
            if (!paired.contains(modulus(chain[0].getPublicKey()))) throw new CertificateException("not paired");
        });
        newCode();
        serve(pairServer, this::pairSession);
        serve(apiServer, this::remoteSession);
    }

    /** The code this TV shows now. */
    public String code() { return code; }

    /** Waits up to five seconds for a printed line that starts with {@code prefix}, and gives it. */
    public String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String line : log) if (line.startsWith(prefix)) return line;
            Thread.sleep(50);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        apiServer.close();
        pairServer.close();
    }

    private interface ClientCheck { void check(X509Certificate[] chain) throws CertificateException; }

    private interface Session { void run(SSLSocket s, DataInputStream in, OutputStream out) throws Exception; }

    private SSLServerSocket listen(InetAddress address, int port, ClientCheck check) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("tv", identity.key, new char[0], new Certificate[]{identity.cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException { check.check(c); }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{trust}, random);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 8, address);
        server.setNeedClientAuth(true);
        // TLS 1.2 refuses an unpaired certificate during the handshake, where the app looks for it.
        server.setEnabledProtocols(new String[]{"TLSv1.2"});
        return server;
    }

    private void serve(SSLServerSocket server, Session session) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket s = (SSLSocket) server.accept();
                    Thread t = new Thread(() -> {
                        try (SSLSocket c = s) {
                            session.run(c, new DataInputStream(c.getInputStream()), c.getOutputStream());
                        } catch (Exception e) {
                            print("session ended: " + e);
                        }
                    }, "fake-tv-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "fake-tv-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void pairSession(SSLSocket s, DataInputStream in, OutputStream out) throws Exception {
        PublicKey client = s.getSession().getPeerCertificates()[0].getPublicKey();
        for (byte[] msg; (msg = read(in)) != null; ) {
            if (Polo.has(msg, Polo.FIELD_PAIRING_REQUEST)) {
                print("pairing request from " + text(at(msg, Polo.FIELD_PAIRING_REQUEST, 2)));
                send(out, Polo.outer(Polo.STATUS_OK, Polo.FIELD_PAIRING_REQUEST_ACK, new Proto().string(1, "Fake TV")));
            } else if (Polo.has(msg, Polo.FIELD_OPTIONS)) {
                send(out, Polo.options());
            } else if (Polo.has(msg, Polo.FIELD_CONFIGURATION)) {
                send(out, Polo.outer(Polo.STATUS_OK, Polo.FIELD_CONFIGURATION_ACK, new Proto()));
            } else if (Polo.has(msg, Polo.FIELD_SECRET)) {
                byte[] want = SelfSigned.pairingHash(client, identity.cert.getPublicKey(), code);
                Proto.Field secret = at(msg, Polo.FIELD_SECRET, 1);
                if (secret != null && MessageDigest.isEqual(secret.data, want)) {
                    // Pairings live only in this set for the life of the object, whereas a real
                    // Android TV keeps a paired phone across restarts. A new FakeTv therefore
                    // refuses every phone on its remote port until that phone pairs again.
                    paired.add(modulus(client));
                    print("paired");
                    send(out, Polo.outer(Polo.STATUS_OK, Polo.FIELD_SECRET_ACK, new Proto().bytes(1, want)));
                } else {
                    print("wrong secret");
                    send(out, new Proto().varint(Polo.FIELD_PROTOCOL_VERSION, 2)
                            .varint(Polo.FIELD_STATUS, Polo.STATUS_BAD_SECRET).toByteArray());
                }
                newCode();
            }
        }
    }

    private void remoteSession(SSLSocket s, DataInputStream in, OutputStream out) throws Exception {
        int imeCounter = random.nextInt(100);
        int fieldCounter = random.nextInt(100);
        int ping = random.nextInt(1000);
        boolean configured = false;
        for (byte[] msg; (msg = read(in)) != null; ) {
            if (TvMessage.has(msg, TvMessage.FIELD_CONFIGURE) && !configured) {
                configured = true;
                print("configure from " + text(at(msg, TvMessage.FIELD_CONFIGURE, 2, 2)));
                send(out, new Proto().message(TvMessage.FIELD_CONFIGURE,
                        new Proto().varint(1, TvMessage.FEATURES)).toByteArray());
                send(out, new Proto().message(TvMessage.FIELD_SET_ACTIVE, new Proto()).toByteArray());
            } else if (TvMessage.has(msg, TvMessage.FIELD_SET_ACTIVE)) {
                send(out, new Proto().message(TvMessage.FIELD_IME_KEY_INJECT, new Proto()
                        .message(1, new Proto().varint(1, imeCounter).varint(2, imeCounter + 1))
                        .message(2, new Proto().varint(1, fieldCounter).varint(3, 0).varint(4, 0))).toByteArray());
                send(out, new Proto().message(TvMessage.FIELD_PING_REQUEST, new Proto().varint(1, ping)).toByteArray());
                send(out, new Proto().message(TvMessage.FIELD_START, new Proto().varint(1, 1)).toByteArray());
            } else if (TvMessage.has(msg, TvMessage.FIELD_PING_RESPONSE)) {
                Proto.Field v = at(msg, TvMessage.FIELD_PING_RESPONSE, 1);
                print("ping " + (v != null && v.asInt() == ping ? "answered" : "answered wrongly"));
            } else if (TvMessage.has(msg, TvMessage.FIELD_KEY_INJECT)) {
                // A real TV carries out the injected key. Here only the code and direction are
                // logged, which is the line await looks for.
                print("key " + at(msg, TvMessage.FIELD_KEY_INJECT, 1).asInt()
                        + " direction " + at(msg, TvMessage.FIELD_KEY_INJECT, 2).asInt());
            } else if (TvMessage.has(msg, TvMessage.FIELD_IME_BATCH_EDIT)) {
                int ime = at(msg, TvMessage.FIELD_IME_BATCH_EDIT, 1).asInt();
                int field = at(msg, TvMessage.FIELD_IME_BATCH_EDIT, 2).asInt();
                print("text " + text(at(msg, TvMessage.FIELD_IME_BATCH_EDIT, 3, 2, 3))
                        + (ime == imeCounter && field == fieldCounter ? "" : " (stale counters)"));
            } else if (TvMessage.has(msg, TvMessage.FIELD_APP_LINK)) {
                print("app link " + text(at(msg, TvMessage.FIELD_APP_LINK, 1)));
            }
        }
    }

    private void newCode() {
        code = String.format(Locale.US, "%06X", random.nextInt(1 << 24));
        print("pairing code: " + code);
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    /** The field at this path of nested messages, or null. */
    private static Proto.Field at(byte[] msg, int... path) {
        Proto.Field f = null;
        for (int n : path) {
            if (msg == null) return null;
            f = Proto.field(Proto.parse(msg), n);
            if (f == null) return null;
            msg = f.data;
        }
        return f;
    }

    private static String text(Proto.Field f) {
        return f == null || f.data == null ? "?" : new String(f.data, StandardCharsets.UTF_8);
    }

    private static BigInteger modulus(PublicKey key) {
        return ((RSAPublicKey) key).getModulus();
    }

    private static void send(OutputStream out, byte[] message) throws IOException {
        out.write(Proto.frame(message));
        out.flush();
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int len = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b < 0) return null;
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        byte[] msg = new byte[len];
        in.readFully(msg);
        return msg;
    }
}
