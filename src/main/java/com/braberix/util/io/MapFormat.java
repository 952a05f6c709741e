/*
 * Each line goes out in the map's own iteration order, so a HashMap gives no fixed order.
 */
package com.braberix.util.io;

import com.braberix.util.StringTools;

import java.util.Iterator;
import java.util.Map;

/**
 * Writes a map as "key=value" lines, leaving out keys without a value.
 */
public class MapFormat {

    public static String format(Map map) {
        StringBuffer buf = new StringBuffer();
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            // The cast requires String values, and null or blank values are skipped, so {a=x, b="
            // "} gives "a=x\n".
            if (!StringTools.isValidString((String) entry.getValue())) continue;
            buf.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return buf.toString();
    }
}
