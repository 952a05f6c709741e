package com.braberix.headstart.heft.frames;

/**
 * CRC-16/CCITT-FALSE of a frame: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR.
 */
public class FrameChecksum implements CrcCalculator {
    private static final int POLYNOMIAL = 0x1021;

    public int calculate(byte[] buf, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
