/*
 * Drives the activity through view tags with ScreenTest's launch, click, type and status helpers.
 * It checks the IR frames caught by IrEmitterShadow, the remotes kept by RemoteStore, and the mic
 * setting in Store. Values saved before or between launches are part of what is checked, as in the
 * mic and single-remote tests.
 */
package com.zenberel.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.zenberel.remote.stubs.IrEmitterShadow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The IR jobs, the remotes list and the mic switch, from the launcher activity. */
public class MainActivityTest extends ScreenTest {

    /**
     * The 18 names of the IR pad as plain strings, each clicked through its "ir:" tag.
     */
    private static final String[] IR_BUTTONS = {
            "power", "mute", "vol_up", "vol_down", "ch_up", "ch_down", "up", "down", "left",
            "right", "ok", "back", "menu", "red", "green", "yellow", "blue", "source"};

    @Test
    public void everyIrButtonSendsItsFrameForTheCurrentRemote() {
        launch();
        // Saves a code first, so every frame is checked against address 0x04 and profile B rather
        // than the default remote.
        RemoteStore.saveCode(activity, RemoteStore.current(activity).id, 0x04, CodeSets.PROFILE_B);
        for (String button : IR_BUTTONS) {
            click("ir:" + button);
            assertEquals(Nec.CARRIER_HZ, IrEmitterShadow.carrier);
            assertArrayEquals(button, Nec.frame(0x04, CodeSets.command(CodeSets.PROFILE_B, button)),
                    IrEmitterShadow.pattern);
        }
    }

    @Test
    public void withoutAnEmitterTheReasonShowsAndNothingIsSent() {
        // Set before launch so that onCreate already shows the reason.
        IrEmitterShadow.hasEmitter = false;
        launch();
        String reason = Ir.get(activity).unavailableReason();
        assertEquals(reason, status());
        click("ir:power");
        // The teach test goes through the same send path, so it sends nothing either.
        click("teach_test");
        assertNull(IrEmitterShadow.pattern);
        assertEquals(reason, status());
    }

    @Test
    public void teachingStepsThroughCandidatesTestsAndSaves() {
        launch();
        TextView label = view("teach_label");
        // Two steps from index 0 land on candidate 2, which is expected to be address 0x02 out of
        // 256 candidates.
        click("teach_next");
        click("teach_next");
        assertTrue(label.getText().toString().startsWith(CodeSets.candidateLabel(2, 256, 0x02)));
        click("profile:" + CodeSets.PROFILE_C);
        click("teach_test");
        assertArrayEquals(Nec.frame(0x02, CodeSets.command(CodeSets.PROFILE_C, CodeSets.POWER)),
                IrEmitterShadow.pattern);
        click("teach_save");
        Remotes.Remote saved = RemoteStore.current(activity);
        assertEquals(0x02, saved.address);
        assertEquals(CodeSets.PROFILE_C, saved.profile);
        assertTrue(this.<TextView>view("remote_title").getText().toString().contains(saved.describe()));

        // A bad entry shows a message quoting it and leaves the saved address alone; a padded
        // valid entry is then saved.
        type("hex", "0x1G");
        click("teach_save");
        assertTrue(status().contains("0x1G"));
        assertEquals(0x02, RemoteStore.current(activity).address);
        type("hex", " 1f ");
        click("teach_save");
        assertEquals(0x1F, RemoteStore.current(activity).address);
        assertEquals("اتحفظ: " + CodeSets.describe(0x1F, CodeSets.PROFILE_C), status());
    }

    @Test
    public void remotesAreAddedRenamedSwitchedAndTheLastIsKept() {
        launch();
        // A blank name still adds a remote, and that new remote becomes current.
        type("name", "  ");
        click("add");
        assertEquals("ريموت 2", RemoteStore.current(activity).name);
        type("name", "الصالة");
        click("rename");
        assertEquals("الصالة", RemoteStore.current(activity).name);
        click("remote:1");
        assertEquals("1", RemoteStore.currentId(activity));
        assertTrue(this.<TextView>view("remote_title").getText().toString().startsWith("ريموت 1"));
        // Deleting the current remote leaves the other one current; the second delete is refused
        // because one remote must remain.
        click("delete");
        assertEquals("الصالة", RemoteStore.current(activity).name);
        click("delete");
        assertEquals(1, RemoteStore.all(activity).size());
        assertTrue(status().startsWith("مينفعش"));
    }

    @Test
    public void theOldSingleRemoteBecomesRemoteOne() {
        // Writes an address and profile through Store.save before launch, and expects them to
        // appear as the first remote.
        Store.save(RuntimeEnvironment.getApplication(), 0x08, CodeSets.PROFILE_B);
        launch();
        assertEquals("ريموت 1 · " + CodeSets.describe(0x08, CodeSets.PROFILE_B),
                this.<TextView>view("remote_title").getText().toString());
        click("ir:ok");
        assertArrayEquals(Nec.frame(0x08, 0x15), IrEmitterShadow.pattern);
    }

    @Test
    public void theMicSwitchIsKeptAndHidesTheMicButton() {
        launch();
        assertEquals(View.VISIBLE, view("mic").getVisibility());
        // Changing the switch in code fires its listener, which stores the value and hides the
        // button; the second launch reads the value back.
        this.<Switch>view("mic_switch").setChecked(false);
        assertFalse(Store.micEnabled(activity));
        assertEquals(View.GONE, view("mic").getVisibility());
        launch();
        assertFalse(this.<Switch>view("mic_switch").isChecked());
        assertEquals(View.GONE, view("mic").getVisibility());
    }
}
