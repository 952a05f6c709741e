/*
 * Stores a Hashtable as text lines of key, separator and value in a named charset, and reads such
 * lines back into a Hashtable. Writing escapes backslashes and line ends so that each entry stays
 * on one line. Reading runs each character through three parse states, line, escape and end, that
 * append to a buffer until an unescaped line end.
 */
package com.braberix.util.io.properties;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

public class PropertiesCodec implements DataCodec {

    /**
     * An unknown charset name makes read and write fail with UnsupportedEncodingException.
     */
    private final String charset;
    /**
     * On read only the first occurrence in a line splits key from value; later ones stay in the
     * value.
     */
    private final String separator;
    /**
     * These states hold no data, so one instance of each serves every line and every call.
     */
    private final LineState lineState;
    private final EscapeState escapeState;
    private final EndState endState;

    public PropertiesCodec(String charset, String separator) {
        this.charset = charset;
        this.separator = separator;
        lineState = new LineState();
        escapeState = new EscapeState();
        endState = new EndState();
    }

    /**
     * Keys come out in Hashtable enumeration order, not insertion order.
     */
    public void write(Object data, OutputStream out) throws IOException {
        Hashtable properties = (Hashtable)data;
        Writer writer = new OutputStreamWriter(out, charset);
        Enumeration keys = properties.keys();
        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = properties.get(key);
            writer.write(escape(key.toString()));
            writer.write(separator);
            writer.write(value != null ? escape(value.toString()) : "");
            writer.write('\n');
        }
        // The flush pushes out what the writer still buffers; the stream is left open for the
        // caller.
        writer.flush();
    }

    public Object read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, this.charset);
        Hashtable properties = new Hashtable();
        // One buffer serves every line; readLine empties it after each line.
        StringBuffer buffer = new StringBuffer();
        String line;
        while((line = readLine(reader, buffer)) != null) {
            // A bare line end comes back as "" and is skipped.
            if(line.length() == 0) continue;
            int pos = line.indexOf(separator);
            // With separator "=", "a" and "a=" both store "a" with "", "=x" stores "" with "x",
            // and "a = b " stores "a " with "b": the key is never trimmed, the value always is. A
            // repeated key overwrites the earlier value.
            if((pos == -1) || (pos == line.length() - separator.length()))
                properties.put(pos == -1 ? line : line.substring(0, pos), "");
            else if(pos == 0)
                properties.put("", line.substring(pos + separator.length()).trim());
            else
                properties.put(line.substring(0, pos), line.substring(pos + separator.length()).trim());
        }
        return properties;
    }

    /**
     * Puts a backslash before each backslash and line end, as readLine takes them back.
     */
    private static String escape(String s) {
        // Backslashes are doubled first; doing line ends first would double the backslash just
        // added before each one.
        return s.replace("\\", "\\\\").replace("\n", "\\\n");
    }

    /**
     * Reads one line into the buffer; a backslash takes the next character literally. Returns null at the end of
     * the input.
     */
    private String readLine(Reader reader, StringBuffer buffer) throws IOException {
        // Each line starts in line state; the shared states take over after the first step.
        ParseState state = new LineState();
        int c = -1;
        while((c = reader.read()) != -1) {
            state = state.step((char)c, buffer);
            // Only an unescaped '\n' reaches the end state, and that character is not appended.
            if(! state.keepsReading()) break;
        }
        // A last line without a trailing '\n' is still returned; null comes only when input ends
        // with nothing collected.
        if(c == -1 && (buffer.length() == 0)) return null;
        String line = buffer.toString();
        buffer.setLength(0);
        return line;
    }

    public interface ParseState {
        ParseState step(char c, StringBuffer buffer);
        boolean keepsReading();
    }

    public class LineState implements ParseState {
        public ParseState step(char c, StringBuffer buffer) {
            ParseState newState;
            switch(c) {
                case '\\':
                    newState = escapeState;
                    break;
                case '\n':
                    newState = endState;
                    break;
                default:
                    buffer.append(c);
                    newState = this;
            }
            return newState;
        }

        public boolean keepsReading() {
            return true;
        }
    }

    /**
     * The character after a backslash is kept as it is, even '\n' or another backslash.
     */
    public class EscapeState implements ParseState {
        public ParseState step(char c, StringBuffer buffer) {
            buffer.append(c);
            return lineState;
        }

        public boolean keepsReading() {
            return true;
        }
    }

    public class EndState implements ParseState {
        public ParseState step(char c, StringBuffer buffer) {
            return this;
        }

        public boolean keepsReading() {
            return false;
        }
    }
}
