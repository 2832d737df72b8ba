/*
 * Client interface placed under the munit JSON-RPC segment; it declares no methods.
 */
package org.mule.dx.contributions.munit.service;

import org.eclipse.lsp4j.jsonrpc.services.JsonSegment;

@JsonSegment("munit")
public interface MuleDxMunitClient {
}
