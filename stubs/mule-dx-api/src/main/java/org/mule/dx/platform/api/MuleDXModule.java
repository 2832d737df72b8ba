package org.mule.dx.platform.api;

import com.google.inject.AbstractModule;

/**
 * Stand-in for the DX platform's base module: binds the platform services that contributions inject.
 */
public abstract class MuleDXModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(WorkspaceManager.class).to(LocalWorkspaceManager.class);
  }
}
