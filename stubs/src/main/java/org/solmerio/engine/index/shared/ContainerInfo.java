// Stand-in for the host engine's org.solmerio.engine.index.shared.ContainerInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** Stand-in for the engine's ContainerInfo. */
public class ContainerInfo {
}
