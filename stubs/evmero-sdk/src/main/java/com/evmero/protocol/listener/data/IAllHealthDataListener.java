// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.OriginData;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import com.evmero.protocol.model.datas.SleepData;

/** The combined sleep and five-minute history read of watches before protocol version 3. */
public interface IAllHealthDataListener {
    void onProgress(float progress);

    void onSleepDataChange(String day, SleepData sleepData);

    void onReadSleepComplete();

    void onOringinFiveMinuteDataChange(OriginData originData);

    void onOringinHalfHourDataChange(OriginHalfHourData halfHourData);

    void onReadOriginComplete();
}
