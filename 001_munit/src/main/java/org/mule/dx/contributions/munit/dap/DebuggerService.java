/*
 * Acts as a debug adapter server for the client and, once a debug session with the munit runtime
 * exists, forwards each debug request to a remote proxy reached over a local socket. launch
 * packages the project on a background thread. In debug mode it also takes a lock and retries
 * connecting to the runtime's debugger port. startDebugSession wraps that socket in a client
 * launcher, publishes its proxy through the volatile remoteProxy field and blocks until the stream
 * ends. Until then the forwarding methods answer with completed default responses. connect must
 * run before launch, because launch and the session both use the stored client.
 */
package org.mule.dx.contributions.munit.dap;

import static java.lang.String.format;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.evanlennick.retry4j.CallExecutor;
import com.evanlennick.retry4j.CallExecutorBuilder;
import com.evanlennick.retry4j.config.RetryConfig;
import com.evanlennick.retry4j.config.RetryConfigBuilder;
import com.google.inject.Provider;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.ContinueResponse;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.EvaluateResponse;
import org.eclipse.lsp4j.debug.ExceptionBreakpointsFilter;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.NextArguments;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.ScopesResponse;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsResponse;
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetExpressionArguments;
import org.eclipse.lsp4j.debug.SetExpressionResponse;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.StepInArguments;
import org.eclipse.lsp4j.debug.StepOutArguments;
import org.eclipse.lsp4j.debug.TerminateArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.ThreadsResponse;
import org.eclipse.lsp4j.debug.VariablePresentationHint;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.eclipse.lsp4j.debug.VariablesResponse;
import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.mule.dx.contributions.munit.common.MuleDxMunitLaunchProperties;
import org.mule.dx.contributions.munit.common.MuleDxMunitLock;
import org.mule.dx.contributions.munit.common.MuleDxMunitMessages;
import org.mule.dx.contributions.munit.service.MuleDxMunitPackagingStrategy;
import org.mule.dx.contributions.munit.util.function.ThrowableConsumer;
import org.mule.dx.platform.api.WorkspaceManager;
import org.mule.dx.platform.api.project.Project;
import org.mule.dx.platform.api.protocol.ClientAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerService implements IDebugProtocolServer, ClientAware<DebugProtocolClient>
{

  private static final Provider<CompletableFuture<Void>> NULL_COMPLETABLE_FUTURE = () -> completedFuture(null);
  private static final String THREAD_NAME_PREFIX = "munit-debug-";
  /**
   * Logs under the IDebugProtocolServer category rather than this class, so logging configuration
   * must target that name.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IDebugProtocolServer.class);


  /**
   * Id of the single exception breakpoint filter advertised by initialize.
   */
  private static final String FILTER_ID = "all";

  /**
   * Message templates for debugLog, where %s is the request name; which one is used depends on
   * whether remoteProxy is set.
   */
  private static final String DEBUG_LOGGER_PREFIX = "Forwarding [%s] to munit runtime.";
  private static final String DEBUG_UNAVAILABLE_LOGGER_PREFIX = "[No connection with debugger on munit runtime]" + " while executing [%s]";

  /**
   * Set to true by startDebugSession once the remote proxy is in place.
   */
  private AtomicBoolean connectionEstablished = new AtomicBoolean(false);

  private DebugProtocolClient client;
  /**
   * Written on launch's background thread and read by the request methods on other threads, hence
   * volatile; empty until the runtime socket opens.
   */
  private volatile Optional<IDebugProtocolServer> remoteProxy = Optional.empty();

  @Inject
  private MuleDxMunitPackagingStrategy packagingStrategy;

  @Inject
  private WorkspaceManager workspaceManager;

  @Inject
  @Named("MULE_HOME")
  private Provider<Path> muleHomeProvider;

  private final List<String> arguments;

  public DebuggerService(List<String> arguments)
  {
    this.arguments = arguments;
  }


  @Override
  public void connect(DebugProtocolClient client)
  {
    // Kept for launch's terminated event and as the local endpoint of the client launcher in
    // startDebugSession.
    this.client = client;

    packagingStrategy.connect(client);
  }


  @Override
  public CompletableFuture<Void> disconnect(DisconnectArguments args)
  {
    // Boolean.TRUE.equals treats a null terminateDebuggee as false; terminate is sent before
    // disconnect so the runtime receives it while the connection is still open.
    if (Boolean.TRUE.equals(args.getTerminateDebuggee()))
    {
      this.terminate(new TerminateArguments());
    }

    // With no session, disconnect completes at once with null.
    return this.remoteProxy
        .map(server -> server.disconnect(args))
        .orElseGet(() -> completedFuture(null));
  }


  @Override
  public CompletableFuture<Capabilities> initialize(InitializeRequestArguments args)
  {
    debugLog("initialize()");
    Capabilities capabilities = new Capabilities();

    capabilities.setSupportsTerminateRequest(true);
    capabilities.setSupportsConditionalBreakpoints(true);
    capabilities.setSupportsHitConditionalBreakpoints(true);
    capabilities.setSupportsExceptionOptions(true);

    ExceptionBreakpointsFilter exceptionBreakpointsFilter = new ExceptionBreakpointsFilter();
    exceptionBreakpointsFilter.setLabel(MuleDxMunitMessages.EXCEPTIONS_FILTER_LABEL);
    exceptionBreakpointsFilter.setFilter(FILTER_ID);
    // Off by default, so exceptions only stop execution after the client enables the "all" filter.
    exceptionBreakpointsFilter.setDefault_(false);

    capabilities.setExceptionBreakpointFilters(new ExceptionBreakpointsFilter[] {exceptionBreakpointsFilter});

    // The packaging strategy receives the client's initialize arguments before the capabilities
    // are returned.
    initComponents(args);
    return completedFuture(capabilities);
  }

  private void initComponents(InitializeRequestArguments args)
  {
    packagingStrategy.initialize(args);
  }

  @Override
  public CompletableFuture<SetBreakpointsResponse> setBreakpoints(SetBreakpointsArguments args)
  {
    // Completes with a null response when no session exists.
    return this.remoteProxy
        .map(server -> server.setBreakpoints(args))
        .orElseGet(() -> completedFuture(null));
  }

  @Override
  public CompletableFuture<VariablesResponse> variables(VariablesArguments args)
  {
    debugLog("variables()");
    // Without a session, an empty VariablesResponse is returned so the client receives a valid,
    // contentless reply; the other getters below follow the same pattern.
    return this.remoteProxy
        .map(server -> server.variables(args))
        .orElseGet(() -> completedFuture(new VariablesResponse()));
  }

  @Override
  public CompletableFuture<ThreadsResponse> threads()
  {
    debugLog("threads()");
    return this.remoteProxy
        .map(IDebugProtocolServer::threads)
        .orElseGet(() -> completedFuture(new ThreadsResponse()));
  }

  @Override
  public CompletableFuture<ContinueResponse> continue_(ContinueArguments args)
  {
    debugLog("continue_()");
    return this.remoteProxy
        .map(server -> server.continue_(args))
        .orElseGet(() -> completedFuture(new ContinueResponse()));
  }

  @Override
  public CompletableFuture<Void> next(NextArguments args)
  {
    debugLog("next()");
    return this.remoteProxy
        .map(server -> server.next(args))
        .orElseGet(() -> completedFuture(null));
  }

  @Override
  public CompletableFuture<Void> stepIn(StepInArguments args)
  {
    debugLog("stepIn()");
    return this.remoteProxy
        .map(server -> server.stepIn(args))
        .orElseGet(() -> completedFuture(null));
  }

  @Override
  public CompletableFuture<Void> stepOut(StepOutArguments args)
  {
    debugLog("stepOut()");
    return this.remoteProxy
        .map(server -> server.stepOut(args))
        .orElseGet(() -> completedFuture(null));
  }

  @Override
  public CompletableFuture<StackTraceResponse> stackTrace(StackTraceArguments args)
  {
    debugLog("stackTrace()");
    return this.remoteProxy
        .map(server -> server.stackTrace(args))
        .orElseGet(() -> completedFuture(new StackTraceResponse()));
  }

  @Override
  public CompletableFuture<ScopesResponse> scopes(ScopesArguments args)
  {
    debugLog("scopes()");
    return this.remoteProxy
        .map(server -> server.scopes(args))
        .orElseGet(() -> completedFuture(new ScopesResponse()));
  }

  @Override
  public CompletableFuture<EvaluateResponse> evaluate(EvaluateArguments args)
  {
    debugLog("evaluate()");

    // Without a session, a placeholder answer is built: hint kind "virtual", result
    // UNDEFINED_LABEL, type "Unknown", so the client shows a value instead of an error.
    if (remoteProxy.isPresent())
    {
      return remoteProxy.get().evaluate(args);
    }

    EvaluateResponse response = new EvaluateResponse();

    VariablePresentationHint presentationHint = new VariablePresentationHint();
    presentationHint.setKind("virtual");

    response.setPresentationHint(presentationHint);
    response.setResult(MuleDxMunitMessages.UNDEFINED_LABEL);
    response.setType("Unknown");

    return completedFuture(response);
  }

  @Override
  public CompletableFuture<SetExpressionResponse> setExpression(SetExpressionArguments args)
  {
    debugLog("setExpression()");
    return this.remoteProxy
        .map(server -> server.setExpression(args))
        .orElseGet(() -> completedFuture(new SetExpressionResponse()));
  }

  @Override
  public CompletableFuture<Void> setExceptionBreakpoints(SetExceptionBreakpointsArguments args)
  {
    debugLog("setExceptionBreakpoints()");
    return this.remoteProxy
        .map(server -> server.setExceptionBreakpoints(args))
        .orElseGet(() -> completedFuture(null));
  }

  public CompletableFuture<Void> launch(Map<String, Object> args)
  {
    debugLog("launch()");

    // Built on the caller's thread, using MULE_HOME from the provider, so a failure here throws
    // from launch itself rather than failing the returned future.
    MuleDxMunitLaunchProperties launchProperties = MuleDxMunitLaunchProperties.createFrom(args, muleHomeProvider.get());

    // supplyAsync without an executor runs on the common ForkJoinPool, so the caller is not
    // blocked by packaging or the debug session.
    CompletableFuture<Void> result = supplyAsync(() ->
                                                 {
                                                   DebuggerProperties debuggerProperties = new DebuggerProperties(launchProperties.isDebug());
                                                   // If no project exists at the root, nothing is
                                                   // packaged and the future completes normally, still
                                                   // producing the terminated event.
                                                   Optional<Project> optionalProject = workspaceManager.getProjectAt(launchProperties.getProjectRoot());
                                                   // The cast to ThrowableConsumer lets the lambda call
                                                   // lock() and get(), which throw checked exceptions.
                                                   optionalProject.ifPresent((ThrowableConsumer<Project>) project ->
                                                   {
                                                     MuleDxMunitLock lock = null;
                                                     if (launchProperties.isDebug())
                                                     {
                                                       // The lock is taken before packaging starts, and
                                                       // startDebugConnection releases it only after the
                                                       // socket to the runtime opens.
                                                       lock = new MuleDxMunitLock(debuggerProperties.getLockId());
                                                       lock.lock();
                                                     }

                                                     // Packaging is not awaited yet, so the debug
                                                     // connection can be attempted while it is still
                                                     // running.
                                                     CompletableFuture<Path> pathCompletableFuture = packagingStrategy.packageProject(project, debuggerProperties);

                                                     if (lock != null)
                                                     {
                                                       // Blocks this background thread for the whole debug
                                                       // session, because startDebugSession returns only
                                                       // when the stream ends.
                                                       startDebugConnection(launchProperties.getDebuggerPort(), lock);
                                                     }


                                                     // Waits for packaging to finish; its failure
                                                     // surfaces here and fails the launch future.
                                                     pathCompletableFuture.get();
                                                   });
                                                   return null;
                                                 });

    // whenComplete runs on success or failure, so the client receives a terminated event in every
    // case; the returned future still carries any exception.
    return result.whenComplete((ignored, exception) -> client.terminated(new TerminatedEventArguments()));
  }

  private void startDebugConnection(int port, MuleDxMunitLock lock)
  {
    // Up to 24 attempts with a fixed 5 s delay: 23 waits × 5 s gives about 115 s before the
    // executor stops retrying.
    RetryConfig config = new RetryConfigBuilder()
        .retryOnAnyException()
        .withMaxNumberOfTries(24)
        .withDelayBetweenTries(5, ChronoUnit.SECONDS)
        .withFixedBackoff()
        .build();

    CallExecutor<Void> callExecutor = new CallExecutorBuilder<Void>()
        .config(config)
        .build();

    callExecutor.execute(() ->
                         {
                           LOGGER.error("Attempting to connect to mule debug adapter server.");
                           // try-with-resources closes the socket once the session returns or
                           // throws.
                           try (Socket socket = new Socket("localhost", port))
                           {
                             debugLog("Connected to mule server plugin. Terminating debug session");
                             // Released as soon as the connection opens, before the session starts
                             // listening.
                             lock.release();
                             startDebugSession(socket);
                             debugLog("Stream closed. Terminating debug session");
                           }
                           catch (ConnectException e)
                           {
                             debugLog(e.getMessage());
                             // Rethrown so the retry executor counts a failed attempt and tries
                             // again; any other exception is logged and swallowed, ending the
                             // retries as a success.
                             throw e;
                           }
                           catch (Exception e)
                           {
                             LOGGER.error("Unexpected exception. Debugging the mule runtime will not be possible", e);
                           }

                           return null;
                         });
  }

  private void startDebugSession(Socket socket) throws IOException, InterruptedException, ExecutionException
  {
    // The runtime side acts as the server; events it sends are delivered to the stored client.
    Launcher<IDebugProtocolServer> clientLauncher = DSPLauncher.createClientLauncher(client, socket.getInputStream(), socket.getOutputStream());
    // Publishing the proxy switches every forwarding method from defaults to real forwarding.
    remoteProxy = Optional.of(clientLauncher.getRemoteProxy());
    connectionEstablished.set(true);


    // Tells the client it may now send configuration such as breakpoints, which will now reach the
    // runtime.
    client.initialized();
    //wait indefinitely here
    clientLauncher.startListening().get();
  }


  @Override
  public CompletableFuture<Void> terminate(TerminateArguments args)
  {
    debugLog("terminate()");
    // The remote terminate result is not awaited; the returned future is already complete.
    remoteProxy.ifPresent(server -> server.terminate(args));
    return completedFuture(null);
  }

  private void debugLog(String message)
  {
    // Uses the template that says whether a runtime connection exists.
    String messageTemplate = remoteProxy.isPresent() ? DEBUG_LOGGER_PREFIX : DEBUG_UNAVAILABLE_LOGGER_PREFIX;

    LOGGER.debug(format(messageTemplate, message));
  }
}
