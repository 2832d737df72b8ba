package org.mule.dx.platform.api;

import java.net.URI;
import java.util.Optional;

import org.mule.dx.platform.api.project.Project;

/**
 * Stand-in for the DX platform's workspace: finds the project at a location.
 */
public interface WorkspaceManager {

  Optional<Project> getProjectAt(URI location);
}
