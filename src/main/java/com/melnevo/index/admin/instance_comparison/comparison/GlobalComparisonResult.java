/*
 * Holds the comparison result for a part of two instances that belongs to no project. It adds no
 * field of its own, and the base's JSON type name "GlobalComparisonResult" selects this class when
 * JSON is read.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The result of comparing a part of two instances that belongs to no project. */
@ExportToTypeScript
public class GlobalComparisonResult extends InstanceComparisonResultBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public GlobalComparisonResult(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(LOCAL_ONLY_PROPERTY) List<InstanceComparisonDiffEntry> localOnly,
			@JsonProperty(REMOTE_ONLY_PROPERTY) List<InstanceComparisonDiffEntry> remoteOnly,
			@JsonProperty(DIFFS_PROPERTY) List<InstanceComparisonDiffEntry> diffs) {
		// The base copies each list into a new ArrayList, so later changes to the caller's lists
		// do not reach this result.
		super(name, localOnly, remoteOnly, diffs);
	}
}
