// Stand-in for the host engine's org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies.abap;

/** Stand-in for the engine's AbapThirdPartyPathsSynchronizer. */
public class AbapThirdPartyPathsSynchronizer {
}
