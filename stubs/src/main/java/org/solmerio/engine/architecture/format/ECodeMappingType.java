// Stand-in for the host engine's org.solmerio.engine.architecture.format.ECodeMappingType (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.format;

/** The types of the code mappings of architecture components. */
public enum ECodeMappingType {

	/** Types matching the regular expression belong to the component. */
	INCLUDE,

	/** Types matching the regular expression do not belong to the component. */
	EXCLUDE
}
