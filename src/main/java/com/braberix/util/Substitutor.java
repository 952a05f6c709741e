package com.braberix.util;

import java.util.Hashtable;

/**
 * Replaces placeholders in a message with values.
 * <p/>
 * A placeholder is a key enclosed between an opening and a closing token ('{' and '}' by default). With a
 * Hashtable the key is looked up in the table, and left as it is when there is no value for it; with an array the key
 * is an index into the array. An opening token directly followed by another opening token is written out literally.
 */
public class Substitutor {

    /**
     * Placeholders with no entry in the table are written as the bare key without tokens, so
     * "{name}" gives "name".
     */
    public static String substitute(String message, char openToken, char closeToken, Hashtable parameters) {
        return run(message, new PlainState(openToken), new MapState(openToken, closeToken, parameters));
    }

    public static String substitute(String message, char openToken, char closeToken, Object[] params) {
        return run(message, new PlainState(openToken), new ArrayState(openToken, closeToken, params));
    }

    /**
     * Uses '{' and '}' as tokens; the array overload needs every key to be a decimal index.
     */
    public static String substitute(String message, Object[] parameters) {
        return substitute(message, '{', '}', parameters);
    }

    public static String substitute(String message, Hashtable parameters) {
        return substitute(message, '{', '}', parameters);
    }

    /**
     * Feeds the message through two states that hand over to each other: plain text and placeholder.
     */
    public static String run(final String message, final State plain, final State replace) {
        // The two states are linked into a cycle. Each state object keeps its own key buffer, so
        // one pair must not be shared between runs on different threads.
        State current = plain;
        plain.setNext(replace);
        replace.setNext(plain);
        final StringBuffer output = new StringBuffer();
        int len = message.length();
        // An empty message gives "". The characters of a placeholder still open at the end of the
        // message stay in the buffer and are never written.
        for (int i = 0; i < len; ++i) current = current.step(message.charAt(i), output);
        return output.toString();
    }

    public interface State {
        void setNext(State state);

        State step(char c, StringBuffer output);
    }

    public static class PlainState implements State {
        private final char openToken;
        private State next;

        public PlainState(final char openToken) {
            this.openToken = openToken;
        }

        /**
         * The opening token itself is never written here; the placeholder state decides what to
         * output.
         */
        public State step(final char c, final StringBuffer output) {
            if (c == openToken) {
                return next;
            } else {
                output.append(c);
                return this;
            }
        }

        public void setNext(State next) {
            this.next = next;
        }
    }

    public static class MapState implements State {
        private final char openToken;
        private final char closeToken;
        private final Hashtable map;
        private final StringBuffer buffer;
        private State next;

        public MapState(final char openToken, final char closeToken, final Hashtable map) {
            this.openToken = openToken;
            this.closeToken = closeToken;
            this.map = map;
            this.buffer = new StringBuffer();
        }

        public State step(final char c, final StringBuffer output) {
            // An opening token right after another one writes a single token and goes back to
            // plain text, so "{{x}" gives "{x}". Later in a key, the opening token is kept as part
            // of the key.
            if (c == openToken && buffer.length() == 0) {
                output.append(c);
                return next;
            } else if (c == closeToken) {
                output.append(lookup(buffer.toString()));
                // Clearing the buffer is required because the escape check above relies on an
                // empty buffer at the start of each placeholder.
                buffer.setLength(0);
                return next;
            } else {
                buffer.append(c);
                return this;
            }
        }

        protected String lookup(final String key) {
            // Values must be Strings; any other type in the table throws ClassCastException here.
            final String value = (String) this.map.get(key);
            return value != null? value : key;
        }

        public void setNext(State next) {
            this.next = next;
        }
    }

    public static class ArrayState implements State {
        private final char openToken;
        private final char closeToken;
        private final Object[] array;
        private final StringBuffer buffer;
        private State next;

        public ArrayState(final char openToken, final char closeToken, final Object[] array) {
            this.openToken = openToken;
            this.closeToken = closeToken;
            this.array = array;
            this.buffer = new StringBuffer();
        }

        public State step(final char c, final StringBuffer output) {
            if (c == openToken && buffer.length() == 0) {
                output.append(c);
                return next;
            } else if (c == closeToken) {
                output.append(resolve(buffer.toString()));
                buffer.setLength(0);
                return next;
            } else {
                buffer.append(c);
                return this;
            }
        }

        protected String resolve(final String key) {
            // The key must parse as an int with no spaces. A non-numeric key throws
            // NumberFormatException, an index outside the array throws
            // ArrayIndexOutOfBoundsException, and a null element throws NullPointerException.
            // "{1}" with {"a", "b"} gives "b".
            return this.array[Integer.parseInt(key)].toString();
        }

        public void setNext(State next) {
            this.next = next;
        }
    }
}
