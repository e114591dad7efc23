// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.TemptureData;

import java.util.List;

/** The body temperature history read. */
public interface ITemptureDataListener {
    void onTemptureDataListDataChange(List<TemptureData> temptureDataList);

    void onReadOriginProgressDetail(int day, String date, int allPackage, int currentPackage);

    void onReadOriginProgress(float progress);

    void onReadOriginComplete();
}
