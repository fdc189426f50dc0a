/*
 * Chooses the IrSender for the app: a statically installed test sender if one is present,
 * otherwise a new ConsumerIrSender.
 */
package com.zenberel.remote;

import android.content.Context;

/**
 * The one place the app asks for the IR sender. Production uses {@link ConsumerIrSender}; tests can
 * install a replacement via {@link #setForTest}.
 */
public final class Ir {

    private static IrSender testSender;

    private Ir() {}

    /** The sender to use right now — the test double if one was installed, otherwise the real one. */
    public static IrSender get(Context context) {
        // A new ConsumerIrSender is built on each call, and passing null to setForTest restores
        // this path.
        return testSender != null ? testSender : new ConsumerIrSender(context);
    }

    /** For tests only: install a replacement sender. */
    public static void setForTest(IrSender sender) {
        testSender = sender;
    }
}
