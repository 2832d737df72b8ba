/*
 * String keys shared across the contribution: the ids that register the two protocol handlers and
 * the names under which configuration values are looked up.
 */
package org.mule.dx.contributions.munit.common;

public class MuleDxMunitConstants {

  public static final String SERVICE_ID = "com.mule.dx.munit.protocol";
  public static final String DAP_ID = "munit-xml-debugger";
  public static final String MULE_HOME_PROP = "MULE_HOME";
  public static final String PROCESS_COMMAND = "PROCESS_COMMAND";
  public static final String MAVEN_BIN = "MAVEN_BIN";
  public static final String JAVA_BINARY = "JAVA_BINARY";

  private MuleDxMunitConstants() {
    // Throws even when the constructor is reached through reflection.
    throw new IllegalAccessError("Not meant to be instantiated.");
  }
}
