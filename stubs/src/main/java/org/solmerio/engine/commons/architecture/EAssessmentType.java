// Stand-in for the host engine's org.solmerio.engine.commons.architecture.EAssessmentType (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.architecture;

/** Stand-in for the engine's EAssessmentType. */
public enum EAssessmentType {

	/** No dependency violates the policy. */
	VALID,

	/** Dependencies violate the policy. */
	INVALID;
}
