// Stand-in for the host engine's org.solmerio.engine.index.resource.EExtendedResourceType (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

/** Stand-in for the engine's EExtendedResourceType. */
public enum EExtendedResourceType {

	/** Simulink data dictionary. */
	SIMULINK_DATA_DICTIONARY,

	/** Simulink model. */
	SIMULINK_MODEL,

	/** Test code. */
	TEST_CODE;
}
