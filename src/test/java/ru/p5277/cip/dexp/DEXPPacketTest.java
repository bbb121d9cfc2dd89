/*
 * Checks DEXPPacket parsing against hand-built byte arrays. The tests cover which header fields it
 * reads, which parts stay empty, and the error offset it reports for each malformed field.
 */
package ru.p5277.cip.dexp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class DEXPPacketTest {
    /** Magic, sn 1, code RESULT_OK, a 3-byte body, uid "dev42", no key. */
    private static byte[] packet(int _bodySize, int _bodyBytes) {
        byte[] result = new byte[80 + _bodyBytes];
        result[0] = (byte) 0xDE;
        result[1] = (byte) 0xDE;
        result[3] = 1;
        result[7] = (byte) 0x80;
        result[12] = (byte) (_bodySize >> 8);
        result[13] = (byte) _bodySize;
        result[14] = 5;
        System.arraycopy("dev42".getBytes(StandardCharsets.US_ASCII), 0, result, 16, 5);
        for (int pos = 80; pos < result.length; pos++) {
            // Each body byte holds its own position, so the first three are 80, 81 and 82.
            result[pos] = (byte) pos;
        }
        return result;
    }

    @Test
    void headerFieldsAreReadAndEmptyPartsStayEmpty() throws Exception {
        DEXPPacket full = new DEXPPacket(packet(3, 3));
        assertEquals("dev42", full.getUId());
        assertArrayEquals(new byte[] {80, 81, 82}, full.getBodyData());
        // A 16-byte array with only the magic bytes and byte 7 set.
        byte[] bare = new byte[16];
        bare[0] = (byte) 0xDE;
        bare[1] = (byte) 0xDE;
        bare[7] = 0x7F;
        DEXPPacket empty = new DEXPPacket(bare);
        assertEquals("", empty.getUId());
        assertNull(empty.getBodyData());
        // A byte 7 of 0x7F maps to _UNSUPPORTED.
        assertEquals(ECode._UNSUPPORTED, empty.getCode());
    }

    @Test
    void malformedPacketsAreRejected() {
        // Fewer than 16 bytes fails at offset 0.
        assertEquals(0, assertThrows(ParseException.class, () -> new DEXPPacket(new byte[15])).getErrorOffset());
        // A declared length of 4 with 3 body bytes fails at offset 11. So does a 513-byte body
        // that matches its length, and so does 0x8000, which sets the top bit of byte 12.
        assertEquals(11, assertThrows(ParseException.class, () -> new DEXPPacket(packet(4, 3))).getErrorOffset());
        assertEquals(11, assertThrows(ParseException.class, () -> new DEXPPacket(packet(513, 513))).getErrorOffset());
        assertEquals(11, assertThrows(ParseException.class, () -> new DEXPPacket(packet(0x8000, 0))).getErrorOffset());
        // A uid length of 65 fails at offset 14.
        byte[] longUid = packet(0, 0);
        longUid[14] = 65;
        assertEquals(14, assertThrows(ParseException.class, () -> new DEXPPacket(longUid)).getErrorOffset());
        // A key length with its top bit set fails at offset 15, and a length of 33 fails with a
        // message naming the key.
        byte[] negativeKey = packet(0, 0);
        negativeKey[15] = (byte) 0x80;
        assertEquals(15, assertThrows(ParseException.class, () -> new DEXPPacket(negativeKey)).getErrorOffset());
        byte[] longKey = packet(0, 0);
        longKey[15] = 33;
        assertTrue(assertThrows(ParseException.class, () -> new DEXPPacket(longKey)).getMessage().contains("key"));
    }
}
