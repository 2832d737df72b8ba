package org.mule.dx.platform.api.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the DX platform's runner: runs the task and logs what it throws without passing it on.
 */
public final class SafeRunner {

  private static final Logger LOGGER = LoggerFactory.getLogger(SafeRunner.class);

  private SafeRunner() {
  }

  public static void run(Runnable runnable) {
    try {
      runnable.run();
    } catch (Throwable throwable) {
      LOGGER.error(throwable.getMessage(), throwable);
    }
  }
}
