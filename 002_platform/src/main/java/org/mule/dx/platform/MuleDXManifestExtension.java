package org.mule.dx.platform;

import java.util.Map;
import java.util.Objects;

import org.gradle.api.Project;
import org.gradle.api.tasks.bundling.Jar;

/**
 * Holds the plug-in manifest entries that the platform's plug-in loader reads, plus the build's
 * overrides. apply() adds them to the project's jars.
 */
public class MuleDXManifestExtension {

  private final Project project;

  private String pluginId;
  private String pluginVersion;

  public MuleDXManifestExtension(Project project) {
    this.project = project;
  }

  public void pluginId(String pluginId) {
    this.pluginId = pluginId;
  }

  public void pluginVersion(String pluginVersion) {
    this.pluginVersion = pluginVersion;
  }

  /**
   * Unless overridden, the plug-in takes the project's name and version.
   */
  public void apply() {
    Map<String, String> attributes = Map.of(
        "Plugin-Id", Objects.requireNonNullElse(pluginId, project.getName()),
        "Plugin-Version", Objects.requireNonNullElse(pluginVersion, String.valueOf(project.getVersion())));
    project.getTasks().withType(Jar.class).configureEach(jar -> jar.getManifest().attributes(attributes));
  }
}
