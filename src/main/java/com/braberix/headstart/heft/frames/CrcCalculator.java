/*
 * Computes a CRC as an int over len bytes of buf, starting at off.
 */
package com.braberix.headstart.heft.frames;

public interface CrcCalculator {
    int calculate(byte[] buf, int off, int len);
}
