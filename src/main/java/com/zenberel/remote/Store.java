/*
 * Keeps the single taught remote's address and profile, plus the microphone switch, in the remote
 * preferences file through static helpers. RemoteStore reads the address and profile from here
 * once, to migrate them into the list of remotes.
 */
package com.zenberel.remote;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the taught remote code lives on this phone — one NEC address plus the matching profile, and
 * the microphone preference, in the {@code remote} preferences file. "Not taught yet" is an address
 * of {@link #NONE}.
 */
public final class Store {

    private static final String FILE = "remote";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_MIC = "mic";

    /** Stored address meaning "no remote taught yet". */
    public static final int NONE = -1;

    private Store() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The taught NEC address, or {@link #NONE} if the remote has not been taught. */
    public static int address(Context c) {
        // A missing key returns NONE, so taught stays false until save has run.
        return prefs(c).getInt(KEY_ADDRESS, NONE);
    }

    /** The taught command profile (one of {@link CodeSets}), defaulting to profile A. */
    public static String profile(Context c) {
        return prefs(c).getString(KEY_PROFILE, CodeSets.PROFILE_A);
    }

    /** True once a code has been taught. */
    public static boolean taught(Context c) {
        return address(c) != NONE;
    }

    public static void save(Context c, int address, String profile) {
        // A null profile is written as profile A, so a saved entry reads back as profile A rather
        // than null.
        prefs(c).edit()
                .putInt(KEY_ADDRESS, address)
                .putString(KEY_PROFILE, profile == null ? CodeSets.PROFILE_A : profile)
                .apply();
    }

    /** The microphone is on by default. */
    public static boolean micEnabled(Context c) {
        return prefs(c).getBoolean(KEY_MIC, true);
    }

    public static void setMicEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean(KEY_MIC, on).apply();
    }

    /** Forget the taught remote. */
    public static void clear(Context c) {
        // Only the code keys are removed, so the microphone setting survives while address reads
        // back as NONE.
        prefs(c).edit().remove(KEY_ADDRESS).remove(KEY_PROFILE).apply();
    }
}
