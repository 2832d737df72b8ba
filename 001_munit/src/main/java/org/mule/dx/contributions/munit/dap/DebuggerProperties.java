/*
 * Holds a debug flag and a lock id. The lock id is random and fixed per instance, so separate
 * instances never share an id.
 */
package org.mule.dx.contributions.munit.dap;

import java.util.UUID;

public class DebuggerProperties {

  private final String lockId = UUID.randomUUID().toString() + "_munit_debugger";
  private final Boolean isDebugging;

  public DebuggerProperties(Boolean isDebugging) {
    this.isDebugging = isDebugging;
  }

  public String getLockId() {
    return lockId;
  }

  public Boolean getDebugging() {
    return isDebugging;
  }
}
