/*
 * Entry point that runs ConsoleSession under JUnit so Robolectric can build its sandbox. It prints
 * each failure's stack trace to standard error, then exits with status 0 when the session passed
 * and 1 otherwise.
 */
package com.bridatra.client.daxing.console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: opens MainActivity on a Robolectric phone and reads the web layer's calls from
 * standard input, one a line ({@code Plugin.method {json}}), printing every result and event that
 * comes back. Lines that begin with ':' are the phone's and the outside world's ({@code :help}).
 */
public final class Console {

  private Console() {
  }

  public static void main(String[] args) {
    // Robolectric builds its Android sandbox around a JUnit runner; the session runs inside it.
    Result result = JUnitCore.runClasses(ConsoleSession.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
