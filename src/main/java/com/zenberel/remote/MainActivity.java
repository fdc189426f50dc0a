/*
 * The launcher activity. There are no layouts, so it builds its one screen in code from the R
 * colours and drawables, and joins the IR part (Ir, RemoteStore, CodeSets, Store) and the TV part
 * (TvClient, SelfSigned) to it. Network work runs on one background thread and its results are
 * posted back to the main thread, where they show in the status line.
 */
package com.zenberel.remote;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.zenberel.remote.tv.SelfSigned;
import com.zenberel.remote.tv.TvClient;
import com.zenberel.remote.tv.TvMessage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every view is built in onCreate, and the ones that later handlers read or change are kept in
 * fields. IR keys and the remote list run on the main thread. Pairing, connecting, diagnosing and
 * TV keys are queued on net, and their messages come back through post.
 */
public class MainActivity extends Activity {

    /**
     * Rows of the IR pad, top to bottom. Each name is passed to IrSender.sendButton and, with the
     * "ir:" prefix, becomes the key's view tag. Rows may differ in length because each key takes
     * an equal share of its own row's width.
     */
    private static final String[][] IR_PAD = {
            {CodeSets.POWER, CodeSets.MUTE, CodeSets.SOURCE},
            {CodeSets.VOL_UP, CodeSets.UP, CodeSets.CH_UP},
            {CodeSets.LEFT, CodeSets.OK, CodeSets.RIGHT},
            {CodeSets.VOL_DOWN, CodeSets.DOWN, CodeSets.CH_DOWN},
            {CodeSets.BACK, CodeSets.MENU},
            {CodeSets.RED, CodeSets.GREEN, CodeSets.YELLOW, CodeSets.BLUE},
    };

    /**
     * Names handed to TvClient.sendKey. A name starting with "digit" is labelled by what follows
     * that prefix, so "digit7" shows as 7. The other names are looked up in LABELS.
     */
    private static final String[][] TV_PAD = {
            {"power", "home", "source"},
            {"vol_up", "up", "mute"},
            {"left", "ok", "right"},
            {"vol_down", "down", "menu"},
            {"back", "play"},
            {"digit1", "digit2", "digit3"},
            {"digit4", "digit5", "digit6"},
            {"digit7", "digit8", "digit9"},
            {"digit0"},
    };

    /**
     * Key name to shown label, also used as the content description of icon keys. A pad name that
     * is not a digit and is missing here gets a null label.
     */
    private static final Map<String, String> LABELS = new HashMap<>();
    private static final Map<String, Integer> ICONS = new HashMap<>();
    /**
     * Keyed by the CodeSets colour constants, while LABELS and ICONS use literal names; a key
     * whose name matches an entry is tinted in key().
     */
    private static final Map<String, Integer> COLOURS = new HashMap<>();

    static {
        // Alternating name and label pairs, read two at a time by the loop below, so the array
        // must keep an even length.
        String[] labels = {
                "power", "تشغيل", "mute", "كتم", "source", "المصدر", "vol_up", "صوت +",
                "vol_down", "صوت −", "ch_up", "قناة +", "ch_down", "قناة −", "up", "فوق",
                "down", "تحت", "left", "شمال", "right", "يمين", "ok", "موافق", "back", "رجوع",
                "menu", "القائمة", "home", "الرئيسية", "play", "تشغيل/إيقاف", "red", "أحمر",
                "green", "أخضر", "yellow", "أصفر", "blue", "أزرق"};
        for (int i = 0; i < labels.length; i += 2) LABELS.put(labels[i], labels[i + 1]);
        ICONS.put("power", R.drawable.ic_power);
        ICONS.put("up", R.drawable.ic_up);
        ICONS.put("down", R.drawable.ic_down);
        ICONS.put("left", R.drawable.ic_left);
        ICONS.put("right", R.drawable.ic_right);
        COLOURS.put(CodeSets.RED, R.color.color_red);
        COLOURS.put(CodeSets.GREEN, R.color.color_green);
        COLOURS.put(CodeSets.YELLOW, R.color.color_yellow);
        COLOURS.put(CodeSets.BLUE, R.color.color_blue);
    }

    /**
     * Returned by onTv's job when there is no client or it is not ready, so it reaches the status
     * line like any other job result.
     */
    private static final String NOT_CONNECTED = "مش متصل بالتلفزيون. اضغط «اتصال» الأول.";

