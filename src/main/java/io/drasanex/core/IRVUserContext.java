package io.drasanex.core;

/**
 * The user a request is processed for, as the application's provider sees it.
 */
public interface IRVUserContext {
}
