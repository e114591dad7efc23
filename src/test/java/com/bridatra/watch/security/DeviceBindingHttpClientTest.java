/*
 * Drives DeviceBindingHttpClient against an OkHttp interceptor that answers every request with a
 * canned status, JSON body and optional session header. Bind must produce a DeviceSyncCredential,
 * unbind returns wearer hints, and revoke returns nothing. Each call throws IOException unless
 * both the HTTP status and the business envelope succeed; the envelope needs code 0 and the
 * message "success", and bind rejects any other casing of that message.
 */
package com.bridatra.watch.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bridatra.watch.bridge.WatchMemberContext;
import com.bridatra.watch.sync.VerifiedEvmeroSessionSnapshot;
import com.google.gson.Gson;

import org.junit.Test;

import java.io.IOException;
import java.time.Instant;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** How the client reads the backend's answers to bind (E4), unbind (E5) and revoke (E8). */
public class DeviceBindingHttpClientTest {
    /**
     * The loopback address is never contacted, because the interceptor answers before any
     * connection is made.
     */
    private static final String URL = "http://127.0.0.1:18080/api/device";
    private static final String MAC = "D4:3A:2C:11:22:33";
    private static final WatchMemberContext MEMBER =
            new WatchMemberContext("acc-1", "m1", "ws-1", "wk-1", true, "sn-1", "fam-1", null);
    private static final VerifiedEvmeroSessionSnapshot SESSION = new VerifiedEvmeroSessionSnapshot(
            MAC, "Sim Watch A1", "Sim Watch A1", MAC, "origin-3", 3, true, true, true, true, true, true, true);
    /**
     * Credential fields without braces or phoneSessionId, so each case can append, omit or replace
     * a single field by string edits.
     */
    private static final String CREDENTIAL = "\"deviceId\":\"" + MAC + "\",\"deviceSyncToken\":\"dst-1\","
            + "\"expiresAt\":1893456000000,\"credentialVersion\":2";

