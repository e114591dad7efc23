/*
 * Robolectric shadow for WebView that appends every script passed to evaluateJavascript to a
 * JVM-wide list, then hands the script to the normal shadow. PhoneHost clears that list for each
 * host and reads it in order to find Capacitor's replies.
 */
package com.bridatra.client.daxing.console;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The WebView's side of the host: Robolectric's WebView keeps only the last script it was given,
 * this one keeps every script Capacitor sends to the web layer, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

  static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }
}
