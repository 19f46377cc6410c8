/*
 * Holds one named difference between the local and remote instance as two display strings plus
 * example values. The constructor taking a DiffDescription rewrites each side through
 * highlightChangeRegions, which wraps every changed span in square brackets and escapes brackets
 * already in the text so the markers stay distinguishable. The other constructors store the values
 * as given. Jackson serializes the four fields under the shared property-name constants and
 * rebuilds instances through the four-argument creator.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** A single named entry of an instance comparison diff with its local and remote value. */
@ExportToTypeScript
public class InstanceComparisonDiffEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";
	private static final String LOCAL_VALUE_PROPERTY = "localValue";
	private static final String REMOTE_VALUE_PROPERTY = "remoteValue";
	private static final String EXAMPLES_PROPERTY = "examples";

	@JsonProperty(NAME_PROPERTY)
	private final String name;

	@JsonProperty(LOCAL_VALUE_PROPERTY)
	private final String localValue;

	@JsonProperty(REMOTE_VALUE_PROPERTY)
	private final String remoteValue;

	@JsonProperty(EXAMPLES_PROPERTY)
	private final InstanceComparisonDiffEntryExamples examples;

	/**
	 * Shares the EMPTY examples instance, so entries built here carry no examples.
	 */
	public InstanceComparisonDiffEntry(String name, String localValue, String remoteValue) {
		this.name = name;
		this.localValue = localValue;
		this.remoteValue = remoteValue;
		this.examples = InstanceComparisonDiffEntryExamples.EMPTY;
	}

	@JsonCreator
	public InstanceComparisonDiffEntry(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(LOCAL_VALUE_PROPERTY) String localValue,
			@JsonProperty(REMOTE_VALUE_PROPERTY) String remoteValue,
			@JsonProperty(EXAMPLES_PROPERTY) InstanceComparisonDiffEntryExamples examples) {
		this.name = name;
		this.localValue = localValue;
		this.remoteValue = remoteValue;
		this.examples = examples;
	}

	public InstanceComparisonDiffEntry(String name, String localValue, String remoteValue, DiffDescription offsets,
			InstanceComparisonDiffEntryExamples examples) {
		this.name = name;
		// Left change regions mark up the local text and right change regions the remote text.
		this.localValue = highlightChangeRegions(localValue, offsets.getLeftChangeRegions());
		this.remoteValue = highlightChangeRegions(remoteValue, offsets.getRightChangeRegions());
		this.examples = examples;
	}

	/** Surround change regions with brackets to tell the user, what the difference is. */
	private static String highlightChangeRegions(String text, List<Integer> changeRegions) {
		// With no regions, the whole text is only escaped and gets no markers.
		if (changeRegions.isEmpty()) {
			return escapeBrackets(text);
		}

		// Regions are a flat list of start/end offset pairs, so an odd count throws
		// IllegalArgumentException. Offsets outside the text make substring throw.
		Preconditions.checkArgument(changeRegions.size() % 2 == 0, "Invalid change regions given (must be even): %s",
				changeRegions);

		StringBuilder newValue = new StringBuilder();
		newValue.append(escapeBrackets(text.substring(0, changeRegions.get(0))));

		// Worked example: text "abcdef" with regions [1, 3] appends "a", then "[bc]", then the
		// tail "def", yielding "a[bc]def".
		for (int i = 0; i < changeRegions.size() - 1; i += 2) {
			int regionStart = changeRegions.get(i);
			int regionEnd = changeRegions.get(i + 1);

			// From the second pair on, the unchanged text between the previous end and this start
			// is copied escaped. For example, "a b" with regions [0, 1, 2, 3] builds "[a] [b]",
			// which the final replace turns into "[a b]".
			if (i > 0) {
				int previousRegionEnd = changeRegions.get(i - 1);
				newValue.append(escapeBrackets(text.substring(previousRegionEnd, regionStart)));
			}

			newValue.append("[");
			newValue.append(escapeBrackets(text.substring(regionStart, regionEnd)));
			newValue.append("]");
		}

		// Everything after the last end offset is appended escaped.
		newValue.append(escapeBrackets(text.substring(Iterables.getLast(changeRegions))));

		// merges differences that are separated only by whitespace
		return newValue.toString().replaceAll("\\](\\s+)\\[", "$1");
	}

	/** Escapes brackets so they are not confused with the change markers. */
	private static String escapeBrackets(String text) {
		// Each "[" becomes a backslash followed by "[", and each "]" likewise, through the
		// replacement map passed to escapeChars.
		return StringUtils.escapeChars(text, CollectionUtils.asMap(Pair.createPair("[", "\\["),
				Pair.createPair("]", "\\]")));
	}

	public String getName() {
		return name;
	}

	public String getLocalValue() {
		return localValue;
	}

	public String getRemoteValue() {
		return remoteValue;
	}

	@Override
	public String toString() {
		return "InstanceComparisonDiffEntry{" + "name='" + name + '\'' + ", localValue='" + localValue + '\''
				+ ", remoteValue='" + remoteValue + '\'' + '}';
	}

}
