/*
 * Bridges the web layer to the WeChat open SDK for in-app payments. registerApp must run first: it
 * creates the SDK API object and stores it, with the app ID, in static fields. isInstalled and pay
 * read those fields, and WXPayEntryActivity reuses them. pay sends a PayReq and parks its call in
 * a single static slot; the call is settled later, when WXPayEntryActivity receives the SDK's
 * PayResp and passes its error code to handlePayResult.
 */
package com.bridatra.client;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 原生 SDK 微信支付插件，通过 IWXAPI.sendReq(PayReq) 拉起微信 APP。
 */
@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends Plugin {

  private static final String DEFAULT_PACKAGE_VALUE = "Sign=WXPay";

  private static IWXAPI wxApi = null;
  private static String registeredAppId = null;
  /**
   * Holds at most one unsettled pay call; it is static so the entry activity can reach it without
   * a plugin instance.
   */
  private static PluginCall pendingPayCall = null;

  @PluginMethod
  public void registerApp(PluginCall call) {
    String appId = call.getString("appId");
    if (appId == null || appId.trim().isEmpty()) {
      call.reject("缺少微信 AppID");
      return;
    }
    appId = appId.trim();
    try {
      wxApi = WXAPIFactory.createWXAPI(getContext().getApplicationContext(), appId, true);
      // registeredAppId is stored even when registerApp returns false, and that flag is passed
      // back unchanged as ok.
      boolean ok = wxApi.registerApp(appId);
      registeredAppId = appId;
      JSObject ret = new JSObject();
      ret.put("ok", ok);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("微信 SDK 注册失败: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void isInstalled(PluginCall call) {
    // ensureApi only rejects the call; the null check that follows is what stops the method, so
    // the call is not used again after rejection.
    ensureApi(call);
    if (wxApi == null) return;
    JSObject ret = new JSObject();
    ret.put("installed", wxApi.isWXAppInstalled());
    call.resolve(ret);
  }

  @PluginMethod
  public void pay(PluginCall call) {
    ensureApi(call);
    if (wxApi == null) return;

    String partnerId = call.getString("partnerId");
    String prepayId = call.getString("prepayId");
    String nonceStr = call.getString("nonceStr");
    String timeStamp = call.getString("timeStamp");
    // A present but blank packageValue bypasses the getString default and is replaced with the
    // default when the request is built.
    String packageValue = call.getString("packageValue", DEFAULT_PACKAGE_VALUE);
    String sign = call.getString("sign");

    if (isBlank(partnerId) || isBlank(prepayId) || isBlank(nonceStr)
        || isBlank(timeStamp) || isBlank(sign)) {
      call.reject("支付参数不完整");
      return;
    }

    if (!wxApi.isWXAppInstalled()) {
      call.reject("请先安装微信");
      return;
    }

    PayReq req = new PayReq();
    // The request reuses the app ID saved by registerApp rather than taking one from the call.
    req.appId = registeredAppId;
    req.partnerId = partnerId.trim();
    req.prepayId = prepayId.trim();
    req.nonceStr = nonceStr.trim();
    req.timeStamp = timeStamp.trim();
    req.packageValue = isBlank(packageValue) ? DEFAULT_PACKAGE_VALUE : packageValue.trim();
    req.sign = sign.trim();

    // A newer payment displaces an older unsettled one, and the older call is rejected before the
    // slot is overwritten.
    if (pendingPayCall != null) {
      pendingPayCall.reject("已有支付进行中");
    }
    pendingPayCall = call;

    // sendReq only reports whether the request went out; the payment result arrives later through
    // handlePayResult.
    boolean sent = wxApi.sendReq(req);
    if (!sent) {
      pendingPayCall = null;
      call.reject("无法调起微信支付");
    }
  }

  /** WXPayEntryActivity 调用, 通知 JS 层支付结果。 */
  public static void handlePayResult(int errCode) {
    // The slot is emptied before settling, so a repeated or unexpected result finds nothing and is
    // ignored.
    PluginCall call = pendingPayCall;
    pendingPayCall = null;
    if (call == null) return;
    JSObject ret = new JSObject();
    // errCode is returned as a string: ERR_OK resolves, while cancel and every other code reject
    // with that string as the error code.
    ret.put("errCode", String.valueOf(errCode));
    if (errCode == BaseResp.ErrCode.ERR_OK) {
      call.resolve(ret);
    } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
      call.reject("已取消支付", String.valueOf(errCode));
    } else {
      call.reject("微信支付失败(" + errCode + ")", String.valueOf(errCode));
    }
  }

  /**
   * Exposes the shared API object to WXPayEntryActivity, which rebuilds one from
   * getRegisteredAppId when this returns null.
   */
  public static IWXAPI getWxApi() {
    return wxApi;
  }

  public static String getRegisteredAppId() {
    return registeredAppId;
  }

  private void ensureApi(PluginCall call) {
    if (wxApi == null) {
      call.reject("请先调用 registerApp 注册微信 SDK");
    }
  }

  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }
}