    /** A client whose every request gets this status, body and optional X-Phone-Session-Id header. */
    private static DeviceBindingHttpClient answering(int status, String body, String sessionHeader) {
        // The interceptor never calls chain.proceed, so OkHttp returns the stub response without
        // opening a connection.
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response.Builder answer = new Response.Builder()
                    .request(chain.request())
                    .protocol(Protocol.HTTP_1_1)
                    .code(status)
                    .message("stub")
                    .body(ResponseBody.create(body, MediaType.get("application/json")));
            // With a null header, the body is the only possible source of phoneSessionId.
            if (sessionHeader != null) {
                answer.header("X-Phone-Session-Id", sessionHeader);
            }
            return answer.build();
        }).build();
        return new DeviceBindingHttpClient(http, new Gson());
    }

    private static DeviceSyncCredential bind(int status, String body, String sessionHeader) throws IOException {
        return answering(status, body, sessionHeader).bind(URL, "user-token", MEMBER, SESSION, 0);
    }

    /**
     * Wraps data in the success envelope: code 0 and the lowercase message "success".
     */
    private static String success(String data) {
        return "{\"code\":0,\"message\":\"success\",\"data\":" + data + "}";
    }

    @Test
    public void bindReadsTheCredentialInEitherForm() throws Exception {
        // The body's phoneSessionId wins over the header. The account id comes from the member
        // context, and so does the wearer id when the body has none.
        DeviceSyncCredential numeric = bind(200, success("{" + CREDENTIAL + ",\"phoneSessionId\":\"ps-1\"}"), "ps-header");
        assertEquals(MAC, numeric.getDeviceId());
        assertEquals("dst-1", numeric.getDeviceSyncToken());
        assertEquals(1893456000000L, numeric.getExpiresAt());
        assertEquals(2, numeric.getCredentialVersion());
        assertEquals("ps-1", numeric.getPhoneSessionId());
        assertEquals("acc-1", numeric.getAccountId());
        assertEquals("ws-1", numeric.getWearerSubjectId());

        // Textual forms are parsed as well: an ISO-8601 instant for expiresAt and a numeric string
        // for credentialVersion. With no phoneSessionId in the body, the header value is used, and
        // a wearerSubjectId in the body overrides the member's.
        DeviceSyncCredential textual = bind(200, success("{\"deviceId\":\"" + MAC + "\",\"deviceSyncToken\":\"dst-2\","
                + "\"expiresAt\":\"2030-01-01T00:00:00Z\",\"credentialVersion\":\"7\",\"wearerSubjectId\":\"ws-9\"}"),
                "ps-header");
        assertEquals(Instant.parse("2030-01-01T00:00:00Z").toEpochMilli(), textual.getExpiresAt());
        assertEquals(7, textual.getCredentialVersion());
        assertEquals("ps-header", textual.getPhoneSessionId());
        assertEquals("ws-9", textual.getWearerSubjectId());
    }

    @Test
    public void bindRefusesAnswersWithoutAUsableCredential() {
        // Every answer here must be refused. The cases are a non-zero code, a wrongly cased
        // message, a missing deviceSyncToken, credentialVersion 0, an expiresAt text that is not
        // an ISO instant, no data object, and a JSON array instead of an object.
        String[] answers = {
                "{\"code\":1,\"message\":\"success\",\"data\":{" + CREDENTIAL + "}}",
                "{\"code\":0,\"message\":\"Success\",\"data\":{" + CREDENTIAL + "}}",
                success("{\"deviceId\":\"" + MAC + "\",\"expiresAt\":1893456000000,\"credentialVersion\":2}"),
                success("{" + CREDENTIAL.replace("\"credentialVersion\":2", "\"credentialVersion\":0") + "}"),
                success("{" + CREDENTIAL.replace("1893456000000", "\"2030-01-01 00:00\"") + "}"),
                "{\"code\":0,\"message\":\"success\"}",
                "[]",
        };
        for (String answer : answers) {
            // The answer itself is the assertion message, so a failure names the case that did not
            // throw.
            assertThrows(answer, IOException.class, () -> bind(200, answer, "ps-header"));
        }
        // Without a phoneSessionId in the body or the header there is no credential.
        assertThrows(IOException.class, () -> bind(200, success("{" + CREDENTIAL + "}"), null));
    }

    @Test
    public void aRefusedBindKeepsTheServersReasonForTheOtherAccountCheck() {
        // A 409 must not be reduced to a bare status: the exception message has to carry both
        // "HTTP 409" and the server's errorCode. The localized message text is not checked.
        IOException refused = assertThrows(IOException.class, () -> bind(409,
                "{\"code\":409,\"errorCode\":\"DEVICE_BOUND_TO_OTHER_ACCOUNT\",\"message\":\"该设备已绑定其他账户\"}", null));
        assertTrue(refused.getMessage(), refused.getMessage().contains("HTTP 409"));
        assertTrue(refused.getMessage(), refused.getMessage().contains("DEVICE_BOUND_TO_OTHER_ACCOUNT"));
    }

    @Test
    public void unbindReadsTheWearerHintsOfASuccessfulAnswer() throws Exception {
        // Unbind hints are trimmed, an empty member id becomes null, and sanitizeRequired is read
        // as a boolean.
        DeviceBindingHttpClient.DeviceUnbindResponse hints = answering(200, success(
                "{\"lastActiveWearerSubjectId\":\" ws-1 \",\"lastActiveMemberId\":\"\",\"sanitizeRequired\":true}"), null)
                .unbind(URL, "user-token");
        assertEquals("ws-1", hints.getLastActiveWearerSubjectId());
        assertNull(hints.getLastActiveMemberId());
        assertTrue(hints.isSanitizeRequired());

        // A success envelope with no data still succeeds, giving a null wearer id and
        // sanitizeRequired false rather than an exception.
        DeviceBindingHttpClient.DeviceUnbindResponse none =
                answering(200, "{\"code\":0,\"message\":\"success\"}", null).unbind(URL, "user-token");
        assertNull(none.getLastActiveWearerSubjectId());
        assertFalse(none.isSanitizeRequired());

        // A business failure under HTTP 200 throws, and so does HTTP 500 with a success body.
        assertThrows(IOException.class,
                () -> answering(200, "{\"code\":0,\"message\":\"failed\"}", null).unbind(URL, "user-token"));
        assertThrows(IOException.class,
                () -> answering(500, success("{}"), null).unbind(URL, "user-token"));
    }

    @Test
    public void revokeNeedsBothAnHttpAndABusinessSuccess() throws Exception {
        // Passing here means only that no exception was thrown; revoke has no result to assert.
        answering(200, success("{\"revokedCount\":1}"), null).revokeCredential(URL, "user-token");

        assertThrows(IOException.class,
                () -> answering(200, "{\"code\":0,\"message\":\"failed\"}", null).revokeCredential(URL, "user-token"));
        // An empty body fails, and so does a 401 even when it carries a success envelope.
        assertThrows(IOException.class,
                () -> answering(200, "", null).revokeCredential(URL, "user-token"));
        assertThrows(IOException.class,
                () -> answering(401, success("{}"), null).revokeCredential(URL, "user-token"));
    }
}
