/*
 * Turns the loosely typed argument map of a launch request into typed launch settings. Ports
 * accept numeric text or numbers, and flags accept boolean text. Runtime arguments are split into
 * a list. Mule home comes from the map or from a supplied default. Every value goes through
 * getStringValue first, so each converter starts from text.
 */
package org.mule.dx.contributions.munit.common;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Builder
@AllArgsConstructor
@Getter
public class MuleDxMunitLaunchProperties {

  private static final String DEBUG_PROPERTY = "munit.debug.isDebug";
  /**
   * Used when no debugger port is given.
   */
  private static final int DEFAULT_DEBUG_PORT = 6666;
  private static final String DEFAULT_ARGS = "";

  public static final String PROJECT_ROOT_PROP = "mule.project";
  public static final String MULE_HOME_PROP = "mule.home";
  public static final String RUNTIME_ARGS_PROP = "munit.runtime.args";
  public static final String JVM_PORT_PROP = "munit.runtime.jvm.port";
  public static final String START_SUSPENDED_PROP = "munit.runtime.jvm.suspend";
  public static final String DEBUG_PORT_PROP = "munit.debug.port";

  private final URI projectRoot;
  private final boolean startSuspended;
  private final boolean isDebug;
  private final int jvmPort;
  private final int debuggerPort;
  private final List<String> runtimeArgs;
  private final Path muleHome;

  /**
   * The project root is required: a missing key makes Paths.get fail, and a non-string value fails
   * the cast. jvmPort becomes -1 when not supplied.
   */
  public static MuleDxMunitLaunchProperties createFrom(Map<String, Object> args, Path defaultMuleHome) {
    return MuleDxMunitLaunchProperties.builder()
        .projectRoot(Paths.get((String) args.get(PROJECT_ROOT_PROP)).toUri())
        .startSuspended(getOrDefault(args, START_SUSPENDED_PROP, false))
        .isDebug(getOrDefault(args, DEBUG_PROPERTY, false))
        .jvmPort(getOrDefault(args, JVM_PORT_PROP, -1))
        .debuggerPort(getOrDefault(args, DEBUG_PORT_PROP, DEFAULT_DEBUG_PORT))
        .runtimeArgs(getRuntimeArgs(args))
        .muleHome(getMuleHome(args, defaultMuleHome))
        .build();
  }

  /**
   * The default applies only when the key is absent. A key mapped to null yields null rather than
   * the default.
   */
  private static String getStringValue(Map<String, Object> args, String property, Object defaultValue) {
    return Optional.ofNullable(args.getOrDefault(property, defaultValue))
        .map(String::valueOf)
        .orElse(null);
  }

  /**
   * A JSON number arrives as a double, so "5005.0" reads as 5005. Text that does not parse, such as
   * "abc", or a null value falls back to the default instead of failing.
   */
  private static int getOrDefault(Map<String, Object> args, String property, int defaultValue) {
    try {
      // intValueExact also rejects fractions and out-of-range values, such as 5005.5 or
      // 3000000000, which then fall back as well.
      return new BigDecimal(getStringValue(args, property, defaultValue)).intValueExact();
    } catch (Exception exception) {
      return defaultValue;
    }
  }

  /**
   * Only "true", in any case, gives true. "yes" or a key mapped to null gives false, even when the
   * default is true.
   */
  private static boolean getOrDefault(Map<String, Object> args, String property, boolean defaultValue) {
    return Boolean.parseBoolean(getStringValue(args, property, defaultValue));
  }

  /**
   * The trimmed value is split on spaces, so "-Da=1 -Db=2" gives two entries. A blank or absent
   * value gives an empty list.
   */
  private static List<String> getRuntimeArgs(Map<String, Object> args) {
    return Optional.ofNullable(getStringValue(args, RUNTIME_ARGS_PROP, DEFAULT_ARGS))
        .map(String::trim)
        .filter(StringUtils::isNotEmpty)
        .map(value -> Arrays.asList(value.split(" ")))
        .orElseGet(Collections::emptyList);
  }

  /**
   * A mule.home entry in the map overrides the injected default.
   */
  private static Path getMuleHome(Map<String, Object> args, Path defaultValue) {
    return Optional.ofNullable(getStringValue(args, MULE_HOME_PROP, null))
        .map(Path::of)
        .orElse(defaultValue);
  }
}
