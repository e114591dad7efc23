/*
 * Stores an ordered list of upload base URLs and the index of the active one in private shared
 * preferences, and builds URL factories from the chosen entry. configure validates and dedupes
 * candidates through TrustedUploadEndpoint, saves them joined by newlines and resets the index to
 * 0. Readers split the list back and fall back to one built-in default when nothing usable is
 * stored. Index reads and factory creation correct out-of-range values. Every public method taking
 * a Context tolerates null: writes do nothing and reads return defaults.
 */
package com.bridatra.watch.upload;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** 持久化上传地址候选列表与当前激活索引；切换地址只需写入激活索引。 */
public final class WatchApiEndpointStore {
    private static final String PREFS_NAME = "watch_api_endpoint";
    private static final String KEY_ACTIVE_INDEX = "active_index";
    private static final String KEY_CANDIDATES = "candidate_base_urls";

    private WatchApiEndpointStore() {
    }

    /** 写入验证通过的候选列表，同时重置激活索引为 0。 */
    public static void configure(Context context, List<String> candidateBaseUrls) {
        // A null context or a list with no usable entries leaves the stored values untouched. An
        // invalid URL instead throws IllegalArgumentException before anything is written.
        if (context == null) return;
        List<String> normalized = normalizeCandidates(candidateBaseUrls);
        if (normalized.isEmpty()) return;
        // Both values go in one edit, so the new list and the index reset are applied together.
        // apply updates memory at once and writes to disk asynchronously.
        preferences(context).edit()
                .putString(KEY_CANDIDATES, String.join("\n", normalized))
                .putInt(KEY_ACTIVE_INDEX, 0)
                .apply();
    }

    /** 读取候选列表；未保存或为空时返回默认地址。 */
    public static List<String> loadCandidateBaseUrls(Context context) {
        if (context == null) return defaultCandidates();
        String stored = preferences(context).getString(KEY_CANDIDATES, "");
        if (stored == null || stored.trim().isEmpty()) {
            return defaultCandidates();
        }
        List<String> result = new ArrayList<>();
        // Blank pieces are dropped and the rest are trimmed. Stored entries are not validated
        // again on read.
        for (String part : stored.split("\n")) {
            if (part != null && !part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result.isEmpty() ? defaultCandidates() : List.copyOf(result);
    }

    /** 根据当前激活索引创建工厂。 */
    public static WatchApiUrlFactory createFactory(Context context) {
        List<String> candidates = loadCandidateBaseUrls(context);
        // A stored index outside 0 to size-1 reads as 0.
        int activeIndex = getActiveIndex(context, candidates.size());
        return createFactoryForIndex(candidates, activeIndex);
    }

    /** 按指定候选索引创建工厂，不修改 activeIndex。 */
    public static WatchApiUrlFactory createFactoryForIndex(Context context, int candidateIndex) {
        return createFactoryForIndex(loadCandidateBaseUrls(context), candidateIndex);
    }

    private static WatchApiUrlFactory createFactoryForIndex(List<String> candidates, int candidateIndex) {
        if (candidates.isEmpty()) {
            return new WatchApiUrlFactory(defaultCandidates().get(0));
        }
        // Clamps instead of failing. For example, index 5 with 3 candidates uses entry 2, and -1
        // uses entry 0.
        int protectedIndex = Math.max(0, Math.min(candidateIndex, candidates.size() - 1));
        return new WatchApiUrlFactory(candidates.get(protectedIndex));
    }

    public static int getActiveIndex(Context context, int candidateCount) {
        if (candidateCount <= 0 || context == null) return 0;
        int index = preferences(context).getInt(KEY_ACTIVE_INDEX, 0);
        // An index left over after the list shrank falls back to 0 here. For example, a stored 3
        // with 2 candidates gives 0.
        return (index >= 0 && index < candidateCount) ? index : 0;
    }

    public static void setActiveIndex(Context context, int activeIndex) {
        if (context == null) return;
        preferences(context).edit()
                .putInt(KEY_ACTIVE_INDEX, Math.max(0, activeIndex))
                .apply();
    }

    /** 将指定候选设为当前激活地址。 */
    public static void markActiveIndex(Context context, int activeIndex) {
        setActiveIndex(context, activeIndex);
    }

    private static List<String> normalizeCandidates(List<String> candidateBaseUrls) {
        // Deduplicates after normalization, keeping first-seen order. Two spellings that differ
        // only by one trailing slash collapse into a single entry.
        LinkedHashSet<String> deduped = new LinkedHashSet<>();
        if (candidateBaseUrls != null) {
            for (String candidate : candidateBaseUrls) {
                if (candidate == null || candidate.trim().isEmpty()) continue;
                // Any URL outside the allow-lists throws here and aborts the whole configure call.
                TrustedUploadEndpoint endpoint = new TrustedUploadEndpoint(candidate.trim());
                deduped.add(endpoint.getBaseUrl());
            }
        }
        return List.copyOf(deduped);
    }

    private static List<String> defaultCandidates() {
        // The default goes through the same validator, so it gets the same trailing-slash trimming
        // as configured entries.
        TrustedUploadEndpoint endpoint = new TrustedUploadEndpoint("https://www.watchvendor.example/api");
        return List.of(endpoint.getBaseUrl());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 从构建配置解析候选地址列表。顺序：主地址优先，后续为备用地址。 */
    public static List<String> parseFallbackUrls(String apiBaseUrl, String apiBaseUrlFallback) {
        // The primary URL comes first, then comma-separated fallbacks. For example, A with
        // fallback " B, ,C" gives [A, B, C]. Nothing is validated or deduplicated here; configure
        // does that.
        List<String> urls = new ArrayList<>();
        if (apiBaseUrl != null && !apiBaseUrl.trim().isEmpty()) {
            urls.add(apiBaseUrl.trim());
        }
        if (apiBaseUrlFallback != null && !apiBaseUrlFallback.trim().isEmpty()) {
            for (String part : apiBaseUrlFallback.split(",")) {
                if (part != null) {
                    String trimmed = part.trim();
                    if (!trimmed.isEmpty()) {
                        urls.add(trimmed);
                    }
                }
            }
        }
        return urls;
    }

}
