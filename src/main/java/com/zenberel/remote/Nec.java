/*
 * Encodes an address and a command into the 68-entry microsecond timing array a consumer IR
 * transmitter takes, and offers checks and hex helpers around it. frame writes the header, then
 * hands each of the four bytes to bits, which appends one mark and one space per bit. It closes
 * the array with a trailing mark and the gap. isValid, ones and durationMicros read that fixed
 * layout back, and hex and parseHex convert single bytes to and from text for display and input.
 */
package com.zenberel.remote;

import java.util.Locale;

/**
 * Builds and validates standard NEC infra-red frames as raw ON/OFF microsecond patterns — the exact
 * shape {@code ConsumerIrManager.transmit(carrier, pattern)} expects.
 *
 * <p>The frame layout: a 9 ms header mark, a 4.5 ms header space, 32 data bits (address byte,
 * ~address, command byte, ~command — each bit a 560 µs mark followed by a 560 µs space for a 0 or a
 * 1690 µs space for a 1), a closing 560 µs mark, and a 40 ms inter-frame gap, all modulated at
 * 38 kHz. Bits are sent LSB first. {@link #isValid(int[])} makes the invariants explicit.
 */
public final class Nec {

    /** Standard NEC carrier (Hz). */
    public static final int CARRIER_HZ = 38000;

    public static final int HEADER_MARK = 9000;   // µs
    public static final int HEADER_SPACE = 4500;  // µs
    public static final int BIT_MARK = 560;       // µs
    public static final int ZERO_SPACE = 560;     // µs
    public static final int ONE_SPACE = 1690;     // µs
    public static final int GAP = 40000;          // µs, between frames

    /** 2 header values + 32 bits × 2 + 1 trailing mark + 1 gap = 68 entries. */
    public static final int PATTERN_LENGTH = 2 + 32 * 2 + 1 + 1;

    private Nec() {}

    /**
     * Builds the NEC frame for a single 8-bit device address and 8-bit command byte, using the
     * classic {@code ~address, ~command} protection bytes.
     */
    public static int[] frame(int address, int command) {
        return frame(address, command, false);
    }

    /**
     * @param address device address; the low byte is sent first. In extended mode bits 8-15 are
     *     sent as the second byte.
     * @param command 8-bit command byte (0-255)
     * @param extended if true the second address byte is {@code address >> 8} (extended NEC);
     *     otherwise it is the bitwise complement of the first byte used by classic NEC.
     */
    public static int[] frame(int address, int command, boolean extended) {
        // Inputs are masked to bytes, so out-of-range values wrap. For example, address 0x104 in
        // classic mode sends 0x04 then 0xFB, while in extended mode it sends 0x04 then 0x01.
        int a0 = address & 0xFF;
        int c0 = command & 0xFF;
        int a1 = extended ? ((address >> 8) & 0xFF) : (~a0) & 0xFF;
        int c1 = (~c0) & 0xFF;

        int[] p = new int[PATTERN_LENGTH];
        int i = 0;
        p[i++] = HEADER_MARK;
        p[i++] = HEADER_SPACE;
        // LSB first for each byte, each bit = mark + (zero|one) space.
        i = bits(p, i, a0);
        i = bits(p, i, a1);
        i = bits(p, i, c0);
        i = bits(p, i, c1);
        p[i++] = BIT_MARK;
        p[i++] = GAP;
        return p;
    }

    private static int bits(int[] p, int i, int byteValue) {
        for (int b = 0; b < 8; b++) {
            // Example: byte 0x04 has only bit 2 set, so its third pair gets the 1690 µs space and
            // the other seven pairs get 560 µs.
            boolean one = ((byteValue >> b) & 1) == 1;
            p[i++] = BIT_MARK;
            p[i++] = one ? ONE_SPACE : ZERO_SPACE;
        }
        return i;
    }

    /** Total duration of a pattern in microseconds (every entry summed, the gap included). */
    public static int durationMicros(int[] pattern) {
        // Every classic frame sums to 107980 µs: 13500 for the header, 32 marks of 560, 16 zero
        // spaces and 16 one spaces, a 560 trailing mark, and the 40000 gap.
        int total = 0;
        for (int v : pattern) total += v;
        return total;
    }

    /** Number of "1" bits that will be transmitted — used to sanity-check address/command bytes. */
    public static int ones(int[] pattern) {
        int ones = 0;
        // Bit pairs start after the 2 header entries; each pair is (mark, space).
        for (int i = 2; i < PATTERN_LENGTH - 2; i += 2) {
            if (pattern[i + 1] == ONE_SPACE) ones++;
        }
        return ones;
    }

    /** True if the pattern is a well-formed NEC frame this app would send. */
    public static boolean isValid(int[] pattern) {
        // Length is checked first so the fixed indices used below stay in bounds.
        if (pattern == null || pattern.length != PATTERN_LENGTH) return false;
        if (pattern[0] != HEADER_MARK || pattern[1] != HEADER_SPACE) return false;
        // All durations positive.
        for (int v : pattern) if (v <= 0) return false;
        // Every bit pair is a valid mark/(zero|one) pair.
        for (int i = 2; i < PATTERN_LENGTH - 2; i += 2) {
            if (pattern[i] != BIT_MARK) return false;
            int s = pattern[i + 1];
            if (s != ZERO_SPACE && s != ONE_SPACE) return false;
        }
        return pattern[PATTERN_LENGTH - 2] == BIT_MARK && pattern[PATTERN_LENGTH - 1] == GAP;
    }

    /** Renders an 8-bit value as hex, e.g. {@code 0x07}. */
    public static String hex(int b) {
        // Masking keeps negative or wide values to two digits, so -1 renders as 0xFF and 300 as
        // 0x2C.
        return String.format(Locale.US, "0x%02X", b & 0xFF);
    }

    /** Parses a hex byte (e.g. "0x07", "07", " 7 "). Throws if invalid. */
    public static int parseHex(String text) {
        if (text == null) throw new IllegalArgumentException("empty");
        // Lower-casing lets an upper-case 0X prefix be stripped as well.
        String s = text.trim().toLowerCase(Locale.US);
        if (s.startsWith("0x")) s = s.substring(2);
        // At most two digits may remain after the prefix. So 0x on its own, empty text and 100 are
        // rejected, while 7 and 07 both parse to 7.
        if (s.isEmpty() || s.length() > 2) throw new IllegalArgumentException("bad");
        int v;
        try {
            v = Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad");
        }
        return v & 0xFF;
    }
}
