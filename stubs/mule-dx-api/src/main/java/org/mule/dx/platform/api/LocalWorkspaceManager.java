package org.mule.dx.platform.api;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.mule.dx.platform.api.project.Project;

/**
 * Stand-in for the DX platform's workspace: a project is a folder that holds a pom.xml.
 */
public class LocalWorkspaceManager implements WorkspaceManager {

  @Override
  public Optional<Project> getProjectAt(URI location) {
    if (!Files.isRegularFile(Path.of(location).resolve("pom.xml"))) {
      return Optional.empty();
    }
    return Optional.of(() -> location);
  }
}
