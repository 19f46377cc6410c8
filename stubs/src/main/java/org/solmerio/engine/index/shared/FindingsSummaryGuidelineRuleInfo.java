// Stand-in for the host engine's org.solmerio.engine.index.shared.FindingsSummaryGuidelineRuleInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A rule of a guideline findings belong to. */
public class FindingsSummaryGuidelineRuleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the rule. */
	@JsonProperty("name")
	private final String name;

	/** Creates the info. */
	public FindingsSummaryGuidelineRuleInfo(String name) {
		this.name = name;
	}
}
