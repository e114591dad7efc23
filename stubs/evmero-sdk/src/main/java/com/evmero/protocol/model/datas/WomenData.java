// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EWomenOprateStatus;
import com.evmero.protocol.model.settings.WomenSetting;

public class WomenData {
    private EWomenOprateStatus oprateStatus;
    private WomenSetting womenSetting;

    public WomenData() {
    }

    public EWomenOprateStatus getOprateStatus() {
        return oprateStatus;
    }

    public void setOprateStatus(EWomenOprateStatus oprateStatus) {
        this.oprateStatus = oprateStatus;
    }

    public WomenSetting getWomenSetting() {
        return womenSetting;
    }

    public void setWomenSetting(WomenSetting womenSetting) {
        this.womenSetting = womenSetting;
    }

    @Override
    public String toString() {
        return "WomenData{"
                + "oprateStatus=" + oprateStatus
                + ", womenSetting=" + womenSetting
                + "}";
    }
}
