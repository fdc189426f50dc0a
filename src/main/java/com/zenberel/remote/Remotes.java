/*
 * Holds the pure list logic behind RemoteStore: the Remote record, automatic naming, id
 * allocation, lookup and removal, and the text form used to persist the list. add combines nextId
 * and cleanName to append an untaught remote, while find and remove match by exact id. serialize
 * writes each remote as one line of four fields. parse reads that format back, applying defaults
 * for an unreadable address or an empty profile.
 */
package com.zenberel.remote;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved list of remotes on this phone, as pure static logic — no Android, so it is fast to unit
 * test.
 *
 * <p>Each remote holds its own IR address and profile, so one phone can drive several TVs that use
 * different codes. A remote with {@link Remote#address} {@code < 0} is listed but not yet taught.
 *
 * <p>Persisted as one block of text (unit-separator-separated fields, one remote per line) — see
 * {@code RemoteStore}.
 */
public final class Remotes {

    /**
     * Fields within a line are split by this control character, and remotes are split by the
     * newline.
     */
    private static final String FIELD = "\u001F";
    private static final String LINE = "\n";

    private Remotes() {}

    /** One saved remote. */
    public static final class Remote {
        public String id;
        public String name;
        /** The taught NEC address, or {@link Store#NONE} if not taught yet. */
        public int address;
        /** The taught profile (one of {@link CodeSets}), or {@link CodeSets#PROFILE_A} if not taught. */
        public String profile;

        /**
         * These defaults are what parse starts from before it fills in the fields: empty id and
         * name, an untaught address and profile A.
         */
        public Remote() {
            this.id = "";
            this.name = "";
            this.address = Store.NONE;
            this.profile = CodeSets.PROFILE_A;
        }

        public Remote(String id, String name, int address, String profile) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.profile = profile;
        }

        public boolean taught() {
            // Any negative address counts as untaught, not only Store.NONE.
            return address >= 0;
        }

        /** Short Arabic line for the list — taught status, or a note that it is not taught yet. */
        public String describe() {
            return taught() ? CodeSets.describe(address, profile) : "لم يتم تعليمه بعد";
        }
    }

    /** The next automatic name that is not already taken: ريموت 1, ريموت 2, … */
    public static String defaultName(List<Remote> list) {
        // Start just past the current count, then walk up to dodge any taken name.
        int n = list.size() + 1;
        // Example: with two remotes carrying the numbers 1 and 3, the search starts at 3, finds it
        // taken and returns number 4. Once 999 is passed, the fixed generic name is used.
        while (n < 1000) {
            String candidate = "ريموت " + n;
            boolean taken = false;
            for (Remote r : list) if (r.name.equals(candidate)) { taken = true; break; }
            if (!taken) return candidate;
            n++;
        }
        return "ريموت جديد";
    }

    /**
     * Cleans a name the person typed: trims whitespace and clamps the length to 40 characters. A
     * blank entry becomes the next automatic name instead.
     */
    public static String cleanName(String typed, List<Remote> list, String exceptId) {
        String name = typed == null ? "" : typed.trim();
        if (name.isEmpty()) return defaultName(list);
        // Clamped to 40 characters and trimmed again, so a cut that lands on a space leaves no
        // trailing space.
        if (name.length() > 40) name = name.substring(0, 40).trim();
        return name;
    }

    /**
     * A fresh id — one more than the largest existing numeric id. Ids are internal; the person only
     * ever sees names.
     */
    public static String nextId(List<Remote> list) {
        // Starting at 0 makes the first id "1" for an empty list, and ids 1, 3 and x give 4.
        int max = 0;
        for (Remote r : list) {
            try {
                max = Math.max(max, Integer.parseInt(r.id));
            } catch (RuntimeException ignored) {
                // A non-numeric id just does not count.
            }
        }
        return String.valueOf(max + 1);
    }

    /**
     * Adds a new remote to the list (auto-named if the typed name is blank) and returns it. A new
     * remote starts untaught.
     */
    public static Remote add(List<Remote> list, String typedName) {
        // The name is worked out before the remote is appended, so it is checked only against the
        // names already in the list.
        Remote fresh = new Remote(nextId(list), cleanName(typedName, list, null), Store.NONE, CodeSets.PROFILE_A);
        list.add(fresh);
        return fresh;
    }

    /** The remote with this id, or null. */
    public static Remote find(List<Remote> list, String id) {
        // A linear scan returning the first match; a null id matches nothing.
        for (Remote r : list) if (r.id.equals(id)) return r;
        return null;
    }

    /** Removes by id; returns true if something was removed. The caller enforces keeping one. */
    public static boolean remove(List<Remote> list, String id) {
        Remote r = find(list, id);
        if (r == null) return false;
        // Removes the exact object that was found, so only the first remote with that id goes.
        list.remove(r);
        return true;
    }

    // ---- persistence as one block of text ----
    //
    // Each remote is serialised as id, name, address and profile joined by the unit separator, with
    // one remote per line. Newlines in a name are replaced by spaces so a name cannot split a line.

    public static String serialize(List<Remote> list) {
        StringBuilder sb = new StringBuilder();
        for (Remote r : list) {
            // Remotes with an empty id are skipped, matching parse, which drops them as well.
            if (r.id.isEmpty()) continue;
            // Example: id 2, name Kitchen, address 4 and a profile constant are joined by the
            // separator and ended by a newline. An untaught remote writes -1 as its address.
            sb.append(r.id).append(FIELD)
                    .append(r.name.replace(LINE, " ")).append(FIELD)
                    .append(r.address).append(FIELD)
                    .append(r.profile == null ? CodeSets.PROFILE_A : r.profile)
                    .append(LINE);
        }
        return sb.toString();
    }

    public static List<Remote> parse(String text) {
        List<Remote> out = new ArrayList<Remote>();
        // Null or blank text yields an empty list. RemoteStore then treats that result differently
        // depending on whether the key was ever saved.
        if (text == null || text.trim().isEmpty()) return out;
        for (String line : text.split(LINE)) {
            if (line.trim().isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so a line with an empty profile still has
            // four fields and gets profile A. Lines with fewer fields are skipped, and extra
            // fields are ignored.
            String[] f = line.split(FIELD, -1);
            if (f.length < 4) continue;
            Remote r = new Remote();
            r.id = f[0].trim();
            r.name = f[1].trim();
            try {
                // An unreadable address becomes NONE rather than dropping the remote.
                r.address = Integer.parseInt(f[2].trim());
            } catch (RuntimeException ignored) {
                r.address = Store.NONE;
            }
            r.profile = f[3].trim().isEmpty() ? CodeSets.PROFILE_A : f[3].trim();
            if (!r.id.isEmpty()) out.add(r);
        }
        return out;
    }
}
