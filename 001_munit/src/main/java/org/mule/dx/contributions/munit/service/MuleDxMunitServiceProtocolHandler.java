/*
 * Binds the munit client and service interfaces for the platform protocol: each createService call
 * builds a new DefaultMuleDxMunitService holding the given arguments, and getClientInterface
 * reports MuleDxMunitClient as the client type.
 */
package org.mule.dx.contributions.munit.service;

import java.util.List;

import org.mule.dx.contributions.munit.service.impl.DefaultMuleDxMunitService;
import org.mule.dx.platform.api.protocol.ProtocolHandler;

public class MuleDxMunitServiceProtocolHandler implements ProtocolHandler<MuleDxMunitClient, MuleDxMunitService> {

    @Override
    public MuleDxMunitService createService(List<String> arguments) {
        return new DefaultMuleDxMunitService(arguments);
    }

    public Class<? extends MuleDxMunitClient> getClientInterface() {
        return MuleDxMunitClient.class;
    }
}