    /**
     * One thread, so network jobs run one at a time in the order they were queued; connect's
     * closing of the old client cannot overlap a key being sent on it.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * The addresses the teach section steps through; candidate is an index into this list and
     * starts at 0.
     */
    private final List<Integer> candidates = CodeSets.candidateAddresses();
    private int candidate;
    /**
     * Used by test and save in the teach section. Only the profile buttons change it; it is not
     * taken from the current remote.
     */
    private String teachProfile = CodeSets.PROFILE_A;
    /**
     * Volatile because connect writes it on the net thread while onDestroy reads it on the main
     * thread.
     */
    private volatile TvClient tv;
    /**
     * Filled lazily by identity(), which is only called from jobs on the net thread.
     */
    private SelfSigned.Identity identity;

    private TextView status;
    private TextView remoteTitle;
    private TextView teachLabel;
    private LinearLayout remotesRow;
    private EditText nameField;
    private EditText hexField;
    private EditText hostField;
    private EditText codeField;
    private EditText textField;
    private EditText linkField;
    private Button micButton;

    /** Work for the network thread; what it gives back is shown, and a failure is explained. */
    private interface NetJob { String run() throws Exception; }

    /** Work on the connected TV. */
    private interface TvJob { void run(TvClient tv) throws Exception; }

