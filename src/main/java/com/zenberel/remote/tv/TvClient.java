package com.zenberel.remote.tv;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Android TV client for the "remote" protocol:
 *
 *   1. TLS to host:apiPort, presenting our certificate
 *   2. send configure
 *   3. answer the TV's configure, set_active and ping messages
 *   4. read until the TV sends `start`
 *
 * After that keys, text and app launches can be sent.
 */
public final class TvClient {

    public static final int API_PORT  = 6466;
    public static final int PAIR_PORT = 6467;

    public interface Listener {
        /** TV accepted the connection and told us to start. */
        void onReady();
        /** Connection ended or failed. */
        void onClosed();
        /** Something went wrong the user should hear about. */
        void onFailed(String reason);
    }

    private static final int TIMEOUT_MS = 8000;

    private final String host;
    private final int apiPort;
    private final int pairPort;
    private final SelfSigned.Identity identity;
    // the certificate of each paired TV, by host, as a SHA-256 fingerprint
    private final File pins;

    private SSLSocket socket;
    private OutputStream out;
    private volatile boolean ready;
    private volatile boolean running;
    private Listener listener;
    // counters the TV gives us for IME; needed to keep typing working
    private int imeCounter;
    private int fieldCounter;

    public TvClient(String host, SelfSigned.Identity identity, File pins) {
        this(host, identity, pins, API_PORT, PAIR_PORT);
    }

    public TvClient(String host, SelfSigned.Identity identity, File pins, int apiPort, int pairPort) {
        this.host = host;
        this.identity = identity;
        this.pins = pins;
        this.apiPort = apiPort;
        this.pairPort = pairPort;
    }

    public boolean isReady() { return ready; }

