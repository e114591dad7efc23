/*
 * Broadcasts each account's terminal upload outcome to listeners held in a process-wide static
 * list. addListener and removeListener maintain that list, while publishSuccess and publishFailure
 * build a TerminalEvent and deliver it synchronously on the calling thread. The copy-on-write list
 * lets listeners register or unregister during delivery without disturbing the loop already in
 * progress.
 */
package com.bridatra.watch.scheduling;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 向已注册的监听器分发上传终态事件。
 */
public final class WatchUploadEventHub {
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private WatchUploadEventHub() {
    }

    /** 注册监听器；监听器被静态持有，调用方在不再需要时应将其移除。 */
    public static void addListener(Listener listener) {
        if (listener != null) {
            // Null is skipped. The same listener can be added twice and then receives each event
            // twice; each remove call drops one occurrence.
            LISTENERS.add(listener);
        }
    }

    /** 仅移除该监听器。 */
    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void publishSuccess(String accountId) {
        // Success events carry a null errorCode and message.
        publish(new TerminalEvent(accountId, true, null, null));
    }

    public static void publishFailure(String accountId, String errorCode, String message) {
        publish(new TerminalEvent(accountId, false, errorCode, message));
    }

    private static void publish(TerminalEvent event) {
        // Iterates over a snapshot, so a listener removed mid-delivery may still get this event.
        for (Listener listener : LISTENERS) {
            try {
                listener.onUploadTerminal(event);
            } catch (RuntimeException ignored) {
                // 单个监听器抛出的异常不影响其他监听器接收事件。
            }
        }
    }

    public interface Listener {
        void onUploadTerminal(TerminalEvent event);
    }

    public static final class TerminalEvent {
        public final String accountId;
        public final boolean success;
        public final String errorCode;
        public final String message;

        public TerminalEvent(String accountId, boolean success, String errorCode, String message) {
            this.accountId = accountId;
            this.success = success;
            this.errorCode = errorCode;
            this.message = message;
        }
    }
}
