/*
 * Launches the activity through ScreenTest, then checks the window title and that the remote title
 * starts with the first remote's default name. It can also dump the view tree for inspection.
 */
package com.zenberel.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app from its launcher intent. With {@code -Dshow} it prints the screen, a line a
 * view: its tag, and its text or hint.
 */
public class LaunchTest extends ScreenTest {

    @Test
    public void theLauncherOpensTheRemoteScreen() {
        launch();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertTrue(this.<TextView>view("remote_title").getText().toString().startsWith("ريموت 1"));
        if (System.getProperty("show") != null) print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first and prints only visible leaves. Fields show their hint in
     * brackets, text views their text, and other views, such as image buttons, their content
     * description.
     */
    private static void print(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        } else if (v.getVisibility() == View.VISIBLE) {
            String shown = v instanceof EditText ? "[" + ((EditText) v).getHint() + "]"
                    : v instanceof TextView ? ((TextView) v).getText().toString()
                    : String.valueOf(v.getContentDescription());
            System.out.println((v.getTag() == null ? "" : v.getTag() + ": ") + shown);
        }
    }
}
