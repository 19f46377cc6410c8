// Stand-in for the host engine's org.solmerio.engine.abap.jco.JcoDestinationDataProviderBase (not part of this program): only the members this program calls.
package org.solmerio.engine.abap.jco;

/** Stand-in for the engine's JcoDestinationDataProviderBase. */
public abstract class JcoDestinationDataProviderBase {
}
