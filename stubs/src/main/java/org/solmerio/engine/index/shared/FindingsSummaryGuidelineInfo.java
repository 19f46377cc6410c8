// Stand-in for the host engine's org.solmerio.engine.index.shared.FindingsSummaryGuidelineInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A guideline findings belong to, with its rules. */
public class FindingsSummaryGuidelineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the guideline. */
	@JsonProperty("name")
	private final String name;

	/** The rules of the guideline. */
	@JsonProperty("ruleInfos")
	private final List<FindingsSummaryGuidelineRuleInfo> ruleInfos;

	/** Creates the info. */
	public FindingsSummaryGuidelineInfo(String name, List<FindingsSummaryGuidelineRuleInfo> ruleInfos) {
		this.name = name;
		this.ruleInfos = new ArrayList<>(ruleInfos);
	}
}
