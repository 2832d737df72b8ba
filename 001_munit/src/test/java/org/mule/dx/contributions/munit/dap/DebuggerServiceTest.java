/*
 * Starts the debug service the way the platform does, through the module's handler map, member
 * injection, connect and initialize. It then drives the service against a temporary folder holding
 * a pom.xml and a clean script. RecordingClient collects output and terminated events in arrival
 * order, so the tests compare exact event lists. Debug launches connect to RuntimeDebugger.serve
 * listening on a free loopback port.
 */
package org.mule.dx.contributions.munit.dap;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.EvaluateResponse;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments;
import org.eclipse.lsp4j.debug.RunInTerminalResponse;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceBreakpoint;
import org.eclipse.lsp4j.debug.TerminateArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.dx.contributions.munit.MuleDxMunitModule;
import org.mule.dx.contributions.munit.common.MuleDxMunitConstants;
import org.mule.dx.platform.api.protocol.ClientAware;
import org.mule.dx.platform.api.protocol.ProtocolHandler;
import org.mule.dx.stubs.debugger.RuntimeDebugger;

/**
 * Drives the debugger service as the platform joins it. MAVEN_BIN is "sh" (see the pom), so Maven's
 * "clean" goal runs the script named clean in the project folder, with the other goals as its arguments.
 */
class DebuggerServiceTest {

  /**
   * The scripts echo "$@", so the recorded output or ran.txt must equal this string of goals and
   * properties that follow clean.
   */
  private static final String GOALS = "test -DruntimeProduct=MULE_EE -DruntimeVersion=4.4.0-20220221";

  /**
   * JUnit gives each test a fresh folder, so clean scripts and ran.txt never carry over between
   * tests.
   */
  @TempDir
  Path project;

  /**
   * JUnit makes a new test instance per method, so each test starts with an empty event list.
   */
  private final RecordingClient client = new RecordingClient();

  @Test
  void initializeOffersTheExceptionFilterAndEvaluateAnswersLocally() throws Exception {
    IDebugProtocolServer service = start(false);
    Capabilities capabilities = service.initialize(new InitializeRequestArguments()).get();
    assertEquals(1, capabilities.getExceptionBreakpointFilters().length);
    assertEquals("all", capabilities.getExceptionBreakpointFilters()[0].getFilter());
    assertEquals("All exceptions", capabilities.getExceptionBreakpointFilters()[0].getLabel());
    assertFalse(capabilities.getExceptionBreakpointFilters()[0].getDefault_());

    // No launch has run, so this answer cannot come from a runtime debugger; the service produces
    // it without one.
    EvaluateResponse response = service.evaluate(new EvaluateArguments()).get();
    assertEquals("undefined", response.getResult());
    assertEquals("virtual", response.getPresentationHint().getKind());
  }

  @Test
  void launchSendsTheOutputOfMavenInTheProjectFolderThenTerminated() throws Exception {
    // The script prints "ran" followed by its arguments, so the only output event is "output ran "
    // plus GOALS, followed by terminated; comparing the whole list also proves nothing else was
    // sent.
    IDebugProtocolServer service = project("echo ran \"$@\"", false);
    // The 30 second limit keeps a hung launch from blocking the build indefinitely.
    service.launch(Map.of("mule.project", project.toString())).get(30, SECONDS);
    assertEquals(List.of("output ran " + GOALS, "terminated"), client.events);
  }

  @Test
  void failingMavenRunEndsInTerminatedAndAFailedLaunch() throws Exception {
    // A non-zero exit must complete the launch future exceptionally while still ending with
    // terminated; only the last event is checked.
    IDebugProtocolServer service = project("exit 3", false);
    CompletableFuture<Void> launch = service.launch(Map.of("mule.project", project.toString()));
    assertThrows(ExecutionException.class, () -> launch.get(30, SECONDS));
    assertEquals("terminated", client.events.get(client.events.size() - 1));
  }

  @Test
  void launchInTheClientsTerminalWaitsForItsProcess() throws Exception {
    // With runInTerminal supported, the client runs the command, so no output event is recorded.
    // The sleep makes the script outlive the request. The launch completing only after the process
    // has ended shows the service waits for it.
    IDebugProtocolServer service = project("sleep 1; echo \"$@\" > ran.txt", true);
    service.launch(Map.of("mule.project", project.toString())).get(30, SECONDS);
    assertFalse(client.terminal.isAlive());
    // ran.txt lands in the project folder, which shows the terminal request carried the project as
    // its working directory.
    assertEquals(GOALS, Files.readString(project.resolve("ran.txt")).trim());
    assertEquals(List.of("terminated"), client.events);
  }

