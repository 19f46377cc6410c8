// Stand-in for the host engine's org.solmerio.engine.service.index.ServiceLogIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.index;

/** Stand-in for the engine's ServiceLogIndex. */
public class ServiceLogIndex {
}
