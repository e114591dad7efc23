/*
 * Walks the WechatPay plugin through its states in one test, because order matters. The steps are
 * pay before registerApp, registerApp, isInstalled, and pay with missing fields. The last is a
 * complete order that still fails because nothing is installed.
 */
package com.bridatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatra.client.daxing.console.PhoneHost;
import com.bridatra.client.daxing.console.RecordingWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WechatPayPluginTest {

  /**
   * Order carrying every field pay checks for; only its completeness matters to these assertions.
   */
  private static final String COMPLETE_ORDER = "{\"partnerId\":\"1900000109\",\"prepayId\":\"wx201410272009395522657a690389285100\","
      + "\"nonceStr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timeStamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}";

  private PhoneHost phone;

  @Test
  public void payNeedsRegisterAppThenCompleteParametersAndLeavesTheOrderUnpaidWithoutWeChat()
      throws Exception {
    // Starting the host clears the plugin's wxApi, registeredAppId and pendingPayCall, so the
    // first pay sees an unregistered plugin.
    phone = PhoneHost.start(line -> { });
    assertEquals("请先调用 registerApp 注册微信 SDK", error(call("pay", COMPLETE_ORDER)));

    JSONObject registered = call("registerApp", "{\"appId\":\"wxd930ea5d5a258f4f\"}");
    assertTrue(registered.toString(), registered.optBoolean("success"));
    JSONObject installed = call("isInstalled", "{}");
    assertFalse(installed.getJSONObject("data").getBoolean("installed"));

    // The incomplete-parameters message comes back although nothing is installed, so the parameter
    // check runs before the install check.
    assertEquals("支付参数不完整", error(call("pay", "{\"partnerId\":\"1900000109\",\"sign\":\"x\"}")));
    // The real SDK finds no WeChat app on this phone: nothing is paid.
    assertEquals("请先安装微信", error(call("pay", COMPLETE_ORDER)));
  }

  private JSONObject call(String method, String options) throws Exception {
    return phone.call("WechatPay", method, new JSONObject(options));
  }

  private static String error(JSONObject answer) {
    assertFalse(answer.optBoolean("success"));
    return answer.optJSONObject("error").optString("message");
  }
}
