/*
 * Bridges JPush push registration and notification events to the Capacitor web layer for one
 * signed-in member. The initialize method checks the member ID and token, starts JPush and stores
 * a PushAccountSession. If JPush already has a registration ID, the session is registered with the
 * backend at once. Otherwise the call is parked until the receiver's onRegister reaches
 * reregisterChangedRegistrationId. Backend requests run on one single-thread executor, with
 * retries for initialization. The static activePlugin is how the receiver reaches the loaded
 * instance. Opened notifications that arrive with no plugin loaded are stored, then emitted on
 * load or after a successful registration.
 */
package com.bridatra.push;

import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
    name = "YishanJPush",
    permissions = {
        @Permission(
            alias = "notification",
            strings = {"android.permission.POST_NOTIFICATIONS"}
        )
    }
)
public final class YishanJPushPlugin extends Plugin {
    // Counts the first request too. With delays of attempt * 2 seconds, a failing registration
    // waits 2 s before attempt 2 and 4 s before attempt 3, then rejects.
    private static final int MAX_REGISTRATION_ATTEMPTS = 3;
    private static final String ERROR_INVALID_ARGUMENT = "INVALID_ARGUMENT";
    private static final String ERROR_PUSH_REGISTRATION_UNAVAILABLE = "PUSH_REGISTRATION_UNAVAILABLE";
    private static final String ERROR_PUSH_ACCOUNT_BINDING_FAILED = "PUSH_ACCOUNT_BINDING_FAILED";
    private static final String ERROR_PUSH_ACCOUNT_UNBINDING_FAILED = "PUSH_ACCOUNT_UNBINDING_FAILED";
    private static final String ERROR_NOTIFICATION_PERMISSION_DENIED = "NOTIFICATION_PERMISSION_DENIED";

    // Static and volatile so the receiver's static entry points, running on another thread, see
    // the instance set in load and cleared on destroy. Null means no plugin can take events.
    private static volatile YishanJPushPlugin activePlugin;

    // One thread runs every backend request in turn: registrations, retries and unbinding. Queued
    // tasks run in submission order, and scheduled retries run once they are due.
    private final ScheduledExecutorService registrationExecutor = Executors.newSingleThreadScheduledExecutor();
    private final PushRegistrationHttpClient pushRegistrationHttpClient = new PushRegistrationHttpClient();

    // Holds the latest member, token and registration ID. It is null before initialize and after a
    // successful clearAccountBinding, and while null a new registration ID is not sent anywhere.
    private volatile PushAccountSession currentSession;
    // An initialize call still waiting for JPush to produce a registration ID. It is taken and
    // cleared by whichever of reregisterChangedRegistrationId or handleOnDestroy runs first.
    private volatile PluginCall pendingInitializationCall;

