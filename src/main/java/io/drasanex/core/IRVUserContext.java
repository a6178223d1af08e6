/*
 * Marker type for the per-request user handed to the engine's process call.
 */
package io.drasanex.core;

public interface IRVUserContext {
}
