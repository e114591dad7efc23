// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EHeartWaringStatus;

public class HeartWaringData {
    private EHeartWaringStatus status;
    private int heartHigh;
    private int heartLow;
    private boolean open;

    public HeartWaringData() {
    }

    public EHeartWaringStatus getStatus() {
        return status;
    }

    public void setStatus(EHeartWaringStatus status) {
        this.status = status;
    }

    public int getHeartHigh() {
        return heartHigh;
    }

    public void setHeartHigh(int heartHigh) {
        this.heartHigh = heartHigh;
    }

    public int getHeartLow() {
        return heartLow;
    }

    public void setHeartLow(int heartLow) {
        this.heartLow = heartLow;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public String toString() {
        return "HeartWaringData{"
                + "status=" + status
                + ", heartHigh=" + heartHigh
                + ", heartLow=" + heartLow
                + ", open=" + open
                + "}";
    }
}
