/*
 * Extends the lsp4j debug client with runInTerminal, sent as a JSON-RPC request from server to
 * client. The client's answer arrives asynchronously through the returned future.
 */
package org.mule.dx.contributions.munit.dap;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments;
import org.eclipse.lsp4j.debug.RunInTerminalResponse;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

public interface DebugProtocolClient extends IDebugProtocolClient {

  @JsonRequest
  CompletableFuture<RunInTerminalResponse> runInTerminal(RunInTerminalRequestArguments args);
}
