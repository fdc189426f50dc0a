/*
 * Checks Proto's protobuf-style writer and parser on nested fields, varint edge cases, length
 * framing and malformed input, then how TvMessage and Polo build and read their messages.
 */
package com.zenberel.remote.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ProtoTest {

    @Test
    public void fieldsRoundTripThroughNestedMessages() {
        byte[] msg = new Proto().varint(1, 300).string(2, "ريموت")
                .message(90, new Proto().varint(1, 1L << 40)).toByteArray();
        List<Proto.Field> top = Proto.parse(msg);
        assertEquals(300, Proto.field(top, 1).asInt());
        // A varint field carries its number in value and has no data.
        assertNull(Proto.field(top, 1).data);
        assertEquals("ريموت", new String(Proto.field(top, 2).data, java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(1L << 40, Proto.field(Proto.parse(Proto.field(top, 90).data), 1).value);
        assertNull(Proto.field(top, 3));
        // A negative int takes ten bytes and reads back as the same int.
        assertEquals(-5, Proto.field(Proto.parse(new Proto().varint(1, -5).toByteArray()), 1).asInt());
    }

    @Test
    public void framePutsTheVarintLengthFirst() {
        // 300 is binary 10 0101100: the low seven bits 0x2C plus the continuation bit make 0xAC,
        // then 300 >> 7 = 2, so two length bytes precede the 300 payload bytes.
        byte[] framed = Proto.frame(new byte[300]);
        assertEquals(302, framed.length);
        assertEquals((byte) 0xAC, framed[0]);
        assertEquals(0x02, framed[1]);
    }

    @Test
    public void malformedMessagesAreRefused() {
        // Tags 0x12, 0x08 and 0x0D are field 2 length-delimited, field 1 varint and field 1
        // fixed32: a length of 5 with one byte left, a varint cut off after a continuation byte,
        // and wire type 5 even with its four bytes present are each refused.
        assertThrows(IllegalArgumentException.class, () -> Proto.parse(new byte[]{0x12, 0x05, 'a'}));
        assertThrows(IllegalArgumentException.class, () -> Proto.parse(new byte[]{0x08, (byte) 0x80}));
        assertThrows(IllegalArgumentException.class, () -> Proto.parse(new byte[]{0x0D, 0, 0, 0, 0}));
    }

    @Test
    public void tvMessagesReadWhatTheTvSends() {
        assertTrue(TvMessage.started(new Proto().message(TvMessage.FIELD_START, new Proto().varint(1, 1)).toByteArray()));
        assertFalse(TvMessage.started(new Proto().message(TvMessage.FIELD_START, new Proto().varint(1, 0)).toByteArray()));
        assertFalse(TvMessage.started(TvMessage.setActive()));
        assertEquals(77, TvMessage.pingValue(new Proto().message(TvMessage.FIELD_PING_REQUEST,
                new Proto().varint(1, 77)).toByteArray()));
        byte[] ime = new Proto().message(TvMessage.FIELD_IME_KEY_INJECT, new Proto()
                .message(1, new Proto().varint(1, 5).varint(2, 1))
                .message(2, new Proto().varint(1, 9).varint(3, 2))).toByteArray();
        // imeCounters takes field 1 of nested messages 1 and 2, here 5 and 9, and ignores their
        // other fields.
        assertArrayEquals(new int[]{5, 9}, TvMessage.imeCounters(ime));
        assertNull(TvMessage.imeCounters(TvMessage.setActive()));
        assertEquals(TvMessage.KEY_DPAD_CENTER, TvMessage.keyCodeFor("unknown"));
        // digit9 gives 16, Android's KEYCODE_9, and an unknown name falls back to DPAD center.
        assertEquals(16, TvMessage.keyCodeFor("digit9"));
    }

    @Test
    public void poloMessagesCarryStatusAndTheirField() {
        byte[] secret = Polo.secret(new byte[]{1, 2});
        assertEquals(Polo.STATUS_OK, Polo.status(secret));
        assertTrue(Polo.has(secret, Polo.FIELD_SECRET));
        assertFalse(Polo.has(secret, Polo.FIELD_SECRET_ACK));
        // A message with no status field reads as status 0.
        assertEquals(0, Polo.status(new Proto().varint(1, 2).toByteArray()));
        // The path runs configuration, its field 1, then the encoding message, whose field 1 is
        // hexadecimal and field 2 is 6, matching the six characters of FakeTv's codes.
        List<Proto.Field> encoding = Proto.parse(Proto.field(Proto.parse(
                Proto.field(Proto.parse(Polo.configuration()), Polo.FIELD_CONFIGURATION).data), 1).data);
        assertEquals(Polo.ENCODING_HEXADECIMAL, Proto.field(encoding, 1).asInt());
        assertEquals(6, Proto.field(encoding, 2).asInt());
    }
}
