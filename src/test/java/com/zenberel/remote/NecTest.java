/*
 * Checks in plain JUnit how Nec builds, validates and times IR patterns and writes byte hex, and
 * how CodeSets picks commands and orders its candidate addresses.
 */
package com.zenberel.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The NEC frame and the command tables behind every IR send. */
public class NecTest {

    @Test
    public void aClassicFrameIsValidAndCarriesItsBytesLsbFirst() {
        // Entries come as two lead values, then a mark and a space per bit, lowest bit first; 0x04
        // and 0x16 hold only 4 ones between them, so the other 12 of the 16 come from their
        // complement bytes.
        int[] p = Nec.frame(0x04, 0x16);
        assertTrue(Nec.isValid(p));
        assertEquals(16, Nec.ones(p));
        assertEquals(107980, Nec.durationMicros(p));
        // Address 0x04: only its third bit is a one.
        assertEquals(Nec.ONE_SPACE, p[2 + 2 * 2 + 1]);
        assertEquals(Nec.ZERO_SPACE, p[2 + 1]);
        // Extended mode sends the high address byte instead of the complement.
        int[] e = Nec.frame(0x104, 0x16, true);
        // 0x104 is low byte 0x04 and high byte 0x01; past the first byte's 16 entries, bit 2 of
        // 0x01 is a zero and bit 0 is a one.
        assertEquals(Nec.ZERO_SPACE, e[2 + 16 + 2 * 2 + 1]);
        assertEquals(Nec.ONE_SPACE, e[2 + 16 + 1]);
    }

    @Test
    public void brokenPatternsAreNotValid() {
        int[] p = Nec.frame(1, 2);
        // Index 7 is the space of address bit 2, so one wrong duration spoils the whole frame.
        p[7] = 999;
        assertFalse(Nec.isValid(p));
        assertFalse(Nec.isValid(new int[5]));
        assertFalse(Nec.isValid(null));
    }

    @Test
    public void hexIsWrittenAndReadAsOneByte() {
        // Only the low byte is printed; parsing trims and takes either prefix case, and every bad
        // text, null included, throws IllegalArgumentException.
        assertEquals("0xFF", Nec.hex(-1));
        assertEquals(7, Nec.parseHex(" 0X07 "));
        assertEquals(0x1F, Nec.parseHex("1f"));
        for (String bad : new String[]{"0x", "", "100", "zz", null}) {
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> Nec.parseHex(bad));
        }
    }

    @Test
    public void commandsComeFromTheProfileThenDigitsThenPower() {
        assertEquals(0x16, CodeSets.command(CodeSets.PROFILE_B, CodeSets.UP));
        assertEquals(0x40, CodeSets.command(CodeSets.PROFILE_C, CodeSets.UP));
        assertEquals(0x1D, CodeSets.command("?", CodeSets.UP));
        assertEquals(0x10, CodeSets.command(CodeSets.PROFILE_C, CodeSets.VOL_UP));
        // digitN gives N, and an unknown key or null gives 0x08.
        assertEquals(7, CodeSets.command(CodeSets.PROFILE_A, "digit7"));
        assertEquals(0x08, CodeSets.command(CodeSets.PROFILE_A, "digitx"));
        assertEquals(0x08, CodeSets.command(CodeSets.PROFILE_A, null));
    }

    @Test
    public void everyAddressIsACandidateOnceWithThePreferredFirst() {
        java.util.List<Integer> c = CodeSets.candidateAddresses();
        // 256 entries with 256 distinct values, so no address repeats.
        assertEquals(256, c.size());
        assertEquals(256, new java.util.HashSet<>(c).size());
        assertEquals(Integer.valueOf(0xFF), c.get(11));
        assertEquals(Integer.valueOf(0x03), c.get(12));
        assertEquals("لم يتم تعليم الريموت بعد", CodeSets.describe(Store.NONE, CodeSets.PROFILE_A));
    }
}
