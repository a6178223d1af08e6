/*
 * Bridges servlet requests to an IRevealServer: an optional user context is resolved first, the
 * request is switched to async mode, and the request and response are wrapped in the engine's
 * IHttpRequest and IHttpResponse adapters. The async context is completed when the server's future
 * finishes. The server is either given directly or built by a supplier in init(), and destroy()
 * shuts it down only in the supplier case. Failures, before or during processing, go to
 * handleException, which logs them under a random correlation id and attempts a plain-text 500
 * response.
 */
package io.drasanex.servlet;

import io.drasanex.core.IRVUserContext;
import io.drasanex.core.IRevealServer;
import io.drasanex.core.impl.IHttpRequest;
import io.drasanex.core.impl.IHttpResponse;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpHeaderValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevealEngineServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(RevealEngineServlet.class);

    private final IRVServletUserContextProvider userContextProvider;
    private final Supplier<IRevealServer> revealServerSupplier;
    /**
     * Not final because the supplier constructors leave it null, and init() then assigns it from
     * the supplier.
     */
    private IRevealServer revealServer;

    public RevealEngineServlet(IRevealServer revealServer) {
        this(revealServer, null);
    }

    public RevealEngineServlet(IRevealServer revealServer, IRVServletUserContextProvider userContextProvider) {
        this.userContextProvider = userContextProvider;
        this.revealServer = revealServer;
        this.revealServerSupplier = null;
    }

    public RevealEngineServlet(Supplier<IRevealServer> revealServerSupplier) {
        this(revealServerSupplier, null);
    }

    public RevealEngineServlet(Supplier<IRevealServer> revealServerSupplier, IRVServletUserContextProvider userContextProvider) {
        this.userContextProvider = userContextProvider;
        this.revealServerSupplier = revealServerSupplier;
        this.revealServer = null;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        IRVUserContext userContext = null;

        // Without a provider, the server receives a null user context. If the provider throws, the
        // error response is written synchronously and the request is never made async or passed to
        // the server.
        if (userContextProvider != null) {
            try{
                userContext = userContextProvider.getUserContext(request);
            }
            catch (Exception e){
                handleException(e, response);
                return;
            }
        }

        AsyncContext asyncContext = request.startAsync();
        // A timeout of 0 turns off the container's async timeout, so the request stays open until
        // complete() is called from the completion callback.
        asyncContext.setTimeout(0);

        revealServer.process(new ServletRequestAdapter(request), new ServletResponseAdapter(response), userContext)
            .whenComplete((r, t) -> {
                if (t != null) {
                    handleException(t, response);
                }
                // Runs on both success and failure, after any error response has been written, so
                // every processed request is finished.
                asyncContext.complete();
            });
    }

    public IRevealServer getRevealServer(){
        return revealServer;
    }

    @Override
    public void init() throws ServletException {
        super.init();
        if (revealServerSupplier != null) {
            revealServer = revealServerSupplier.get();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only a server built from the supplier is shut down here; one passed to a constructor is
        // left alone. Shutdown errors are logged, not rethrown.
        if (revealServerSupplier != null) {
            try {
                revealServer.shutdown();
            } catch (Exception e) {
                log.error("Error stopping revealServer.", e);
            }
        }
    }

    /**
     * If the response is not yet committed, buffered output is discarded and a Connection: close
     * header is set before the 500 status and body are written. If any of these steps throws, the
     * failure is logged at debug level and setting the status to -1 is tried as a last step.
     */
    private static void handleException(Throwable t, HttpServletResponse response) {
        String uuid = UUID.randomUUID().toString();

        log.error("Unhandled exception with correlation id {}", uuid, t);

        try {
            if (!response.isCommitted()) {
                response.resetBuffer();
                response.setHeader(HttpHeader.CONNECTION.asString(), HttpHeaderValue.CLOSE.asString());
            }

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write("Something went wrong. Correlation id " + uuid);
        } catch (Exception ex) {
            log.debug("Exception catch while attempting to write error response. Ignored", ex);

            try {
                response.setStatus(-1);
            } catch (Exception statusException) {
                log.debug("Could not even set status to -1", statusException);
            }
        }
    }

    private static class ServletRequestAdapter implements IHttpRequest {
        private final HttpServletRequest request;

        private ServletRequestAdapter(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public String getMappingRelativePath() {
            // The prefix is removed by length alone. For example, URI "/app/reveal/api/x" with
            // context "/app" and servlet path "/reveal" gives a prefix of length 11, so the result
            // is "/api/x".
            String path = request.getRequestURI();
            String prefix = request.getContextPath() + request.getServletPath();

            return path.substring(prefix.length());
        }

        @Override
        public String getQueryString() {
            return request.getQueryString();
        }

        @Override
        public String getMethod() {
            return request.getMethod();
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            return request.getHeaderNames();
        }

        @Override
        public Enumeration<String> getHeaders(String headerName) {
            return request.getHeaders(headerName);
        }

        @Override
        public long getContentLength() {
            return request.getContentLengthLong();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // A body counts as present if there is a positive Content-Length, any Content-Type, or
            // a Transfer-Encoding header. Otherwise null is returned instead of an empty stream,
            // so callers must handle null.
            boolean hasContent = request.getContentLength() > 0 || request.getContentType() != null || request.getHeader(HttpHeader.TRANSFER_ENCODING.asString()) != null;

            return  hasContent ? request.getInputStream() : null;
        }
    }

    private static class ServletResponseAdapter implements IHttpResponse {
        private final HttpServletResponse response;

        private ServletResponseAdapter(HttpServletResponse response) {
            this.response = response;
        }

        @Override
        public void setStatus(int status) {
            response.setStatus(status);
        }

        @Override
        public void addHeader(String name, String value) {
            response.addHeader(name, value);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return response.getOutputStream();
        }
    }
}
