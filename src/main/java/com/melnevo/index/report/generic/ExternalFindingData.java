package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.Map;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * One finding of the generic external findings format: its type, message and assessment, and its location in the
 * file (by offsets, by lines, by a qualified name or the file as a whole).
 */
public class ExternalFindingData {

	/** The id of the finding's type. */
	@JsonProperty("findingTypeId")
	private String findingTypeId;

	/** The message. */
	@JsonProperty("message")
	private String message;

	/** The assessment. */
	@JsonProperty("assessment")
	private ETrafficLightColor assessment;

	/** The first line (1-based), may be {@code null}. */
	@JsonProperty("startLine")
	private Integer startLine;

	/** The last line (inclusive), may be {@code null}. */
	@JsonProperty("endLine")
	private Integer endLine;

	/** The start offset (0-based), may be {@code null}. */
	@JsonProperty("startOffset")
	private Integer startOffset;

	/** The end offset (inclusive), may be {@code null}. */
	@JsonProperty("endOffset")
	private Integer endOffset;

	/** A qualified name locating the finding, may be {@code null}. */
	@JsonProperty("identifier")
	private String identifier;

	/** Further properties of the finding, may be {@code null}. */
	@JsonProperty("properties")
	private Map<String, Object> properties;

	/** Returns the id of the finding's type. */
	public String getFindingTypeId() {
		return findingTypeId;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the assessment. */
	public ETrafficLightColor getAssessment() {
		// Null when the report omits the assessment; no default is applied here.
		return assessment;
	}

	/** Returns the first line, or {@code null}. */
	public Integer getStartLine() {
		// Lines and offsets are Integer rather than int, so an absent value stays null and can be
		// told apart from 0.
		return startLine;
	}

	/** Returns the last line, or {@code null}. */
	public Integer getEndLine() {
		return endLine;
	}

	/** Returns the start offset, or {@code null}. */
	public Integer getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset, or {@code null}. */
	public Integer getEndOffset() {
		return endOffset;
	}

	/** Returns the qualified name locating the finding, or {@code null}. */
	public String getIdentifier() {
		return identifier;
	}

	/** Returns the further properties (empty if there are none). */
	public Map<String, Object> getProperties() {
		// A missing map becomes an immutable empty map: callers can iterate without a null check
		// but must not add to it.
		if (properties == null) {
			return Collections.emptyMap();
		}
		return properties;
	}

	@Override
	public String toString() {
		// Properties are left out; this text appears in the error for an incomplete finding.
		return MoreObjects.toStringHelper(this).add("findingTypeId", findingTypeId).add("message", message)
				.add("assessment", assessment).add("startLine", startLine).add("endLine", endLine)
				.add("startOffset", startOffset).add("endOffset", endOffset).add("identifier", identifier)
				.toString();
	}
}
