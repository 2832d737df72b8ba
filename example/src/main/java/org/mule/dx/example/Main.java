/*
 * Builds an injector from the MUnit module, picks a protocol handler by id, creates its service
 * and serves it over JSON-RPC on stdin and stdout. The service is injected first and, if it is
 * ClientAware, given the remote client proxy before listening starts. The process exits once
 * listening ends.
 */
package org.mule.dx.example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher;
import org.mule.dx.contributions.munit.MuleDxMunitModule;
import org.mule.dx.contributions.munit.common.MuleDxMunitConstants;
import org.mule.dx.platform.api.protocol.ClientAware;
import org.mule.dx.platform.api.protocol.DAPProtocolHandler;
import org.mule.dx.platform.api.protocol.ProtocolHandler;

/**
 * The platform's part: loads the contribution's module and serves one of its handlers on
 * stdin/stdout until the stream ends. Arguments: the handler id (default the debugger's), then the
 * arguments of its service.
 */
public final class Main {

  private Main() {
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public static void main(String[] args) throws Exception {
    Injector injector = Guice.createInjector(new MuleDxMunitModule());
    Map<String, ProtocolHandler> handlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, ProtocolHandler>>() {}));
    // The first argument picks the handler; with no arguments the debugger's id is used.
    ProtocolHandler handler = handlers.get(args.length > 0 ? args[0] : MuleDxMunitConstants.DAP_ID);
    // Everything after the id goes to the service; with fewer than two arguments it gets an empty
    // list.
    List<String> arguments = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of();

    Object service = handler.createService(arguments);
    injector.injectMembers(service);
    // Debug adapter messages use their own framing fields rather than plain JSON-RPC ones, so
    // handlers marked DAPProtocolHandler get DebugLauncher.
    Launcher<?> launcher = handler instanceof DAPProtocolHandler
        ? DebugLauncher.createLauncher(service, handler.getClientInterface(), System.in, System.out)
        : Launcher.createLauncher(service, handler.getClientInterface(), System.in, System.out);
    // The proxy exists only once the launcher is built, and connecting before startListening means
    // no request arrives before the service has its client.
    if (service instanceof ClientAware) {
      ((ClientAware) service).connect(launcher.getRemoteProxy());
    }
    // Blocks until the input stream ends; the exit then stops any non-daemon threads still
    // running.
    launcher.startListening().get();
    System.exit(0);
  }
}
