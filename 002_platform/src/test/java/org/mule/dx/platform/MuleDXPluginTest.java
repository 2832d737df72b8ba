/*
 * Applies the platform's Gradle plugin to in-memory ProjectBuilder projects and checks what it
 * adds: default compileOnly and annotationProcessor dependencies, the overrides its dependency
 * extension accepts, and the Plugin-Id and Plugin-Version manifest entries of the jar task.
 * build() applies each test's settings first, then evaluates the project and resolves a
 * configuration so that the plugin's listeners run before anything is read.
 */
package org.mule.dx.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;

class MuleDXPluginTest {

  @Test
  void addsTheDefaultsOnFirstResolutionAndNoLsp4jUnlessAsked() {
    // With no overrides, compileOnly holds exactly the API, pf4j and Guice, pf4j alone is the
    // annotation processor, and no lsp4j artifact appears.
    Project project = build(deps -> { }, manifest -> { });
    assertEquals(Set.of("org.mule.dx:mule-dx-api:1.0.0", "org.pf4j:pf4j:3.13.0", "com.google.inject:guice:5.1.0"),
        dependencies(project, "compileOnly"));
    assertEquals(Set.of("org.pf4j:pf4j:3.13.0"), dependencies(project, "annotationProcessor"));
  }

  @Test
  void overridesMoveVersionsAndKeepWhatTheBuildDeclares() {
    // pf4jVersion moves pf4j in both configurations. lsp4j() without a version brings lsp4j at
    // 0.12.0. lsp4jDebug's version applies to the debug artifact only.
    Project project = build(deps -> {
      deps.pf4jVersion("3.12.0");
      deps.lsp4j();
      deps.lsp4jDebug("0.11.0");
    }, manifest -> { }, "com.google.inject:guice:4.2.3");
    assertEquals(Set.of("org.mule.dx:mule-dx-api:1.0.0", "org.pf4j:pf4j:3.12.0", "com.google.inject:guice:4.2.3",
        "org.eclipse.lsp4j:org.eclipse.lsp4j:0.12.0", "org.eclipse.lsp4j:org.eclipse.lsp4j.debug:0.11.0"),
        dependencies(project, "compileOnly"));
    assertEquals(Set.of("org.pf4j:pf4j:3.12.0"), dependencies(project, "annotationProcessor"));
  }

  @Test
  void jarManifestCarriesThePluginIdAndVersion() {
    // Without overrides the manifest takes the project name and version set in build().
    Jar defaulted = (Jar) build(deps -> { }, manifest -> { }).getTasks().getByName("jar");
    assertEquals("contribution", defaulted.getManifest().getAttributes().get("Plugin-Id"));
    assertEquals("2.0", defaulted.getManifest().getAttributes().get("Plugin-Version"));

    Jar overridden = (Jar) build(deps -> { }, manifest -> {
      manifest.pluginId("munit");
      manifest.pluginVersion("3.1");
    }).getTasks().getByName("jar");
    assertEquals("munit", overridden.getManifest().getAttributes().get("Plugin-Id"));
    assertEquals("3.1", overridden.getManifest().getAttributes().get("Plugin-Version"));
  }

  /**
   * Applies java and the plugin by id, runs the build script's part, evaluates the project and
   * resolves a configuration, so that the one-time listeners run.
   */
  private static Project build(Consumer<DependencyHandlerExtension> deps, Consumer<MuleDXManifestExtension> manifest,
                               String... declared) {
    // The name and version given here are what the manifest test expects by default.
    Project project = ProjectBuilder.builder().withName("contribution").build();
    project.setVersion("2.0");
    project.getPluginManager().apply("java");
    project.getPluginManager().apply("org.mule.dx.platform");
    // Both extensions are configured before evaluate, so the settings are in place when the
    // listeners that read them run.
    deps.accept(project.getExtensions().getByType(DependencyHandlerExtension.class));
    manifest.accept(project.getExtensions().getByType(MuleDXManifestExtension.class));
    // Dependencies the build declares itself are added before resolution, so the plugin can keep
    // them instead of its defaults.
    for (String dependency : declared) {
      project.getDependencies().add("compileOnly", dependency);
    }
    ((ProjectInternal) project).evaluate();
    // compileClasspath extends compileOnly in the java plugin, so resolving it fires the
    // first-resolution listeners that add the defaults.
    assertNotNull(project.getConfigurations().getByName("compileClasspath").getResolvedConfiguration());
    return project;
  }

  private static Set<String> dependencies(Project project, String configuration) {
    // Each dependency becomes group:name:version, collected in a set so declaration order does not
    // matter.
    return project.getConfigurations().getByName(configuration).getDependencies().stream()
        .map(dependency -> dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion())
        .collect(Collectors.toSet());
  }
}
