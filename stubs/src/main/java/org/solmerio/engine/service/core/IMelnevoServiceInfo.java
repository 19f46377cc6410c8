// Stand-in for the host engine's org.solmerio.engine.service.core.IMelnevoServiceInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.core;

/** Stand-in for the engine's IMelnevoServiceInfo. */
public interface IMelnevoServiceInfo {
}
