package org.mule.dx.platform.api.protocol;

import java.util.List;

/**
 * Stand-in for the DX platform's protocol handler: creates the service that the platform serves to a
 * client, and names the client interface that the platform proxies.
 */
public interface ProtocolHandler<C, S> {

  S createService(List<String> arguments);

  Class<? extends C> getClientInterface();
}
