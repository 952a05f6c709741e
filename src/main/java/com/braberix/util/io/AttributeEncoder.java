package com.braberix.util.io;

import java.util.Map;

public class AttributeEncoder {

    public static String encode(Map attributes) {
        return MapFormat.format(attributes);
    }
}
