package com.braberix.util.io.codec;

public class IntegerCodec extends NumberCodec {
}
