/*
 * Base for Robolectric screen tests: each test resets the IR emitter shadow, starts MainActivity
 * from the package's launcher intent, drives views found by tag and waits for background results
 * by polling the status line; the activity is torn down after each test or before a relaunch.
 */
package com.zenberel.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenberel.remote.stubs.IrEmitterShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the app from its launcher intent, with the emitter stand-in, and works its screen by tags. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrEmitterShadow.class)
public abstract class ScreenTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetEmitter() {
        IrEmitterShadow.reset();
    }

    @After
    public void closeActivity() {
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity launch() {
        closeActivity();
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenberel.remote");
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be clicked at once.
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        return activity;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(String tag) {
        // A missing tag fails the test by name instead of surfacing later as a
        // NullPointerException.
        T v = (T) activity.getWindow().getDecorView().findViewWithTag(tag);
        if (v == null) fail("no view tagged " + tag);
        return v;
    }

    protected void click(String tag) {
        view(tag).performClick();
    }

    protected void type(String tag, String text) {
        this.<EditText>view(tag).setText(text);
    }

    protected String status() {
        return this.<TextView>view("status").getText().toString();
    }

    /** Runs the main thread until the status line shows {@code expected}, for work done in the background. */
    protected void awaitStatus(String expected) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s; idling the main looper runs the status updates
        // that background work posted, and the final assert reports the last status seen if it
        // never matched.
        for (int i = 0; i < 300 && !status().equals(expected); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, status());
    }
}
