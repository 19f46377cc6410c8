// Stand-in for the host engine's org.solmerio.engine.index.analysis.naming.ENamingConventionTokenClass (not part of this program): only the members this program calls.
package org.solmerio.engine.index.analysis.naming;

/** Stand-in for the engine's ENamingConventionTokenClass. */
public enum ENamingConventionTokenClass {

	/** Attributes. */
	ATTRIBUTES,

	/** Constants. */
	CONSTANTS,

	/** Functional components. */
	FUNCTIONAL_COMPONENTS,

	/** Global variables. */
	GLOBAL_VARIABLES,

	/** Local variables. */
	LOCAL_VARIABLES,

	/** Methods. */
	METHODS,

	/** Method parameters. */
	METHOD_PARAMETERS,

	/** Modules. */
	MODULES,

	/** Types. */
	TYPES;
}
