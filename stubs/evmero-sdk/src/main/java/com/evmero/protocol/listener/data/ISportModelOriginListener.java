// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.SportModelGPSWatchOriginHeadData;
import com.evmero.protocol.model.datas.SportModelOriginHeadData;
import com.evmero.protocol.model.datas.SportModelOriginItemData;

import java.util.List;

/** The sport session history read. */
public interface ISportModelOriginListener {
    void onReadOriginProgress(float progress);

    void onReadOriginProgressDetail(int day, String date, int allPackage, int currentPackage);

    void onGPSWatchSportModeHeadChange(SportModelGPSWatchOriginHeadData data);

    void onHeadChangeListListener(SportModelOriginHeadData data);

    void onItemChangeListListener(List<SportModelOriginItemData> items);

    void onReadOriginComplete();
}
