/*
 * Checks Substitutor in two modes. With a map, {key} is replaced, a doubled opening brace stays as
 * a literal, and a missing key becomes empty. With an array and given delimiters, <n> takes
 * element n.
 */
package com.braberix.util;

import org.junit.jupiter.api.Test;

import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SubstitutorTest {

    @Test
    void mapPlaceholdersEscapesAndMissingKeys() {
        Hashtable values = new Hashtable();
        values.put("name", "Ann");
        assertEquals("Hi Ann, {name} and missing", Substitutor.substitute("Hi {name}, {{name} and {missing}", values));
    }

    @Test
    void arrayPlaceholdersWithOtherTokens() {
        assertEquals("1 of 2 <0>", Substitutor.substitute("<0> of <1> <<0>", '<', '>', new Object[]{1, 2}));
    }
}
