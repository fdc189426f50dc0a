/*
 * Runs the TV screen end to end: a FakeTv listens on localhost at the app's real ports, the app is
 * launched with localhost typed as host, and each test checks both the status line and the lines
 * the fake TV logs.
 */
package com.zenberel.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zenberel.remote.stubs.FakeTv;
import com.zenberel.remote.tv.SelfSigned;
import com.zenberel.remote.tv.TvClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;

import javax.net.ssl.SSLException;

/** The TV jobs, from the launcher activity against the fake TV on this machine. */
public class TvScreenTest extends ScreenTest {

    /**
     * The status texts say paired with the TV and press «Connect», connected to the TV, and sent.
     */
    private static final String PAIRED = "تم الاقتران بالتلفزيون. اضغط «اتصال».";
    private static final String READY = "متصل بالتلفزيون.";
    private static final String SENT = "اتبعت.";

    private FakeTv tv;

    @Before
    public void startTv() throws Exception {
        tv = new FakeTv("localhost", TvClient.API_PORT, TvClient.PAIR_PORT);
        launch();
        type("host", "localhost");
    }

    @After
    public void stopTv() throws Exception {
        tv.close();
    }

    private void pairAndConnect() throws Exception {
        type("code", tv.code());
        click("pair");
        awaitStatus(PAIRED);
        click("connect");
        awaitStatus(READY);
    }

    @Test
    public void pairingNeedsTheCodeTheTvShows() throws Exception {
        // An empty code is refused before any background work, so the status is read without
        // waiting.
        type("code", "");
        click("pair");
        assertEquals("اكتب الكود اللي ظاهر على شاشة التلفزيون.", status());
        String shown = tv.code();
        // Flipping the third character between 0 and 1 gives a code that surely differs from the
        // shown one.
        type("code", shown.substring(0, 2) + (shown.charAt(2) == '0' ? '1' : '0') + shown.substring(3));
        click("pair");
        awaitStatus(TvClient.describeFailure(new java.io.IOException("status 402")));
        assertNotNull(tv.await("wrong secret"));
        // The fake TV makes a new code after every secret it checks, so the code is read again;
        // lower case still pairs.
        type("code", tv.code().toLowerCase());
        click("pair");
        awaitStatus(PAIRED);
    }

    @Test
    public void anUnpairedPhoneIsRefused() throws Exception {
        click("connect");
        awaitStatus(TvClient.describeFailure(new SSLException("")));
        // A key press while not connected gives the status telling the user to press «Connect»
        // first.
        click("tv:ok");
        awaitStatus("مش متصل بالتلفزيون. اضغط «اتصال» الأول.");
    }

    @Test
    public void anotherTvOnThePairedAddressIsRefused() throws Exception {
        type("code", tv.code());
        click("pair");
        awaitStatus(PAIRED);
        tv.close();
        tv = new FakeTv("localhost", TvClient.API_PORT, TvClient.PAIR_PORT);
        // a host that takes the TV's place and lets this phone's certificate in
        SelfSigned.Identity phone = SelfSigned.load(new File(activity.getFilesDir(), "tv_identity.p12"), "");
        // Pairing the phone's own identity with the new TV, through a separate file, lets its
        // certificate in, so the refused connect can only come from the app's side, and no ping
        // answer reaches the new TV.
        new TvClient("localhost", phone, new File(activity.getFilesDir(), "other_pins")).pair(tv.code());
        click("connect");
        awaitStatus(TvClient.describeFailure(new SSLException("")));
        assertNull(tv.await("ping"));
    }

    @Test
    public void keysReachTheTv() throws Exception {
        pairAndConnect();
        click("tv:up");
        click("tv:digit5");
        click("tv:source");
        awaitStatus(SENT);
        // Android key codes 19, 12 and 178 are DPAD_UP, 5 and TV_INPUT; the ping line shows the
        // app echoed the value the fake TV sent.
        assertNotNull(tv.await("key 19 direction 3"));
        assertNotNull(tv.await("key 12 direction 3"));
        assertNotNull(tv.await("key 178 direction 3"));
        assertNotNull(tv.await("ping answered"));
    }

    @Test
    public void textIsTypedWithTheTvsCounters() throws Exception {
        pairAndConnect();
        type("text", "مرحبا");
        click("send_text");
        // The whole line is compared, so a stale counters suffix from FakeTv fails it.
        assertEquals("text مرحبا", tv.await("text"));
    }

    @Test
    public void anAppLinkIsLaunched() throws Exception {
        pairAndConnect();
        type("link", " https://www.youtube.com ");
        click("launch");
        // The spaces around the link are trimmed before it is sent.
        assertEquals("app link https://www.youtube.com", tv.await("app link"));
    }

    @Test
    public void theMicButtonSendsSearch() throws Exception {
        pairAndConnect();
        click("mic");
        // Key 84 is Android's KEYCODE_SEARCH.
        assertNotNull(tv.await("key 84 direction 3"));
    }

    @Test
    public void diagnosisShowsBothPortsAndLocalAddresses() throws Exception {
        // The fake TV is closed first, so both ports are described as refused.
        tv.close();
        type("host", "");
        click("diagnose");
        assertEquals("اكتب عنوان التلفزيون الأول.", status());
        type("host", "localhost");
        click("diagnose");
        awaitStatus(TvClient.describePort(TvClient.API_PORT, TvClient.PORT_REFUSED) + "\n"
                + TvClient.describePort(TvClient.PAIR_PORT, TvClient.PORT_REFUSED) + "\n"
                + "عناوين الموبايل: " + String.join("، ", TvClient.localAddresses()));
        assertNull(tv.await("key"));
    }
}
