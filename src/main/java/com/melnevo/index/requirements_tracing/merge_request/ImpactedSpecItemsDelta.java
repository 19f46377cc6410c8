/*
 * Carries the result of a merge request impact calculation: reference diffs plus
 * per-architecture-component deltas, serialized by Jackson under fixed property names and marked
 * for TypeScript export. size() counts each reference diff and each matched type info of every
 * component delta.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class ImpactedSpecItemsDelta implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty("specItemReferenceDiffs")
	private List<SpecItemReferenceDiff> specItemReferenceDiffs;

	@JsonProperty("architectureComponentImpactedItems")
	private List<ArchitectureComponentSpecItemDelta> architectureComponentImpactedItems;

	/** Needed for deserialization. */
	@JsonCreator
	public ImpactedSpecItemsDelta() {
		// Empty lists keep size() working when a property is missing from the JSON being read.
		this.specItemReferenceDiffs = Collections.emptyList();
		this.architectureComponentImpactedItems = Collections.emptyList();
	}

	public ImpactedSpecItemsDelta(List<SpecItemReferenceDiff> specItemReferenceDiffs,
								  List<ArchitectureComponentSpecItemDelta> architectureComponentImpactedItems) {
		this.specItemReferenceDiffs = specItemReferenceDiffs;
		this.architectureComponentImpactedItems = architectureComponentImpactedItems;
	}

	public List<SpecItemReferenceDiff> getSpecItemReferenceDiffs() {
		return specItemReferenceDiffs;
	}

	/**
	 * Example: 3 reference diffs and component deltas with 2 and 1 matched type infos give 3 + 2 +
	 * 1 = 6.
	 */
	public int size() {
		int deltaSize = this.specItemReferenceDiffs.size();
		deltaSize += this.architectureComponentImpactedItems.stream().mapToInt(
				architectureComponentImpactedItem -> architectureComponentImpactedItem.getMatchedSpecItemTypeInfos().size()).sum();
		return deltaSize;
	}

}
