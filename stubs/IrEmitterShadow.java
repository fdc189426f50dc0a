/*
 * A stand-in for the phone's IR emitter under Robolectric, which has no consumer-IR service: a
 * shadow of ConsumerIrManager that keeps what it was asked to transmit instead of sending light.
 * hasEmitter can be set to false to play a phone without an emitter.
 */
package com.zenberel.remote.stubs;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConsumerIrManager.class)
public class IrEmitterShadow {

    public static boolean hasEmitter = true;
    public static int carrier;
    public static int[] pattern;

    /** Forgets what was sent and puts the emitter back. */
    public static void reset() {
        hasEmitter = true;
        carrier = 0;
        pattern = null;
    }

    @Implementation
    protected void __constructor__(Context context) { }

    @Implementation
    protected boolean hasIrEmitter() {
        return hasEmitter;
    }

    @Implementation
    protected void transmit(int carrierFrequency, int[] sent) {
        carrier = carrierFrequency;
        pattern = sent.clone();
        System.out.println("IR " + carrierFrequency + " Hz: " + sent.length + " timings");
    }
}
