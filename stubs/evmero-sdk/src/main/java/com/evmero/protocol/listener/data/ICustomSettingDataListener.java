// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.settings.CustomSettingData;

/** The watch's custom settings, after a read or a write. */
public interface ICustomSettingDataListener {
    void OnSettingDataChange(CustomSettingData data);
}
