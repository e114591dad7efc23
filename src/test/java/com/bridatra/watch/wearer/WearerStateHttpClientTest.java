/*
 * Drives WearerStateHttpClient.fetchWearerState against a canned reply. fetch builds an
 * OkHttpClient whose interceptor answers every call itself with the given status and JSON body, so
 * nothing goes to the network. The tests fix how a success envelope maps onto WearerStateResponse,
 * including blank, null and missing fields. They also require that a 404, or an envelope that is
 * not a success, surfaces as IOException.
 */
package com.bridatra.watch.wearer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** How the client reads the backend's wearer state (E1). */
public class WearerStateHttpClientTest {
    private static final String URL = "http://127.0.0.1:18080/api/device/wearer-state";

    private static WearerStateHttpClient.WearerStateResponse fetch(int status, String body) throws IOException {
        // The interceptor never calls chain.proceed, so the Response built here is the call's
        // result. request(chain.request()) is needed because OkHttp refuses to build a Response
        // without a request.
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(status)
                .message("stub")
                .body(ResponseBody.create(body, MediaType.get("application/json")))
                .build()).build();
        // The interceptor ignores the request, so the URL and token only have to be accepted by
        // the client; the reply does not depend on them.
        return new WearerStateHttpClient(http, new Gson()).fetchWearerState(URL, "user-token");
    }

    private static String success(String data) {
        return "{\"code\":0,\"message\":\"success\",\"data\":" + data + "}";
    }

    @Test
    public void fetchReadsTheWearerState() throws Exception {
        // A blank targetWearerSubjectId and a JSON null are both expected to read as null. The
        // absent profileSyncPending field must read as false.
        WearerStateHttpClient.WearerStateResponse state = fetch(200, success("{\"activeWearerSubjectId\":\"ws-1\","
                + "\"targetWearerSubjectId\":\"  \",\"lastActiveWearerSubjectId\":null,"
                + "\"handoverState\":\"SYNCING_PREVIOUS\",\"sanitizeRequired\":true,\"version\":3}"));
        assertEquals("ws-1", state.getActiveWearerSubjectId());
        assertNull(state.getTargetWearerSubjectId());
        assertNull(state.getLastActiveWearerSubjectId());
        assertEquals(WatchHandoverState.SYNCING_PREVIOUS, state.getHandoverState());
        assertTrue(state.isSanitizeRequired());
        assertFalse(state.isProfileSyncPending());
        assertEquals(3, state.getVersion());

        // An empty data object must give the defaults NONE and version 0.
        WearerStateHttpClient.WearerStateResponse fresh = fetch(200, success("{}"));
        assertEquals(WatchHandoverState.NONE, fresh.getHandoverState());
        assertEquals(0, fresh.getVersion());
        // A lowercase handover name is expected to map to FAILED rather than throw or match
        // SYNCING_PREVIOUS.
        assertEquals(WatchHandoverState.FAILED,
                fetch(200, success("{\"handoverState\":\"syncing_previous\"}")).getHandoverState());
    }

    @Test
    public void aFailedFetchNamesTheHttpStatusForBindsVersionZeroRule() {
        // The IOException message must contain both "HTTP 404" and the errorCode taken from the
        // error body.
        IOException notFound = assertThrows(IOException.class,
                () -> fetch(404, "{\"code\":404,\"errorCode\":\"DEVICE_NOT_FOUND\",\"message\":\"no wearer state\"}"));
        assertTrue(notFound.getMessage(), notFound.getMessage().contains("HTTP 404"));
        assertTrue(notFound.getMessage(), notFound.getMessage().contains("DEVICE_NOT_FOUND"));
    }

    @Test
    public void fetchRefusesAnswersThatAreNotASuccessfulState() {
        // Each answer breaks one part of the success envelope: a nonzero code, a message other
        // than success, no data, a null version, and a top-level array instead of an object. All
        // arrive with status 200, so only the body can cause the failure.
        String[] answers = {
                "{\"code\":1,\"message\":\"success\",\"data\":{}}",
                "{\"code\":0,\"message\":\"ok\",\"data\":{}}",
                "{\"code\":0,\"message\":\"success\"}",
                success("{\"version\":null}"),
                "[]",
        };
        for (String answer : answers) {
            assertThrows(answer, IOException.class, () -> fetch(200, answer));
        }
    }
}
