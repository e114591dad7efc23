// Stand-in for the app's backend server (the real one is not available), written from the app's own HTTP callers.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Everything the stand-in remembers, and what each endpoint does with it. One instance per
 * {@link BackendServer#reset()}; every public-facing method is synchronized on it.
 *
 * <p>The path memberId is the account identity: a device belongs to the member that bound it,
 * and another member binding it gets DEVICE_BOUND_TO_OTHER_ACCOUNT. Any non-blank Bearer token is
 * a user token, except the device sync tokens issued here; those are valid only while current,
 * unexpired and unrevoked.</p>
 */
final class BackendState {
    static final String SESSION_HEADER = "X-Phone-Session-Id";
    static final Duration CREDENTIAL_TTL = Duration.ofHours(24);
    /** An expired (but current, unrevoked) device token may still be exchanged through refresh for this long. */
    static final Duration REFRESH_GRACE = Duration.ofDays(30);
    static final int MAX_BATCH_RECORDS = 500;
    static final int MAX_BATCH_BYTES = 2 * 1024 * 1024;
    private static final Pattern RAW_RECORD_ID = Pattern.compile("^[0-9a-f]{64}$");
    private static final Pattern MAC = Pattern.compile("^([0-9A-F]{2}:){5}[0-9A-F]{2}$");
    private static final Set<String> APPLY_STATUSES = Set.of("SUCCESS", "PARTIAL", "FAILED", "SKIPPED");
    private static final Set<String> PROFILE_SYNC_STATUSES = Set.of("SYNCED", "SKIPPED_PROFILE_INCOMPLETE");

    private final Clock clock = Clock.systemUTC();
    private final SecureRandom random = new SecureRandom();

    /** Devices by hardwareIdentity ("evmero:AA:BB:CC:DD:EE:FF"), and the bind deviceId pointing at them. */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> hardwareIdentityByDeviceId = new HashMap<>();
    private final Map<String, Credential> credentials = new LinkedHashMap<>();
    private final Map<String, JsonObject> handovers = new LinkedHashMap<>();
    /** memberId → rawRecordId → stored record. */
    private final Map<String, Map<String, JsonObject>> records = new LinkedHashMap<>();
    private final List<JsonObject> batches = new ArrayList<>();
    /** memberId + "|" + hardwareIdentity → saved preference document. */
    private final Map<String, JsonObject> preferences = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> applyResults = new LinkedHashMap<>();
    private final Map<String, JsonObject> pushRegistrations = new LinkedHashMap<>();
    private final Deque<String> requestLog = new ArrayDeque<>();

    private static final class Device {
        String hardwareIdentity;
        String vendorCode;
        String deviceId;
        JsonObject bindBody;
        String boundMemberId;
        String boundUserToken;
        Instant boundAt;
        String activeWearerSubjectId;
        String activeWearerKey;
        String targetWearerSubjectId;
        String targetWearerKey;
        String lastActiveMemberId;
        String lastActiveWearerSubjectId;
        String handoverState = "NONE";
        boolean profileSyncPending;
        boolean sanitizeRequired;
        long version;
        long credentialCounter;
        String currentToken;
        String phoneSessionId;
        /** Every phone session issued for this device → the member it was issued to. */
        final Map<String, String> sessionMembers = new HashMap<>();
    }

    private static final class Credential {
        String token;
        String hardwareIdentity;
        String memberId;
        long credentialVersion;
        String phoneSessionId;
        String issuedBy;
        Instant issuedAt;
        Instant expiresAt;
        Instant revokedAt;
        Instant supersededAt;
    }

    // ------------------------------------------------------------------ E1, E2, E3: wearer state

    synchronized JsonObject wearerState(ApiRequest r) {
        requireUserToken(r);
        String hardwareIdentity = hardwareIdentity(r.requireQuery("vendorCode"), r.requireQuery("hardwareIdentity"));
        Device device = devices.get(hardwareIdentity);
        if (device == null) {
            throw new ApiException(404, "DEVICE_NOT_FOUND", "no wearer state for " + hardwareIdentity);
        }
        requireNotHeldByOther(device, r.memberId);
        return wearerStateJson(device);
    }

    synchronized JsonObject updateTarget(ApiRequest r) {
        requireUserToken(r);
        JsonObject body = r.json();
        Device device = boundDeviceOf(r.memberId, text(body, "deviceId", 64));
        String target = text(body, "targetWearerSubjectId", 64);
        requireVersion(device, wholeNumber(body, "expectedVersion", 0));
        device.targetWearerSubjectId = target;
        device.targetWearerKey = null;
        device.handoverState = target.equals(device.activeWearerSubjectId) ? "NONE" : "PENDING_RECONCILE";
        device.version++;
        return wearerStateJson(device);
    }

    synchronized JsonObject submitHandover(ApiRequest r) {
        requireUserToken(r);
        String session = requireSessionHeader(r);
        String key = r.header("Idempotency-Key");
        if (key == null) {
            throw ApiException.badRequest("Idempotency-Key header is required");
        }
        JsonObject replay = handovers.get(key);
        if (replay != null) {
            if (!r.memberId.equals(replay.get("memberId").getAsString())) {
                throw new ApiException(409, "IDEMPOTENCY_KEY_REUSED", "Idempotency-Key belongs to another member");
            }
            replay.addProperty("replays", replay.get("replays").getAsInt() + 1);
            return wearerStateJson(devices.get(replay.get("hardwareIdentity").getAsString()));
        }
        JsonObject body = r.json();
        if (!key.equals(text(body, "handoverTransactionId", 64))) {
            throw ApiException.badRequest("handoverTransactionId must equal the Idempotency-Key header");
        }
        Device device = boundDeviceOf(r.memberId, text(body, "deviceId", 64));
        String from = optText(body, "fromWearerSubjectId");
        String to = text(body, "toWearerSubjectId", 64);
        long expectedVersion = wholeNumber(body, "expectedVersion", 0);
        instantField(body, "activatedAt");
        String profileSyncStatus = text(body, "profileSyncStatus", 64);
        if (!PROFILE_SYNC_STATUSES.contains(profileSyncStatus)) {
            throw ApiException.badRequest("unknown profileSyncStatus " + profileSyncStatus);
        }
        // The app sends the session captured when it queued the handover, which may predate a re-bind:
        // any session issued here for this device and member is accepted, a made-up one is not.
        if (!r.memberId.equals(device.sessionMembers.get(session))) {
            throw new ApiException(403, "PHONE_SESSION_MISMATCH", "X-Phone-Session-Id was not issued for this device and member");
        }
        requireVersion(device, expectedVersion);
        if (from == null ? device.activeWearerSubjectId != null : !from.equals(device.activeWearerSubjectId)) {
            throw new ApiException(409, "WEARER_STATE_CONFLICT",
                    "fromWearerSubjectId " + from + " is not the active wearer " + device.activeWearerSubjectId);
        }
        if (device.activeWearerSubjectId != null && !device.activeWearerSubjectId.equals(to)) {
            device.lastActiveWearerSubjectId = device.activeWearerSubjectId;
            device.lastActiveMemberId = device.boundMemberId;
        }
        device.activeWearerSubjectId = to;
        device.activeWearerKey = null;
        device.targetWearerSubjectId = to;
        device.targetWearerKey = null;
        device.handoverState = "NONE";
        device.sanitizeRequired = false;
        device.profileSyncPending = profileSyncStatus.equals("SKIPPED_PROFILE_INCOMPLETE");
        device.version++;
        JsonObject record = body.deepCopy();
        record.addProperty("memberId", r.memberId);
        record.addProperty("hardwareIdentity", device.hardwareIdentity);
        record.addProperty("phoneSessionId", session);
        record.addProperty("acceptedAt", now().toString());
        record.addProperty("resultVersion", device.version);
        record.addProperty("replays", 0);
        handovers.put(key, record);
        return wearerStateJson(device);
    }

    // ------------------------------------------------------------------ E4–E8: binding and credentials

    synchronized JsonObject bind(ApiRequest r) {
        String userToken = requireUserToken(r);
        JsonObject body = r.json();
        String deviceId = text(body, "deviceId", 64);
        String vendorCode = text(body, "vendorCode", 64);
        String hardwareIdentity = vendorCode.toLowerCase(Locale.ROOT) + ":" + normalizeMac(text(body, "macAddress", 64));
        long expectedVersion = wholeNumber(body, "expectedVersion", 0);
        if (body.has("watchday")) {
            wholeNumber(body, "watchday", 1);
        }
        Device device = devices.get(hardwareIdentity);
        if (device != null) {
            requireNotHeldByOther(device, r.memberId);
        }
        String otherIdentity = hardwareIdentityByDeviceId.get(deviceId);
        if (otherIdentity != null && !otherIdentity.equals(hardwareIdentity)) {
            throw new ApiException(409, "DEVICE_ID_CONFLICT", "deviceId " + deviceId + " belongs to " + otherIdentity);
        }
        requireVersion(device, expectedVersion);
        if (device == null) {
            device = new Device();
            device.hardwareIdentity = hardwareIdentity;
            devices.put(hardwareIdentity, device);
        }
        if (device.deviceId != null && !device.deviceId.equals(deviceId)) {
            hardwareIdentityByDeviceId.remove(device.deviceId);
        }
        device.deviceId = deviceId;
        device.vendorCode = vendorCode;
        device.bindBody = body.deepCopy();
        hardwareIdentityByDeviceId.put(deviceId, hardwareIdentity);
        if (!r.memberId.equals(device.boundMemberId)) {
            // A new binding: the new owner starts without an active wearer (the app activates one, E3).
            device.boundMemberId = r.memberId;
            device.boundAt = now();
            device.activeWearerSubjectId = null;
            device.activeWearerKey = null;
            device.targetWearerSubjectId = null;
            device.targetWearerKey = null;
            device.handoverState = "NONE";
            device.profileSyncPending = false;
            device.version++;
        }
        device.boundUserToken = userToken;
        return credentialJson(device, issueCredential(device, "sess_" + UUID.randomUUID(), "bind"));
    }

    synchronized JsonObject unbind(ApiRequest r) {
        requireUserToken(r);
        JsonObject data = new JsonObject();
        data.addProperty("unboundCount", 0);
        data.addProperty("sanitizeRequired", false);
        for (Device device : devices.values()) {
            if (!r.memberId.equals(device.boundMemberId)) {
                continue;
            }
            revokeCurrent(device);
            if (device.activeWearerSubjectId != null) {
                device.lastActiveWearerSubjectId = device.activeWearerSubjectId;
            }
            device.lastActiveMemberId = r.memberId;
            device.sanitizeRequired = device.activeWearerSubjectId != null;
            device.boundMemberId = null;
            device.boundUserToken = null;
            device.boundAt = null;
            device.activeWearerSubjectId = null;
            device.activeWearerKey = null;
            device.targetWearerSubjectId = null;
            device.targetWearerKey = null;
            device.handoverState = "NONE";
            device.profileSyncPending = false;
            device.version++;
            data.addProperty("unboundCount", data.get("unboundCount").getAsInt() + 1);
            data.addProperty("deviceId", device.deviceId);
            data.addProperty("lastActiveWearerSubjectId", device.lastActiveWearerSubjectId);
            data.addProperty("lastActiveMemberId", device.lastActiveMemberId);
            data.addProperty("sanitizeRequired", device.sanitizeRequired);
        }
        return data;
    }

    /** E6: the current device token (expired is fine within the grace period) buys a rotated credential. */
    synchronized JsonObject refreshCredential(ApiRequest r) {
        Credential current = deviceCredential(r, true);
        Device device = devices.get(current.hardwareIdentity);
        return credentialJson(device, issueCredential(device, current.phoneSessionId, "refresh"));
    }

    /** E7: the user token plus the device's phone session buys a new credential. */
    synchronized JsonObject reissueCredential(ApiRequest r) {
        requireUserToken(r);
        String session = requireSessionHeader(r);
        JsonObject body = r.json();
        String bodySession = optText(body, "phoneSessionId");
        if (bodySession != null && !bodySession.equals(session)) {
            throw ApiException.badRequest("phoneSessionId in the body differs from the X-Phone-Session-Id header");
        }
        optText(body, "wearerSubjectId");
        String oldest = optText(body, "queueOldestCreatedAt");
        if (oldest != null) {
            try {
                OffsetDateTime.parse(oldest);
            } catch (RuntimeException e) {
                throw ApiException.badRequest("queueOldestCreatedAt must be an ISO-8601 date-time");
            }
        }
        Device device = boundDeviceOf(r.memberId, text(body, "deviceId", 64));
        if (!session.equals(device.phoneSessionId)) {
            throw new ApiException(403, "PHONE_SESSION_MISMATCH", "X-Phone-Session-Id is not this device's session");
        }
        return credentialJson(device, issueCredential(device, session, "reissue"));
    }

    synchronized JsonObject revokeCredential(ApiRequest r) {
        requireUserToken(r);
        int revoked = 0;
        for (Device device : devices.values()) {
            if (r.memberId.equals(device.boundMemberId) && revokeCurrent(device)) {
                revoked++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("revokedCount", revoked);
        return data;
    }

    // ------------------------------------------------------------------ E9: watch data batches

    synchronized JsonObject uploadBatch(ApiRequest r) {
        Credential credential = deviceCredential(r, false);
        Device device = devices.get(credential.hardwareIdentity);
        if (r.bodyBytes > MAX_BATCH_BYTES) {
            throw new ApiException(413, "BATCH_TOO_LARGE", "batch body exceeds " + MAX_BATCH_BYTES + " bytes");
        }
        JsonObject body = r.json();
        String batchId = text(body, "batchId", 64);
        if (!batchId.equals(r.header("Idempotency-Key"))) {
            throw ApiException.badRequest("Idempotency-Key header must equal batchId");
        }
        if (!text(body, "vendorCode", 64).equalsIgnoreCase(device.vendorCode)) {
            throw ApiException.badRequest("vendorCode does not match the bound device");
        }
        if (!text(body, "deviceId", 64).equals(device.deviceId)) {
            throw new ApiException(403, "DEVICE_MISMATCH", "deviceId is not the device this token was issued for");
        }
        String wearerSubjectId = text(body, "wearerSubjectId", 64);
        if (wholeNumber(body, "credentialVersion", 1) != credential.credentialVersion) {
            throw ApiException.unauthorized("CREDENTIAL_VERSION_MISMATCH",
                    "credentialVersion is not the version of this token (" + credential.credentialVersion + ")");
        }
        try {
            ZoneId.of(text(body, "timezone", 64));
        } catch (java.time.DateTimeException e) {
            throw ApiException.badRequest("timezone is not a known zone id");
        }
        text(body, "sourceType", 64);

        // rawRecordId → [arrayName, item] of every occurrence, in submission order.
        Map<String, List<Object[]>> submitted = new LinkedHashMap<>();
        int itemCount = 0;
        for (String arrayName : List.of("metricPoints", "bloodPressures", "sleeps", "activities", "sportSessions")) {
            JsonElement array = body.get(arrayName);
            if (array == null || !array.isJsonArray()) {
                throw ApiException.badRequest(arrayName + " must be an array");
            }
            for (JsonElement element : array.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    throw ApiException.badRequest(arrayName + " items must be objects");
                }
                JsonObject item = element.getAsJsonObject();
                String rawRecordId = optText(item, "rawRecordId");
                if (rawRecordId == null || !RAW_RECORD_ID.matcher(rawRecordId).matches()) {
                    throw ApiException.badRequest("every item needs a rawRecordId of 64 lowercase hex digits");
                }
                submitted.computeIfAbsent(rawRecordId, id -> new ArrayList<>()).add(new Object[] {arrayName, item});
                itemCount++;
            }
        }
        if (itemCount == 0 || itemCount > MAX_BATCH_RECORDS) {
            throw ApiException.badRequest("a batch holds 1.." + MAX_BATCH_RECORDS + " records, got " + itemCount);
        }

        Map<String, JsonObject> stored = records.computeIfAbsent(r.memberId, m -> new LinkedHashMap<>());
        int accepted = 0;
        int updated = 0;
        JsonArray rejectedItems = new JsonArray();
        for (Map.Entry<String, List<Object[]>> entry : submitted.entrySet()) {
            String rawRecordId = entry.getKey();
            UploadValidator.Rejection rejection = null;
            String recordType = null;
            JsonObject item = null;
            for (Object[] occurrence : entry.getValue()) {
                item = (JsonObject) occurrence[1];
                String type = optTextOrNull(item, "recordType");
                if (recordType != null && !recordType.equals(type)) {
                    rejection = new UploadValidator.Rejection("RAW_RECORD_ID_MISMATCH",
                            "rawRecordId submitted twice with different recordTypes");
                }
                recordType = type;
                if (rejection == null) {
                    rejection = UploadValidator.check((String) occurrence[0], item);
                }
            }
            JsonObject existing = stored.get(rawRecordId);
            if (rejection == null && existing != null
                    && (!existing.get("recordType").getAsString().equals(recordType)
                    || !existing.get("deviceId").getAsString().equals(device.deviceId))) {
                rejection = new UploadValidator.Rejection("RAW_RECORD_ID_MISMATCH",
                        "rawRecordId already stored for another recordType or device");
            }
            if (rejection != null) {
                JsonObject rejected = new JsonObject();
                rejected.addProperty("rawRecordId", rawRecordId);
                rejected.addProperty("reasonCode", rejection.reasonCode());
                rejected.addProperty("reasonMessage", rejection.reasonMessage());
                rejectedItems.add(rejected);
                continue;
            }
            JsonObject record = new JsonObject();
            record.addProperty("recordType", recordType);
            record.addProperty("deviceId", device.deviceId);
            record.addProperty("wearerSubjectId", wearerSubjectId);
            record.addProperty("batchId", batchId);
            record.addProperty("firstStoredAt", existing == null ? now().toString()
                    : existing.get("firstStoredAt").getAsString());
            record.addProperty("timesUpdated", existing == null ? 0 : existing.get("timesUpdated").getAsInt() + 1);
            record.add("item", item.deepCopy());
            stored.put(rawRecordId, record);
            if (existing == null) {
                accepted++;
            } else {
                updated++;
            }
        }

        JsonObject data = new JsonObject();
        data.addProperty("batchId", batchId);
        data.addProperty("acceptedCount", accepted);
        data.addProperty("updatedCount", updated);
        data.addProperty("rejectedCount", rejectedItems.size());
        data.add("rejectedItems", rejectedItems);
        data.addProperty("credentialReissueRequired",
                Duration.between(now(), credential.expiresAt).compareTo(Duration.ofHours(1)) < 0);
        JsonObject log = data.deepCopy();
        log.addProperty("memberId", r.memberId);
        log.addProperty("deviceId", device.deviceId);
        log.addProperty("credentialVersion", credential.credentialVersion);
        log.addProperty("receivedAt", now().toString());
        batches.add(log);
        return data;
    }

    // ------------------------------------------------------------------ E10–E12: device preferences

    synchronized JsonObject getPreferences(ApiRequest r) {
        requireUserToken(r);
        String hardwareIdentity = hardwareIdentity(r.requireQuery("vendorCode"), r.requireQuery("hardwareIdentity"));
        requireNotHeldByOther(devices.get(hardwareIdentity), r.memberId);
        return preferenceJson(hardwareIdentity, preferences.get(r.memberId + "|" + hardwareIdentity));
    }

    synchronized JsonObject savePreferences(ApiRequest r) {
        requireUserToken(r);
        JsonObject body = r.json();
        String hardwareIdentity = hardwareIdentity(text(body, "vendorCode", 64), text(body, "hardwareIdentity", 128));
        requireNotHeldByOther(devices.get(hardwareIdentity), r.memberId);
        JsonElement config = body.get("configJson");
        if (config == null || !config.isJsonObject()) {
            throw ApiException.badRequest("configJson must be a JSON object");
        }
        JsonObject saved = body.deepCopy();
        saved.addProperty("savedAt", now().toString());
        preferences.put(r.memberId + "|" + hardwareIdentity, saved);
        return preferenceJson(hardwareIdentity, saved);
    }

    synchronized JsonObject reportApplyResult(ApiRequest r) {
        requireUserToken(r);
        JsonObject body = r.json();
        String hardwareIdentity = hardwareIdentity(text(body, "vendorCode", 64), text(body, "hardwareIdentity", 128));
        requireNotHeldByOther(devices.get(hardwareIdentity), r.memberId);
        String status = text(body, "applyStatus", 16);
        if (!APPLY_STATUSES.contains(status)) {
            throw ApiException.badRequest("applyStatus must be one of " + APPLY_STATUSES);
        }
        JsonObject result = body.deepCopy();
        result.addProperty("reportedAt", now().toString());
        applyResults.computeIfAbsent(r.memberId + "|" + hardwareIdentity, k -> new ArrayList<>()).add(result);
        JsonObject data = new JsonObject();
        data.addProperty("hardwareIdentity", hardwareIdentity);
        data.addProperty("applyStatus", status);
        return data;
    }

    // ------------------------------------------------------------------ E13: push registration

    synchronized JsonObject registerPush(ApiRequest r) {
        requireUserToken(r);
        String registrationId = text(r.json(), "registrationId", 256);
        JsonObject registration = new JsonObject();
        registration.addProperty("registrationId", registrationId);
        registration.addProperty("registeredAt", now().toString());
        pushRegistrations.put(r.memberId, registration);
        JsonObject data = registration.deepCopy();
        data.addProperty("registered", true);
        return data;
    }

    synchronized JsonObject clearPush(ApiRequest r) {
        requireUserToken(r);
        String registrationId = text(r.json(), "registrationId", 256);
        JsonObject current = pushRegistrations.get(r.memberId);
        boolean removed = current != null && registrationId.equals(current.get("registrationId").getAsString());
        if (removed) {
            pushRegistrations.remove(r.memberId);
        }
        JsonObject data = new JsonObject();
        data.addProperty("registrationId", registrationId);
        data.addProperty("registered", false);
        data.addProperty("removed", removed);
        return data;
    }

    // ------------------------------------------------------------------ inspection

    synchronized void logRequest(String line) {
        requestLog.addLast(now() + " " + line);
        while (requestLog.size() > 500) {
            requestLog.removeFirst();
        }
    }

    synchronized List<String> requests() {
        return List.copyOf(requestLog);
    }

    synchronized int expireCredentials() {
        int count = 0;
        Instant now = now();
        for (Credential credential : credentials.values()) {
            if (credential.expiresAt.isAfter(now)) {
                credential.expiresAt = now;
                count++;
            }
        }
        return count;
    }

    synchronized String boundDeviceId(String memberId) {
        for (Device device : devices.values()) {
            if (memberId.equals(device.boundMemberId)) {
                return device.deviceId;
            }
        }
        return null;
    }

    synchronized String currentDeviceSyncToken(String memberId) {
        for (Device device : devices.values()) {
            if (memberId.equals(device.boundMemberId) && device.currentToken != null) {
                Credential credential = credentials.get(device.currentToken);
                return credential.revokedAt == null ? credential.token : null;
            }
        }
        return null;
    }

    synchronized JsonObject wearerStateOf(String hardwareIdentity) {
        Device device = devices.get(hardwareIdentity);
        return device == null ? null : wearerStateJson(device);
    }

    synchronized Map<String, String> uploadedRecords(String memberId) {
        Map<String, String> result = new LinkedHashMap<>();
        records.getOrDefault(memberId, Map.of()).forEach((id, record) ->
                result.put(id, record.get("recordType").getAsString()));
        return result;
    }

    /** The configJson last saved by this member (for any device), or null. */
    synchronized JsonObject preferencesOf(String memberId) {
        JsonObject latest = null;
        for (Map.Entry<String, JsonObject> entry : preferences.entrySet()) {
            if (entry.getKey().startsWith(memberId + "|") && (latest == null
                    || entry.getValue().get("savedAt").getAsString().compareTo(latest.get("savedAt").getAsString()) >= 0)) {
                latest = entry.getValue();
            }
        }
        return latest == null ? null : latest.getAsJsonObject("configJson").deepCopy();
    }

    synchronized JsonObject lastApplyResultOf(String memberId) {
        JsonObject latest = null;
        for (Map.Entry<String, List<JsonObject>> entry : applyResults.entrySet()) {
            if (entry.getKey().startsWith(memberId + "|")) {
                JsonObject last = entry.getValue().get(entry.getValue().size() - 1);
                if (latest == null || last.get("reportedAt").getAsString()
                        .compareTo(latest.get("reportedAt").getAsString()) >= 0) {
                    latest = last;
                }
            }
        }
        return latest == null ? null : latest.deepCopy();
    }

    synchronized String pushRegistrationOf(String memberId) {
        JsonObject registration = pushRegistrations.get(memberId);
        return registration == null ? null : registration.get("registrationId").getAsString();
    }

    synchronized JsonObject describe() {
        Instant now = now();
        JsonObject root = new JsonObject();
        root.addProperty("serverTime", now.toString());
        JsonObject deviceJson = new JsonObject();
        devices.forEach((hardwareIdentity, device) -> {
            JsonObject entry = wearerStateJson(device);
            entry.addProperty("boundMemberId", device.boundMemberId);
            entry.addProperty("boundUserToken", device.boundUserToken);
            entry.addProperty("boundAt", device.boundAt == null ? null : device.boundAt.toString());
            entry.addProperty("phoneSessionId", device.phoneSessionId);
            entry.addProperty("currentDeviceSyncToken", device.currentToken);
            entry.add("bindRequest", device.bindBody);
            deviceJson.add(hardwareIdentity, entry);
        });
        root.add("devices", deviceJson);
        JsonArray credentialJson = new JsonArray();
        for (Credential credential : credentials.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("deviceSyncToken", credential.token);
            entry.addProperty("memberId", credential.memberId);
            entry.addProperty("hardwareIdentity", credential.hardwareIdentity);
            entry.addProperty("credentialVersion", credential.credentialVersion);
            entry.addProperty("phoneSessionId", credential.phoneSessionId);
            entry.addProperty("issuedBy", credential.issuedBy);
            entry.addProperty("issuedAt", credential.issuedAt.toString());
            entry.addProperty("expiresAt", credential.expiresAt.toString());
            entry.addProperty("expiresAtMillis", credential.expiresAt.toEpochMilli());
            entry.addProperty("expired", !credential.expiresAt.isAfter(now));
            entry.addProperty("revoked", credential.revokedAt != null);
            entry.addProperty("superseded", credential.supersededAt != null);
            credentialJson.add(entry);
        }
        root.add("credentials", credentialJson);
        JsonObject handoverJson = new JsonObject();
        handovers.forEach(handoverJson::add);
        root.add("handovers", handoverJson);
        JsonObject recordJson = new JsonObject();
        records.forEach((memberId, byId) -> {
            JsonObject member = new JsonObject();
            byId.forEach(member::add);
            recordJson.add(memberId, member);
        });
        root.add("records", recordJson);
        JsonArray batchJson = new JsonArray();
        batches.forEach(batchJson::add);
        root.add("batches", batchJson);
        JsonObject preferenceJson = new JsonObject();
        preferences.forEach(preferenceJson::add);
        root.add("preferences", preferenceJson);
        JsonObject applyJson = new JsonObject();
        applyResults.forEach((key, list) -> {
            JsonArray array = new JsonArray();
            list.forEach(array::add);
            applyJson.add(key, array);
        });
        root.add("applyResults", applyJson);
        JsonObject pushJson = new JsonObject();
        pushRegistrations.forEach(pushJson::add);
        root.add("pushRegistrations", pushJson);
        JsonArray requestJson = new JsonArray();
        requestLog.forEach(requestJson::add);
        root.add("requests", requestJson);
        return root.deepCopy();
    }

    // ------------------------------------------------------------------ helpers

    private Instant now() {
        return clock.instant();
    }

    /** Any non-blank Bearer token, except a device sync token issued here. */
    private String requireUserToken(ApiRequest r) {
        String token = r.bearer();
        if (token == null) {
            throw ApiException.unauthorized("UNAUTHORIZED", "Authorization: Bearer <user access token> is required");
        }
        if (credentials.containsKey(token)) {
            throw ApiException.unauthorized("USER_TOKEN_REQUIRED", "a device sync token is not a user access token");
        }
        return token;
    }

    private static String requireSessionHeader(ApiRequest r) {
        String session = r.header(SESSION_HEADER);
        if (session == null) {
            throw ApiException.badRequest(SESSION_HEADER + " header is required");
        }
        return session;
    }

    /** The credential behind the Bearer device sync token, for this member and phone session. */
    private Credential deviceCredential(ApiRequest r, boolean allowExpired) {
        String token = r.bearer();
        Credential credential = token == null ? null : credentials.get(token);
        if (credential == null) {
            throw ApiException.unauthorized("INVALID_DEVICE_TOKEN", "unknown device sync token");
        }
        if (credential.revokedAt != null) {
            throw ApiException.unauthorized("CREDENTIAL_REVOKED", "device sync token was revoked");
        }
        if (credential.supersededAt != null) {
            throw ApiException.unauthorized("CREDENTIAL_SUPERSEDED", "device sync token was replaced by a newer one");
        }
        Instant now = now();
        Instant deadline = allowExpired ? credential.expiresAt.plus(REFRESH_GRACE) : credential.expiresAt;
        if (!deadline.isAfter(now)) {
            throw ApiException.unauthorized("CREDENTIAL_EXPIRED", "device sync token expired at " + credential.expiresAt);
        }
        if (!credential.memberId.equals(r.memberId)) {
            throw new ApiException(403, "MEMBER_MISMATCH", "device sync token belongs to another member");
        }
        if (!credential.phoneSessionId.equals(r.header(SESSION_HEADER))) {
            throw ApiException.unauthorized("PHONE_SESSION_MISMATCH", "X-Phone-Session-Id does not match the credential");
        }
        Device device = devices.get(credential.hardwareIdentity);
        if (device == null || !credential.memberId.equals(device.boundMemberId)) {
            throw ApiException.unauthorized("DEVICE_NOT_BOUND", "device is no longer bound to this member");
        }
        return credential;
    }

    private Credential issueCredential(Device device, String phoneSessionId, String issuedBy) {
        Instant now = now();
        Credential previous = device.currentToken == null ? null : credentials.get(device.currentToken);
        if (previous != null && previous.supersededAt == null) {
            previous.supersededAt = now;
        }
        Credential credential = new Credential();
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        credential.token = "dst_" + HexFormat.of().formatHex(bytes);
        credential.hardwareIdentity = device.hardwareIdentity;
        credential.memberId = device.boundMemberId;
        credential.credentialVersion = ++device.credentialCounter;
        credential.phoneSessionId = phoneSessionId;
        credential.issuedBy = issuedBy;
        credential.issuedAt = now;
        credential.expiresAt = now.plus(CREDENTIAL_TTL);
        credentials.put(credential.token, credential);
        device.currentToken = credential.token;
        device.phoneSessionId = phoneSessionId;
        device.sessionMembers.put(phoneSessionId, device.boundMemberId);
        return credential;
    }

    private boolean revokeCurrent(Device device) {
        Credential credential = device.currentToken == null ? null : credentials.get(device.currentToken);
        if (credential == null || credential.revokedAt != null) {
            return false;
        }
        credential.revokedAt = now();
        return true;
    }

    /** The credential answer of E4, E6 and E7. No wearerSubjectId: the app would store the credential under it. */
    private static JsonObject credentialJson(Device device, Credential credential) {
        JsonObject data = new JsonObject();
        data.addProperty("deviceId", device.deviceId);
        data.addProperty("deviceSyncToken", credential.token);
        data.addProperty("expiresAt", credential.expiresAt.toEpochMilli());
        data.addProperty("credentialVersion", credential.credentialVersion);
        data.addProperty("phoneSessionId", credential.phoneSessionId);
        return data;
    }

    private static JsonObject wearerStateJson(Device device) {
        JsonObject data = new JsonObject();
        data.addProperty("deviceId", device.deviceId);
        data.addProperty("hardwareIdentity", device.hardwareIdentity);
        data.addProperty("bindingAccountId", device.boundMemberId);
        data.addProperty("activeWearerSubjectId", device.activeWearerSubjectId);
        data.addProperty("activeWearerKey", device.activeWearerKey);
        data.addProperty("targetWearerSubjectId", device.targetWearerSubjectId);
        data.addProperty("targetWearerKey", device.targetWearerKey);
        data.addProperty("lastActiveMemberId", device.lastActiveMemberId);
        data.addProperty("lastActiveWearerSubjectId", device.lastActiveWearerSubjectId);
        data.addProperty("handoverState", device.handoverState);
        data.addProperty("profileSyncPending", device.profileSyncPending);
        data.addProperty("sanitizeRequired", device.sanitizeRequired);
        data.addProperty("version", device.version);
        return data;
    }

    private static JsonObject preferenceJson(String hardwareIdentity, JsonObject saved) {
        JsonObject data = new JsonObject();
        data.addProperty("configured", saved != null);
        data.addProperty("hardwareIdentity", hardwareIdentity);
        if (saved != null) {
            data.addProperty("schemaVersion", optText(saved, "schemaVersion"));
            data.add("configJson", saved.get("configJson").deepCopy());
            data.addProperty("updatedAt", saved.get("savedAt").getAsString());
        }
        return data;
    }

    private static void requireNotHeldByOther(Device device, String memberId) {
        if (device != null && device.boundMemberId != null && !device.boundMemberId.equals(memberId)) {
            throw new ApiException(409, "DEVICE_BOUND_TO_OTHER_ACCOUNT", "该设备已绑定其他账户");
        }
    }

    private Device boundDeviceOf(String memberId, String deviceId) {
        String hardwareIdentity = hardwareIdentityByDeviceId.get(deviceId);
        Device device = hardwareIdentity == null ? null : devices.get(hardwareIdentity);
        if (device == null) {
            throw new ApiException(404, "DEVICE_NOT_FOUND", "unknown deviceId " + deviceId);
        }
        requireNotHeldByOther(device, memberId);
        if (device.boundMemberId == null) {
            throw new ApiException(403, "DEVICE_NOT_BOUND", "device " + deviceId + " is not bound to this member");
        }
        return device;
    }

    private static void requireVersion(Device device, long expectedVersion) {
        long current = device == null ? 0 : device.version;
        if (expectedVersion != current) {
            throw new ApiException(409, "WEARER_STATE_VERSION_CONFLICT",
                    "expectedVersion " + expectedVersion + " but the wearer state is at version " + current);
        }
    }

    /** "vendor:MAC" with the vendor lower-cased and the MAC in upper-case colon form; the vendor must match. */
    private static String hardwareIdentity(String vendorCode, String hardwareIdentity) {
        int colon = hardwareIdentity.indexOf(':');
        if (colon <= 0 || !hardwareIdentity.substring(0, colon).equalsIgnoreCase(vendorCode.trim())) {
            throw ApiException.badRequest("hardwareIdentity must be <vendorCode>:<MAC> for vendorCode " + vendorCode);
        }
        return vendorCode.trim().toLowerCase(Locale.ROOT) + ":" + normalizeMac(hardwareIdentity.substring(colon + 1));
    }

    private static String normalizeMac(String mac) {
        String normalized = mac.trim().toUpperCase(Locale.ROOT).replace('-', ':');
        if (normalized.matches("^[0-9A-F]{12}$")) {
            normalized = normalized.replaceAll("(..)(?!$)", "$1:");
        }
        if (!MAC.matcher(normalized).matches()) {
            throw ApiException.badRequest("not a MAC address: " + mac);
        }
        return normalized;
    }

    private static String text(JsonObject body, String field, int maxLength) {
        String value = optText(body, field);
        if (value == null || value.length() > maxLength) {
            throw ApiException.badRequest(field + " must be a non-blank string of at most " + maxLength + " characters");
        }
        return value;
    }

    /** A trimmed string field, null when absent, JSON null or blank; a non-string is a 400. */
    private static String optText(JsonObject body, String field) {
        JsonElement value = body.get(field);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw ApiException.badRequest(field + " must be a string");
        }
        String text = value.getAsString().trim();
        return text.isEmpty() ? null : text;
    }

    private static String optTextOrNull(JsonObject body, String field) {
        JsonElement value = body.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static long wholeNumber(JsonObject body, String field, long min) {
        JsonElement value = body.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw ApiException.badRequest(field + " must be a number");
        }
        double number = value.getAsDouble();
        if (number != Math.rint(number) || number < min || number > Long.MAX_VALUE) {
            throw ApiException.badRequest(field + " must be a whole number >= " + min);
        }
        return value.getAsLong();
    }

    private static void instantField(JsonObject body, String field) {
        try {
            Instant.parse(text(body, field, 64));
        } catch (java.time.format.DateTimeParseException e) {
            throw ApiException.badRequest(field + " must be an ISO-8601 UTC instant");
        }
    }
}
