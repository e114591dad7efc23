package com.bridatra.client.daxing.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.bridatra.client.WechatPayPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat delivers payment results to this Activity. It has no UI of its own and closes once a
 * response is handled.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    IWXAPI api = WechatPayPlugin.getWxApi();
    // Builds a fresh API object when only the app id is still known.
    if (api == null) {
      String appId = WechatPayPlugin.getRegisteredAppId();
      if (appId != null && !appId.isEmpty()) {
        api = WXAPIFactory.createWXAPI(getApplicationContext(), appId, true);
      }
    }
    if (api == null || !api.handleIntent(getIntent(), this)) {
      // Without an API object, or with an intent the SDK cannot read, no response will come, so
      // the screen closes and the pending call gets no result.
      finish();
    }
  }

  @Override
  public void onReq(BaseReq req) {
  }

  @Override
  public void onResp(BaseResp resp) {
    if (resp instanceof PayResp) {
      WechatPayPlugin.handlePayResult(resp.errCode);
    }
    // Finishes after every response. Responses that are not PayResp are dropped.
    finish();
  }
}
