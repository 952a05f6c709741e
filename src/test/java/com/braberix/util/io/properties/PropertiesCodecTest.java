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
        String text = "host: example.org:8080\nmotd:one\\\ntwo\nflag\n\n";
        Hashtable read = (Hashtable) codec.read(new ByteArrayInputStream(text.getBytes("UTF-8")));
        assertEquals(Map.of("host", "example.org:8080", "motd", "one\ntwo", "flag", ""), read);
    }

    @Test
    void writesOneLinePerKey() throws Exception {
        Hashtable props = new Hashtable();
        props.put("k", "v");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write(props, out);
        assertEquals("k:v\n", out.toString("UTF-8"));
    }
}
