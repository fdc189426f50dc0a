package com.zenberel.remote.tv;

import java.util.List;

/**
 * Messages for Android TV's "remote" protocol:
 *
 *   configure      -> what we are, what features we have
 *   set_active     -> tell the TV which features to expect
 *   key_inject     -> "press this button"
 *   ime_batch_edit -> "type this text into the focused field"
 *   ping_*         -> keepalive
 *   start          <- the TV tells us it's ready
 */
public final class TvMessage {

    // RemoteMessage top-level field numbers
    public static final int FIELD_CONFIGURE           = 1;
    public static final int FIELD_SET_ACTIVE          = 2;
    public static final int FIELD_ERROR               = 3;
    public static final int FIELD_PING_REQUEST        = 8;
    public static final int FIELD_PING_RESPONSE       = 9;
    public static final int FIELD_KEY_INJECT          = 10;
    public static final int FIELD_IME_KEY_INJECT      = 20;
    public static final int FIELD_IME_BATCH_EDIT      = 21;
    public static final int FIELD_IME_SHOW_REQUEST    = 22;
    public static final int FIELD_START               = 40;

    public static final int FIELD_APP_LINK            = 90;

    // Android KeyEvent codes we actually use
    public static final int KEY_HOME                  = 3;
    public static final int KEY_BACK                  = 4;
    public static final int KEY_DPAD_UP               = 19;
    public static final int KEY_DPAD_DOWN             = 20;
    public static final int KEY_DPAD_LEFT             = 21;
    public static final int KEY_DPAD_RIGHT            = 22;
    public static final int KEY_DPAD_CENTER           = 23;
    public static final int KEY_VOLUME_UP             = 24;
    public static final int KEY_VOLUME_DOWN           = 25;
    public static final int KEY_POWER                 = 26;
    public static final int KEY_MENU                  = 82;
    public static final int KEY_SEARCH                = 84;
    public static final int KEY_MEDIA_PLAY_PAUSE      = 85;
    public static final int KEY_MUTE                  = 91;
    public static final int KEY_TV_INPUT              = 178;

    public static final int DIRECTION_SHORT           = 3;

    // Feature bits we advertise as supported
    public static final int FEATURES                  = 615;

    private TvMessage() { }

    /** First message after the handshake. */
    public static byte[] configure() {
        Proto code = new Proto()
                .string(1, "remote")
                .string(2, "zenberel")
                .varint(3, 1)
                .string(4, "1")
                .string(5, "atvremote")
                .string(6, "1.0.0");

        Proto devInfo = new Proto()
                .varint(1, FEATURES)
                .message(2, code);

        return new Proto().message(FIELD_CONFIGURE, devInfo).toByteArray();
    }

    /** Confirms the features we'll use. */
    public static byte[] setActive() {
        Proto feat = new Proto().varint(1, FEATURES);
        return new Proto().message(FIELD_SET_ACTIVE, feat).toByteArray();
    }

    /** Press a single key as a short press. */
    public static byte[] key(int keycode) {
        return key(keycode, DIRECTION_SHORT);
    }

    /** One keyevent with the given {@code direction}. */
    public static byte[] key(int keycode, int direction) {
        Proto k = new Proto().varint(1, keycode).varint(2, direction);
        return new Proto().message(FIELD_KEY_INJECT, k).toByteArray();
    }

    /** Reply to a keepalive ping with the same value. */
    public static byte[] pingResponse(int val) {
        Proto p = new Proto().varint(1, val);
        return new Proto().message(FIELD_PING_RESPONSE, p).toByteArray();
    }

    /**
     * Type text into the IME field the TV has focused.
     * imeCounter/fieldCounter are the pair the TV last sent us;
     * we have to echo them back.
     */
    public static byte[] text(String value, int imeCounter, int fieldCounter) {
        Proto insert = new Proto()
                .varint(1, value.length())      // start value
                .varint(2, value.length())      // end value
                .string(3, value);               // text value

        Proto imeObject = new Proto()
                .varint(1, 1)
                .message(2, insert);

        Proto batch = new Proto()
                .varint(1, imeCounter)
                .varint(2, fieldCounter)
                .message(3, imeObject);

        return new Proto().message(FIELD_IME_BATCH_EDIT, batch).toByteArray();
    }

    /** Launch an app on the TV by its app link. */
    public static byte[] launchApp(String appLink) {
        Proto link = new Proto().string(1, appLink);
        return new Proto().message(FIELD_APP_LINK, link).toByteArray();
    }

    /** true if a decoded message has this top-level field set. */
    public static boolean has(byte[] message, int field) {
        return Proto.field(Proto.parse(message), field) != null;
    }

    /** Pull the start flag out of a decoded message. */
    public static boolean started(byte[] message) {
        List<Proto.Field> top = Proto.parse(message);
        Proto.Field s = Proto.field(top, FIELD_START);
        if (s == null || s.data == null) return false;
        Proto.Field flag = Proto.field(Proto.parse(s.data), 1);
        return flag != null && flag.asBool();
    }

    /** Extract the ping value we need to echo back. */
    public static int pingValue(byte[] message) {
        Proto.Field p = Proto.field(Proto.parse(message), FIELD_PING_REQUEST);
        if (p == null || p.data == null) return 0;
        Proto.Field v = Proto.field(Proto.parse(p.data), 1);
        return v == null ? 0 : v.asInt();
    }

    /** Counters from an ime_key_inject message, or null if it has none. */
    public static int[] imeCounters(byte[] message) {
        Proto.Field ime = Proto.field(Proto.parse(message), FIELD_IME_KEY_INJECT);
        if (ime == null || ime.data == null) return null;
        List<Proto.Field> f = Proto.parse(ime.data);

        int imeCounter = 0;
        int fieldCounter = 0;
        Proto.Field a = Proto.field(f, 1);
        if (a != null && a.data != null) {
            Proto.Field c = Proto.field(Proto.parse(a.data), 1);
            if (c != null) imeCounter = c.asInt();
        }
        Proto.Field b = Proto.field(f, 2);
        if (b != null && b.data != null) {
            Proto.Field c = Proto.field(Proto.parse(b.data), 1);
            if (c != null) fieldCounter = c.asInt();
        }
        return new int[]{imeCounter, fieldCounter};
    }

    /** Map the keypad names the UI uses to Android key codes. */
    public static int keyCodeFor(String name) {
        switch (name) {
            case "up":        return KEY_DPAD_UP;
            case "down":      return KEY_DPAD_DOWN;
            case "left":      return KEY_DPAD_LEFT;
            case "right":     return KEY_DPAD_RIGHT;
            case "ok":        return KEY_DPAD_CENTER;
            case "back":      return KEY_BACK;
            case "home":      return KEY_HOME;
            case "menu":      return KEY_MENU;
            case "play":      return KEY_MEDIA_PLAY_PAUSE;
            case "vol_up":    return KEY_VOLUME_UP;
            case "vol_down":  return KEY_VOLUME_DOWN;
            case "mute":      return KEY_MUTE;
            case "power":     return KEY_POWER;
            case "source":    return KEY_TV_INPUT;
            default:
                // "digit5" -> KEYCODE_5
                if (name != null && name.startsWith("digit")) {
                    return Integer.parseInt(name.substring(5)) + 7;
                }
                return KEY_DPAD_CENTER;
        }
    }
}
