// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.ScreenStyleData;

/** The screen style, after a read or a write. */
@FunctionalInterface
public interface IScreenStyleListener {
    void onScreenStyleDataChange(ScreenStyleData data);
}
