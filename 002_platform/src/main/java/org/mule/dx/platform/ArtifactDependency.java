/*
 * Holds a group, artifact, version and configuration name, and adds that dependency to the named
 * configuration of a project just before its first dependency resolution, unless the configuration
 * already declares the same group and artifact. Instances are immutable, so version() returns a
 * changed copy. The containment check in applyTo ignores versions, while matchesExactlyContainedBy
 * also compares them.
 */
package org.mule.dx.platform;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;

public class ArtifactDependency {

  private static final String DELIMITER = ":";

  private final String artifactId;
  private final String groupId;
  private final String version;
  private final String configurationName;


  public ArtifactDependency(String groupId, String artifactId, String version, String configurationName) {
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.configurationName = configurationName;
  }

  /**
   * Expects "group:artifact:version:configuration", so "a:b:1.0:implementation" targets the
   * configuration "implementation"; fewer than four parts throws ArrayIndexOutOfBoundsException,
   * and parts after the fourth are ignored.
   */
  public ArtifactDependency(String gavAndScope) {
    String [] values = gavAndScope.split(DELIMITER);
    this.groupId = values[0];
    this.artifactId = values[1];
    this.version = values[2];
    this.configurationName = values[3];
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getVersion() {
    return version;
  }

  public String getConfigurationName() {
    return configurationName;
  }

  public ArtifactDependency version(String version) {
    return new ArtifactDependency(this.getGroupId(), this.getArtifactId(), version, this.getConfigurationName());
  }

  /**
   * Matches on name and group only, so a declared dependency with any version counts as contained;
   * getByName fails if the project has no configuration of that name.
   */
  public boolean isContainedBy(Project project) {
    return !project.getConfigurations().getByName(configurationName).getDependencies()
        .matching(dep -> dep.getName().equals(artifactId) && dep.getGroup().equals(groupId)).isEmpty();
  }

  /**
   * A declared dependency without a version never matches, because version.equals(null) is false.
   */
  public boolean matchesExactlyContainedBy(Project project) {
    return !project.getConfigurations().getByName(configurationName).getDependencies()
        .matching(dep -> dep.getName().equals(artifactId) && dep.getGroup().equals(groupId) && version.equals(dep.getVersion())).isEmpty();
  }

  public void applyTo(final Project project) {
    // The set is looked up now, so the configuration must already exist when applyTo is called.
    DependencySet dependencySet = project.getConfigurations().getByName(configurationName).getDependencies();
    // Adds the dependency on the first resolution, unless the build already declares it
    project.getGradle().addListener(new DependencyResolutionListener() {
      @Override
      public void beforeResolve(ResolvableDependencies resolvableDependencies) {
       // The check waits until resolution so that dependencies declared later in the build script
       // still take precedence.
       if (!isContainedBy(project)) {
         dependencySet.add(project.getDependencies().create(toGAV()));
        }
        // The listener removes itself after the first resolution of any configuration, so the
        // check and add happen at most once.
        project.getGradle().removeListener(this);
      }

      @Override
      public void afterResolve(ResolvableDependencies resolvableDependencies) {
      }
    });
  }

  /**
   * Omits the configuration name, so "a:b:1.0:implementation" becomes "a:b:1.0".
   */
  public String toGAV() {
    return String.join(DELIMITER, groupId, artifactId, version);
  }

}
