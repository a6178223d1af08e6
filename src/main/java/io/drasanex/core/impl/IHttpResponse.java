package io.drasanex.core.impl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A response as the Reveal engine writes it.
 */
public interface IHttpResponse {
    void setStatus(int status);

    void addHeader(String name, String value);

    OutputStream getOutputStream() throws IOException;
}
