/*
 * Runs the app inside Robolectric as a device would and lets a caller drive it through the
 * Capacitor bridge. The constructor wipes process-wide statics and sets up Bluetooth, the network,
 * BackendServer and the key store, then opens MainActivity. post sends a message to the activity's
 * androidBridge interface under a fresh callback id. From then on everything advances through
 * tick. tick moves the main looper forward by real elapsed time, answers permission dialogs,
 * announces the network to new callbacks, and parses the scripts RecordingWebView recorded into
 * results keyed by callback id or into named events. call and pump are loops over tick, so no
 * reply is seen unless something ticks.
 */
package com.bridatra.client.daxing.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.bridatra.client.WechatPayPlugin;

import com.bridatra.client.daxing.MainActivity;
import com.bridatra.watch.storage.WatchSyncDatabase;
import com.bridatra.watch.wearer.WatchSessionTokenHolder;
import com.evmero.protocol.simulation.WatchLink;
import com.getcapacitor.MessageHandler;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.backend.BackendServer;
import stubs.keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The phone around the app, under Robolectric: it starts MainActivity as Android would, posts the
 * web layer's messages through Capacitor's bridge exactly as native-bridge.js does, and reads back
 * every result and event Capacitor hands to the WebView. It also does what Android and the user do
 * on a phone: time passes on the main thread, permission dialogs are answered, Bluetooth is on and
 * the network is up; the backend stand-in serves it. The console and the tests both run the app
 * through this class.
 */
public final class PhoneHost {

  /**
   * Prefix of the scripts that carry a reply; readScripts drops it and the final character to get
   * the JSON payload.
   */
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  private final Application app;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private MessageHandler bridge;
  private final Consumer<String> out;
  /**
   * Maps a listener callback id to "Plugin.event"; a reply whose id is here is recorded as an
   * event instead of a result.
   */
  private final Map<String, String> listenerEvents = new HashMap<>();
  private final Map<String, JSONObject> results = new HashMap<>();
  private final List<JSONObject> events = new ArrayList<>();
  /**
   * Callbacks already told about the network; a callback is announced only the first time it is
   * seen.
   */
  private final Set<ConnectivityManager.NetworkCallback> announcedCallbacks = new HashSet<>();
  /**
   * Not reset by openApp, so ids stay unique across reopened screens and a late reply cannot match
   * a newer call.
   */
  private int nextCallbackId = 1;
  /**
   * Index of the next unread entry in RecordingWebView.SCRIPTS; the constructor empties that list,
   * so counting starts at 0.
   */
  private int scriptsRead;
  private long lastTick = System.nanoTime();
  private boolean userGrantsPermissions = true;

  private static PhoneHost current;

