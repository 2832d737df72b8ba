package org.mule.dx.platform.api.project;

import java.net.URI;

/**
 * Stand-in for the DX platform's project: where it lives.
 */
public interface Project {

  URI getLocation();
}
