/*
 * Checks PropertiesCodec reading and writing with a chosen separator and UTF-8. Only the first
 * separator on a line splits key from value. A trailing backslash joins the next line with a
 * newline, a line with no separator is a key with an empty value, and blank lines are skipped.
 * Writing escapes values so that they read back unchanged.
 */
package com.braberix.util.io.properties;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PropertiesCodecTest {

    private final PropertiesCodec codec = new PropertiesCodec("UTF-8", ":");

    @Test
    void readsSeparatorEscapesAndBareKeys() throws Exception {
        // "host: example.org:8080" splits at the first colon and loses the space, giving
        // "example.org:8080"; "one\" followed by "two" becomes "one\ntwo".
        String text = "host: example.org:8080\nmotd:one\\\ntwo\nflag\nempty:\n\n";
        Hashtable read = (Hashtable) codec.read(new ByteArrayInputStream(text.getBytes("UTF-8")));
        assertEquals(Map.of("host", "example.org:8080", "motd", "one\ntwo", "flag", "", "empty", ""), read);
    }

    @Test
    void separatorOfSeveralCharacters() throws Exception {
        PropertiesCodec arrow = new PropertiesCodec("UTF-8", "=>");
        Hashtable read = (Hashtable) arrow.read(new ByteArrayInputStream("a=>1\nb=>\n".getBytes("UTF-8")));
        assertEquals(Map.of("a", "1", "b", ""), read);
    }

    @Test
    void writesOneLinePerKeyThatReadsBackTheSame() throws Exception {
        Hashtable props = new Hashtable();
        props.put("k", "C:\\till\nv");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write(props, out);
        // The backslash in C:\till is written doubled, and the newline in the value is written as
        // a backslash followed by the newline.
        assertEquals("k:C:\\\\till\\\nv\n", out.toString("UTF-8"));
        assertEquals(props, codec.read(new ByteArrayInputStream(out.toByteArray())));
    }
}
