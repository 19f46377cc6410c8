// Stand-in for the host engine's org.solmerio.engine.index.configuration.model.EConnectorType (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.model;

/** Stand-in for the engine's EConnectorType. */
public enum EConnectorType {

	/** Issue tracker. */
	ISSUE_TRACKER,

	/** Requirements management tool. */
	REQUIREMENTS_MANAGEMENT_TOOL,

	/** Source code repository. */
	SOURCE_CODE_REPOSITORY;
}
