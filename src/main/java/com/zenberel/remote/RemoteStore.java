/*
 * Persists the list of remotes and the current remote's id in the remotes preferences file,
 * leaving all parsing, naming and id logic to Remotes. Every public method reloads the list
 * through all, changes it, and writes the whole serialized block back with save, so no list is
 * cached between calls. all also performs the one-time migration from the single-remote Store.
 * currentId repairs a stored current id that no longer matches any remote.
 */
package com.zenberel.remote;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * The saved list of remotes on this phone, kept in the {@code remotes} preferences file.
 *
 * <p>Backwards-compatible on purpose: a single remote taught earlier carries its
 * {@code address}/{@code profile} in {@code Store}. The first time the list is read, if no list has
 * been saved yet, that remote is turned into list entry 1 — so a person who already had a working
 * remote keeps it, with no step to repeat.
 */
public final class RemoteStore {

    private static final String FILE = "remotes";
    private static final String KEY_LIST = "list";
    private static final String KEY_CURRENT = "current";

    private RemoteStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Every saved remote, in order. On first call with nothing saved, migrates the existing
     * single-remote {@code Store} so nothing already taught is lost.
     */
    public static List<Remotes.Remote> all(Context c) {
        String stored = prefs(c).getString(KEY_LIST, null);
        List<Remotes.Remote> list = Remotes.parse(stored);
        // Migration runs only when the key was never written. A saved empty string parses to an
        // empty list but is left as it is, and current then creates a fresh remote.
        if (list.isEmpty() && stored == null) {
            // The migrated remote copies Store's address even when it is NONE, so a phone that
            // never taught a code still gets an untaught remote 1.
            Remotes.Remote migrated = new Remotes.Remote(
                    "1", "ريموت 1", Store.address(c), Store.profile(c));
            list.add(migrated);
            save(c, list);
            // apply updates the in-memory preferences at once, so the reads that follow in this
            // process already see the new list and current id.
            prefs(c).edit().putString(KEY_CURRENT, migrated.id).apply();
        }
        return list;
    }

    public static void save(Context c, List<Remotes.Remote> list) {
        prefs(c).edit().putString(KEY_LIST, Remotes.serialize(list)).apply();
    }

    /** The id of the remote currently in use. */
    public static String currentId(Context c) {
        List<Remotes.Remote> list = all(c);
        String id = prefs(c).getString(KEY_CURRENT, null);
        // A stored id counts only if that remote still exists. Otherwise the first remote becomes
        // current and is persisted.
        if (id != null && Remotes.find(list, id) != null) return id;
        if (list.isEmpty()) return null;
        String fallback = list.get(0).id;
        prefs(c).edit().putString(KEY_CURRENT, fallback).apply();
        return fallback;
    }

    public static void setCurrent(Context c, String id) {
        prefs(c).edit().putString(KEY_CURRENT, id).apply();
    }

    /** The remote currently in use — created fresh (and made current) if the list is still empty. */
    public static Remotes.Remote current(Context c) {
        List<Remotes.Remote> list = all(c);
        if (list.isEmpty()) {
            // Reached when the saved text parses to no remotes, since a key that was never written
            // produces the migrated entry instead.
            Remotes.Remote fresh = Remotes.add(list, null);
            save(c, list);
            setCurrent(c, fresh.id);
            return fresh;
        }
        // currentId reloads the list from the same saved state, and the get(0) fallback covers a
        // null id.
        Remotes.Remote cur = Remotes.find(list, currentId(c));
        return cur != null ? cur : list.get(0);
    }

    /**
     * Adds a remote (named, or an automatic "ريموت N" when the name is blank) and makes it the
     * current one.
     */
    public static Remotes.Remote add(Context c, String name) {
        List<Remotes.Remote> list = all(c);
        Remotes.Remote fresh = Remotes.add(list, name);
        save(c, list);
        setCurrent(c, fresh.id);
        return fresh;
    }

    public static void rename(Context c, String id, String name) {
        List<Remotes.Remote> list = all(c);
        Remotes.Remote r = Remotes.find(list, id);
        if (r == null) return;
        // A blank name becomes the next automatic name, and this remote's own current name still
        // counts as taken while that name is worked out.
        r.name = Remotes.cleanName(name, list, id);
        save(c, list);
    }

    /**
     * Removes a remote. Refuses to remove the last one — the list can never become empty, which means
     * there is always a current target to fall back to.
     *
     * @return true if it was removed
     */
    public static boolean delete(Context c, String id) {
        List<Remotes.Remote> list = all(c);
        // Checked before removal, so at least one remote always stays saved.
        if (list.size() <= 1) return false;
        if (!Remotes.remove(list, id)) return false;
        save(c, list);
        // currentId replaces a current id that no longer exists with the first remaining remote
        // and persists it. So after the current remote is deleted, the first one becomes current.
        if (id.equals(currentId(c))) setCurrent(c, list.get(0).id);
        return true;
    }

    /** Stores a code taught for a specific remote (the per-item counterpart of {@code Store.save}). */
    public static void saveCode(Context c, String id, int address, String profile) {
        List<Remotes.Remote> list = all(c);
        Remotes.Remote r = Remotes.find(list, id);
        if (r == null) return;
        r.address = address;
        // A null profile is stored as profile A, the same default that Store.save uses.
        r.profile = profile == null ? CodeSets.PROFILE_A : profile;
        save(c, list);
    }
}
