// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.HRVOriginData;
import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import com.evmero.protocol.model.datas.Spo2hOriginData;

import java.util.List;

/** The five-minute, half-hour, HRV and blood-oxygen history read of protocol version 3 and above. */
public interface IOriginData3Listener {
    void onOriginFiveMinuteListDataChange(List<OriginData3> originDataList);

    void onOriginHalfHourDataChange(OriginHalfHourData halfHourData);

    void onReadOriginProgressDetail(int day, String date, int allPackage, int currentPackage);

    void onOriginHRVOriginListDataChange(List<HRVOriginData> hrvOriginDataList);

    void onOriginSpo2OriginListDataChange(List<Spo2hOriginData> spo2hOriginDataList);

    void onReadOriginProgress(float progress);

    void onReadOriginComplete();
}
