/*
 * Picks the next upload batch as the first batchLimit ids of the pending list, in order, so
 * repeated calls on an unchanged list return the same batch.
 */
package com.bridatra.watch.upload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 确定性批次规划：从待上传列表开头选取记录，并受单批上限约束。 */
public final class UploadBatchPlanner {
    private UploadBatchPlanner() {
    }

    public static <RecordId> List<RecordId> selectNext(List<RecordId> pendingRecordIds, int batchLimit) {
        if (batchLimit <= 0) {
            throw new IllegalArgumentException("batchLimit 必须大于 0");
        }
        // The limit is checked first, so a bad limit throws even when there is nothing pending. A
        // null or empty list gives an empty batch.
        if (pendingRecordIds == null || pendingRecordIds.isEmpty()) {
            return Collections.emptyList();
        }
        int selectedCount = Math.min(batchLimit, pendingRecordIds.size());
        // The sublist is copied, so later changes to the pending list do not affect the batch. For
        // example, 5 pending ids with limit 3 give ids 0 to 2.
        return new ArrayList<>(pendingRecordIds.subList(0, selectedCount));
    }
}
