/*
 * Finds how many leading records fit within a byte budget by asking a caller-supplied function for
 * the serialized size of each candidate prefix. The input list is never changed.
 */
package com.bridatra.watch.upload;

import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

/** 返回序列化大小不超过单批有效载荷上限的最长记录前缀长度；都不满足时返回 0。 */
public final class UploadPayloadSizer {
    private UploadPayloadSizer() {
    }

    public static <RecordValue> int largestFittingPrefix(List<RecordValue> recordValues,
                                                         int maximumPayloadBytes,
                                                         ToIntFunction<List<RecordValue>> serializedSizeBytes) {
        Objects.requireNonNull(recordValues, "recordValues 不能为空");
        Objects.requireNonNull(serializedSizeBytes, "serializedSizeBytes 不能为空");
        if (maximumPayloadBytes <= 0) {
            throw new IllegalArgumentException("maximumPayloadBytes 必须大于零");
        }
        // Scans from the full list downward, so the first prefix that fits is the longest. The
        // size function may run up to n times. With sizes 900, 700 and 400 for prefixes 3, 2 and 1
        // and a 500-byte limit, the result is 1. An empty list returns 0 without calling the
        // function.
        for (int prefixLength = recordValues.size(); prefixLength > 0; prefixLength--) {
            int serializedSize = serializedSizeBytes.applyAsInt(recordValues.subList(0, prefixLength));
            if (serializedSize <= maximumPayloadBytes) {
                return prefixLength;
            }
        }
        return 0;
    }
}
