package com.braberix.headstart.heft.frames;

/**
 * Frame of the HEFT link layer: a message frame or a control frame (ACK, NAK, EOT).
 */
public abstract class Frame {
}
