// Stand-in for the host engine's org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** The finding counts of a finding type (all and red ones). */
public class FindingsSummaryTypeIdInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the type. */
	@JsonProperty("name")
	private final String name;

	/** The id of the type. */
	@JsonProperty("typeId")
	private final String typeId;

	/** The number of findings. */
	@JsonProperty("count")
	private final int count;

	/** The number of red findings. */
	@JsonProperty("countRed")
	private final int countRed;

	/** Creates the info. */
	public FindingsSummaryTypeIdInfo(String name, String typeId, int count, int countRed) {
		this.name = name;
		this.typeId = typeId;
		this.count = count;
		this.countRed = countRed;
	}
}
