// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.HeartWaringData;

/** The heart-rate warning, after a read or a write. */
@FunctionalInterface
public interface IHeartWaringDataListener {
    void onHeartWaringDataChange(HeartWaringData data);
}
