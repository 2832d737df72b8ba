/*
 * Builds the contribution's Guice module, looks up its map of protocol handlers by id and checks
 * that each id maps to the expected handler type. The services those handlers create then get
 * their members injected by the same injector, so the test throws if Guice cannot supply something
 * they inject.
 */
package org.mule.dx.contributions.munit;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.dx.contributions.munit.common.MuleDxMunitConstants;
import org.mule.dx.contributions.munit.dap.DebuggerProtocolHandler;
import org.mule.dx.contributions.munit.dap.DebuggerService;
import org.mule.dx.contributions.munit.service.MuleDxMunitClient;
import org.mule.dx.contributions.munit.service.MuleDxMunitServiceProtocolHandler;
import org.mule.dx.contributions.munit.service.impl.DefaultMuleDxMunitService;
import org.mule.dx.platform.api.protocol.ProtocolHandler;

class MuleDxMunitModuleTest {

  @Test
  void registersBothHandlersAndBindsWhatTheirServicesInject() {
    Injector injector = Guice.createInjector(new MuleDxMunitModule());
    // The anonymous TypeLiteral subclass keeps the generic map type at runtime, which Key needs to
    // find the map binding rather than a raw Map.
    Map<String, ProtocolHandler> handlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, ProtocolHandler>>() {}));

    ProtocolHandler debugger = assertInstanceOf(DebuggerProtocolHandler.class, handlers.get(MuleDxMunitConstants.DAP_ID));
    ProtocolHandler service = assertInstanceOf(MuleDxMunitServiceProtocolHandler.class, handlers.get(MuleDxMunitConstants.SERVICE_ID));
    injector.injectMembers(assertInstanceOf(DebuggerService.class, debugger.createService(List.of())));
    DefaultMuleDxMunitService munitService = assertInstanceOf(DefaultMuleDxMunitService.class, service.createService(List.of("arg")));
    injector.injectMembers(munitService);
    // connect is called only after injectMembers. The anonymous client overrides nothing, so this
    // checks that connecting completes without throwing when no client method is overridden.
    munitService.connect(new MuleDxMunitClient() {});
  }
}
