// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** Stand-in for the engine's IConfigOptionDescriptorBehaviour. */
public interface IConfigOptionDescriptorBehaviour {
}
