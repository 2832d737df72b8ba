/*
 * Munit service that keeps the arguments it was created with and the client passed to connect.
 */
package org.mule.dx.contributions.munit.service.impl;

import java.util.List;

import org.mule.dx.contributions.munit.service.MuleDxMunitClient;
import org.mule.dx.contributions.munit.service.MuleDxMunitService;
import org.mule.dx.platform.api.protocol.ClientAware;

public class DefaultMuleDxMunitService implements MuleDxMunitService, ClientAware<MuleDxMunitClient> {

    /**
     * Stays null until connect runs; each connect call replaces the previous client.
     */
    private MuleDxMunitClient client;
    private final List<String> arguments;

    public DefaultMuleDxMunitService(List<String> arguments) {
        this.arguments = arguments;
    }

    @Override
    public void connect(MuleDxMunitClient client) {
        this.client = client;
    }
}
