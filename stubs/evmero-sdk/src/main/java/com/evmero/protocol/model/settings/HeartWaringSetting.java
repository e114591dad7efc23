// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.settings;

/** A heart-rate warning to write: the bounds in beats per minute and whether it is on. */
public class HeartWaringSetting {
    private final int heartHigh;
    private final int heartLow;
    private final boolean open;

    public HeartWaringSetting(int heartHigh, int heartLow, boolean open) {
        this.heartHigh = heartHigh;
        this.heartLow = heartLow;
        this.open = open;
    }

    public int getHeartHigh() {
        return heartHigh;
    }

    public int getHeartLow() {
        return heartLow;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public String toString() {
        return "HeartWaringSetting{heartHigh=" + heartHigh + ", heartLow=" + heartLow + ", open=" + open + "}";
    }
}
