/*
 * Wraps a PhoneHost so tests can call EvmeroWatch methods with JSON options and get back either
 * the data of a success or the code of a failure, failing the test otherwise. The helpers build on
 * one another in order: initialize sets the endpoint and the member context, connect grants
 * permission, connects and verifies, and bind binds the watch and waits for canSync. Time on the
 * phone moves only through pump, which waitFor calls in 100 ms steps.
 */
package com.bridatra.watch.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridatra.client.daxing.console.PhoneHost;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A phone with the test watches (src/test/resources/watches.json) in range, whose app the tests
 * drive through EvmeroWatch as the web layer does, against the backend stand-in.
 */
public final class WatchPhone {
    public static final String A1 = "D4:3A:2C:11:22:33";
    public static final String A1_PASSWORD = "1234";
    public static final String B2 = "D4:3A:2C:44:55:66";
    public static final String TOKEN = "user-token-1";
    public static final String API = "http://127.0.0.1:18080/api";

    public final PhoneHost phone;

    public WatchPhone() {
        // The path of watches.json is passed in a system property, which must be set before
        // PhoneHost.start.
        System.setProperty("evmero.watch.file", WatchPhone.class.getResource("/watches.json").getPath());
        // The line consumer discards every line the host emits.
        phone = PhoneHost.start(line -> { });
    }

    public JSONObject call(String method, String options) {
        try {
            JSONObject answer = phone.call("EvmeroWatch", method, new JSONObject(options));
            assertNotNull(method + " gave no answer", answer);
            return answer;
        } catch (JSONException e) {
            // Options that are not valid JSON are a mistake in the test itself, so the
            // JSONException is rethrown as an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /** The data of a call that must succeed. */
    public JSONObject ok(String method, String options) {
        JSONObject answer = call(method, options);
        assertTrue(method + ": " + answer, answer.optBoolean("success"));
        JSONObject data = answer.optJSONObject("data");
        // A success without data gives an empty object, so callers never receive null.
        return data == null ? new JSONObject() : data;
    }

    /** The error code of a call that must fail. */
    public String error(String method, String options) {
        JSONObject answer = call(method, options);
        assertFalse(method + ": " + answer, answer.optBoolean("success"));
        return answer.optJSONObject("error").optString("code");
    }

    /** The member context the web layer passes for this member. */
    public static String context(String memberId) {
        // Returns the fields without braces so callers can splice more fields in. For example,
        // memberId m2 gives acc-m2, ws-m2 and wk-m2. isSelf true with no aiUserId is what makes
        // this context valid.
        return "\"isSelf\":true,\"accountId\":\"acc-" + memberId + "\",\"memberId\":\"" + memberId
                + "\",\"wearerSubjectId\":\"ws-" + memberId + "\",\"wearerKey\":\"wk-" + memberId
                + "\",\"deviceSn\":\"sn-1\",\"familyCode\":\"fam-1\"";
    }

    /** Points the app at the backend stand-in and sets the wearer context of this member. */
    public JSONObject initialize(String memberId) {
        ok("configureApiEndpoint", "{\"apiBaseUrl\":\"" + API + "\"}");
        JSONObject status = ok("initialize", "{" + context(memberId) + ",\"userAccessToken\":\"" + TOKEN + "\"}");
        // initialize queues a reconciliation of its own after it resolves. A bind queued ahead of
        // it makes two reconciliations race and the second leaves the handover pending (see the
        // README), so the next call waits behind it, as a person's next tap would.
        ok("getStatus", "{}");
        return status;
    }

    /** The user grants Bluetooth, then the app connects to the watch and verifies its password. */
    public void connect(String address, String password) {
        ok("requestPermissions", "{}");
        ok("connect", "{\"address\":\"" + address + "\"}");
        ok("verifyPassword", "{\"password\":\"" + password + "\"}");
    }

    /** Binds the connected watch and waits until the reconciliation that follows lets it sync. */
    public JSONObject bind() {
        JSONObject bound = ok("bind", "{\"userAccessToken\":\"" + TOKEN + "\"}");
        // canSync turns true only after the reconciliation that follows the bind, and the bind
        // call itself does not wait for that.
        waitFor("the bound watch to become ready to sync", () -> ok("getStatus", "{}").optBoolean("canSync"));
        return bound;
    }

    /** Lets time pass on the phone until the condition holds, 30 s at most. */
    public void waitFor(String what, BooleanSupplier condition) {
        // The 30 s limit is measured in real time, not phone time. The check after the loop
        // decides the result, so a condition that becomes true on the last pump still passes.
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            phone.pump(Duration.ofMillis(100));
        }
        assertTrue("waited in vain for " + what, condition.getAsBoolean());
    }
}
