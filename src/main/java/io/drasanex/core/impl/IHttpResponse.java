/*
 * Minimal response sink for the engine: status, added headers, then body bytes.
 */
package io.drasanex.core.impl;

import java.io.IOException;
import java.io.OutputStream;

public interface IHttpResponse {
    void setStatus(int status);

    void addHeader(String name, String value);

    OutputStream getOutputStream() throws IOException;
}