  @Test
  void debugLaunchForwardsRequestsToTheRuntimeDebugger() throws Exception {
    IDebugProtocolServer service = project("echo \"$@\"", false);
    // Port 0 takes any free port, and a backlog of 1 is enough for the single connection the
    // service makes.
    try (ServerSocket runtime = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // accept blocks, so it runs on another thread while the launch below makes the service
      // connect to this port.
      CompletableFuture.runAsync(() -> {
        try {
          RuntimeDebugger.serve(runtime.accept());
        } catch (IOException exception) {
          throw new RuntimeException(exception);
        }
      });
      CompletableFuture<Void> launch = service.launch(Map.of("mule.project", project.toString(),
          "munit.debug.isDebug", true, "munit.debug.port", (double) runtime.getLocalPort()));
      // Breakpoints are only sent after the initialized event, once the service has signalled it
      // can take them.
      client.initialized.get(30, SECONDS);

      SetBreakpointsArguments breakpoints = new SetBreakpointsArguments();
      breakpoints.setSource(new Source());
      breakpoints.setBreakpoints(new SourceBreakpoint[] {breakpoint(3), breakpoint(9)});
      Breakpoint[] answers = service.setBreakpoints(breakpoints).get().getBreakpoints();
      assertEquals(List.of(3, 9), Arrays.stream(answers).map(Breakpoint::getLine).collect(Collectors.toList()));
      assertTrue(Arrays.stream(answers).allMatch(Breakpoint::isVerified));

      // Terminate reaches RuntimeDebugger, which sends terminated and closes the connection
      // shortly after; the launch is awaited only after that.
      service.terminate(new TerminateArguments());
      launch.get(30, SECONDS);
    }
    // The first output is the script's echo: the goals followed by a munit.debug property whose
    // value starts with ACBDebugger:, the rest of that value left unchecked.
    assertTrue(client.events.get(0).startsWith("output " + GOALS + " -Dmunit.debug=ACBDebugger:"));
    assertEquals("terminated", client.events.get(client.events.size() - 1));
  }

  @Test
  void launchWithoutProjectOnlyTerminates() throws Exception {
    // No pom.xml is written, so the folder is not a project; the launch still completes normally
    // and sends only terminated.
    IDebugProtocolServer service = start(false);
    service.launch(Map.of("mule.project", project.toString())).get(30, SECONDS);
    assertEquals(List.of("terminated"), client.events);
  }

  private IDebugProtocolServer project(String cleanScript, boolean terminal) throws IOException {
    // The pom.xml makes the folder count as a project for the workspace lookup.
    Files.writeString(project.resolve("pom.xml"), "<project/>");
    Files.writeString(project.resolve("clean"), cleanScript);
    return start(terminal);
  }

  /**
   * ClientAware's type argument cannot be checked at runtime, hence the suppressed warning on the
   * cast.
   */
  @SuppressWarnings("unchecked")
  private IDebugProtocolServer start(boolean terminal) {
    Injector injector = Guice.createInjector(new MuleDxMunitModule());
    Map<String, ProtocolHandler> handlers = injector.getInstance(Key.get(new TypeLiteral<Map<String, ProtocolHandler>>() {}));
    IDebugProtocolServer service = (IDebugProtocolServer) handlers.get(MuleDxMunitConstants.DAP_ID).createService(List.of());
    // Members are injected before connect and initialize, the same order Main uses.
    injector.injectMembers(service);
    ((ClientAware<DebugProtocolClient>) service).connect(client);
    InitializeRequestArguments initialize = new InitializeRequestArguments();
    // This flag decides whether launch runs Maven itself or asks the client through runInTerminal.
    initialize.setSupportsRunInTerminalRequest(terminal);
    // The future is not awaited; the first test calls initialize again to read the capabilities.
    service.initialize(initialize);
    return service;
  }

  private static SourceBreakpoint breakpoint(int line) {
    SourceBreakpoint breakpoint = new SourceBreakpoint();
    breakpoint.setLine(line);
    return breakpoint;
  }

  /**
   * The IDE: records the events and runs terminal requests the way a terminal does.
   */
  static class RecordingClient implements DebugProtocolClient {

    /**
     * Events arrive on the service's threads while the test thread reads, hence a thread-safe
     * list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Completed by the initialized event so the debug test can wait for it before setting
     * breakpoints.
     */
    final CompletableFuture<Void> initialized = new CompletableFuture<>();
    /**
     * Set by runInTerminal so the terminal test can check that the process has ended.
     */
    Process terminal;

    @Override
    public void output(OutputEventArguments args) {
      events.add("output " + args.getOutput());
    }

    @Override
    public void terminated(TerminatedEventArguments args) {
      events.add("terminated");
    }

    @Override
    public void initialized() {
      initialized.complete(null);
    }

    @Override
    public CompletableFuture<RunInTerminalResponse> runInTerminal(RunInTerminalRequestArguments args) {
      try {
        // Runs the requested command line directly in the given folder, with no shell window, and
        // answers at once with its process id.
        terminal = new ProcessBuilder(args.getArgs()).directory(new File(args.getCwd())).start();
      } catch (IOException exception) {
        throw new RuntimeException(exception);
      }
      RunInTerminalResponse response = new RunInTerminalResponse();
      response.setProcessId((int) terminal.pid());
      return completedFuture(response);
    }
  }
}
