// Stand-in for the host engine's org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The finding counts of a category, by group. */
public class FindingsSummaryCategoryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the category. */
	@JsonProperty("name")
	private final String name;

	/** The counts by group. */
	@JsonProperty("groupInfos")
	private final List<FindingsSummaryGroupInfo> groupInfos = new ArrayList<>();

	/** Creates the info of the category without groups. */
	public FindingsSummaryCategoryInfo(String name) {
		this.name = name;
	}

	/** Adds the counts of a group. */
	public void addGroupInfo(FindingsSummaryGroupInfo groupInfo) {
		groupInfos.add(groupInfo);
	}
}