    /**
     * Run the pairing handshake. Blocks; call off the main thread.
     * Throws with a readable message on failure.
     */
    public void pair(final String code) throws Exception {
        SSLSocket s = open(pairPort);
        try {
            OutputStream o = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());

            write(o, Polo.pairingRequest("Zenberel Remote"));

            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (System.currentTimeMillis() < deadline) {
                byte[] msg = read(in);
                if (msg == null) throw new IOException("closed");

                int status = Polo.status(msg);
                if (status != Polo.STATUS_OK) {
                    throw new IOException("status " + status);
                }

                if (Polo.has(msg, Polo.FIELD_PAIRING_REQUEST_ACK)) {
                    write(o, Polo.options());
                } else if (Polo.has(msg, Polo.FIELD_OPTIONS)) {
                    write(o, Polo.configuration());
                } else if (Polo.has(msg, Polo.FIELD_CONFIGURATION_ACK)) {
                    // compute the proof from the cert the TV showed
                    X509Certificate peer =
                            (X509Certificate) s.getSession().getPeerCertificates()[0];
                    byte[] hash = SelfSigned.pairingHash(
                            identity.cert.getPublicKey(),
                            peer.getPublicKey(),
                            code);
                    write(o, Polo.secret(hash));
                } else if (Polo.has(msg, Polo.FIELD_SECRET_ACK)) {
                    pin(fingerprint((X509Certificate) s.getSession().getPeerCertificates()[0]));
                    return;
                }
            }
            throw new IOException("pairing timeout");
        } finally {
            closeQuietly(s);
        }
    }

    /**
     * Open the remote session. {@code listener} fires when the TV is
     * ready, so the caller never has to poll.
     */
    public void connect(Listener listener) throws Exception {
        this.listener = listener;
        SSLSocket s = open(apiPort);
        this.socket = s;
        this.out = s.getOutputStream();
        running = true;

        // First message: tell the TV who we are and what we can do.
        write(out, TvMessage.configure());

        Thread reader = new Thread(() -> readLoop(s, listener), "tv-reader");
        reader.setDaemon(true);
        reader.start();

        // Give it a moment to send start before we hand back.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!ready && running && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        if (!ready) {
            close();
            throw new IOException("no start from the TV");
        }
    }

    private void readLoop(SSLSocket s, Listener l) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (running) {
                byte[] msg = read(in);
                if (msg == null) break;

                if (TvMessage.has(msg, TvMessage.FIELD_CONFIGURE)) {
                    write(out, TvMessage.configure());

                } else if (TvMessage.has(msg, TvMessage.FIELD_SET_ACTIVE)) {
                    write(out, TvMessage.setActive());

                } else if (TvMessage.has(msg, TvMessage.FIELD_PING_REQUEST)) {
                    write(out, TvMessage.pingResponse(TvMessage.pingValue(msg)));

                } else if (TvMessage.has(msg, TvMessage.FIELD_IME_KEY_INJECT)) {
                    int[] c = TvMessage.imeCounters(msg);
                    if (c != null) { imeCounter = c[0]; fieldCounter = c[1]; }

                } else if (TvMessage.has(msg, TvMessage.FIELD_START)) {
                    ready = true;
                    if (l != null) l.onReady();
                }
            }
        } catch (Exception e) {
            // connection lost; state is reset below
        } finally {
            ready = false;
            running = false;
            if (l != null) l.onClosed();
        }
    }

    /** Send one of the named buttons the UI offers. */
    public void sendKey(String name) throws IOException {
        sendKeyCode(TvMessage.keyCodeFor(name));
    }

    /** Send a raw Android keycode. */
    public void sendKeyCode(int keycode) throws IOException {
        if (!ready) throw new IOException("not connected");
        write(out, TvMessage.key(keycode));
    }

    /** Type a string into whatever field is currently focused on TV. */
    public void sendText(String text) throws IOException {
        if (!ready) throw new IOException("not connected");
        write(out, TvMessage.text(text, imeCounter, fieldCounter));
    }

    /** Launch an app on the TV by its app link. */
    public void launchApp(String appLink) throws IOException {
        if (!ready) throw new IOException("not connected");
        write(out, TvMessage.launchApp(appLink));
    }

    public void close() {
        running = false;
        ready = false;
        closeQuietly(socket);
        socket = null;
    }

    // ---- internals ----

    private SSLSocket open(int port) throws Exception {
        // The TV uses a self-signed cert, so we skip CA verification: pairing
        // (which the code on the TV's screen proves) pins the TV's cert, and the
        // remote port must show that one. We still present ours so the TV knows who we are.
        SSLContext ctx = SSLContext.getInstance("TLS");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("client", identity.key, new char[0],
                new Certificate[]{identity.cert});

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);

        ctx.init(kmf.getKeyManagers(), new TrustManager[]{port == pairPort ? trustAll() : pinned()}, new SecureRandom());

        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket();
        s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        s.setSoTimeout(TIMEOUT_MS);
        s.startHandshake();
        return s;
    }

    private static X509TrustManager trustAll() {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
    }

    /** Trusts only the pinned cert; a TV paired before pins were kept gets the first one it shows pinned. */
    private X509TrustManager pinned() {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                String seen = fingerprint(c[0]);
                try {
                    String pin = pins().getProperty(host);
                    if (pin == null) pin(seen);
                    else if (!pin.equals(seen)) throw new CertificateException("not the paired TV");
                } catch (IOException e) {
                    throw new CertificateException(e);
                }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
    }

    private Properties pins() throws IOException {
        Properties p = new Properties();
        if (pins.exists()) {
            try (InputStream in = new FileInputStream(pins)) { p.load(in); }
        }
        return p;
    }

    private void pin(String fingerprint) throws IOException {
        Properties p = pins();
        p.setProperty(host, fingerprint);
        try (OutputStream o = new FileOutputStream(pins)) { p.store(o, null); }
    }

    private static String fingerprint(X509Certificate cert) throws CertificateException {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    private static void write(OutputStream o, byte[] message) throws IOException {
        o.write(Proto.frame(message));
        o.flush();
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int len = readVarint(in);
        if (len < 0) return null;
        byte[] buf = new byte[len];
        in.readFully(buf);
        return buf;
    }

    private static int readVarint(DataInputStream in) throws IOException {
        int value = 0;
        int shift = 0;
        while (shift < 32) {
            int b = in.read();
            if (b < 0) return -1;
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
            shift += 7;
        }
        return -1;
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (Exception e) { }
    }

    /**
     * Turn a raw connect/handshake error into something the user can
     * act on, instead of "SocketTimeoutException: failed to connect".
     */
    public static String describeFailure(Exception e) {
        String name = e.getClass().getSimpleName();
        if (e instanceof SocketTimeoutException) {
            return "\u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0645\u0634 \u0628\u064a\u0631\u062f. \u0627\u062a\u0623\u0643\u062f \u0625\u0646\u0647 \u0639\u0644\u0649 \u0646\u0641\u0633 \u0627\u0644\u0634\u0628\u0643\u0629 \u0648\u0645\u0634 \u0641\u064a \u0648\u0636\u0639 \u0627\u0644\u0633\u0643\u0648\u0646.";
        }
        if (e instanceof ConnectException) {
            return "\u0645\u0634 \u0644\u0627\u0642\u064a \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0639\u0644\u0649 \u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u062f\u0647. \u0631\u0627\u062c\u0639 \u0639\u0646\u0648\u0627\u0646 IP \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646.";
        }
        if (e instanceof UnknownHostException) {
            return "\u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u0645\u0634 \u0645\u0641\u0647\u0648\u0645.";
        }
        if (e instanceof SSLException) {
            return "\u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0631\u0641\u0636 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u2014 \u063a\u0627\u0644\u0628\u064b\u0627 \u0645\u062d\u062a\u0627\u062c \u0627\u0642\u062a\u0631\u0627\u0646 \u062c\u062f\u064a\u062f \u0628\u0627\u0644\u0643\u0648\u062f \u0627\u0644\u0644\u064a \u0639\u0644\u0649 \u0634\u0627\u0634\u062a\u0647.";
        }
        String msg = e.getMessage();
        return "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644: " + name + (msg == null ? "" : ": " + msg);
    }

    /** Outcome of a TCP probe against a single port. */
    public static final int PORT_OPEN    = 0;
    public static final int PORT_REFUSED = 1;
    public static final int PORT_NO_REPLY = 2;
    public static final int PORT_DENIED  = 3;

    /**
     * TCP connect to {@code host:port}. Returns the failure mode so the
     * UI can say something useful.
     */
    public static int probe(String host, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 4000);
            return PORT_OPEN;
        } catch (SocketTimeoutException e) {
            return PORT_NO_REPLY;
        } catch (ConnectException e) {
            return PORT_REFUSED;
        } catch (SecurityException e) {
            return PORT_DENIED;
        } catch (Exception e) {
            // Permission or policy blocks can arrive as plain exceptions;
            // recognise them by message and report them as denied.
            String m = e.getMessage() == null ? ""
                    : e.getMessage().toLowerCase(Locale.US);
            if (m.contains("eperm") || m.contains("denied")
                    || m.contains("enetunreach")) {
                return PORT_DENIED;
            }
            return PORT_NO_REPLY;
        }
    }

    public static String describePort(int port, int code) {
        switch (code) {
            case PORT_OPEN:    return "\u0627\u0644\u0628\u0648\u0631\u062a " + port;
            case PORT_REFUSED: return "\u0627\u0644\u0628\u0648\u0631\u062a " + port + ": \u0645\u0631\u0641\u0648\u0636 (\u0645\u0641\u064a\u0634 \u062e\u062f\u0645\u0629 \u0628\u062a\u0633\u0645\u0639 \u0639\u0644\u064a\u0647)";
            case PORT_DENIED:  return "\u0627\u0644\u0628\u0648\u0631\u062a " + port + ": \u0645\u0645\u0646\u0648\u0639 (\u0625\u0630\u0646 \u0627\u0644\u0634\u0628\u0643\u0629 \u0627\u0644\u0645\u062d\u0644\u064a\u0629)";
            default:           return "\u0627\u0644\u0628\u0648\u0631\u062a " + port + ": \u0645\u0634 \u0628\u064a\u0631\u062f";
        }
    }

    /** This device's IPv4 addresses, non-loopback. */
    public static List<String> localAddresses() {
        List<String> out = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress a : ni.getInterfaceAddresses()) {
                    if (a.getAddress() instanceof Inet4Address) {
                        out.add(a.getAddress().getHostAddress());
                    }
                }
            }
        } catch (Exception e) { }
        return out;
    }
}