  private PhoneHost(Consumer<String> out) {
    this.out = out;
    // The previous host's screen is destroyed before startProcess clears the statics its plugins
    // may still hold.
    if (current != null) {
      current.closeApp();
    }
    current = this;
    startProcess();
    // The shared watch link and the recorded scripts carry over between hosts in one JVM, so both
    // are reset here.
    WatchLink.get().reset();
    RecordingWebView.SCRIPTS.clear();
    app = RuntimeEnvironment.getApplication();
    shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
        .setEnabled(true);
    reportNetworkValidated();
    BackendServer.start();
    BackendServer.reset();
    // Removing by name first keeps a single AndroidKeyStoreProvider registered when hosts are
    // started repeatedly.
    Security.removeProvider(AndroidKeyStoreProvider.NAME);
    Security.addProvider(new AndroidKeyStoreProvider());
    // Creating androidx.startup's InitializationProvider under its authority runs the app's
    // startup initializers; startProcess made them run again by clearing AppInitializer.sInstance.
    Robolectric.setupContentProvider(
        InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    openApp();
  }

  /** The user opens the app from the launcher. */
  public void openApp() {
    controller = Robolectric.buildActivity(MainActivity.class);
    activity = controller.setup().get();
    // Capacitor registers its MessageHandler on the WebView under the name androidBridge, and post
    // sends every message through it.
    bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
    // The listeners belonged to the destroyed screen, so they must be registered again after
    // reopening.
    listenerEvents.clear();
    pump(Duration.ofMillis(200));
  }

  /** The user closes the app: its screen and plugins are destroyed. */
  public void closeApp() {
    // The controller is left in place; openApp builds a new one.
    controller.pause().stop().destroy();
    pump(Duration.ofMillis(200));
  }

  /** The push service hands the app a notification with these extras, arrived or opened. */
  public void pushNotification(String extras, boolean opened) {
    JPushInterface.deliverNotification(app, extras, opened);
    pump(Duration.ofMillis(200));
  }

  /**
   * Android starts each app in a new process, whose static fields begin empty. Robolectric runs
   * every test in one JVM and keeps them, so the process-wide singletons of the app and of its
   * libraries are emptied here.
   */
  private static void startProcess() {
    // Fields are read and written by name through reflection; a renamed field makes startProcess
    // throw IllegalStateException.
    WatchSyncDatabase database = (WatchSyncDatabase) readStatic(WatchSyncDatabase.class, "instance");
    // The open database is closed before its instance is cleared, so no handle from the previous
    // run stays open.
    if (database != null) {
      database.close();
    }
    writeStatic(WatchSyncDatabase.class, "instance", null);
    writeStatic(WatchSessionTokenHolder.class, "userAccessToken", null);
    writeStatic(WechatPayPlugin.class, "wxApi", null);
    writeStatic(WechatPayPlugin.class, "registeredAppId", null);
    writeStatic(WechatPayPlugin.class, "pendingPayCall", null);
    writeStatic(AppInitializer.class, "sInstance", null);
    writeStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
    writeStatic(WorkManagerImpl.class, "sDefaultInstance", null);
  }

  private static Object readStatic(Class<?> owner, String name) {
    try {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void writeStatic(Class<?> owner, String name, Object value) {
    try {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Starts the app as the launcher would. Everything that comes back goes to {@code out}. */
  public static PhoneHost start(Consumer<String> out) {
    return new PhoneHost(out);
  }

  public MainActivity activity() {
    return activity;
  }

  /** What the user answers when the app asks for permissions. */
  public void setUserGrantsPermissions(boolean grants) {
    userGrantsPermissions = grants;
  }

  /** Posts one call as the web layer does and waits for its result, at most {@code timeout}. */
  public JSONObject call(String plugin, String method, JSONObject options, Duration timeout) {
    String callbackId = post(plugin, method, options);
    long deadline = System.nanoTime() + timeout.toNanos();
    // Each tick sleeps about 10 ms, so the default four-minute timeout allows at most roughly
    // 24,000 ticks. On timeout the result is null.
    while (!results.containsKey(callbackId) && System.nanoTime() < deadline) {
      tick();
    }
    return results.get(callbackId);
  }

  public JSONObject call(String plugin, String method, JSONObject options) {
    return call(plugin, method, options, Duration.ofMinutes(4));
  }

  /** As the web layer's addListener: events named so are delivered from now on. */
  public void listen(String plugin, String eventName) {
    try {
      String callbackId =
          post(plugin, "addListener", new JSONObject().put("eventName", eventName));
      // Recording the id routes every later reply carrying it to events, where events(name) finds
      // it.
      listenerEvents.put(callbackId, plugin + "." + eventName);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Events received so far with this name ("Plugin.event"), oldest first. */
  public List<JSONObject> events(String name) {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject event : events) {
      // A missing or non-object "data" is added as null, so the list keeps one entry per event.
      if (name.equals(event.optString("event"))) {
        found.add(event.optJSONObject("data"));
      }
    }
    return found;
  }

  /** Lets time pass on the phone while the app works. */
  public void pump(Duration duration) {
    long deadline = System.nanoTime() + duration.toNanos();
    // do-while runs at least one tick, so pump(Duration.ZERO) still delivers due work and pending
    // replies.
    do {
      tick();
    } while (System.nanoTime() < deadline);
  }

  private String post(String plugin, String method, JSONObject options) {
    String callbackId = String.valueOf(nextCallbackId++);
    try {
      JSONObject message = new JSONObject()
          .put("type", "message")
          .put("callbackId", callbackId)
          .put("pluginId", plugin)
          .put("methodName", method)
          .put("options", options == null ? new JSONObject() : options);
      bridge.postMessage(message.toString());
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return callbackId;
  }

  /** One step of the phone: the main thread runs what is due, then the host looks around. */
  private void tick() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    long now = System.nanoTime();
    // Advancing by real elapsed time keeps delayed main-thread work on wall-clock time: if 30 ms
    // passed since the last tick, messages due within those 30 ms run now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastTick));
    lastTick = now;
    answerPermissionRequest();
    announceNetworkToNewCallbacks();
    // Scripts are read last, so replies produced by this tick's looper run are seen in the same
    // tick.
    readScripts();
  }

  private void readScripts() {
    List<String> scripts = RecordingWebView.SCRIPTS;
    // SCRIPTS may grow while it is being read, so the loop rechecks size until it has caught up.
    while (scriptsRead < scripts.size()) {
      String script = scripts.get(scriptsRead++);
      // Scripts that are not replies are skipped but still counted as read.
      if (!script.startsWith(FROM_NATIVE)) {
        continue;
      }
      try {
        JSONObject payload =
            new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
        String callbackId = payload.optString("callbackId");
        String eventName = listenerEvents.get(callbackId);
        if (eventName != null) {
          JSONObject event = new JSONObject()
              .put("event", eventName)
              .put("data", payload.optJSONObject("data"));
          events.add(event);
          out.accept("<- event " + eventName + " " + payload.optJSONObject("data"));
        } else {
          results.put(callbackId, payload);
          String label = payload.optString("pluginId") + "." + payload.optString("methodName");
          out.accept(payload.optBoolean("success")
              ? "<- " + label + " ok " + payload.opt("data")
              : "<- " + label + " error " + payload.opt("error"));
        }
      } catch (JSONException e) {
        // An unparsable payload is printed whole and not stored, so a call waiting on it times
        // out.
        out.accept("<- (unreadable) " + script);
      }
    }
  }

  /**
   * The user answers the permission dialog the app opened; Android hands the answer back to the
   * activity as the result of its permission request.
   */
  private void answerPermissionRequest() {
    // Peeking leaves other started-for-result intents queued; only a permission request is taken
    // off the queue.
    ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
    if (dialog == null
        || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) {
      return;
    }
    shadowOf(activity).getNextStartedActivityForResult();
    String[] permissions =
        dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    // Every permission in one dialog gets the same answer; with two names and a denying user this
    // is {DENIED, DENIED}.
    int[] results = new int[permissions.length];
    for (int i = 0; i < results.length; i++) {
      results[i] = userGrantsPermissions
          ? PackageManager.PERMISSION_GRANTED
          : PackageManager.PERMISSION_DENIED;
    }
    if (userGrantsPermissions) {
      // Granting on the application also makes later permission checks report granted, as a real
      // grant would.
      shadowOf(app).grantPermissions(permissions);
    }
    out.accept("-- the user " + (userGrantsPermissions ? "grants " : "denies ")
        + String.join(", ", permissions));
    // The answer is delivered with RESULT_OK and the names and results extras, the form in which
    // Android returns a permission dialog's answer to the activity.
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  private void reportNetworkValidated() {
    ConnectivityManager connectivity =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  /** Android tells each newly registered network callback that the validated network is up. */
  private void announceNetworkToNewCallbacks() {
    ConnectivityManager connectivity =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = connectivity.getActiveNetwork();
    // Iterates over a copy because a callback may register or unregister others while it is being
    // announced.
    for (ConnectivityManager.NetworkCallback callback :
        new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
      // Set.add is false for a callback seen before, so each callback gets onAvailable and then
      // onCapabilitiesChanged exactly once.
      if (announcedCallbacks.add(callback)) {
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network));
      }
    }
  }
}
