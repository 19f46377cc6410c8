// Stand-in for the host engine's org.solmerio.engine.index.shared.FindingsSummaryInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The summary of findings: counts by category, group and type, and the guidelines (with rules) they belong to. */
public class FindingsSummaryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The counts by category. */
	@JsonProperty("categoryInfos")
	private final List<FindingsSummaryCategoryInfo> categoryInfos;

	/** The guidelines with their rules. */
	@JsonProperty("guidelineInfos")
	private final List<FindingsSummaryGuidelineInfo> guidelineInfos;

	/** Creates the summary. */
	public FindingsSummaryInfo(List<FindingsSummaryCategoryInfo> categoryInfos,
			List<FindingsSummaryGuidelineInfo> guidelineInfos) {
		this.categoryInfos = new ArrayList<>(categoryInfos);
		this.guidelineInfos = new ArrayList<>(guidelineInfos);
	}
}
