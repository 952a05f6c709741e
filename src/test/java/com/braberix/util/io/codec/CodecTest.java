/*
 * Round-trips values through the codecs into the project's ByteArrayOutputStream and back through
 * a plain ByteArrayInputStream, pinning the exact bytes. Numbers are fixed-width big-endian, and
 * digit strings are packed two per byte. Strings and byte arrays carry a two-byte length, so
 * fields written after them still decode. Map references become filtered text. The last test shows
 * that moving the buffer position back truncates what was written.
 */
package com.braberix.util.io.codec;

import com.braberix.util.StringEncoder;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.MapFormat;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CodecTest {

    private static ByteArrayInputStream in(ByteArrayOutputStream out) {
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    void fixedStringPacksTwoDigitsPerByte() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each decimal digit takes half a byte, so "0826" becomes 0x08, 0x26, and read is given
        // the byte count 2, not the digit count.
        FixedStringCodec.write("0826", out);
        assertArrayEquals(new byte[]{0x08, 0x26}, out.toByteArray());
        assertEquals("0826", FixedStringCodec.read(2, in(out)));
    }

    @Test
    void numbersAreBigEndianFixedWidth() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IntegerCodec.write(1250, out);
        ShortCodec.write((short) 0xABCD, out);
        BooleanCodec.write(true, out);
        // 1250 is 0x04E2, written as four bytes 0,0,0x04,0xE2; the short takes two bytes and true
        // is the single byte 1.
        assertArrayEquals(new byte[]{0, 0, 0x04, (byte) 0xE2, (byte) 0xAB, (byte) 0xCD, 1}, out.toByteArray());
        ByteArrayInputStream in = in(out);
        assertEquals(1250, IntegerCodec.read(in));
        // ShortCodec.read gives a signed short, so 0xABCD comes back negative and is masked to
        // compare as 43981.
        assertEquals(0xABCD, ShortCodec.read(in) & 0xFFFF);
        assertTrue(BooleanCodec.read(in));
        // All seven bytes have been consumed, so one more read hits end of stream.
        assertThrows(EOFException.class, () -> BooleanCodec.read(in));
    }

    @Test
    void stringsAndBytesCarryALengthSoFieldsAfterThemSurvive() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringCodec.write("T1", "US-ASCII", out);
        BytesCodec.writeBytes(new byte[]{9}, out);
        ShortCodec.write((short) 7, out);
        // Each length is two bytes: 0,2 before "T1" and 0,1 before the single byte 9, then the
        // short 7 as 0,7.
        assertArrayEquals(new byte[]{0, 2, 'T', '1', 0, 1, 9, 0, 7}, out.toByteArray());
        ByteArrayInputStream in = in(out);
        assertEquals("T1", StringCodec.read("US-ASCII", in));
        assertArrayEquals(new byte[]{9}, BytesCodec.readBytes(in));
        assertEquals(7, ShortCodec.read(in));
    }

    @Test
    void referencesAreWrittenAsFilteredTextToTheEnd() throws Exception {
        Map refs = new HashMap();
        refs.put("BudgetNumber", null);
        // An entry with a null value is left out, so a map holding only that entry formats as
        // empty text.
        assertEquals("", MapFormat.format(refs));
        refs.put("CustomerReference", "Zoë-7");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TextCodec.write(MapFormat.format(refs), new StringEncoder(), "US-ASCII", out);
        // ë is not US-ASCII and is dropped, not replaced, and the remaining entry is written as
        // key=value ending with a newline.
        assertEquals("CustomerReference=Zo-7\n", TextCodec.read("US-ASCII", in(out)));
    }

    @Test
    void bufferPositionDropsATrailer() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{1, 16, 3});
        assertTrue(out.endsWith(new byte[]{16, 3}));
        // Moving the position back two bytes drops 16,3 from toByteArray, so only the byte 1
        // remains.
        out.setPosition(out.getPosition() - 2);
        assertArrayEquals(new byte[]{1}, out.toByteArray());
        assertFalse(out.endsWith(new byte[]{16, 3}));
    }
}
