/*
 * Checks two shared helpers: how launch properties are read from a launch map, with defaults for
 * what is absent or unreadable, and that a lock keyed by an id keeps out a second holder until the
 * first releases it.
 */
package org.mule.dx.contributions.munit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evanlennick.retry4j.exception.RetriesExhaustedException;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MuleDxMunitCommonTest {

  @Test
  void launchPropertiesFallBackToDefaults() {
    Path home = Path.of("/opt/home");
    MuleDxMunitLaunchProperties defaults = MuleDxMunitLaunchProperties.createFrom(Map.of("mule.project", "/p"), home);
    assertEquals(Path.of("/p").toUri(), defaults.getProjectRoot());
    assertFalse(defaults.isDebug());
    assertEquals(6666, defaults.getDebuggerPort());
    assertEquals(-1, defaults.getJvmPort());
    assertEquals(List.of(), defaults.getRuntimeArgs());
    assertEquals(home, defaults.getMuleHome());

    // The given values show the parsing. The debug port "abc" is not a number and falls back to
    // 6666. The JVM port given as the double 5005.0 becomes 5005. The runtime args string is
    // trimmed and split on spaces into two entries.
    MuleDxMunitLaunchProperties given = MuleDxMunitLaunchProperties.createFrom(Map.of("mule.project", "/p",
        "munit.debug.port", "abc", "munit.runtime.jvm.port", 5005.0, "munit.runtime.args", " -Da=1 -Db=2 ", "mule.home", "/mule"), home);
    assertEquals(6666, given.getDebuggerPort());
    assertEquals(5005, given.getJvmPort());
    assertEquals(List.of("-Da=1", "-Db=2"), given.getRuntimeArgs());
    assertEquals(Path.of("/mule"), given.getMuleHome());
  }

  @Test
  void lockIsRefusedWhileHeldAndTakenAfterRelease() {
    // A fresh random id means no other holder of the same lock exists when the test starts.
    String id = UUID.randomUUID().toString();
    MuleDxMunitLock first = new MuleDxMunitLock(id);
    MuleDxMunitLock second = new MuleDxMunitLock(id);
    first.lock();
    // lock(1) gives up and throws RetriesExhaustedException while the first instance holds the
    // same id; after release the same call succeeds.
    assertThrows(RetriesExhaustedException.class, () -> second.lock(1));
    first.release();
    second.lock(1);
    second.release();
  }
}
