// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EScreenStyle;
import com.evmero.protocol.model.enums.EUIFromType;

import java.util.Arrays;

public class ScreenStyleData {
    private EScreenStyle status;
    private int screenIndex;
    private EUIFromType screenType;
    private int[] watchIDArr;

    public ScreenStyleData() {
    }

    public EScreenStyle getStatus() {
        return status;
    }

    public void setStatus(EScreenStyle status) {
        this.status = status;
    }

    public int getScreenIndex() {
        return screenIndex;
    }

    public void setScreenIndex(int screenIndex) {
        this.screenIndex = screenIndex;
    }

    public EUIFromType getScreenType() {
        return screenType;
    }

    public void setScreenType(EUIFromType screenType) {
        this.screenType = screenType;
    }

    public int[] getWatchIDArr() {
        return watchIDArr;
    }

    public void setWatchIDArr(int[] watchIDArr) {
        this.watchIDArr = watchIDArr;
    }

    @Override
    public String toString() {
        return "ScreenStyleData{"
                + "status=" + status
                + ", screenIndex=" + screenIndex
                + ", screenType=" + screenType
                + ", watchIDArr=" + Arrays.toString(watchIDArr)
                + "}";
    }
}
