// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.simulation;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth link to the simulated watches: the loaded watch file, which watch is connected
 * and whether its password was accepted. Every answer is delivered on one background thread after
 * a short delay, never on the caller's thread, and the link state is only changed on that thread.
 */
public final class WatchLink {
    /** Write and connect codes: 0 is success. */
    public static final int OK = 0;
    /** No watch is connected, or the address asked for is not in range. */
    public static final int NOT_CONNECTED = -1;
    /** The connected watch has not accepted a password yet. */
    public static final int NOT_VERIFIED = -2;
    /** The connected watch lacks the function asked for. */
    public static final int UNSUPPORTED = -3;

    private static final WatchLink INSTANCE = new WatchLink();

    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread worker = new Thread(runnable, "simulated-watch");
        worker.setDaemon(true);
        return worker;
    });
    private WatchFile file;
    private volatile Capabilities capabilities = Capabilities.NONE;

    /** The connected watch; read and written on the simulation thread only. */
    public SimulatedWatch connected;
    /** Whether the connected watch accepted the password; simulation thread only. */
    public boolean verified;
    /** Whether a watch face transfer was announced with startUiUpdate; simulation thread only. */
    public boolean uiUpdating;

    private WatchLink() {
    }

    public static WatchLink get() {
        return INSTANCE;
    }

    /**
     * The watch file, loaded on first use. It is loaded again, dropping the link, when the system
     * property names another file; otherwise writes made so far are kept.
     */
    public synchronized WatchFile file() {
        String path = System.getProperty(WatchFile.PROPERTY);
        if (file != null && Objects.equals(file.path, path)) {
            return file;
        }
        boolean reload = file != null;
        if (path == null || path.trim().isEmpty()) {
            file = WatchFile.empty(path);
        } else {
            try {
                file = WatchFile.load(path);
            } catch (Exception exception) {
                System.err.println("simulated watch: cannot load " + WatchFile.PROPERTY + "=" + path + ": " + exception);
                file = WatchFile.empty(path);
            }
        }
        if (reload) {
            capabilities = Capabilities.NONE;
            later(() -> {
                connected = null;
                verified = false;
                uiUpdating = false;
            });
        }
        return file;
    }

    /**
     * Puts the watches back as the file describes them, out of range of any phone: the next use
     * loads the file afresh. The console and the tests call it when they start a new world.
     */
    public synchronized void reset() {
        file = null;
        capabilities = Capabilities.NONE;
        thread.execute(() -> {
            connected = null;
            verified = false;
            uiUpdating = false;
        });
    }

    /** Runs the step on the simulation thread after the watch's reply delay. */
    public ScheduledFuture<?> later(Runnable step) {
        return after(file().replyDelayMillis, step);
    }

    public ScheduledFuture<?> after(long delayMillis, Runnable step) {
        return thread.schedule(() -> {
            try {
                step.run();
            } catch (RuntimeException exception) {
                // A listener that throws must not stop the simulated watch.
                System.err.println("simulated watch: a listener threw " + exception);
                exception.printStackTrace();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /** OK when a watch is connected and has accepted the password; simulation thread only. */
    public int readiness() {
        if (connected == null) {
            return NOT_CONNECTED;
        }
        return verified ? OK : NOT_VERIFIED;
    }

    /** What the last watch to accept a password reported it can do. */
    public Capabilities capabilities() {
        return capabilities;
    }

    public void setCapabilities(Capabilities capabilities) {
        this.capabilities = capabilities;
    }

    public LocalDateTime now() {
        return LocalDateTime.now();
    }
}
