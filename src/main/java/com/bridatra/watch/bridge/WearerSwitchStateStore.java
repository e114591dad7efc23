/*
 * Persists, in app-private SharedPreferences, the wearer key currently on the watch and the four
 * fields of a pending switch: previous key, target key, token and activation time. Every write
 * goes through a synchronous commit and throws IllegalStateException if it fails, so callers learn
 * at once that the state was not saved. getPending returns only a complete record, and
 * commitPendingSwitch makes the target current while clearing the pending fields.
 */
package com.bridatra.watch.bridge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Durable watch-local wearer state and the pending wearer switch.
 */
public final class WearerSwitchStateStore {
    private static final String PREFERENCES_NAME = "yishan_watch_wearer_switch";
    private static final String CURRENT_WEARER_KEY = "currentWearerKey";
    private static final String PENDING_CURRENT_KEY = "pendingCurrentWearerKey";
    private static final String PENDING_NEXT_KEY = "pendingNextWearerKey";
    private static final String PENDING_TOKEN_KEY = "pendingToken";
    private static final String PENDING_ACTIVATED_AT_KEY = "pendingActivatedAt";

    private final SharedPreferences sharedPreferences;

    public WearerSwitchStateStore(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    public String getCurrentWearerKey() {
        return sharedPreferences.getString(CURRENT_WEARER_KEY, null);
    }

    public void saveCurrentWearerKey(String wearerKey) {
        commitOrThrow(sharedPreferences.edit().putString(CURRENT_WEARER_KEY, wearerKey));
    }

    public void clearCurrentWearerKey() {
        commitOrThrow(sharedPreferences.edit().remove(CURRENT_WEARER_KEY));
    }

    public void savePending(
            String currentWearerKey,
            String targetWearerKey,
            WearerSwitchTicket ticket) {
        // All four fields go into one editor and one commit, so they are written together rather
        // than field by field.
        commitOrThrow(sharedPreferences.edit()
                .putString(PENDING_CURRENT_KEY, currentWearerKey)
                .putString(PENDING_NEXT_KEY, targetWearerKey)
                .putString(PENDING_TOKEN_KEY, ticket.getToken())
                .putLong(PENDING_ACTIVATED_AT_KEY, ticket.getWearerActivatedAt()));
    }

    public PendingState getPending() {
        String current = sharedPreferences.getString(PENDING_CURRENT_KEY, null);
        String target = sharedPreferences.getString(PENDING_NEXT_KEY, null);
        String token = sharedPreferences.getString(PENDING_TOKEN_KEY, null);
        long activatedAt = sharedPreferences.getLong(PENDING_ACTIVATED_AT_KEY, 0);
        // Any missing string, or an activation time of zero or below, means no pending switch. A
        // partly stored record therefore reads as null rather than as a half-filled state.
        return current != null && target != null && token != null && activatedAt > 0
                ? new PendingState(current, target, token, activatedAt)
                : null;
    }

    public void clearPending() {
        commitOrThrow(sharedPreferences.edit()
                .remove(PENDING_CURRENT_KEY)
                .remove(PENDING_NEXT_KEY)
                .remove(PENDING_TOKEN_KEY)
                .remove(PENDING_ACTIVATED_AT_KEY));
    }

    public void commitPendingSwitch(String targetWearerKey) {
        // Setting the current key and removing the pending fields in one commit means a reader
        // never sees the new current wearer with the old pending switch still present, or the
        // reverse.
        commitOrThrow(sharedPreferences.edit()
                .putString(CURRENT_WEARER_KEY, targetWearerKey)
                .remove(PENDING_CURRENT_KEY)
                .remove(PENDING_NEXT_KEY)
                .remove(PENDING_TOKEN_KEY)
                .remove(PENDING_ACTIVATED_AT_KEY));
    }

    private static void commitOrThrow(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new IllegalStateException("佩戴者切换状态持久化失败");
        }
    }

    /**
     * Built only by getPending, so every instance has non-null keys and token and a positive
     * activation time.
     */
    public static final class PendingState {
        private final String currentWearerKey;
        private final String targetWearerKey;
        private final String token;
        private final long wearerActivatedAt;

        private PendingState(String currentWearerKey, String targetWearerKey, String token, long wearerActivatedAt) {
            this.currentWearerKey = currentWearerKey;
            this.targetWearerKey = targetWearerKey;
            this.token = token;
            this.wearerActivatedAt = wearerActivatedAt;
        }

        public String getCurrentWearerKey() { return currentWearerKey; }
        /**
         * Returns the target key, which is stored under PENDING_NEXT_KEY.
         */
        public String getNextWearerKey() { return targetWearerKey; }
        public String getToken() { return token; }
        public long getWearerActivatedAt() { return wearerActivatedAt; }
    }
}
