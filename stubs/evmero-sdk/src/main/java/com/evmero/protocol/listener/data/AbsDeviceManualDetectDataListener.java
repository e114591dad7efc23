// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.BloodGlucoseManualData;
import com.evmero.protocol.model.datas.BloodOxygenManualData;
import com.evmero.protocol.model.datas.BloodPressureManualData;
import com.evmero.protocol.model.datas.BodyTemperatureManualData;
import com.evmero.protocol.model.datas.HeartRateManualData;
import com.evmero.protocol.model.datas.HrvManualData;

import java.util.List;

/** The on-demand measurement history read: one list per requested kind, then onReadComplete. */
public abstract class AbsDeviceManualDetectDataListener {
    public abstract void onHeartRateDataChange(List<HeartRateManualData> dataList);

    public abstract void onBloodPressureDataChange(List<BloodPressureManualData> dataList);

    public abstract void onBloodOxygenDataChange(List<BloodOxygenManualData> dataList);

    public abstract void onBodyTemperatureDataChange(List<BodyTemperatureManualData> dataList);

    public abstract void onBloodGlucoseDataChange(List<BloodGlucoseManualData> dataList);

    public abstract void onHrvManualDataChange(List<HrvManualData> dataList);

    public abstract void onReadProgress(float progress);

    public abstract void onReadComplete();

    public abstract void onReadFail();
}
