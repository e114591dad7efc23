/*
 * Registers the app's four native plugins with Capacitor's BridgeActivity so the web layer can
 * reach them by plugin name.
 */
package com.bridatra.client.daxing;

import android.os.Bundle;

import com.bridatra.client.DeviceDownloadsPlugin;
import com.bridatra.client.WechatPayPlugin;
import com.bridatra.push.YishanJPushPlugin;
import com.bridatra.watch.bridge.EvmeroWatchPlugin;
import com.getcapacitor.BridgeActivity;

/**
 * The app's single screen: Capacitor's WebView with the app's own native plugins registered.
 */
public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registration comes before super.onCreate, where BridgeActivity builds the bridge from the
    // plugins registered so far.
    registerPlugin(WechatPayPlugin.class);
    registerPlugin(DeviceDownloadsPlugin.class);
    registerPlugin(YishanJPushPlugin.class);
    registerPlugin(EvmeroWatchPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
