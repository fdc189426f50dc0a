/*
 * Checks Store and RemoteStore against Robolectric's application context, which starts each test
 * with empty storage.
 */
package com.zenberel.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void clearingTheCodeKeepsTheMicSetting() {
        Context c = RuntimeEnvironment.getApplication();
        assertFalse(Store.taught(c));
        Store.setMicEnabled(c, false);
        // A null profile is saved as PROFILE_A, and clear() resets the address while leaving the
        // mic setting at false.
        Store.save(c, 0x10, null);
        assertTrue(Store.taught(c));
        assertEquals(CodeSets.PROFILE_A, Store.profile(c));
        Store.clear(c);
        assertEquals(Store.NONE, Store.address(c));
        assertFalse(Store.micEnabled(c));
    }

    @Test
    public void deletingTheCurrentRemoteMakesTheFirstCurrent() {
        Context c = RuntimeEnvironment.getApplication();
        RemoteStore.add(c, "a");
        Remotes.Remote b = RemoteStore.add(c, "b");
        assertTrue(RemoteStore.delete(c, b.id));
        assertEquals("1", RemoteStore.currentId(c));
        // An id that names no remote is not honored: current() still gives remote 1, and deleting
        // that id reports false.
        RemoteStore.setCurrent(c, "gone");
        assertEquals("1", RemoteStore.current(c).id);
        assertFalse(RemoteStore.delete(c, "gone"));
    }
}
