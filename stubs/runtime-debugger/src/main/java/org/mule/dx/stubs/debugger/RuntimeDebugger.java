/*
 * Accepts loopback connections forever, on the port in the first argument or 6666, and gives each
 * its own lsp4j launcher, storing the client proxy before listening starts so that end() can use
 * it. Every requested breakpoint is reported verified, threads() always returns one fixed thread,
 * and terminate or disconnect sends the terminated event, then closes the socket after 200 ms.
 */
package org.mule.dx.stubs.debugger;

import static java.util.concurrent.CompletableFuture.completedFuture;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.ContinueResponse;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsResponse;
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments;
import org.eclipse.lsp4j.debug.TerminateArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.Thread;
import org.eclipse.lsp4j.debug.ThreadsResponse;
import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.Launcher;

/**
 * Stand-in for the runtime's debugger, which the real test run starts: a small debug adapter
 * server on a loopback port (first argument, default 6666) that answers from what it is sent.
 */
public class RuntimeDebugger implements IDebugProtocolServer {

  private final Socket socket;
  private IDebugProtocolClient client;

  private RuntimeDebugger(Socket socket) {
    this.socket = socket;
  }

  public static void main(String[] args) throws IOException {
    try (ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 6666, 50, InetAddress.getLoopbackAddress())) {
      System.err.println("Runtime debugger stand-in listening on port " + server.getLocalPort());
      while (true) {
        serve(server.accept());
      }
    }
  }

  /**
   * Serves one connection on its own threads until the connection is closed.
   */
  public static void serve(Socket socket) throws IOException {
    RuntimeDebugger debugger = new RuntimeDebugger(socket);
    Launcher<IDebugProtocolClient> launcher = DSPLauncher.createServerLauncher(debugger, socket.getInputStream(), socket.getOutputStream());
    debugger.client = launcher.getRemoteProxy();
    launcher.startListening();
  }

  @Override
  public CompletableFuture<SetBreakpointsResponse> setBreakpoints(SetBreakpointsArguments args) {
    SetBreakpointsResponse response = new SetBreakpointsResponse();
    response.setBreakpoints(Arrays.stream(args.getBreakpoints()).map(requested -> {
      Breakpoint breakpoint = new Breakpoint();
      breakpoint.setVerified(true);
      breakpoint.setLine(requested.getLine());
      breakpoint.setSource(args.getSource());
      return breakpoint;
    }).toArray(Breakpoint[]::new));
    return completedFuture(response);
  }

  @Override
  public CompletableFuture<Void> setExceptionBreakpoints(SetExceptionBreakpointsArguments args) {
    return completedFuture(null);
  }

  @Override
  public CompletableFuture<ContinueResponse> continue_(ContinueArguments args) {
    return completedFuture(new ContinueResponse());
  }

  @Override
  public CompletableFuture<ThreadsResponse> threads() {
    Thread thread = new Thread();
    thread.setId(1);
    thread.setName("main");
    ThreadsResponse response = new ThreadsResponse();
    response.setThreads(new Thread[] {thread});
    return completedFuture(response);
  }

  @Override
  public CompletableFuture<Void> terminate(TerminateArguments args) {
    return end();
  }

  @Override
  public CompletableFuture<Void> disconnect(DisconnectArguments args) {
    return end();
  }

  /**
   * Sends the terminated event, then closes the connection once the answer has had time to go out.
   */
  private CompletableFuture<Void> end() {
    client.terminated(new TerminatedEventArguments());
    CompletableFuture.runAsync(() -> {
      try {
        socket.close();
      } catch (IOException ignored) {
        // Already closed.
      }
    }, CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS));
    return completedFuture(null);
  }
}
