/*
 * Read-only view of an incoming request for the engine: the path relative to the servlet mapping,
 * the query, the method, the headers and the body stream.
 */
package io.drasanex.core.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public interface IHttpRequest {
    String getMappingRelativePath();

    String getQueryString();

    String getMethod();

    Enumeration<String> getHeaderNames();

    Enumeration<String> getHeaders(String headerName);

    long getContentLength();

    InputStream getInputStream() throws IOException;
}
