// Stand-in for the host engine's org.solmerio.engine.index.shared.FindingsSummaryGroupInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The finding counts of a group (all and red ones), by finding type. */
public class FindingsSummaryGroupInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the group. */
	@JsonProperty("name")
	private final String name;

	/** The number of findings. */
	@JsonProperty("count")
	private final int count;

	/** The number of red findings. */
	@JsonProperty("countRed")
	private final int countRed;

	/** The counts by finding type. */
	@JsonProperty("typeIdInfos")
	private final List<FindingsSummaryTypeIdInfo> typeIdInfos = new ArrayList<>();

	/** Creates the info of the group without types. */
	public FindingsSummaryGroupInfo(String name, int count, int countRed) {
		this.name = name;
		this.count = count;
		this.countRed = countRed;
	}

	/** Adds the counts of a finding type. */
	public void addTypeIdInfo(FindingsSummaryTypeIdInfo typeIdInfo) {
		typeIdInfos.add(typeIdInfo);
	}
}
