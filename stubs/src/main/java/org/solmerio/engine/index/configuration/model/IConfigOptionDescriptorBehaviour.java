// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** Where an option keeps its value. */
public interface IConfigOptionDescriptorBehaviour {

	/** Stores the (parsed) value. */
	void storeValue(Object value);

	/** Returns the stored value. */
	Object retrieveValue();

	/** Returns the name of the value's type. */
	String getTypeName();
}