    @Override
    protected void onCreate(Bundle state) {
        // The status line is made first because say writes to it. remoteTitle, teachLabel and
        // micButton must also exist before showRemotes, showCandidate and showMic run below.
        super.onCreate(state);
        // 0 means no background drawable; the scroll view supplies the background colour instead.
        LinearLayout root = column(0);
        status = text("", R.color.text);
        // The tests find views by these tags, so renaming a tag breaks their lookups.
        status.setTag("status");
        root.addView(status);

        LinearLayout remotes = card(root, "الريموتات");
        remoteTitle = text("", R.color.text);
        remoteTitle.setTag("remote_title");
        remotes.addView(remoteTitle);
        // Emptied and refilled by showRemotes with one button per stored remote.
        remotesRow = new LinearLayout(this);
        remotes.addView(remotesRow);
        nameField = field(remotes, "name", "اسم الريموت");
        remotes.addView(row(
                button("إضافة", "add", v -> addRemote()),
                button("تغيير الاسم", "rename", v -> renameRemote()),
                button("حذف", "delete", v -> deleteRemote())));

        LinearLayout irPad = pad();
        card(root, "ريموت الأشعة تحت الحمراء").addView(irPad);
        for (String[] names : IR_PAD) {
            LinearLayout r = row();
            // Each lambda captures its own name, so every key sends its own button through the
            // current remote.
            for (String name : names) r.addView(key(name, "ir:", v -> sendIr(name)));
            irPad.addView(r);
        }

        LinearLayout teach = card(root, "تعليم الريموت");
        teachLabel = text("", R.color.text_muted);
        teachLabel.setTag("teach_label");
        teach.addView(teachLabel);
        teach.addView(row(
                button("السابق", "teach_prev", v -> step(-1)),
                button("جرّب", "teach_test", v -> testCandidate()),
                button("التالي", "teach_next", v -> step(1))));
        LinearLayout profiles = row();
        for (String p : CodeSets.PROFILES) {
            // Choosing a profile keeps the candidate index and only relabels the teach line.
            profiles.addView(button("المجموعة " + p, "profile:" + p, v -> {
                teachProfile = p;
                showCandidate();
            }));
        }
        teach.addView(profiles);
        // When this field holds text, test and save use it instead of the stepped candidate; see
        // teachAddress.
        hexField = field(teach, "hex", "أو اكتب العنوان بالـ hex، مثلاً 0x04");
        teach.addView(row(button("حفظ", "teach_save", v -> saveCode())));

        LinearLayout tvCard = card(root, "تلفزيون أندرويد");
        hostField = field(tvCard, "host", "عنوان التلفزيون");
        codeField = field(tvCard, "code", "الكود اللي ظاهر على التلفزيون");
        tvCard.addView(row(
                button("اقتران", "pair", v -> pair()),
                button("اتصال", "connect", v -> connect()),
                button("فحص", "diagnose", v -> diagnose())));
        LinearLayout tvPad = pad();
        tvCard.addView(tvPad);
        for (String[] names : TV_PAD) {
            LinearLayout r = row();
            // The click only queues the job; sendKey runs later on the net thread, and only if the
            // client is ready.
            for (String name : names) r.addView(key(name, "tv:", v -> onTv(c -> c.sendKey(name))));
            tvPad.addView(r);
        }
        // Sends a raw key code instead of a named key.
        micButton = button("الميكروفون", "mic", v -> onTv(c -> c.sendKeyCode(TvMessage.KEY_SEARCH)));
        tvPad.addView(row(micButton));
        Switch mic = new Switch(this);
        mic.setText("زرار الميكروفون");
        mic.setTextColor(getColor(R.color.text));
        mic.setTag("mic_switch");
        // The stored value is applied before the listener is attached, so start-up does not write
        // it back; showMic is then called once by hand.
        mic.setChecked(Store.micEnabled(this));
        mic.setOnCheckedChangeListener((b, on) -> {
            Store.setMicEnabled(this, on);
            showMic(on);
        });
        tvCard.addView(mic);
        showMic(mic.isChecked());
        textField = field(tvCard, "text", "نص تكتبه على التلفزيون");
        tvCard.addView(row(button("ابعت النص", "send_text", v -> {
            // The text is read on the main thread at click time, and only the string is passed to
            // the network job.
            String t = textField.getText().toString();
            onTv(c -> c.sendText(t));
        })));
        linkField = field(tvCard, "link", "رابط التطبيق");
        tvCard.addView(row(button("افتح التطبيق", "launch", v -> {
            // The link is trimmed, while the text above is sent exactly as typed.
            String link = linkField.getText().toString().trim();
            onTv(c -> c.launchApp(link));
        })));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.bg));
        scroll.addView(root);
        setContentView(scroll);

        // Checks for an emitter once at start so that the reason shows before any key is pressed;
        // send checks again on every press.
        IrSender ir = Ir.get(this);
        if (!ir.available()) say(ir.unavailableReason());
        showRemotes();
        showCandidate();
    }

    @Override
    protected void onDestroy() {
        // Closes the client from the main thread. shutdownNow then interrupts a running job and
        // drops any jobs still queued.
        TvClient c = tv;
        if (c != null) c.close();
        net.shutdownNow();
        super.onDestroy();
    }

    // ---- IR ----

    private void sendIr(String button) {
        // Reads the current remote on each press, so switching remotes takes effect without
        // rebuilding the pad.
        Remotes.Remote r = RemoteStore.current(this);
        send(r.address, r.profile, button);
    }

    /**
     * Shared by the pad and the teach test. Without an emitter it only shows the reason and sends
     * nothing.
     */
    private void send(int address, String profile, String button) {
        IrSender ir = Ir.get(this);
        if (!ir.available()) {
            say(ir.unavailableReason());
            return;
        }
        ir.sendButton(address, profile, button);
    }

    private void step(int by) {
        // Adding the size before the modulo keeps the index non-negative when stepping back from
        // 0. With 256 candidates, (0 - 1 + 256) % 256 = 255, which is the last one.
        candidate = (candidate + by + candidates.size()) % candidates.size();
        showCandidate();
    }

    private void showCandidate() {
        int address = candidates.get(candidate);
        teachLabel.setText(CodeSets.candidateLabel(candidate, candidates.size(), address)
                + " · المجموعة " + teachProfile);
    }

    /** The typed hex address, or the candidate when nothing is typed; null after a bad entry. */
    private Integer teachAddress() {
        // A blank or whitespace-only field falls back to the candidate. Otherwise the untrimmed
        // text goes to Nec.parseHex, and the tests show " 1f " parsing as 0x1F.
        String typed = hexField.getText().toString();
        if (typed.trim().isEmpty()) return candidates.get(candidate);
        try {
            return Nec.parseHex(typed);
        } catch (IllegalArgumentException e) {
            say("العنوان «" + typed.trim() + "» مش مظبوط. اكتب رقم hex من خانتين، زي 0x04.");
            // Null tells callers to stop, because the message has already been shown.
            return null;
        }
    }

    private void testCandidate() {
        Integer address = teachAddress();
        if (address != null) send(address, teachProfile, CodeSets.POWER);
    }

    /**
     * Saves to the current remote, then showRemotes refreshes the title with the new code.
     */
    private void saveCode() {
        Integer address = teachAddress();
        if (address == null) return;
        Remotes.Remote r = RemoteStore.current(this);
        RemoteStore.saveCode(this, r.id, address, teachProfile);
        showRemotes();
        say("اتحفظ: " + CodeSets.describe(address, teachProfile));
    }

    // ---- remotes ----

    private void showRemotes() {
        // Rebuilds the row from scratch on every call, so additions, renames and deletions show up
        // without tracking single buttons. The current remote's button is tinted.
        Remotes.Remote current = RemoteStore.current(this);
        remoteTitle.setText(current.name + " · " + current.describe());
        remotesRow.removeAllViews();
        for (Remotes.Remote r : RemoteStore.all(this)) {
            // The click makes that remote current and calls showRemotes again to move the
            // highlight.
            Button b = button(r.name, "remote:" + r.id, v -> {
                RemoteStore.setCurrent(this, r.id);
                showRemotes();
            });
            if (r.id.equals(current.id)) tint(b, R.color.primary, R.color.on_primary);
            remotesRow.addView(b);
        }
    }

    private void addRemote() {
        // The name is passed as typed. The tests show that a blank name still adds a remote with a
        // numbered default name and that the new remote becomes current.
        RemoteStore.add(this, nameField.getText().toString());
        nameField.setText("");
        showRemotes();
    }

    private void renameRemote() {
        RemoteStore.rename(this, RemoteStore.current(this).id, nameField.getText().toString());
        nameField.setText("");
        showRemotes();
    }

    private void deleteRemote() {
        // delete returns false when only one remote is left. showRemotes runs either way.
        if (!RemoteStore.delete(this, RemoteStore.current(this).id)) {
            say("مينفعش تمسح آخر ريموت، لازم يفضل واحد على الأقل.");
        }
        showRemotes();
    }

    // ---- TV ----

    private void showMic(boolean on) {
        // GONE also frees the button's space in its row.
        micButton.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /** The typed TV address, or null after saying that it is missing. */
    private String host() {
        // An empty or whitespace-only address gives null; callers return at once because the
        // message is already shown.
        String host = hostField.getText().toString().trim();
        if (host.isEmpty()) say("اكتب عنوان التلفزيون الأول.");
        return host.isEmpty() ? null : host;
    }

    /**
     * Loaded once per activity and then reused, so every client offers the same certificate that
     * the TV paired with.
     */
    private SelfSigned.Identity identity() throws Exception {
        if (identity == null) {
            identity = SelfSigned.load(new File(getFilesDir(), "tv_identity.p12"), "Zenberel Remote");
        }
        return identity;
    }

    private File pins() {
        return new File(getFilesDir(), "tv_pins.properties");
    }

    /**
     * host() runs before the code is checked, so when both are missing only the address message
     * shows.
     */
    private void pair() {
        String host = host();
        String code = codeField.getText().toString().trim();
        if (host == null) return;
        if (code.isEmpty()) {
            say("اكتب الكود اللي ظاهر على شاشة التلفزيون.");
            return;
        }
        onNet(() -> {
            // A fresh client that is used only to pair and is not kept in tv; connect has to
            // follow.
            new TvClient(host, identity(), pins()).pair(code);
            return "تم الاقتران بالتلفزيون. اضغط «اتصال».";
        });
    }

    private void connect() {
        String host = host();
        if (host == null) return;
        // The callbacks go through post, so they can be called from any thread.
        TvClient.Listener listener = new TvClient.Listener() {
            @Override public void onReady() { post("متصل بالتلفزيون."); }
            @Override public void onClosed() { post("الاتصال بالتلفزيون اتقفل."); }
            @Override public void onFailed(String reason) { post(reason); }
        };
        onNet(() -> {
            // The old client is closed before the new one connects, and tv is replaced only when
            // connect returns normally.
            TvClient old = tv;
            if (old != null) old.close();
            TvClient c = new TvClient(host, identity(), pins());
            try {
                c.connect(listener);
                tv = c;
            } catch (Exception e) {
                // The failure is reported through the listener and the job returns null, so onNet
                // posts nothing further.
                listener.onFailed(TvClient.describeFailure(e));
            }
            return null;
        });
    }

    private void onTv(TvJob job) {
        onNet(() -> {
            // tv is read once into a local, so the readiness check and the call use the same
            // client.
            TvClient c = tv;
            if (c == null || !c.isReady()) return NOT_CONNECTED;
            job.run(c);
            // Reached only when the job returned without throwing.
            return "اتبعت.";
        });
    }

    private void diagnose() {
        String host = host();
        if (host == null) return;
        // Three lines: the API port's probe result, the pairing port's probe result, then the
        // phone's own addresses.
        onNet(() -> TvClient.describePort(TvClient.API_PORT, TvClient.probe(host, TvClient.API_PORT))
                + "\n" + TvClient.describePort(TvClient.PAIR_PORT, TvClient.probe(host, TvClient.PAIR_PORT))
                + "\nعناوين الموبايل: " + TextUtils.join("، ", TvClient.localAddresses()));
    }

    /**
     * Any exception from a job becomes a readable message. A null result posts nothing, which
     * connect relies on.
     */
    private void onNet(NetJob job) {
        net.execute(() -> {
            String message;
            try {
                message = job.run();
            } catch (Exception e) {
                message = TvClient.describeFailure(e);
            }
            if (message != null) post(message);
        });
    }

    private void post(String message) {
        // Safe to call from any thread, because say must run on the main thread where status
        // lives.
        runOnUiThread(() -> say(message));
    }

    private void say(String message) {
        status.setText(message);
    }

    // ---- views ----

    /** A pad keeps its keys where a remote has them, in a right-to-left locale too. */
    private LinearLayout pad() {
        LinearLayout p = column(R.drawable.bg_pad);
        // Pins the row order left to right, so left stays left even when the layout direction is
        // right to left.
        p.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        return p;
    }

    private LinearLayout column(int background) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        // 12 dp of padding on all sides, converted to pixels for this screen.
        int pad = dp(12);
        c.setPadding(pad, pad, pad, pad);
        if (background != 0) c.setBackgroundResource(background);
        return c;
    }

    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout c = column(R.drawable.bg_card);
        // Full width, height wrapping the content, with 12 dp of space above each card.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(12);
        parent.addView(c, lp);
        TextView t = text(title, R.color.text);
        t.setTextSize(18);
        c.addView(t);
        return c;
    }

    private LinearLayout row(View... views) {
        LinearLayout r = new LinearLayout(this);
        // Centres the row's children, which weighted() then stretches across the row.
        r.setGravity(Gravity.CENTER);
        for (View v : views) r.addView(v);
        return r;
    }

    private TextView text(String s, int colour) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(getColor(colour));
        return t;
    }

    private EditText field(LinearLayout parent, String tag, String hint) {
        EditText e = new EditText(this);
        e.setTag(tag);
        e.setHint(hint);
        e.setTextColor(getColor(R.color.text));
        e.setHintTextColor(getColor(R.color.text_muted));
        parent.addView(e);
        return e;
    }

    private Button button(String label, String tag, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setTag(tag);
        b.setAllCaps(false);
        b.setTextColor(getColor(R.color.text));
        b.setBackgroundResource(R.drawable.bg_btn);
        b.setOnClickListener(click);
        // The weighted params give each button an equal share of its row.
        b.setLayoutParams(weighted());
        return b;
    }

    /** A key of either pad: an icon where there is one, the colour keys in their colour. */
    private View key(String name, String tagPrefix, View.OnClickListener click) {
        // Icon names become ImageButtons. The others become text buttons, and colour keys are
        // tinted, with yellow getting the bg colour for its text and the rest on_primary.
        Integer icon = ICONS.get(name);
        if (icon == null) {
            // For "digit7", substring(5) drops "digit" and leaves "7".
            String label = name.startsWith("digit") ? name.substring(5) : LABELS.get(name);
            Button b = button(label, tagPrefix + name, click);
            Integer colour = COLOURS.get(name);
            if (colour != null) {
                tint(b, colour, name.equals(CodeSets.YELLOW) ? R.color.bg : R.color.on_primary);
            }
            return b;
        }
        ImageButton b = new ImageButton(this);
        b.setImageResource(icon);
        b.setContentDescription(LABELS.get(name));
        b.setTag(tagPrefix + name);
        // Power gets its own background drawable; the other icon keys share the button one.
        b.setBackgroundResource(name.equals("power") ? R.drawable.bg_btn_power : R.drawable.bg_btn);
        b.setOnClickListener(click);
        b.setLayoutParams(weighted());
        return b;
    }

    private void tint(Button b, int colour, int textColour) {
        // Tints over the existing bg_btn background instead of replacing it.
        b.setBackgroundTintList(ColorStateList.valueOf(getColor(colour)));
        b.setTextColor(getColor(textColour));
    }

    private LinearLayout.LayoutParams weighted() {
        // Width 0 with weight 1 splits a row equally. Three keys each take a third of the row, and
        // the lone digit0 key takes the whole width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        return lp;
    }

    private int dp(int v) {
        // Rounds to whole pixels. At a density of 2.75, dp(12) = round(33.0) = 33 and dp(4) = 11.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
