/*
 * Stand-in for the Reveal engine, its maker's whole engine, which is not rebuilt here:
 * it answers every request with a plain-text echo of what it was handed.
 */
package io.drasanex.stubs;

import io.drasanex.core.IRVUserContext;
import io.drasanex.core.IRevealServer;
import io.drasanex.core.impl.IHttpRequest;
import io.drasanex.core.impl.IHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

public class EchoRevealServer implements IRevealServer {
    @Override
    public CompletableFuture<Void> process(IHttpRequest request, IHttpResponse response, IRVUserContext userContext) {
        StringBuilder text = new StringBuilder(request.getMethod() + " " + request.getMappingRelativePath()
            + "\nquery: " + request.getQueryString() + "\n");
        for (String name : Collections.list(request.getHeaderNames())) {
            text.append(name).append(": ").append(Collections.list(request.getHeaders(name))).append('\n');
        }
        text.append("content length: ").append(request.getContentLength()).append("\nuser context: ").append(userContext);
        try {
            InputStream body = request.getInputStream();
            if (body != null) {
                text.append("\nbody: ").append(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            response.setStatus(200);
            response.addHeader("Content-Type", "text/plain;charset=UTF-8");
            response.getOutputStream().write((text + "\n").getBytes(StandardCharsets.UTF_8));
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public void shutdown() {
        System.out.println("Reveal engine stand-in stopped.");
    }
}
