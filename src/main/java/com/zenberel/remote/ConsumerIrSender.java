/*
 * Wraps the platform consumer IR service behind IrSender, reporting a missing emitter through
 * available and an Arabic explanation rather than through exceptions.
 */
package com.zenberel.remote;

import android.content.Context;
import android.hardware.ConsumerIrManager;

/**
 * Sends over the phone's built-in consumer-IR blaster via {@link ConsumerIrManager}. It never throws:
 * a phone without an emitter (or a transmit the platform rejects) just does not send, and the caller
 * is told via {@link #available()} so it can explain rather than fail silently.
 */
public final class ConsumerIrSender implements IrSender {

    private final ConsumerIrManager ir;

    public ConsumerIrSender(Context context) {
        // Stays null if the service lookup throws or returns null, and each later use checks for
        // that.
        ConsumerIrManager m = null;
        try {
            m = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
        } catch (RuntimeException ignored) {
            // Leave null — reported as "no emitter".
        }
        this.ir = m;
    }

    @Override
    public boolean available() {
        try {
            // Asked on every call rather than cached, and a runtime exception from the service
            // counts as no emitter.
            return ir != null && ir.hasIrEmitter();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public String unavailableReason() {
        // A null manager gets one message and a manager without an emitter gets the other; the
        // text is chosen without calling hasIrEmitter.
        if (ir == null) {
            return "الموبايل ده مش بيوصل لمسجل الأشعة تحت الحمراء، فمش هينفع يبعت إشارة للريموت. الريموت محتاج موبايل فيه مستشعر IR (زي Redmi Note 14).";
        }
        return "الموبايل فيه النظام بس مش لاقي مستشعر أشعة تحت حمراء (IR). مفيش إشارة هتخرج من التطبيق ده.";
    }

    @Override
    public void send(int[] pattern) {
        // Unavailable hardware and null or empty patterns are dropped before transmit, and
        // anything sent goes out at the NEC carrier frequency.
        if (!available() || pattern == null || pattern.length == 0) return;
        try {
            ir.transmit(Nec.CARRIER_HZ, pattern);
        } catch (RuntimeException ignored) {
            // A rejected transmit must never crash the remote — the button simply does nothing.
        }
    }
}
