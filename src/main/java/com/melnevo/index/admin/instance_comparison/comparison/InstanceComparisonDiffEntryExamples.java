/*
 * Collects example values that are missing on the local side and missing on the remote side of a
 * comparison, as two lists serialized under the missingLocal and missingRemote names. The add
 * methods silently drop null values and anything past MAX_EXAMPLE_COUNT, so each list filled
 * through them holds at most ten entries.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Pairs examples, selecting at most {@link #MAX_EXAMPLE_COUNT} examples per list but no null examples. */
@ExportToTypeScript
public class InstanceComparisonDiffEntryExamples implements Serializable {

	private static final long serialVersionUID = 1L;
	/** Maximum number of examples kept per list. */
	public static final int MAX_EXAMPLE_COUNT = 10;

	private static final String MISSING_LOCAL_PROPERTY = "missingLocal";

	private static final String MISSING_REMOTE_PROPERTY = "missingRemote";

	/** Reusable instance. */
	public static final InstanceComparisonDiffEntryExamples EMPTY =
			new InstanceComparisonDiffEntryExamples(Collections.emptyList(), Collections.emptyList());

	@JsonProperty(MISSING_LOCAL_PROPERTY)
	private final List<DetailedInstanceComparisonValue> missingLocal;

	@JsonProperty(MISSING_REMOTE_PROPERTY)
	private final List<DetailedInstanceComparisonValue> missingRemote;

	/**
	 * Starts with mutable lists; use this constructor to accumulate examples, because EMPTY holds
	 * immutable empty lists that reject additions.
	 */
	public InstanceComparisonDiffEntryExamples() {
		missingLocal = new ArrayList<>();
		missingRemote = new ArrayList<>();
	}

	/**
	 * The Jackson creator stores the given lists as they are, without applying the size cap.
	 */
	@JsonCreator
	InstanceComparisonDiffEntryExamples(
			@JsonProperty(MISSING_LOCAL_PROPERTY) List<DetailedInstanceComparisonValue> missingLocal,
			@JsonProperty(MISSING_REMOTE_PROPERTY) List<DetailedInstanceComparisonValue> missingRemote) {
		this.missingLocal = missingLocal;
		this.missingRemote = missingRemote;
	}

	public void addMissingLocal(@Nullable DetailedInstanceComparisonValue local) {
		// Once ten values are held, an eleventh non-null value is ignored.
		if (local != null && missingLocal.size() < MAX_EXAMPLE_COUNT) {
			missingLocal.add(local);
		}
	}

	public void addMissingRemote(@Nullable DetailedInstanceComparisonValue remote) {
		// Same rule as for missing local values: nulls are dropped and the list stops growing at
		// ten.
		if (remote != null && missingRemote.size() < MAX_EXAMPLE_COUNT) {
			missingRemote.add(remote);
		}
	}

}
