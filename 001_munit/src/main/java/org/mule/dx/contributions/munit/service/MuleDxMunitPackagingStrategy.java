/*
 * Contract for packaging a project for a debug session; packageProject completes asynchronously
 * with a path, and implementers also receive the session's connect and initialize calls.
 */
package org.mule.dx.contributions.munit.service;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.mule.dx.contributions.munit.dap.DebuggerProperties;
import org.mule.dx.contributions.munit.dap.DebuggerSessionAware;
import org.mule.dx.platform.api.project.Project;

public interface MuleDxMunitPackagingStrategy extends DebuggerSessionAware {

    CompletableFuture<Path> packageProject(Project project, DebuggerProperties debuggerProperties);

}
