package io.drasanex.servlet;

import io.drasanex.core.IRVUserContext;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Provides a user context for a request.
 */
public interface IRVServletUserContextProvider {
    /**
     * Provides an IRVUserContext based on the request.
     * @param request The request.
     * @return The IRVUserContext for the request.
     */
    IRVUserContext getUserContext(HttpServletRequest request);
}
