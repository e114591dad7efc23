// Stand-in for the app's backend server (the real one is not available), written from the app's own HTTP callers.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small in-memory stand-in for the app's backend, for the console and the tests.
 *
 * <ul>
 *   <li>http://127.0.0.1:18080 — the watch API (E1–E12) under any base prefix, e.g.
 *       {@code /api/official/user-center/members/{memberId}/checkup/health-monitoring/device/bind};
 *       plus {@code /__stub/{ping,state,reset,expire-credentials,shutdown}} for curl.</li>
 *   <li>https://www.service.example:443 (listening on 127.0.0.1; the JVM maps the name through
 *       {@code -Djdk.net.hosts.file}) — push registration (E13), with a certificate made at run
 *       time that this JVM is made to trust.</li>
 * </ul>
 *
 * One server per JVM. If another copy of this class (another class loader, e.g. a second
 * Robolectric sandbox) holds the ports, {@link #start()} asks it to stop and takes over.
 */
public final class BackendServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int HTTPS_PORT = 443;
    public static final String PUSH_HOST = StubTls.HOST;

    private static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern MEMBER_PATH = Pattern.compile(
            "^.*/official/user-center/members/([^/]+)/checkup/health-monitoring(/.*)$");
    private static final String PING_ANSWER = "stubs.backend";

    private interface Endpoint {
        JsonObject handle(BackendState state, ApiRequest request);
    }

    private static final Map<String, Map<String, Endpoint>> WATCH_ROUTES = new LinkedHashMap<>();
    private static final Map<String, Map<String, Endpoint>> PUSH_ROUTES = new LinkedHashMap<>();

    static {
        route(WATCH_ROUTES, "GET", "/device/wearer-state", BackendState::wearerState);          // E1
        route(WATCH_ROUTES, "PUT", "/device/target", BackendState::updateTarget);               // E2
        route(WATCH_ROUTES, "POST", "/device/handovers", BackendState::submitHandover);         // E3
        route(WATCH_ROUTES, "POST", "/device/bind", BackendState::bind);                        // E4
        route(WATCH_ROUTES, "POST", "/device/unbind", BackendState::unbind);                    // E5
        route(WATCH_ROUTES, "POST", "/device/sync-credential/refresh", BackendState::refreshCredential); // E6
        route(WATCH_ROUTES, "POST", "/device/sync-credential/reissue", BackendState::reissueCredential); // E7
        route(WATCH_ROUTES, "POST", "/device/sync-credential/revoke", BackendState::revokeCredential);   // E8
        route(WATCH_ROUTES, "POST", "/watch-data/batches", BackendState::uploadBatch);          // E9
        route(WATCH_ROUTES, "GET", "/device/preferences", BackendState::getPreferences);        // E10
        route(WATCH_ROUTES, "PUT", "/device/preferences", BackendState::savePreferences);       // E11
        route(WATCH_ROUTES, "POST", "/device/preferences/apply-result", BackendState::reportApplyResult); // E12
        route(PUSH_ROUTES, "POST", "/device/push-registration", BackendState::registerPush);    // E13
        route(PUSH_ROUTES, "DELETE", "/device/push-registration", BackendState::clearPush);     // E13
    }

    private static volatile BackendState state = new BackendState();
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;

    private BackendServer() {
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Starts both listeners unless this copy already serves them (idempotent). Listener threads
     * are daemons, so they never keep a JVM alive. Fails if 127.0.0.1:18080 is held by something
     * other than this stand-in; if port 443 cannot be opened, push registration is unavailable and
     * a warning is printed.
     */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-backend");
                thread.setDaemon(true);
                return thread;
            });
            HttpServer plain = bind(() -> HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0), true);
            plain.createContext("/", exchange -> serve(exchange, WATCH_ROUTES));
            plain.createContext("/__stub/", BackendServer::admin);
            plain.setExecutor(executor);
            startOnDaemonThread(plain);
            http = plain;
            try {
                // A copy that was just asked to stop may still be closing its HTTPS listener: retry, never ask again.
                HttpsServer secure = bind(() -> HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0), false);
                secure.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext()));
                secure.createContext("/", exchange -> serve(exchange, PUSH_ROUTES));
                secure.setExecutor(executor);
                startOnDaemonThread(secure);
                https = secure;
                StubTls.trustInThisJvm();
            } catch (IOException | java.security.GeneralSecurityException e) {
                System.err.println("[stub-backend] WARNING: no HTTPS on " + HOST + ":" + HTTPS_PORT
                        + " (push registration unavailable): " + e);
            }
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("stub backend cannot listen on " + HOST + ":" + HTTP_PORT, e);
        }
    }

    /** Stops both listeners (state is kept; {@link #start()} serves it again). */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public static boolean isRunning() {
        return http != null;
    }

    /** Forgets everything: bindings, credentials, wearer states, records, preferences, push registrations, request log. */
    public static void reset() {
        state = new BackendState();
    }

    // ------------------------------------------------------------------ inspection

    /** The whole state as pretty-printed JSON. */
    public static String describe() {
        return GSON.toJson(state.describe());
    }

    /** True while some device is bound to this member. */
    public static boolean isBound(String memberId) {
        return state.boundDeviceId(memberId) != null;
    }

    /** The deviceId (as sent by the app at bind) of the device bound to this member, or null. */
    public static String boundDeviceId(String memberId) {
        return state.boundDeviceId(memberId);
    }

    /** The device sync token currently valid (unrevoked; it may have expired) for this member's device, or null. */
    public static String deviceSyncToken(String memberId) {
        return state.currentDeviceSyncToken(memberId);
    }

    /** The wearer state (E1's data) of a device, e.g. "evmero:AA:BB:CC:DD:EE:FF", as JSON; null if unknown. */
    public static String wearerState(String hardwareIdentity) {
        JsonObject wearerState = state.wearerStateOf(hardwareIdentity);
        return wearerState == null ? null : COMPACT.toJson(wearerState);
    }

    /** rawRecordIds stored for this member, in the order first stored. */
    public static Set<String> uploadedRecordIds(String memberId) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(state.uploadedRecords(memberId).keySet()));
    }

    /** rawRecordId → recordType of the records stored for this member. */
    public static Map<String, String> uploadedRecords(String memberId) {
        return state.uploadedRecords(memberId);
    }

    /** The registrationId registered for this member (E13), or null. */
    public static String pushRegistration(String memberId) {
        return state.pushRegistrationOf(memberId);
    }

    /** The configJson this member last saved (E11) as JSON, or null before any save. */
    public static String preferences(String memberId) {
        JsonObject config = state.preferencesOf(memberId);
        return config == null ? null : COMPACT.toJson(config);
    }

    /** The last apply result this member reported (E12) as JSON, or null. */
    public static String lastApplyResult(String memberId) {
        JsonObject result = state.lastApplyResultOf(memberId);
        return result == null ? null : COMPACT.toJson(result);
    }

    /** One line per request served: time, method, path, status. */
    public static List<String> requests() {
        return state.requests();
    }

    /** Makes every issued device sync token expire now; returns how many were still valid. */
    public static int expireCredentials() {
        return state.expireCredentials();
    }

    /** The stand-in's certificate for www.service.example in PEM form (for curl --cacert). */
    public static String certificatePemPath() {
        try {
            return StubTls.certificatePem().toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in and blocks. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub backend: http://" + HOST + ":" + HTTP_PORT + "  (state: GET /__stub/state)");
        if (https != null) {
            System.out.println("push: https://" + PUSH_HOST + ":" + HTTPS_PORT + " on " + HOST
                    + "  certificate: " + certificatePemPath());
        }
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ HTTP

    private static void route(Map<String, Map<String, Endpoint>> routes, String method, String suffix, Endpoint endpoint) {
        routes.computeIfAbsent(suffix, s -> new LinkedHashMap<>()).put(method, endpoint);
    }

    private static void serve(HttpExchange exchange, Map<String, Map<String, Endpoint>> routes) throws IOException {
        BackendState current = state;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        JsonObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            Matcher matcher = MEMBER_PATH.matcher(path);
            Map<String, Endpoint> byMethod = matcher.matches() ? routes.get(matcher.group(2)) : null;
            if (byMethod == null) {
                throw new ApiException(404, "NOT_FOUND", "no such resource: " + path);
            }
            Endpoint endpoint = byMethod.get(method);
            if (endpoint == null) {
                exchange.getResponseHeaders().set("Allow", String.join(", ", byMethod.keySet()));
                throw new ApiException(405, "METHOD_NOT_ALLOWED", method + " is not allowed here");
            }
            String memberId;
            try {
                memberId = URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                throw ApiException.badRequest("malformed memberId");
            }
            if (memberId.isEmpty()) {
                throw ApiException.badRequest("memberId is blank");
            }
            ApiRequest request = new ApiRequest(method, memberId, matcher.group(2),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
            answer = envelope(0, null, "success", endpoint.handle(current, request));
        } catch (ApiException e) {
            status = e.status;
            answer = envelope(e.status, e.errorCode, e.getMessage(), null);
        } catch (RuntimeException e) {
            status = 500;
            answer = envelope(500, "INTERNAL_ERROR", String.valueOf(e), null);
            e.printStackTrace();
        }
        current.logRequest(method + " " + path + " -> " + status
                + (status >= 400 ? " " + answer.get("errorCode").getAsString() : ""));
        send(exchange, status, "application/json; charset=utf-8", COMPACT.toJson(answer));
    }

    /**
     * {"code":0,"message":"success","requestId":...,"serverTime":...,"data":{...}} — exactly the five
     * keys E9 demands; on failure {"code":status,"errorCode":...,"message":...,"requestId":...,"serverTime":...}.
     */
    private static JsonObject envelope(int code, String errorCode, String message, JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        if (errorCode != null) {
            envelope.addProperty("errorCode", errorCode);
        }
        envelope.addProperty("message", message);
        envelope.addProperty("requestId", "req_" + UUID.randomUUID());
        envelope.addProperty("serverTime", Instant.now().toString());
        if (data != null) {
            envelope.add("data", data);
        }
        return envelope;
    }

    /** GET ping|state, POST reset|expire-credentials|shutdown under /__stub/. */
    private static void admin(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String action = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (action) {
            case "GET /__stub/ping" -> send(exchange, 200, "text/plain", PING_ANSWER);
            case "GET /__stub/state" -> send(exchange, 200, "application/json", describe());
            case "POST /__stub/reset" -> {
                reset();
                send(exchange, 200, "text/plain", "reset");
            }
            case "POST /__stub/expire-credentials" ->
                    send(exchange, 200, "text/plain", "expired " + expireCredentials());
            case "POST /__stub/shutdown" -> {
                send(exchange, 200, "text/plain", "stopping");
                Thread stopper = new Thread(BackendServer::stop, "stub-backend-stop");
                stopper.setDaemon(true);
                stopper.start();
            }
            default -> send(exchange, 404, "text/plain", "unknown stub action " + action);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private interface Binder<T> {
        T bind() throws IOException;
    }

    /**
     * Binds. If the port is busy: with {@code takeOver}, a copy of this stand-in holding it is asked
     * to stop (anything else fails at once); then binding is retried for a few seconds.
     */
    private static <T> T bind(Binder<T> binder, boolean takeOver) throws IOException {
        try {
            return binder.bind();
        } catch (BindException busy) {
            if (takeOver && !askOtherCopyToStop()) {
                throw busy;
            }
            for (int attempt = 0; ; attempt++) {
                try {
                    Thread.sleep(100);
                    return binder.bind();
                } catch (BindException stillBusy) {
                    if (attempt >= 50) {
                        throw stillBusy;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw busy;
                }
            }
        }
    }

    private static boolean askOtherCopyToStop() {
        try {
            if (!PING_ANSWER.equals(adminCall("GET", "ping"))) {
                return false;
            }
            System.err.println("[stub-backend] another copy of the stand-in holds the ports; taking over");
            return "stopping".equals(adminCall("POST", "shutdown"));
        } catch (IOException notAStandIn) {
            return false;
        }
    }

    private static String adminCall(String method, String action) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://" + HOST + ":" + HTTP_PORT + "/__stub/" + action).openConnection(Proxy.NO_PROXY);
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** HttpServer's dispatcher thread inherits daemon status from the thread that starts it. */
    private static void startOnDaemonThread(HttpServer server) throws IOException {
        Thread starter = new Thread(server::start, "stub-backend-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
    }
}
