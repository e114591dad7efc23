// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.LanguageData;

/** Result of setting the watch language. */
public interface ILanguageDataListener {
    void onLanguageDataChange(LanguageData data);
}
