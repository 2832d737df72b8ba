/*
 * Debug adapter handler that builds a fresh DebuggerService for each call with the given
 * arguments. It names the client interface used to call back into the client.
 */
package org.mule.dx.contributions.munit.dap;

import java.util.List;

import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.mule.dx.platform.api.protocol.DAPProtocolHandler;

public class DebuggerProtocolHandler implements DAPProtocolHandler<DebugProtocolClient, IDebugProtocolServer> {

  @Override
  public IDebugProtocolServer createService(List<String> arguments) {
    return new DebuggerService(arguments);
  }

  public Class<? extends DebugProtocolClient> getClientInterface() {
    return DebugProtocolClient.class;
  }
}
