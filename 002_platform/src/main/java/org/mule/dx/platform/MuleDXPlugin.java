/*
 * Creates the muleDXDeps and muleDXManifest extensions, then applies dependencies and the manifest
 * once the build script has been evaluated.
 */
package org.mule.dx.platform;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class MuleDXPlugin implements Plugin<Project> {

  @Override
  public void apply(Project project) {
    final DependencyHandlerExtension dependencyHandlerExtension =
        project.getExtensions().create("muleDXDeps", DependencyHandlerExtension.class, project);

    final MuleDXManifestExtension manifestExtension =
        project.getExtensions().create("muleDXManifest", MuleDXManifestExtension.class, project);

    // Deferring lets settings made in the build script take effect first.
    project.afterEvaluate(evaluatedProject -> {
      dependencyHandlerExtension.apply();
      manifestExtension.apply();
    });
  }

}
