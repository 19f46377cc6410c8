// Stand-in for the host engine's org.solmerio.engine.core.logging.RateLimiting (not part of this program): only the members this program calls.
package org.solmerio.engine.core.logging;

/** Stand-in for the engine's RateLimiting. */
public class RateLimiting {
}
