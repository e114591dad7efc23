// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

/** The head of a GPS watch's sport session; the simulated watches have no GPS and never send one. */
public class SportModelGPSWatchOriginHeadData {
    public SportModelGPSWatchOriginHeadData() {
    }

    @Override
    public String toString() {
        return "SportModelGPSWatchOriginHeadData{}";
    }
}
