// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.enums.EOprateStauts;

/** Result of writing the wearer's profile. */
public interface IPersonInfoDataListener {
    void OnPersoninfoDataChange(EOprateStauts status);
}
