package com.braberix.util.io.codec;

public class StringFieldCodec extends StringCodec {
}
