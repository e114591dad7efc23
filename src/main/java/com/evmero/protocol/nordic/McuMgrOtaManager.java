/*
 * Drives a firmware upgrade of one Bluetooth device over McuMgr and relays its events to a single
 * listener on the main thread. A caller gets the shared instance, sets a listener and calls init
 * with a device to build the transport and upgrade manager. It may then set the MTU and calls
 * upgrade with the firmware bytes. Those bytes are parsed into an image set, the connection
 * priority is raised and the manager is started with the given settings. When the upgrade
 * completes, is canceled or fails, the transport is released and both it and the manager are
 * cleared, so init must run again before the next upgrade.
 */
package com.evmero.protocol.nordic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evmero.protocol.util.ZipPackage;

import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback;
import io.runtime.mcumgr.dfu.FirmwareUpgradeController;
import io.runtime.mcumgr.dfu.mcuboot.FirmwareUpgradeManager;
import io.runtime.mcumgr.dfu.mcuboot.model.ImageSet;
import io.runtime.mcumgr.dfu.suit.model.CacheImageSet;
import io.runtime.mcumgr.exception.McuMgrException;

public class McuMgrOtaManager {
    /**
     * Set by init and cleared by resetTransport; while it is null, setMtu and
     * requestHighConnPriority do nothing.
     */
    private McuMgrBleTransport transport;
    private FirmwareUpgradeManager upgradeManager;
    private Context context;
    private BluetoothDevice bluetoothDevice;

    private OnMcuMgrOtaListener otaListener;
    /**
     * Bound to the main looper so every listener call runs on the UI thread, whichever thread the
     * upgrade manager reports from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Releases the BLE transport and drops the manager built on it; it runs after each terminal
     * event, which is why a later upgrade needs a fresh init.
     */
    private void resetTransport() {
        if (transport != null) {
            transport.release();
        }
        transport = null;
        upgradeManager = null;
    }

    /**
     * The holder class is initialised on the first call here, so the single instance is created
     * lazily and only once, through the JVM's class initialisation.
     */
    public static McuMgrOtaManager getInstance() {
        return InstanceHolder.instance;
    }

    private void requestHighConnPriority() {
        if (transport != null) {
            transport.requestConnPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * Only one listener is kept: each call replaces the previous one rather than adding to it.
     */
    public void addMcuMgrOtaListener(OnMcuMgrOtaListener otaListener) {
        this.otaListener = otaListener;
    }

    /**
     * Builds a new transport and manager for the given device on each call; the callback below
     * forwards every event to the listener through mainHandler.
     */
    public void init(Context context, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;

        transport = new McuMgrBleTransport(context, bluetoothDevice);
        upgradeManager = new FirmwareUpgradeManager(transport,
                new FirmwareUpgradeCallback<FirmwareUpgradeManager.State>() {
                    @Override
                    public void onUpgradeStarted(FirmwareUpgradeController controller) {
                        if (otaListener != null) {
                            mainHandler.post(() -> {
                                otaListener.onUpgradeStarted(controller);
                            });
                        }
                    }

                    @Override
                    public void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState) {
                        if (otaListener != null) {
                            mainHandler.post(() -> {
                                otaListener.onStateChanged(prevState, newState);
                            });
                        }
                    }

                    @Override
                    public void onUpgradeCompleted() {
                        // The listener hears of completion before the transport is released,
                        // because both steps run in order inside one posted task on the main
                        // thread.
                        if (otaListener != null) {
                            mainHandler.post(() -> {
                                otaListener.onUpgradeCompleted();
                                resetTransport();
                            });
                        } else {
                            resetTransport();
                        }
                    }

                    @Override
                    public void onUpgradeCanceled(FirmwareUpgradeManager.State state) {
                        if (otaListener != null) {
                            mainHandler.post(() -> {
                                otaListener.onUpgradeCanceled(state);
                                resetTransport();
                            });
                        } else {
                            resetTransport();
                        }

                    }

                    @Override
                    public void onUpgradeFailed(FirmwareUpgradeManager.State state, McuMgrException error) {
                        notifyUpgradeFailed(state, error);
                    }

                    @Override
                    public void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp) {
                        // bytesSent and imageSize are passed on unchanged, so the listener works
                        // out any percentage itself, for example 51200 of 204800 bytes is 25
                        // percent.
                        if (otaListener != null) {
                            mainHandler.post(() -> {
                                otaListener.onUploadProgressChanged(bytesSent, imageSize, timestamp);
                            });
                        }
                    }

                });

    }

