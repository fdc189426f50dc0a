package com.zenberel.remote.tv;

/**
 * The pairing ("Polo") messages sent over TLS on {@link TvClient#PAIR_PORT}. Every message is an
 * outer message with the protocol version, a status and one inner message at its own field.
 */
public final class Polo {

    public static final int FIELD_PROTOCOL_VERSION = 1;
    public static final int FIELD_STATUS = 2;
    public static final int FIELD_PAIRING_REQUEST = 10;
    public static final int FIELD_PAIRING_REQUEST_ACK = 11;
    public static final int FIELD_OPTIONS = 20;
    public static final int FIELD_CONFIGURATION = 30;
    public static final int FIELD_CONFIGURATION_ACK = 31;
    public static final int FIELD_SECRET = 40;
    public static final int FIELD_SECRET_ACK = 41;

    public static final int STATUS_OK = 200;
    public static final int STATUS_BAD_SECRET = 402;

    /** The code the TV shows: hexadecimal, six symbols. */
    public static final int ENCODING_HEXADECIMAL = 3;
    public static final int CODE_LENGTH = 6;
    public static final int ROLE_INPUT = 1;

    private Polo() { }

    public static byte[] pairingRequest(String name) {
        return outer(STATUS_OK, FIELD_PAIRING_REQUEST, new Proto().string(1, "atvremote").string(2, name));
    }

    public static byte[] options() {
        Proto options = new Proto().message(1, encoding()).varint(3, ROLE_INPUT);
        return outer(STATUS_OK, FIELD_OPTIONS, options);
    }

    public static byte[] configuration() {
        Proto configuration = new Proto().message(1, encoding()).varint(2, ROLE_INPUT);
        return outer(STATUS_OK, FIELD_CONFIGURATION, configuration);
    }

    public static byte[] secret(byte[] hash) {
        return outer(STATUS_OK, FIELD_SECRET, new Proto().bytes(1, hash));
    }

    /** An outer message with this status and inner message. */
    public static byte[] outer(int status, int field, Proto inner) {
        return new Proto()
                .varint(FIELD_PROTOCOL_VERSION, 2)
                .varint(FIELD_STATUS, status)
                .message(field, inner)
                .toByteArray();
    }

    /** The message's status, 0 when it has none. */
    public static int status(byte[] msg) {
        Proto.Field s = Proto.field(Proto.parse(msg), FIELD_STATUS);
        return s == null ? 0 : s.asInt();
    }

    public static boolean has(byte[] msg, int field) {
        return Proto.field(Proto.parse(msg), field) != null;
    }

    private static Proto encoding() {
        return new Proto().varint(1, ENCODING_HEXADECIMAL).varint(2, CODE_LENGTH);
    }
}
