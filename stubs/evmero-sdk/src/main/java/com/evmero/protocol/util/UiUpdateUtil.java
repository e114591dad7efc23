// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.util;

import android.content.Context;

import com.evmero.protocol.listener.data.IUiUpdateListener;
import com.evmero.protocol.model.enums.EUIFromType;
import com.evmero.protocol.model.enums.EUiUpdateError;
import com.evmero.protocol.simulation.SimulatedWatch;
import com.evmero.protocol.simulation.WatchLink;

import java.io.File;

/**
 * Watch face transfers to the simulated watch. A transfer needs a verified watch, a prior
 * VPOperateManager.startUiUpdate and a non-empty file; the watch then shows the face's type.
 */
public class UiUpdateUtil {
    private static final UiUpdateUtil INSTANCE = new UiUpdateUtil();
    private static final int PROGRESS_STEPS = 4;

    private UiUpdateUtil() {
    }

    public static UiUpdateUtil getInstance() {
        return INSTANCE;
    }

    /** Loads the watch file if it is not loaded yet. The context is not used. */
    public void init(Context context) {
        WatchLink.get().file();
    }

    public void startSetUiStream(EUIFromType type, String binPath, IUiUpdateListener listener) {
        WatchLink link = WatchLink.get();
        link.later(() -> {
            if (link.readiness() != WatchLink.OK) {
                listener.onUiUpdateFail(EUiUpdateError.NOT_CONNECTED);
                return;
            }
            if (!link.uiUpdating) {
                listener.onUiUpdateFail(EUiUpdateError.NOT_STARTED);
                return;
            }
            File face = binPath == null ? null : new File(binPath);
            if (face == null || !face.isFile()) {
                listener.onUiUpdateFail(EUiUpdateError.FILE_NOT_FOUND);
                return;
            }
            long size = face.length();
            if (size <= 0) {
                listener.onUiUpdateFail(EUiUpdateError.FILE_EMPTY);
                return;
            }
            listener.onUiUpdateStart();
            int total = (int) Math.min(Integer.MAX_VALUE, size);
            for (int step = 1; step <= PROGRESS_STEPS; step++) {
                int received = (int) ((long) total * step / PROGRESS_STEPS);
                listener.onUiUpdateProgress(received, total, 100 * step / PROGRESS_STEPS);
            }
            SimulatedWatch watch = link.connected;
            watch.screenType = type == null ? EUIFromType.DEFAULT : type;
            if (watch.screenType == EUIFromType.CUSTOM) {
                watch.hasCustomFace = true;
            }
            listener.onUiUpdateSuccess();
        });
    }
}
