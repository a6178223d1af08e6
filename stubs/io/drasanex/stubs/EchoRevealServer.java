/*
 * Stand-in for the Reveal engine, which is its maker's whole engine and is not rebuilt here.
 * It answers every request with a plain-text echo of what the host handed it.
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
        StringBuilder text = new StringBuilder()
            .append("method: ").append(request.getMethod()).append('\n')
            .append("path: ").append(request.getMappingRelativePath()).append('\n')
            .append("query: ").append(request.getQueryString()).append('\n');
        for (String name : Collections.list(request.getHeaderNames())) {
            text.append("header ").append(name).append(": ")
                .append(String.join(", ", Collections.list(request.getHeaders(name)))).append('\n');
        }
        text.append("content length: ").append(request.getContentLength()).append('\n')
            .append("user context: ").append(userContext).append('\n');
        try {
            InputStream body = request.getInputStream();
            if (body != null) {
                text.append("body: ").append(new String(body.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
            }
            response.setStatus(200);
            response.addHeader("Content-Type", "text/plain;charset=UTF-8");
            response.getOutputStream().write(text.toString().getBytes(StandardCharsets.UTF_8));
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
