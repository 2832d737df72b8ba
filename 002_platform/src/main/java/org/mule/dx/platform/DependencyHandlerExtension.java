/*
 * Loads default coordinates for several libraries from the classpath resource versions.properties,
 * lets the build script change versions through the public methods, and registers the dependencies
 * with the project when apply() runs. The muleDXApi, pf4j, pf4j annotation processor and guice
 * dependencies are applied on every call to apply(). The two lsp4j dependencies are applied only
 * after one of their selector methods has been called. Version changes must be made before
 * apply(), because each applyTo call captures the instance that is current at that moment.
 */
package org.mule.dx.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import org.gradle.api.Project;

public class DependencyHandlerExtension {

  private static final String PROPERTIES_FILE = "versions.properties";



  private final Project project;

  private ArtifactDependency muleDxApi;
  private ArtifactDependency pf4j;
  private ArtifactDependency pf4jAnnotationProcessor;
  private ArtifactDependency guice;
  private ArtifactDependency supportedLSP4JArtifact;
  /**
   * Stays null until lsp4j() or lsp4j(version) is called, and null means apply() skips this
   * dependency; configuredLSP4jDebug follows the same rule.
   */
  private ArtifactDependency configuredLSP4j;
  private ArtifactDependency supportedLSP4JDebugArtifact;
  private ArtifactDependency configuredLSP4jDebug;

  public DependencyHandlerExtension(Project project) {
    this.project = project;
    setupArtifacts();
  }

  private void setupArtifacts() {
    // The resource is read through the class loader of this class, and try-with-resources closes
    // the stream once parsing finishes.
    try (InputStream versionProperties = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
      Properties prop = loadProperties(versionProperties);
      this.supportedLSP4JArtifact = new ArtifactDependency(prop.getProperty("lsp4j"));
      this.supportedLSP4JDebugArtifact = new ArtifactDependency(prop.getProperty("lsp4jDebug"));
      this.muleDxApi = new ArtifactDependency(prop.getProperty("muleDXApi"));
      this.pf4j = new ArtifactDependency(prop.getProperty("pf4j"));
      this.pf4jAnnotationProcessor = new ArtifactDependency(prop.getProperty("pf4jAPT"));
      this.guice = new ArtifactDependency(prop.getProperty("guice"));
    } catch (IOException e) {
      throw new IllegalStateException(String.format("Unable to read %s.", PROPERTIES_FILE), e);
    }
  }

  private Properties loadProperties(InputStream versionProperties) throws IOException {
    Properties prop = new Properties();
    prop.load(versionProperties);
    validate(prop);
    return prop;
  }

  /**
   * Only these four keys are checked; each must be present and must split into exactly four
   * colon-separated parts.
   */
  private void validate(Properties prop) {
    validateEntry(prop, "lsp4j");
    validateEntry(prop, "muleDXApi");
    validateEntry(prop, "pf4j");
    validateEntry(prop, "guice");
  }

  private void validateEntry(Properties prop, String propertyKey) {
    String propertyValue = prop.getProperty(propertyKey);
    Objects.requireNonNull(propertyValue, propertyKey + " must be specified in " + PROPERTIES_FILE);
    String [] values = propertyValue.split(":");
    // "a:b:1.0" gives three parts and is rejected, while "a:b:1.0:compile" passes; because split
    // drops trailing empty strings, "a:b:1.0:" also yields three parts.
    if (values.length != 4) {
      throw new IllegalArgumentException(String.format("The expected format should be groupId:artifactId:version:scope. [%s] does not match the expected format.", propertyValue));
    }
  }

  public void muleDXApiVersion(String version) {
    this.muleDxApi = muleDxApi.version(version);
  }

  /**
   * One version is applied to both pf4j and its annotation processor, so the two always stay in
   * step.
   */
  public void pf4jVersion(String version) {
    this.pf4j = pf4j.version(version);
    this.pf4jAnnotationProcessor = pf4jAnnotationProcessor.version(version);
  }

  public void guice(String version) {
    this.guice = guice.version(version);
  }

  /**
   * With no argument, the coordinates from the properties file are used unchanged.
   */
  public void lsp4j() {
    this.configuredLSP4j = supportedLSP4JArtifact;
  }

  public void lsp4j(String version) {
    this.configuredLSP4j = supportedLSP4JArtifact.version(version);
  }

  public void lsp4jDebug() {
    this.configuredLSP4jDebug = supportedLSP4JDebugArtifact;
  }

  public void lsp4jDebug(String version) {
    this.configuredLSP4jDebug = supportedLSP4JDebugArtifact.version(version);
  }

  /**
   * Each applyTo registers its own resolution listener, so the dependencies are added lazily and
   * only when the configuration does not already declare them.
   */
  public void apply() {
    muleDxApi.applyTo(project);
    pf4j.applyTo(project);
    pf4jAnnotationProcessor.applyTo(project);
    guice.applyTo(project);
    if (configuredLSP4j != null) {
      configuredLSP4j.applyTo(project);
    }
    if (configuredLSP4jDebug != null) {
      configuredLSP4jDebug.applyTo(project);
    }
  }



}
