/*
 * Packages a project for a debug session by running maven clean test in the project folder on a
 * background thread, completing with that folder. When debugging is on, a munit.debug system
 * property built from the lock ID is appended. The client and the terminal support flag come from
 * connect and initialize, which must run before packageProject; the flag chooses between the
 * client's integrated terminal and a local process. Any failure is logged, sends a terminated
 * event to the client and completes the future exceptionally.
 */
package org.mule.dx.contributions.munit.service.impl;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.mule.dx.contributions.munit.dap.DebugProtocolClient;
import org.mule.dx.contributions.munit.dap.DebuggerProperties;
import org.mule.dx.contributions.munit.mvn.MavenClient;
import org.mule.dx.contributions.munit.service.MuleDxMunitPackagingStrategy;
import org.mule.dx.platform.api.project.Project;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalPackagingStrategy implements MuleDxMunitPackagingStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalPackagingStrategy.class);

    private DebugProtocolClient client;
    private boolean supportIntegratedTerminal;

    @Inject
    private MavenClient mavenClient;

    @Override
    public CompletableFuture<Path> packageProject(Project project, DebuggerProperties debuggerProperties) {

        // supplyAsync uses the common pool, and the maven call blocks that thread until maven
        // exits.
        return CompletableFuture.supplyAsync(()-> {
            try {
                // The suffix starts with a space so it joins the fixed command as a separate
                // argument after splitting; with debugging off nothing is appended.
                final String debug = debuggerProperties.getDebugging() ? " -Dmunit.debug=ACBDebugger:" + debuggerProperties.getLockId() + ":4555:1.0.25:false" : "";
                // Maven runs in the project's own folder, which is also the returned path.
                final Path projectPath = Path.of(project.getLocation());
                mavenClient.run(client, "clean test -DruntimeProduct=MULE_EE -DruntimeVersion=4.4.0-20220221" + debug, projectPath, supportIntegratedTerminal);
                return projectPath;
            } catch (Throwable throwable) {
                LOGGER.error("Unexpected error", throwable);
                client.terminated(new TerminatedEventArguments());
                // Wrapping makes the returned future complete exceptionally with this
                // RuntimeException.
                throw new RuntimeException(throwable);
            }
        });
    }

    @Override
    public void connect(DebugProtocolClient client) {
        this.client = client;
    }

    @Override
    public void initialize(InitializeRequestArguments args) {
        // A null capability counts as false, so the local process path is used.
        supportIntegratedTerminal = Boolean.TRUE.equals(args.getSupportsRunInTerminalRequest());
    }
}
