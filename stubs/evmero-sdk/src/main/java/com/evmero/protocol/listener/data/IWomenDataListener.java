// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.WomenData;

/** The women's health setting, after a read or a write. */
public interface IWomenDataListener {
    void onWomenDataChange(WomenData data);
}
