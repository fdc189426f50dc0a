/*
 * Maps a profile and a logical button name to an NEC command byte, and supplies the address search
 * order and Arabic labels used while teaching a remote. map builds a fresh table on each call. The
 * table holds eleven codes shared by all profiles plus seven menu and navigation codes that depend
 * on the profile, and any unrecognised profile gets the profile A set. command reads that table,
 * then tries digit parsing, then falls back to the power code, so it always yields a byte.
 * candidateAddresses and candidateLabel work together on the teach screen, and describe formats a
 * stored address for display.
 */
package com.zenberel.remote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the device's 8-bit IR address plus a logical button name into the 8-bit command byte.
 *
 * <p>Navigation codes differ per profile, so every button is taken from the chosen profile's table.
 * Digits are sent by raw command byte ({@code digitN} → {@code N}).
 */
public final class CodeSets {

    /** Arabic letters naming the three profiles. */
    public static final String PROFILE_A = "أ";
    public static final String PROFILE_B = "ب";
    public static final String PROFILE_C = "ج";

    public static final String[] PROFILES = {PROFILE_A, PROFILE_B, PROFILE_C};

    // Logical button names.
    public static final String POWER = "power";
    public static final String MUTE = "mute";
    public static final String VOL_UP = "vol_up";
    public static final String VOL_DOWN = "vol_down";
    public static final String CH_UP = "ch_up";
    public static final String CH_DOWN = "ch_down";
    public static final String UP = "up";
    public static final String DOWN = "down";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String OK = "ok";
    public static final String BACK = "back";
    public static final String MENU = "menu";
    public static final String RED = "red";
    public static final String GREEN = "green";
    public static final String YELLOW = "yellow";
    public static final String BLUE = "blue";
    public static final String SOURCE = "source";

    private CodeSets() {}

    /**
     * The NEC command byte for a button, or the power code if that button is not in the chosen
     * profile's table and is not a parsable digit. Never throws.
     */
    public static int command(String profile, String button) {
        // The table is rebuilt per call, so an unknown or null profile quietly uses the profile A
        // navigation codes.
        Map<String, Integer> map = map(profile);
        Integer code = map.get(button);
        if (code != null) return code;
        // Digit buttons are in no table. The text after the five-letter prefix is parsed as
        // decimal and masked to a byte, so digit7 gives 7 and digit300 gives 44. A non-numeric
        // suffix such as digitx throws, is caught, and drops to the power code.
        if (button != null && button.startsWith("digit")) {
            try {
                return Integer.parseInt(button.substring(5)) & 0xFF;
            } catch (RuntimeException ignored) {
                // fall through
            }
        }
        // Null buttons and unknown names land here. POWER is put into every table, so this
        // unboxing sees a value and returns 0x08.
        return map.get(POWER);
    }

    /** The button-name → command-byte table for a profile. */
    public static Map<String, Integer> map(String profile) {
        // A LinkedHashMap keeps insertion order, so iterating the table lists the shared codes
        // first and then the navigation ones.
        Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        // Codes shared by every profile.
        m.put(POWER, 0x08);
        m.put(MUTE, 0x09);
        m.put(VOL_UP, 0x10);
        m.put(VOL_DOWN, 0x11);
        m.put(CH_UP, 0x20);
        m.put(CH_DOWN, 0x21);
        m.put(SOURCE, 0x38);
        m.put(RED, 0x30);
        m.put(GREEN, 0x31);
        m.put(YELLOW, 0x32);
        m.put(BLUE, 0x33);
        // Profile-specific navigation buttons.
        if (PROFILE_B.equals(profile)) {
            m.put(MENU, 0x12);
            m.put(BACK, 0x14);
            m.put(OK, 0x15);
            m.put(UP, 0x16);
            m.put(DOWN, 0x17);
            m.put(LEFT, 0x18);
            m.put(RIGHT, 0x19);
        } else if (PROFILE_C.equals(profile)) {
            m.put(MENU, 0x0D);
            m.put(BACK, 0x0E);
            m.put(OK, 0x0F);
            m.put(UP, 0x40);
            m.put(DOWN, 0x41);
            m.put(LEFT, 0x42);
            m.put(RIGHT, 0x43);
        } else { // profile A
            m.put(MENU, 0x1A);
            m.put(BACK, 0x0A);
            m.put(OK, 0x1C);
            m.put(UP, 0x1D);
            m.put(DOWN, 0x1E);
            m.put(LEFT, 0x1F);
            m.put(RIGHT, 0x1B);
        }
        return m;
    }

    /**
     * The order in which the device addresses are tried while teaching: a fixed set of preferred
     * addresses first, then the rest of the byte space. Duplicates removed.
     */
    public static List<Integer> candidateAddresses() {
        // Preferred addresses first; the rest of the byte space follows.
        int[] preferred = {0x00, 0x01, 0x02, 0x04, 0x08, 0x0C, 0x10, 0x18, 0x20, 0x40, 0x80, 0xFF};
        // Capacity 256 fits the whole byte space: the 12 preferred entries plus the 244 values not
        // among them.
        List<Integer> out = new ArrayList<Integer>(256);
        for (int a : preferred) out.add(a);
        // contains skips the preferred addresses already added, so every value from 0x00 to 0xFF
        // appears exactly once. For example, 0x03 is the first value to follow the preferred
        // block, at index 12.
        for (int a = 0; a <= 0xFF; a++) if (!out.contains(a)) out.add(a);
        return out;
    }

    /**
     * The progress label for the teach screen: which address (1-based) of how many is being tried,
     * and that address in hex.
     *
     * @param index zero-based position of the address being tried in {@link #candidateAddresses()}
     * @param total the size of that list
     * @param address the 8-bit address being tried
     */
    public static String candidateLabel(int index, int total, int address) {
        // Example: index 0, total 256 and address 8 read as code 1 of 256, followed by NEC 0x08.
        return "الكود " + (index + 1) + " من " + total + " · NEC " + Nec.hex(address);
    }

    /** A short Arabic line describing the stored code. */
    public static String describe(int address, String profile) {
        // Any negative address, including Store.NONE, is reported as not yet taught, and the
        // profile is then ignored.
        if (address < 0) return "لم يتم تعليم الريموت بعد";
        return "NEC " + Nec.hex(address) + " · المجموعة " + profile;
    }
}
