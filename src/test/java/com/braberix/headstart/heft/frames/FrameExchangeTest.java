package com.braberix.headstart.heft.frames;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class FrameExchangeTest {
    private final FrameCodec codec = new FrameCodec();

    /** Waits for the threads started since the snapshot to end (the JVM's daemon threads aside) */
    private static void awaitNewThreadsEnd(Set<Thread> before) throws InterruptedException {
        Predicate<Thread> started = t -> !t.isDaemon() && !before.contains(t);
        for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().stream().anyMatch(started); i++) {
            Thread.sleep(100);
        }
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(started));
    }

    @Test
    void messageLongerThanOneFrameWithDleArrivesWhole() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PipedOutputStream toReader = new PipedOutputStream();
        PipedInputStream readerIn = new PipedInputStream(toReader);
        PipedOutputStream toWriter = new PipedOutputStream();
        PipedInputStream writerIn = new PipedInputStream(toWriter);
        byte[] message = "F0010001000020 a\u0010\u0003b\u0010\u0010c long message".getBytes("US-ASCII");
        WriteFrameExchange writer = new WriteFrameExchange(writerIn, toReader, codec, 8, 2000, 3);
        CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> {
            try {
                writer.writeBytes(message);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        byte[] received = new ReadFrameExchange(readerIn, toWriter, codec, 2000).read();
        sent.get();
        assertArrayEquals(message, received);
        awaitNewThreadsEnd(before);
    }

    @Test
    void brokenCrcIsAnsweredNakAndTheResentFrameAck() throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        codec.write(new MessageFrame("I0000000000".getBytes("US-ASCII"), false), frame);
        byte[] good = frame.toByteArray();
        byte[] broken = good.clone();
        broken[broken.length - 1] ^= 0x5A;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(broken);
        stream.write(good);
        ByteArrayOutputStream answers = new ByteArrayOutputStream();

        byte[] received = new ReadFrameExchange(new ByteArrayInputStream(stream.toByteArray()), answers, codec, 2000).read();

        assertEquals("I0000000000", new String(received, "US-ASCII"));
        assertArrayEquals(new byte[] {0x10, 0x15, 0x10, 0x06}, answers.toByteArray());
    }

    @Test
    void frameNeverAcknowledgedEndsInSessionEnd() throws Exception {
        PipedInputStream silent = new PipedInputStream(new PipedOutputStream());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        WriteFrameExchange writer = new WriteFrameExchange(silent, sent, codec, 64, 100, 2);

        assertThrows(Exception.class, () -> writer.writeBytes("I0000000000".getBytes("US-ASCII")));

        byte[] bytes = sent.toByteArray();
        assertArrayEquals(new byte[] {0x10, 0x04}, Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length));
    }
}