    /**
     * Passes the MTU to the current transport, so it must be called after init and before upgrade
     * to apply to this upload.
     */
    public void setMtu(int mtu) {
        if (transport != null) {
            transport.setInitialMtu(mtu);
        }
    }

    /**
     * Returns without any callback when init was never called. The firmware is first read as one
     * raw image; if that throws, it is read as a zip package instead.
     */
    public void upgrade(final byte[] firmware, final FirmwareUpgradeManager.Mode mode,
                        final boolean eraseAppSettings, final int estimatedSwapTime,
                        final int windowCapacity, final int memoryAlignment) {
        if (bluetoothDevice == null) {
            return;
        }

        ImageSet images;
        try {
            images = new ImageSet().add(firmware);
        } catch (Exception e) {
            // Not a plain image: treat the firmware as a zip package
            try {
                // A package with a main binary uploads that binary plus any cache images it
                // carries; a package without one supplies its own image set.
                final ZipPackage zipPackage = new ZipPackage(firmware);
                final byte[] image = zipPackage.getBinary();
                if (image != null) {
                    images = new ImageSet().add(image);
                    final CacheImageSet cacheImages = zipPackage.getCacheImageSet();
                    if (cacheImages != null) {
                        images.set(cacheImages.getImages());
                    }
                } else {
                    images = zipPackage.getImageSet();
                }
            } catch (Exception ex) {
                e.printStackTrace();
                // The bytes are neither a raw image nor a readable package: the upgrade fails
                // before it starts, and the listener is told so as after any failure.
                notifyUpgradeFailed(FirmwareUpgradeManager.State.NONE,
                        new McuMgrException("固件既不是镜像也不是升级包: " + ex));
                return;
            }
        }

        startUpgrade(images, mode, eraseAppSettings, estimatedSwapTime, windowCapacity,
                memoryAlignment);
    }

    // The listener runs before the transport is released, both on the main thread. With no
    // listener, the transport is released at once.
    private void notifyUpgradeFailed(final FirmwareUpgradeManager.State state, final McuMgrException error) {
        if (otaListener != null) {
            mainHandler.post(() -> {
                otaListener.onUpgradeFailed(state, error);
                resetTransport();
            });
        } else {
            resetTransport();
        }
    }

    /**
     * Needs init to have built upgradeManager. The high priority request comes first so the upload
     * runs over a shorter connection interval.
     */
    private void startUpgrade(final ImageSet images, final FirmwareUpgradeManager.Mode mode,
                              final boolean eraseAppSettings, final int estimatedSwapTime,
                              final int windowCapacity, final int memoryAlignment) {
        if (bluetoothDevice == null) {
            return;
        }
        requestHighConnPriority();

        upgradeManager.setMode(mode);

        // The settings are built anew for each call, so values from an earlier upgrade never carry
        // over.
        final FirmwareUpgradeManager.Settings settings = new FirmwareUpgradeManager.Settings.Builder()
                .setEraseAppSettings(eraseAppSettings)
                .setEstimatedSwapTime(estimatedSwapTime)
                .setWindowCapacity(windowCapacity)
                .setMemoryAlignment(memoryAlignment)
                .build();
        upgradeManager.start(images, settings);
    }

    private abstract static class InstanceHolder {
        static McuMgrOtaManager instance = new McuMgrOtaManager();
    }

}