    @Override
    public void load() {
        super.load();
        activePlugin = this;
        // Emits any opened notification the receiver stored while no plugin was loaded, now that
        // listeners can be reached.
        deliverPendingOpenedNotification();
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the static reference only if it still points here, so a newer instance that
        // already loaded is not unset.
        if (activePlugin == this) {
            activePlugin = null;
        }
        PluginCall call = pendingInitializationCall;
        if (call != null) {
            pendingInitializationCall = null;
            // Drops the bridge's saved reference. The waiting JS call is neither resolved nor
            // rejected here.
            getBridge().releaseCall(call);
        }
        // Interrupts a running request and discards queued or scheduled retries. Calls captured by
        // those tasks are left unsettled.
        registrationExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    // Synchronized with reregisterChangedRegistrationId, so an onRegister on the receiver thread
    // finds either no session or the session together with its waiting call.
    @PluginMethod
    public synchronized void initialize(PluginCall call) {
        String memberId = call.getString("memberId");
        String userAccessToken = call.getString("userAccessToken");
        if (isBlank(memberId) || isBlank(userAccessToken)) {
            call.reject("memberId 和 userAccessToken 为必填项", ERROR_INVALID_ARGUMENT);
            return;
        }
        try {
            JPushInterface.init(getContext());
            // May be blank on a first launch before JPush has finished registering with its
            // servers.
            String registrationId = JPushInterface.getRegistrationID(getContext());
            // The session is stored before the blank check, so an onRegister arriving later finds
            // credentials to combine with the new ID.
            PushAccountSession session = currentSession = new PushAccountSession(memberId, userAccessToken, registrationId);
            if (isBlank(registrationId)) {
                pendingInitializationCall = call;
                // Saving keeps the call alive after this method returns, so it can be settled once
                // the registration ID arrives.
                getBridge().saveCall(call);
                return;
            }
            // Returns right away. The call resolves with the registration ID, or rejects after the
            // retries, on the executor thread.
            registerWithBackend(session, call);
        } catch (RuntimeException exception) {
            call.reject("JPush 初始化失败", ERROR_PUSH_REGISTRATION_UNAVAILABLE, exception);
        }
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Below Android 13 (API 33) there is no POST_NOTIFICATIONS runtime permission, so the call
        // reports granted without prompting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        // Capacitor invokes the callback by this method name once the user answers, so the string
        // must match the annotated method below.
        requestPermissionForAlias("notification", call, "onNotificationPermissionResult");
    }

    @PermissionCallback
    private void onNotificationPermissionResult(PluginCall call) {
        // Only GRANTED resolves; any other state rejects.
        if (getPermissionState("notification") == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        call.reject("通知权限未授予", ERROR_NOTIFICATION_PERMISSION_DENIED);
    }

    @PluginMethod
    public void getRegistrationId(PluginCall call) {
        // Reads the ID straight from JPush rather than from the session, so it works before
        // initialize has been called.
        String registrationId = JPushInterface.getRegistrationID(getContext());
        if (isBlank(registrationId)) {
            call.reject("JPush Registration ID 尚未就绪，请稍后重试", ERROR_PUSH_REGISTRATION_UNAVAILABLE);
            return;
        }
        call.resolve(new JSObject().put("registrationId", registrationId));
    }

    @PluginMethod
    public void clearAccountBinding(PluginCall call) {
        String memberId = call.getString("memberId");
        String userAccessToken = call.getString("userAccessToken");
        // Uses the ID JPush currently holds, not the one stored in the session.
        String registrationId = JPushInterface.getRegistrationID(getContext());
        if (isBlank(memberId) || isBlank(userAccessToken) || isBlank(registrationId)) {
            call.reject("memberId、userAccessToken 和 Registration ID 必须可用", ERROR_INVALID_ARGUMENT);
            return;
        }
        // Queued behind any registration already on the executor, so an unbind is never sent
        // before an earlier bind finishes.
        registrationExecutor.execute(() -> {
            try {
                pushRegistrationHttpClient.clear(memberId, userAccessToken, registrationId);
                // The session is cleared only after the server accepts. On failure it stays, and
                // later ID changes are still registered for that member.
                currentSession = null;
                call.resolve();
            } catch (IOException | RuntimeException exception) {
                call.reject("清除推送登记失败", ERROR_PUSH_ACCOUNT_UNBINDING_FAILED, exception);
            }
        });
    }

    @PluginMethod
    public void clearLocalNotifications(PluginCall call) {
        JPushInterface.clearAllNotifications(getContext());
        // Also drops a stored opened notification, so it is not emitted on the next load.
        PendingNotificationStore.clear(getContext());
        call.resolve();
    }

    // Entry point from the receiver thread. With no loaded plugin the new ID is not kept, but
    // initialize reads the current ID from JPush again.
    static void onRegistrationIdChanged(String registrationId) {
        YishanJPushPlugin plugin = activePlugin;
        if (plugin == null || isBlank(registrationId)) {
            return;
        }
        plugin.reregisterChangedRegistrationId(registrationId);
    }

    // Returns false when no plugin is loaded. The receiver uses that to persist opened
    // notifications for later.
    static boolean dispatchNotification(NotificationRouteMapper.NotificationOpenedPayload payload, boolean opened) {
        YishanJPushPlugin plugin = activePlugin;
        if (plugin == null) {
            return false;
        }
        plugin.emitNotification(payload, opened);
        return true;
    }

    // When an initialize call is waiting, it gets the full retrying registration and its result.
    // Otherwise one request is sent without retries, and its failure is dropped because nobody
    // awaits it.
    private synchronized void reregisterChangedRegistrationId(String registrationId) {
        PushAccountSession session = currentSession;
        if (session == null) {
            return;
        }
        PushAccountSession updated = session.withRegistrationId(registrationId);
        // Replaced rather than mutated, so tasks already queued keep the credentials and ID they
        // captured.
        currentSession = updated;
        PluginCall pendingCall = pendingInitializationCall;
        if (pendingCall != null) {
            pendingInitializationCall = null;
            registerWithBackend(updated, pendingCall);
            return;
        }
        registrationExecutor.execute(() -> {
            try {
                pushRegistrationHttpClient.register(updated.memberId, updated.userAccessToken, updated.registrationId);
            } catch (IOException | RuntimeException ignored) {
                // 没有等待结果的调用方，失败时直接忽略。
            }
        });
    }

    private void registerWithBackend(PushAccountSession session, PluginCall call) {
        registerWithBackend(session, call, 1);
    }

    // attempt starts at 1. A failure schedules the next attempt, which re-enters this method and
    // queues a fresh task on the same executor thread.
    private void registerWithBackend(PushAccountSession session, PluginCall call, int attempt) {
        registrationExecutor.execute(() -> {
            try {
                pushRegistrationHttpClient.register(session.memberId, session.userAccessToken, session.registrationId);
                call.resolve(new JSObject().put("registrationId", session.registrationId));
                // Runs on the executor thread after a successful bind, so a stored tapped
                // notification reaches the page only once the account is registered.
                deliverPendingOpenedNotification();
            } catch (IOException | RuntimeException exception) {
                if (attempt < MAX_REGISTRATION_ATTEMPTS) {
                    registrationExecutor.schedule(
                        () -> registerWithBackend(session, call, attempt + 1),
                        attempt * 2L,
                        TimeUnit.SECONDS
                    );
                    return;
                }
                call.reject("登记推送 Registration ID 失败", ERROR_PUSH_ACCOUNT_BINDING_FAILED, exception);
            }
        });
    }

    private void deliverPendingOpenedNotification() {
        // Consume reads and removes the stored payload, so each stored notification is emitted at
        // most once.
        NotificationRouteMapper.NotificationOpenedPayload payload =
            PendingNotificationStore.consume(getContext());
        if (payload != null) {
            emitNotification(payload, true);
        }
    }

    private void emitNotification(
        NotificationRouteMapper.NotificationOpenedPayload payload, boolean opened) {
        JSObject data = new JSObject();
        data.put("type", NotificationRouteMapper.WATCH_HEALTH_ALERT_TYPE);
        data.put("memberId", payload.getMemberId());
        data.put("eventId", payload.getEventId());
        data.put("route", payload.getRoute());
        // The third argument makes Capacitor retain opened events until a listener consumes them.
        // Received events are not retained when no listener is registered.
        notifyListeners(opened ? "notificationOpened" : "notificationReceived", data, opened);
    }

    private static boolean isBlank(String value) {
        // Whitespace-only strings count as blank.
        return value == null || value.trim().isEmpty();
    }

    // Immutable triple, so a changed registration ID produces a new object through
    // withRegistrationId.
    private static final class PushAccountSession {
        private final String memberId;
        private final String userAccessToken;
        private final String registrationId;

        private PushAccountSession(String memberId, String userAccessToken, String registrationId) {
            this.memberId = memberId;
            this.userAccessToken = userAccessToken;
            this.registrationId = registrationId;
        }

        private PushAccountSession withRegistrationId(String newRegistrationId) {
            return new PushAccountSession(memberId, userAccessToken, newRegistrationId);
        }
    }
}
