/*
 * Supplies historical watch metric records through a single read method.
 */
package com.bridatra.watch.sync;

import com.bridatra.watch.model.WatchMetricRecord;

import java.util.List;

public interface EvmeroWatchGateway {
    List<WatchMetricRecord> readHistoricalRecords();
}
