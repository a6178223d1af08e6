/*
 * Runs RevealEngineServlet inside a real Jetty server on a free local port and drives it with the
 * JDK HTTP client against a recording Engine. The tests check that method, relative path, query,
 * repeated headers, content length, body and the provider-built user reach the engine, and that
 * its status, header and body come back. They check that a throwing provider or a failed future
 * gives a 500 with a correlation id and a closed connection. They also check that shutdown reaches
 * only an engine the servlet built from a supplier.
 */
package io.drasanex.servlet;

import static org.junit.jupiter.api.Assertions.*;

import io.drasanex.core.IRVUserContext;
import io.drasanex.core.IRevealServer;
import io.drasanex.core.impl.IHttpRequest;
import io.drasanex.core.impl.IHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class RevealEngineServletTest {
    record User(String id) implements IRVUserContext {
    }

    /**
     * Adds one text line per request to seen, so a test can compare everything forwarded at once.
     * fail makes it return a failed future after recording, and stopped notes a shutdown call.
     */
    static class Engine implements IRevealServer {
        final List<String> seen = new ArrayList<>();
        boolean fail;
        boolean stopped;

        @Override
        public CompletableFuture<Void> process(IHttpRequest request, IHttpResponse response, IRVUserContext userContext) {
            try {
                InputStream body = request.getInputStream();
                // For a bodyless GET the expected line reads "-1 null", so both the content length
                // and the input stream show no body. A missing query prints as null, and the user
                // prints through the record's toString, such as User[id=al].
                seen.add(request.getMethod() + " " + request.getMappingRelativePath() + "?" + request.getQueryString()
                    + " " + Collections.list(request.getHeaders("X-A")) + " " + request.getContentLength()
                    + " " + (body == null ? null : new String(body.readAllBytes())) + " " + userContext);
                // Checked after recording, so a failing request still appears in seen.
                if (fail) {
                    return CompletableFuture.failedFuture(new IllegalStateException());
                }
                response.setStatus(201);
                response.addHeader("X-B", "b");
                response.getOutputStream().write("done".getBytes());
                return CompletableFuture.completedFuture(null);
            } catch (IOException e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public void shutdown() {
            stopped = true;
        }
    }

    final Engine engine = new Engine();
    /**
     * Throws NullPointerException when X-User is absent, which is the case
     * throwingProviderAnswers500 relies on.
     */
    final IRVServletUserContextProvider provider = request -> new User(Objects.requireNonNull(request.getHeader("X-User")));
    Server server;

    void start(RevealEngineServlet servlet) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(servlet, "/reveal-api/*").setAsyncSupported(true);
        // Port 0 lets the OS pick a free port. send later reads the real address from
        // server.getURI().
        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(context);
        server.start();
    }

    HttpResponse<String> send(String path, String body, String... headers) throws Exception {
        // headers takes alternating names and values, so "X-A", "1", "X-A", "2" sends X-A twice
        // and the engine sees [1, 2].
        HttpRequest.Builder request = HttpRequest.newBuilder(server.getURI().resolve(path)).headers(headers);
        // A null body sends a GET, and any other body sends a POST carrying that string.
        request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    void assertError(HttpResponse<String> response) {
        assertEquals(500, response.statusCode());
        // The 36-character hex-and-hyphen pattern matches the form of a hyphenated UUID.
        assertTrue(response.body().matches("Something went wrong\\. Correlation id [0-9a-f-]{36}"));
        // The servlet also asks the client to close the connection after the error.
        assertEquals("close", response.headers().firstValue("Connection").orElse(null));
    }

    @AfterEach
    void stop() throws Exception {
        // Stops only the server started last. Tests that start twice stop the earlier server
        // themselves.
        server.stop();
    }

    @Test
    void forwardsRequestAndAnswer() throws Exception {
        start(new RevealEngineServlet(engine, provider));
        HttpResponse<String> response = send("/reveal-api/a/b?page=2", "hello", "X-User", "al", "X-A", "1", "X-A", "2");
        assertEquals(201, response.statusCode());
        assertEquals("b", response.headers().firstValue("X-B").orElse(null));
        assertEquals("done", response.body());
        send("/reveal-api/c", null, "X-User", "bo");
        server.stop();
        // This servlet has no provider, so the third recorded line ends in a null user, while the
        // X-A header still gets through.
        start(new RevealEngineServlet(engine));
        send("/reveal-api/d", null, "X-A", "3");
        assertEquals(List.of("POST /a/b?page=2 [1, 2] 5 hello User[id=al]", "GET /c?null [] -1 null User[id=bo]",
            "GET /d?null [3] -1 null null"), engine.seen);
    }

    @Test
    void throwingProviderAnswers500() throws Exception {
        start(new RevealEngineServlet(engine, provider));
        assertError(send("/reveal-api/a", null, "X-A", "1"));
        // The provider fails before the engine is called, so nothing is recorded.
        assertTrue(engine.seen.isEmpty());
    }

    @Test
    void failedEngineResultAnswers500() throws Exception {
        engine.fail = true;
        start(new RevealEngineServlet(engine, provider));
        // Here the engine does record the request, but the failed future it returns must still
        // become a 500.
        assertError(send("/reveal-api/a", null, "X-User", "al"));
    }

    @Test
    void shutsDownOnlyTheEngineItMade() throws Exception {
        // Built from a supplier, the servlet owns the engine it gets. getRevealServer returns that
        // same instance, and stopping the server calls its shutdown.
        RevealEngineServlet servlet = new RevealEngineServlet(() -> engine);
        start(servlet);
        assertSame(engine, servlet.getRevealServer());
        server.stop();
        assertTrue(engine.stopped);

        Engine ready = new Engine();
        // An engine passed in ready-made stays the caller's, so stopping the server leaves
        // ready.stopped false.
        start(new RevealEngineServlet(ready));
        server.stop();
        assertFalse(ready.stopped);
    }
}
