// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.simulation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The watch file named by the system property {@value #PROPERTY}: the watches in range and the
 * state of each. Its top level is {"scanMillis": 3000, "replyDelayMillis": 80, "watches": [...]};
 * stubs/evmero-sdk/README.md describes a watch entry and watch.example.json beside it is an
 * example. Relative record times count from the moment the file is loaded.
 */
public final class WatchFile {
    public static final String PROPERTY = "evmero.watch.file";

    /** The property's value when this was loaded; null when it was unset. */
    public final String path;
    public final LocalDateTime loadedAt;
    public final List<SimulatedWatch> watches;
    /** How long a scan runs before it stops by itself. */
    public final long scanMillis;
    /** How long the simulated watch takes to answer a command, like a Bluetooth round trip. */
    public final long replyDelayMillis;

    private WatchFile(String path, LocalDateTime loadedAt, List<SimulatedWatch> watches, long scanMillis,
            long replyDelayMillis) {
        this.path = path;
        this.loadedAt = loadedAt;
        this.watches = Collections.unmodifiableList(watches);
        this.scanMillis = scanMillis;
        this.replyDelayMillis = replyDelayMillis;
    }

    /** No watch in range, as when the property is unset or the file cannot be read. */
    static WatchFile empty(String path) {
        return new WatchFile(path, LocalDateTime.now(), new ArrayList<>(), 3000, 80);
    }

    static WatchFile load(String path) throws IOException {
        LocalDateTime loadedAt = LocalDateTime.now();
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        List<SimulatedWatch> watches = new ArrayList<>();
        for (JsonObject watchJson : Json.objects(json, "watches")) {
            SimulatedWatch watch = new SimulatedWatch(watchJson, loadedAt);
            for (SimulatedWatch other : watches) {
                if (other.mac.equals(watch.mac)) {
                    throw new IllegalArgumentException("two watches have the address " + watch.mac);
                }
            }
            watches.add(watch);
        }
        long scanMillis = Json.integer(json, "scanMillis", 3000);
        long replyDelayMillis = Json.integer(json, "replyDelayMillis", 80);
        return new WatchFile(path, loadedAt, watches, Math.max(0, scanMillis), Math.max(1, replyDelayMillis));
    }

    /** The watch with this address, in any letter case, or null when none is in range. */
    public SimulatedWatch find(String mac) {
        if (mac == null) {
            return null;
        }
        for (SimulatedWatch watch : watches) {
            if (watch.mac.equalsIgnoreCase(mac.trim())) {
                return watch;
            }
        }
        return null;
    }
}
