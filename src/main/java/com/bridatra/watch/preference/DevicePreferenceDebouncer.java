/*
 * Delays a save task on the main looper and restarts the delay on every schedule call. A burst of
 * calls therefore runs saveTask once, debounceMillis after the last call. For the most recently
 * scheduled hardware identity, it marks a debounce-pending flag in the local store on schedule and
 * clears it when the task runs or is cancelled.
 */
package com.bridatra.watch.preference;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 设备偏好保存防抖调度器：在主线程延迟执行保存，重复调度时重新计时。
 */
public final class DevicePreferenceDebouncer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DevicePreferenceLocalStore localStore;
    private final long debounceMillis;
    private final Runnable saveTask;
    private final Runnable internalTask;
    private final AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * Only the latest identity is kept. A schedule for another identity replaces it, and the
     * earlier identity's pending flag is not cleared here.
     */
    private volatile String hardwareIdentity;

    public DevicePreferenceDebouncer(DevicePreferenceLocalStore localStore,
                                     long debounceMillis,
                                     Runnable saveTask) {
        this.localStore = Objects.requireNonNull(localStore, "localStore 不能为空");
        this.debounceMillis = debounceMillis;
        this.saveTask = Objects.requireNonNull(saveTask, "saveTask 不能为空");
        // The scheduled flag is cleared before saving, so a schedule call made during the save
        // posts a fresh delay instead of cancelling a task that is already running.
        this.internalTask = () -> {
            scheduled.set(false);
            if (hardwareIdentity != null) {
                localStore.markDebouncePending(hardwareIdentity, false);
            }
            saveTask.run();
        };
    }

    /** 调度防抖保存 */
    public void schedule(String hardwareIdentity) {
        this.hardwareIdentity = hardwareIdentity;
        // If a run is already pending, it is removed first so that only one delayed task is ever
        // queued and the delay restarts.
        if (!scheduled.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(internalTask);
        }
        if (hardwareIdentity != null) {
            localStore.markDebouncePending(hardwareIdentity, true);
        }
        mainHandler.postDelayed(internalTask, debounceMillis);
    }

    /**
     * Drops any pending run without saving and clears the stored pending flag for the last
     * identity.
     */
    public void cancel() {
        scheduled.set(false);
        mainHandler.removeCallbacks(internalTask);
        if (hardwareIdentity != null) {
            localStore.markDebouncePending(hardwareIdentity, false);
        }
    }
}
