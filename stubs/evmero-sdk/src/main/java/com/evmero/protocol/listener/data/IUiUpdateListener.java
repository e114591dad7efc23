// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.enums.EUiUpdateError;

/** Progress of a watch face transfer. */
public interface IUiUpdateListener {
    void onUiUpdateProgress(int received, int total, int progress);

    void onUiUpdateStart();

    void onUiUpdateSuccess();

    void onUiUpdateFail(EUiUpdateError error);

    void onClearCacheProgress(int written, int progress, int total);

    void onFinishClearCache();

    void onStartClearCache(int total);
}
