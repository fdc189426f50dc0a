package com.zenberel.remote.tv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A small protobuf writer and reader, enough for the TV's messages: varint and length-delimited
 * fields, written in the order they are added, and the varint length that frames each message
 * on the wire.
 */
public final class Proto {

    private static final int WIRE_VARINT = 0;
    private static final int WIRE_BYTES = 2;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** One decoded field: {@code data} holds a length-delimited field's bytes, null for a varint. */
    public static final class Field {
        public final int number;
        public final long value;
        public final byte[] data;

        Field(int number, long value, byte[] data) {
            this.number = number;
            this.value = value;
            this.data = data;
        }

        public int asInt() { return (int) value; }

        public boolean asBool() { return value != 0; }
    }

    public Proto varint(int field, long value) {
        writeVarint(out, ((long) field << 3) | WIRE_VARINT);
        writeVarint(out, value);
        return this;
    }

    public Proto bytes(int field, byte[] value) {
        writeVarint(out, ((long) field << 3) | WIRE_BYTES);
        writeVarint(out, value.length);
        out.write(value, 0, value.length);
        return this;
    }

    public Proto string(int field, String value) {
        return bytes(field, value.getBytes(StandardCharsets.UTF_8));
    }

    public Proto message(int field, Proto value) {
        return bytes(field, value.toByteArray());
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    /** The message with its length before it as a varint. */
    public static byte[] frame(byte[] message) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(message.length + 5);
        writeVarint(o, message.length);
        o.write(message, 0, message.length);
        return o.toByteArray();
    }

    /** The top-level fields of a message; throws IllegalArgumentException when it is malformed. */
    public static List<Field> parse(byte[] message) {
        List<Field> fields = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < message.length) {
            long tag = readVarint(message, pos);
            int number = (int) (tag >>> 3);
            int wire = (int) (tag & 7);
            if (wire == WIRE_VARINT) {
                fields.add(new Field(number, readVarint(message, pos), null));
            } else if (wire == WIRE_BYTES) {
                long len = readVarint(message, pos);
                if (len < 0 || len > message.length - pos[0]) throw new IllegalArgumentException("truncated field " + number);
                byte[] data = new byte[(int) len];
                System.arraycopy(message, pos[0], data, 0, data.length);
                pos[0] += data.length;
                fields.add(new Field(number, data.length, data));
            } else {
                throw new IllegalArgumentException("unsupported wire type " + wire);
            }
        }
        return fields;
    }

    /** The first field with this number, or null when it is absent. */
    public static Field field(List<Field> fields, int number) {
        for (Field f : fields) if (f.number == number) return f;
        return null;
    }

    private static void writeVarint(ByteArrayOutputStream o, long value) {
        while ((value & ~0x7FL) != 0) {
            o.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        o.write((int) value);
    }

    private static long readVarint(byte[] b, int[] pos) {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= b.length) throw new IllegalArgumentException("truncated varint");
            int x = b[pos[0]++] & 0xFF;
            value |= (long) (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("varint too long");
    }
}
