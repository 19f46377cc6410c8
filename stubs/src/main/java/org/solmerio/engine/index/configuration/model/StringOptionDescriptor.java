// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.StringOptionDescriptor (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** Stand-in for the engine's StringOptionDescriptor. */
public class StringOptionDescriptor {
}
