// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.SportData;

/** Today's step totals. */
public interface ISportDataListener {
    void onSportDataChange(SportData sportData);
}
