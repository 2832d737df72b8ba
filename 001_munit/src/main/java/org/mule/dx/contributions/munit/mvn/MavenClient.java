/*
 * Contract for running a maven command for a debug protocol client in a working directory, with an
 * optional terminal title; the shorter overload delegates with a null title.
 */
package org.mule.dx.contributions.munit.mvn;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.mule.dx.contributions.munit.dap.DebugProtocolClient;

public interface MavenClient {

    void run(DebugProtocolClient client, String command, Path workingDir, String title, Boolean supportIntegratedTerminal)
            throws ExecutionException, InterruptedException, IOException;

    default void run(DebugProtocolClient client, String command, Path workingDir, Boolean supportIntegratedTerminal)
            throws ExecutionException, InterruptedException, IOException {
        // A null title means no terminal title is set by the implementation.
        run(client, command, workingDir, null, supportIntegratedTerminal);
    }
}
