/*
 * Reads console input line by line inside the Robolectric sandbox and drives one PhoneHost with
 * it. run starts the phone with standard output as its sink. It then hands each line either to
 * host, for lines starting with ':', or to call, for plugin calls. Both throw on lines they cannot
 * parse, and run reports that and moves on. PhoneHost prints every result and event itself, so
 * this class only echoes input and adds its own '--' notes.
 */
package com.bridatra.client.daxing.console;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.evmero.protocol.simulation.SimulatedWatch;
import com.evmero.protocol.simulation.WatchLink;

import stubs.backend.BackendServer;

/** The console's session inside Robolectric's sandbox; {@link Console} runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ConsoleSession {

  private static final String HELP = String.join("\n",
      "Plugin.method {json}         a call as the web layer makes it; waits for its result",
      "Plugin.addListener {\"eventName\":\"x\"}   delivers that plugin's event x from now on",
      ":wait SECONDS                lets time pass on the phone",
      ":permissions grant|deny      how the user answers permission dialogs (grant at start)",
      ":push arrived|opened {json}  a push notification with these extras arrives, or is opened",
      ":app close|open              the user closes the app, or opens it again",
      ":backend [expire]            prints the backend's state, or expires every device credential",
      ":watch                       what the connected simulated watch holds (its person profile)",
      ":help                        this text");

  @Test
  public void run() throws Exception {
    PhoneHost phone = PhoneHost.start(System.out::println);
    System.out.println("-- MainActivity is open; type :help for the lines the console takes");
    BufferedReader in =
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    // Reading ends at end of input. Blank lines and lines starting with '#' are skipped without an
    // echo, so scripted input can carry comments.
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("-> " + line);
      try {
        if (line.startsWith(":")) {
          host(phone, line.substring(1).trim());
        } else {
          call(phone, line);
        }
      } catch (RuntimeException e) {
        System.out.println("-- not understood: " + e.getMessage());
      }
    }
    // After input ends, half a second more lets work still queued on the phone print its results
    // before the test returns.
    phone.pump(Duration.ofMillis(500));
  }

  private static void call(PhoneHost phone, String line) throws Exception {
    int space = line.indexOf(' ');
    String target = space < 0 ? line : line.substring(0, space);
    // Without a space, the whole line is the target and the options are empty; for example "A.b"
    // posts {}.
    JSONObject options = new JSONObject(space < 0 ? "{}" : line.substring(space + 1).trim());
    int dot = target.indexOf('.');
    // A dot at index 0, or no dot at all, rejects the line. Only the first dot splits, so "A.b.c"
    // calls method "b.c" on plugin "A".
    if (dot <= 0) {
      throw new IllegalArgumentException("expected Plugin.method {json}");
    }
    String plugin = target.substring(0, dot);
    String method = target.substring(dot + 1);
    if (method.equals("addListener")) {
      phone.listen(plugin, options.getString("eventName"));
      // listen only posts the registration, so the short pump lets the bridge handle it before the
      // next line is read.
      phone.pump(Duration.ofMillis(100));
    } else if (phone.call(plugin, method, options) == null) {
      System.out.println("-- no answer yet from " + target);
    }
  }

  private static void host(PhoneHost phone, String command) {
    String[] words = command.split("\\s+", 2);
    switch (words[0]) {
      case "wait":
        // Seconds may be fractional: ":wait 1.5" pumps 1500 ms.
        phone.pump(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
        break;
      case "permissions":
        phone.setUserGrantsPermissions(words[1].trim().equals("grant"));
        break;
      case "push": {
        String[] push = words[1].split("\\s+", 2);
        // ":push opened {...}" delivers an opened notification, and any other first word delivers
        // an arrived one; with no JSON the extras are an empty string.
        phone.pushNotification(push.length > 1 ? push[1] : "", push[0].equals("opened"));
        break;
      }
      case "app":
        if (words[1].trim().equals("close")) {
          phone.closeApp();
        } else {
          phone.openApp();
        }
        break;
      case "backend":
        if (words.length > 1 && words[1].trim().equals("expire")) {
          System.out.println("-- credentials expired: " + BackendServer.expireCredentials());
        } else {
          System.out.println(BackendServer.describe());
        }
        break;
      case "watch": {
        SimulatedWatch watch = WatchLink.get().connected;
        System.out.println(watch == null ? "-- no watch connected" : "-- watch " + watch.name + " ("
            + watch.mac + ") person " + watch.person + ", women's setting " + watch.womenSetting);
        break;
      }
      case "help":
        System.out.println(HELP);
        break;
      default:
        throw new IllegalArgumentException("unknown host line :" + words[0]);
    }
  }
}
