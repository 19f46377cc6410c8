package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.Requirement;

import org.solmerio.engine.index.issue.IssueDescriber;

/**
 * Describer for requirement records in the {@link RequirementsHistoryIndex}.
 */
public class RequirementDescriber extends IssueDescriber<Requirement> {
	/**
	 * Constructor.
	 */
	public RequirementDescriber() {
		// This makes a requirement's subtype readable under the key "subtype".
		this.defaultValueAccessors.put("subtype", requirement -> requirement.getSubtype());
	}

}
