/*
 * Guice module for the MUnit contribution. It binds the Maven client and packaging strategy to
 * their implementations and binds named settings read from environment variables, each with a
 * fallback. It also adds two protocol handlers to a string-keyed map under the debugger and
 * service ids. Both handlers are built by the injector, so their own dependencies resolve through
 * these bindings.
 */
package org.mule.dx.contributions.munit;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.multibindings.ProvidesIntoMap;
import com.google.inject.multibindings.StringMapKey;
import com.google.inject.name.Names;

import java.nio.file.Path;
import java.util.Objects;

import org.mule.dx.contributions.munit.common.MuleDxMunitConstants;
import org.mule.dx.contributions.munit.dap.DebuggerProtocolHandler;
import org.mule.dx.contributions.munit.mvn.MavenClient;
import org.mule.dx.contributions.munit.mvn.impl.DefaultMavenClient;
import org.mule.dx.contributions.munit.service.MuleDxMunitPackagingStrategy;
import org.mule.dx.contributions.munit.service.MuleDxMunitServiceProtocolHandler;
import org.mule.dx.contributions.munit.service.impl.LocalPackagingStrategy;
import org.mule.dx.platform.api.MuleDXModule;
import org.mule.dx.platform.api.protocol.ProtocolHandler;

public class MuleDxMunitModule extends MuleDXModule {

  @Override
  protected void configure() {
    // Runs the parent module's configuration before these bindings are added.
    super.configure();
    bind(MavenClient.class).to(DefaultMavenClient.class);
    bind(MuleDxMunitPackagingStrategy.class).to(LocalPackagingStrategy.class);
    bindConstant().annotatedWith(Names.named(MuleDxMunitConstants.MAVEN_BIN)).to(getenv(MuleDxMunitConstants.MAVEN_BIN, "mvn"));
    bindConstant().annotatedWith(Names.named(MuleDxMunitConstants.PROCESS_COMMAND)).to(getenv(MuleDxMunitConstants.PROCESS_COMMAND, "cmd.exe"));
    // When MULE_HOME is unset, the user's home directory is used. Path.of rejects a malformed path
    // while the injector is being built.
    bind(Path.class).annotatedWith(Names.named(MuleDxMunitConstants.MULE_HOME_PROP))
        .toInstance(Path.of(getenv(MuleDxMunitConstants.MULE_HOME_PROP, System.getProperty("user.home"))));
  }

  /**
   * The named values come from environment variables of the same names.
   */
  private static String getenv(String name, String defaultValue) {
    // A variable that is set but empty is kept as is; only an absent one falls back.
    return Objects.requireNonNullElse(System.getenv(name), defaultValue);
  }

  @ProvidesIntoMap
  @StringMapKey(MuleDxMunitConstants.DAP_ID)
  @Inject
  public ProtocolHandler createDAP(Injector injector) {
    // Taken from the injector rather than constructed, so the handler's injected fields and
    // constructor arguments are filled.
    return injector.getInstance(DebuggerProtocolHandler.class);
  }

  @ProvidesIntoMap
  @StringMapKey(MuleDxMunitConstants.SERVICE_ID)
  @Inject
  public ProtocolHandler createMuleDxMunitServiceProtocolHandler(Injector injector) {
    return injector.getInstance(MuleDxMunitServiceProtocolHandler.class);
  }
}
