/*
 * Abstracts IR transmission so callers can check availability, show a reason, and send either raw
 * patterns or button-level NEC frames.
 */
package com.zenberel.remote;

/**
 * Sends an IR pattern. Implemented by {@link ConsumerIrSender} on a real phone, or by a test double.
 */
public interface IrSender {

    /** True if this phone has an IR emitter. */
    boolean available();

    /** A reason to show when {@link #available()} is false. */
    String unavailableReason();

    /** Transmit a pattern at the NEC carrier. Must never throw — a failed send is just missed. */
    void send(int[] pattern);

    /** Convenience: build the NEC frame and transmit it. */
    default void sendButton(int address, String profile, String button) {
        // Always builds a classic frame, with the address complement as the second byte, around
        // the command that CodeSets resolves.
        send(Nec.frame(address, CodeSets.command(profile, button)));
    }
}
