package org.mule.dx.platform.api.protocol;

/**
 * Stand-in for the DX platform's marker of handlers that speak the debug adapter protocol.
 */
public interface DAPProtocolHandler<C, S> extends ProtocolHandler<C, S> {
}
