// Stand-in for the host engine's org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

/** A project index that exists once per connector (or other owner) under a name given when it is opened. */
public interface IProjectIndexWithDynamicName extends IProjectIndex {

	/** Sets the name of this instance of the index. */
	void setName(String instanceName);

	/** Returns the name of this instance of the index. */
	String getName();
}
