/*
 * Contract for an engine that answers one HTTP request for a user asynchronously and can be shut
 * down.
 */
package io.drasanex.core;

import io.drasanex.core.impl.IHttpRequest;
import io.drasanex.core.impl.IHttpResponse;

import java.util.concurrent.CompletableFuture;

public interface IRevealServer {
    CompletableFuture<Void> process(IHttpRequest request, IHttpResponse response, IRVUserContext userContext);

    void shutdown();
}
