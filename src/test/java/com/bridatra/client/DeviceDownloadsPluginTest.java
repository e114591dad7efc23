/*
 * Drives the DeviceDownloads plugin's saveFile through the bridge of a freshly started phone. On
 * success it checks the saved name and bytes, and on bad input the error messages.
 */
package com.bridatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.bridatra.client.daxing.console.PhoneHost;
import com.bridatra.client.daxing.console.RecordingWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DeviceDownloadsPluginTest {

  private PhoneHost phone;

  @Before
  public void start() {
    // A new host per test resets the app's statics and BackendServer; its output lines are
    // discarded.
    phone = PhoneHost.start(line -> { });
  }

  @Test
  public void saveFileWritesTheDecodedBytesUnderASafeName() throws Exception {
    // The slash in "a/b.txt" must come back as "a_b.txt", and reading the returned uri through the
    // content resolver must yield the bytes of "hello".
    JSONObject answer = save("{\"fileName\":\"a/b.txt\",\"data\":\"aGVsbG8=\",\"mimeType\":\"text/plain\"}");
    assertTrue(answer.toString(), answer.optBoolean("success"));
    JSONObject data = answer.getJSONObject("data");
    assertEquals("a_b.txt", data.getString("fileName"));
    try (InputStream in = phone.activity().getContentResolver()
        .openInputStream(Uri.parse(data.getString("uri")))) {
      assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
    }
  }

  @Test
  public void saveFileRejectsAMissingNameOrEmptyData() throws Exception {
    // A missing fileName and an empty data string each reject with their own message.
    assertEquals("缺少文件名", error(save("{\"data\":\"aGVsbG8=\"}")));
    assertEquals("缺少文件数据", error(save("{\"fileName\":\"x.txt\",\"data\":\"\"}")));
  }

  private JSONObject save(String options) throws Exception {
    return phone.call("DeviceDownloads", "saveFile", new JSONObject(options));
  }

  private static String error(JSONObject answer) {
    // Asserts that the call failed and returns error.message for comparison.
    assertFalse(answer.optBoolean("success"));
    return answer.optJSONObject("error").optString("message");
  }
}
