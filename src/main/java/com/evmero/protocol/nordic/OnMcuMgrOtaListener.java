package com.evmero.protocol.nordic;

import io.runtime.mcumgr.dfu.FirmwareUpgradeController;
import io.runtime.mcumgr.dfu.mcuboot.FirmwareUpgradeManager;
import io.runtime.mcumgr.exception.McuMgrException;

/**
 * Receives the upgrade events that McuMgrOtaManager forwards. After completed, canceled or failed
 * is delivered, the transport is released, so init must be called again before the next upgrade.
 */
public interface OnMcuMgrOtaListener {
    /**
     * Called when the upgrade starts. This is called on the UI thread.
     *
     * @param controller The upgrade controller.
     */
    void onUpgradeStarted(FirmwareUpgradeController controller);

    /**
     * Called when the upgrade state has changed. This is called on the UI thread.
     *
     * @param prevState Previous state.
     * @param newState  New state.
     */
    void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState);

    /**
     * Called when the upgrade process has succeeded. This is called on the UI thread.
     */
    void onUpgradeCompleted();

    /**
     * Called when the upgrade process has been cancelled. This is called on the UI thread.
     */
    void onUpgradeCanceled(FirmwareUpgradeManager.State state);

    /**
     * Called when the upgrade failed. This is called on the UI thread.
     *
     * @param state The upgrade state at which the error occurred.
     * @param error The error.
     */
    void onUpgradeFailed(FirmwareUpgradeManager.State state, McuMgrException error);

    /**
     * Reports the upload progress. This is called on the UI thread.
     *
     * @param bytesSent The number of bytes sent so far.
     * @param imageSize The total image size.
     * @param timestamp The progress timestamp.
     */
    void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp);
}
