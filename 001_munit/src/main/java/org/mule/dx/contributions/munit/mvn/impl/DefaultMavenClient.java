/*
 * Runs a maven command for a debug session and blocks until it ends. When the client supports an
 * integrated terminal, it asks the client to run the maven binary plus the split command there,
 * then finds the resulting process (the reported one or one of its children) and waits for it to
 * exit. Otherwise it starts the process itself, streams its merged output to the client as console
 * output events and fails on a nonzero exit code. The maven binary and the process command are
 * injected by name.
 */
package org.mule.dx.contributions.munit.mvn.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments;
import org.eclipse.lsp4j.debug.RunInTerminalRequestArgumentsKind;
import org.eclipse.lsp4j.debug.RunInTerminalResponse;
import org.mule.dx.contributions.munit.dap.DebugProtocolClient;
import org.mule.dx.contributions.munit.mvn.MavenClient;
import org.mule.dx.contributions.munit.util.StreamGobbler;
import org.mule.dx.contributions.munit.util.function.ThrowableConsumer;
import org.mule.dx.platform.api.utils.SafeRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMavenClient implements MavenClient {

    private final Logger LOGGER = LoggerFactory.getLogger(DefaultMavenClient.class);

    /**
     * Read only on Windows, where a process also matches when its executable path ends with this
     * value.
     */
    @Inject
    @Named("PROCESS_COMMAND")
    private String processCommand;

    /**
     * Becomes the first argument of every command line built by commandLine, in both run modes.
     */
    @Inject
    @Named("MAVEN_BIN")
    private String mavenBinary;

    @Override
    public void run(DebugProtocolClient client, String command, Path workingDir, String title, Boolean supportIntegratedTerminal)
            throws ExecutionException, InterruptedException, IOException {
        // The Boolean is unboxed here, so a null flag throws NullPointerException.
        if (supportIntegratedTerminal) {
            final RunInTerminalRequestArguments request = new RunInTerminalRequestArguments();
            Optional.ofNullable(title).ifPresent(request::setTitle);
            // A null working directory leaves cwd unset; otherwise the absolute path is sent.
            Optional.ofNullable(workingDir).ifPresent(directory -> request.setCwd(workingDir.toFile().getAbsolutePath()));
            request.setKind(RunInTerminalRequestArgumentsKind.INTEGRATED);
            request.setArgs(commandLine(command));
            // get blocks until the client answers the terminal request; the method then keeps
            // blocking until the maven process exits.
            awaitForMavenPackaging(client.runInTerminal(request).get(), command);
        } else {
            executeCommand(client, command, workingDir);
        }
    }

    @Override
    public void run(DebugProtocolClient client, String command, Path workingDir, Boolean supportIntegratedTerminal)
            throws ExecutionException, InterruptedException, IOException {
        run(client, command, workingDir, null, supportIntegratedTerminal);
    }

    /**
     * If no process ID is reported, or no live process has it, the method only logs and returns
     * without waiting.
     */
    private void awaitForMavenPackaging(RunInTerminalResponse runInTerminalResponse, String command) {
        // Prefers the process ID and falls back to the shell's. If both are null, no process
        // handle is present.
        final Optional<Integer> processId = Optional.ofNullable(runInTerminalResponse.getProcessId()).or(() -> Optional.ofNullable(runInTerminalResponse.getShellProcessId()));
        // The cast lets the lambda throw checked exceptions; ThrowableConsumer rethrows them
        // wrapped in RuntimeException.
        processId.flatMap(ProcessHandle::of).ifPresentOrElse((ThrowableConsumer<ProcessHandle>) processHandle -> {
            if (!processHandle.isAlive()) {
                LOGGER.debug("Process handle died to soon: " + processHandle.info());
            } else {
                // onExit().get() blocks until the matched process terminates, not just the shell.
                getTaskFromProcess(processHandle, command).onExit().get();
                LOGGER.debug("Packaging process no longer alive");
            }
        }, () -> LOGGER.debug("Process Handle is not present"));
    }

    // The terminal may report the shell's PID, so poll its children for the maven process
    private ProcessHandle getTaskFromProcess(ProcessHandle processHandle, String command) throws InterruptedException {
        // The reported process is used directly when its own command line already ends with the
        // command.
        if (matchesCommand(processHandle, command)) {
            return processHandle;
        }
        // Polls at most 10 times, 500 ms apart, so about 5 seconds, giving the shell time to spawn
        // maven.
        for (int i = 0; i < 10; i++) {
            // Only direct children are checked, and the first match wins.
            final Optional<ProcessHandle> process = processHandle.children().filter(child -> matchesCommand(child, command)).findFirst();
            if (process.isPresent()) {
                return process.get();
            }
            TimeUnit.MILLISECONDS.sleep(500);
        }
        throw new IllegalStateException("Unable to find maven packaging child as a child processHandle from shell with PID " + processHandle.pid());
    }

    private boolean matchesCommand(ProcessHandle processHandle, String command) {
        // An empty command line or command counts as no match.
        final BiPredicate<Optional<String>, String> endsWith = (optional, value) -> optional.map(line -> line.endsWith(value)).orElse(false);
        // A null handle yields false; on Windows a match on the executable path is enough even if
        // the command line does not end with the command.
        return Optional.ofNullable(processHandle)
                .map(ProcessHandle::info)
                .map(info -> endsWith.test(info.commandLine(), command)
                        || (SystemUtils.IS_OS_WINDOWS && endsWith.test(info.command(), processCommand)))
                .orElse(false);
    }

    /**
     * Splits on single spaces and drops blank pieces, so binary B with "clean  test" gives [B,
     * clean, test]; a blank binary is dropped too, and quoted arguments containing spaces are
     * still split.
     */
    private String[] commandLine(String command) {
        return Stream.concat(Stream.of(getMavenBinary()), Stream.of(command.split(" ")))
                .filter(StringUtils::isNotBlank)
                .toArray(String[]::new);
    }

    private String getMavenBinary() {
        return mavenBinary;
    }

    private void executeCommand(DebugProtocolClient client, String command, Path workingDir) throws IOException, InterruptedException {
        // The pool runs the output gobbler, so stdout, with stderr merged into it, keeps draining
        // while waitFor blocks.
        final ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            // stderr is merged so a single gobbler reads all output.
            final ProcessBuilder processBuilder = new ProcessBuilder().command(commandLine(command)).redirectErrorStream(true);
            // With a null working directory the process inherits the current directory.
            Optional.ofNullable(workingDir).map(Path::toFile).ifPresent(processBuilder::directory);
            final Process process = processBuilder.start();
            redirectToClientOutput(client, executorService, process);
            // Any nonzero exit code fails the run as a RuntimeException.
            if (process.waitFor() != 0) {
                throw new RuntimeException("Unexpected error while launching app");
            }
        } finally {
            // The gobbler finishes its work before this returns, so every output line reaches the
            // client before the session ends.
            executorService.shutdown();
            // Waits at most one minute for the gobbler; its boolean result is not checked.
            executorService.awaitTermination(1, TimeUnit.MINUTES);
        }
    }

    private void redirectToClientOutput(DebugProtocolClient client, ExecutorService executorService, Process process) {
        // Each line read from the process becomes one output event in the console category, sent
        // inside SafeRunner.run.
        StreamGobbler streamGobbler = new StreamGobbler(process.getInputStream(), line ->
                SafeRunner.run(() -> {
                    OutputEventArguments output = new OutputEventArguments();
                    output.setOutput(line);
                    output.setCategory("console");
                    client.output(output);
                })
        );
        executorService.submit(streamGobbler);
    }
}
