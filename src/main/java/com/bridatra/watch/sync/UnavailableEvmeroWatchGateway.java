package com.bridatra.watch.sync;

import com.bridatra.watch.model.WatchMetricRecord;

import java.util.List;

/**
 * Every historical read throws EvmeroSdkUnavailableException instead of returning records.
 */
public final class UnavailableEvmeroWatchGateway implements EvmeroWatchGateway {

    @Override
    public List<WatchMetricRecord> readHistoricalRecords() {
        throw new EvmeroSdkUnavailableException();
    }
}
