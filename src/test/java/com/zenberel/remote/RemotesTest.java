/*
 * Checks Remotes' list rules in plain JUnit: the text form round trip, tolerance of damaged lines,
 * and how default names, ids and cleaned names are chosen.
 */
package com.zenberel.remote;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The list rules under RemoteStore. */
public class RemotesTest {

    @Test
    public void theListSurvivesItsTextForm() {
        List<Remotes.Remote> list = new ArrayList<>();
        Remotes.add(list, "غرفة\nالنوم");
        Remotes.Remote taught = Remotes.add(list, null);
        taught.address = 0x20;
        taught.profile = CodeSets.PROFILE_C;
        // The newline in the first name comes back as a space, and the remote added with a null
        // name gets the default ريموت 2.
        List<Remotes.Remote> back = Remotes.parse(Remotes.serialize(list));
        assertEquals(2, back.size());
        assertEquals("غرفة النوم", back.get(0).name);
        assertEquals(Store.NONE, back.get(0).address);
        assertEquals("ريموت 2", back.get(1).name);
        assertEquals(0x20, back.get(1).address);
        assertEquals(CodeSets.PROFILE_C, back.get(1).profile);
    }

    @Test
    public void damagedLinesAreSkippedOrDefaulted() {
        List<Remotes.Remote> back = Remotes.parse("1\u001Fa\u001Fxx\u001F\nshort\n\u001Fb\u001F3\u001Fب\n");
        assertEquals(1, back.size());
        assertEquals(Store.NONE, back.get(0).address);
        assertEquals(CodeSets.PROFILE_A, back.get(0).profile);
    }

    @Test
    public void namesAndIdsAreNeverReused() {
        List<Remotes.Remote> list = new ArrayList<>();
        list.add(new Remotes.Remote("1", "ريموت 1", 0, CodeSets.PROFILE_A));
        list.add(new Remotes.Remote("3", "ريموت 3", 0, CodeSets.PROFILE_A));
        list.add(new Remotes.Remote("x", "tv", 0, CodeSets.PROFILE_A));
        // Numbering goes past the highest used number, 3, not into the gap at 2, and ignores the
        // non-numeric id and name; the cleaned name is cut to 40 characters.
        assertEquals("ريموت 4", Remotes.defaultName(list));
        assertEquals("4", Remotes.nextId(list));
        assertEquals(40, Remotes.cleanName(" " + "a".repeat(60), list, null).length());
    }
}
