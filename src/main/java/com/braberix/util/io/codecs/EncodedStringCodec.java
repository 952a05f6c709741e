package com.braberix.util.io.codecs;

public class EncodedStringCodec extends StringCodec {
}
