// Stand-in for the host engine's org.solmerio.engine.index.issue_reference.EIssueReferenceType (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue_reference;

/** Stand-in for the engine's EIssueReferenceType. */
public enum EIssueReferenceType {

	/** Issue. */
	ISSUE,

	/** Requirement. */
	REQUIREMENT,

	/** Spec item. */
	SPEC_ITEM;
}
