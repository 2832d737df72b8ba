package org.mule.dx.platform.api.protocol;

/**
 * Stand-in for the DX platform's callback that hands a service its client.
 */
public interface ClientAware<C> {

  void connect(C client);
}
