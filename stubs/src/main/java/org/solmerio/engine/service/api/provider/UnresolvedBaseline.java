// Stand-in for the host engine's org.solmerio.engine.service.api.provider.UnresolvedBaseline (not part of this program): only the members this program calls.
package org.solmerio.engine.service.api.provider;

/** Stand-in for the engine's UnresolvedBaseline. */
public class UnresolvedBaseline {
}
