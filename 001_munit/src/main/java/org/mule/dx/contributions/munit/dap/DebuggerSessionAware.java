/*
 * Contract for components that take the debug client and the client's initialize arguments.
 */
package org.mule.dx.contributions.munit.dap;

import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.mule.dx.platform.api.protocol.ClientAware;

public interface DebuggerSessionAware extends ClientAware<DebugProtocolClient>
{

  void initialize(InitializeRequestArguments args);

}
