/*
 * Checks that starting MainActivity registers each plugin under the name the web layer uses, and
 * that a call to an unknown plugin still returns an answer.
 */
package com.bridatra.client.daxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.bridatra.client.daxing.console.PhoneHost;
import com.bridatra.client.daxing.console.RecordingWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

  @Test
  public void startRegistersEveryPluginWithTheBridge() {
    PhoneHost phone = PhoneHost.start(line -> { });
    for (String plugin : new String[] {"WechatPay", "DeviceDownloads", "YishanJPush", "EvmeroWatch"}) {
      assertNotNull(plugin, phone.activity().getBridge().getPlugin(plugin));
    }
    // A message for a plugin that is not registered comes back as an error, not silence.
    JSONObject answer = phone.call("NoSuchPlugin", "anything", new JSONObject());
    assertFalse(answer.optBoolean("success"));
    // The failing reply still names the plugin, so PhoneHost stores it under its callback id and
    // call returns it instead of timing out.
    assertEquals("NoSuchPlugin", answer.optString("pluginId"));
  }
}
