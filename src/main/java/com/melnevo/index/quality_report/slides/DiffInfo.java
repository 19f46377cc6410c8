package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The diff of the file of a finding in the commit that introduced or removed the finding: the content before and after
 * the commit and the changed line regions of each side.
 */
@ExportToTypeScript
public class DiffInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These keys are shared by the field annotations and the creator parameters, so JSON writing
	 * and reading stay in step. Renaming one changes the JSON key on both sides.
	 */
	private static final String PROPERTY_LEFT_CONTENT = "leftContent";
	private static final String PROPERTY_RIGHT_CONTENT = "rightContent";
	private static final String PROPERTY_LEFT_CHANGED_LINES = "leftChangedLines";
	private static final String PROPERTY_RIGHT_CHANGED_LINES = "rightChangedLines";

	/** The content before the commit; {@code null} if the commit added the file. */
	@JsonProperty(PROPERTY_LEFT_CONTENT)
	private final SelfContainedFinding.@Nullable FindingContent leftContent;

	/** The content after the commit; {@code null} if the commit deleted the file. */
	@JsonProperty(PROPERTY_RIGHT_CONTENT)
	private final SelfContainedFinding.@Nullable FindingContent rightContent;

	/** The changed line regions of the content before the commit, two lines per region (first inclusive, last exclusive). */
	@JsonProperty(PROPERTY_LEFT_CHANGED_LINES)
	private final List<Integer> leftChangedLines;

	/** The changed line regions of the content after the commit, two lines per region (first inclusive, last exclusive). */
	@JsonProperty(PROPERTY_RIGHT_CHANGED_LINES)
	private final List<Integer> rightChangedLines;

	@JsonCreator
	public DiffInfo(@JsonProperty(PROPERTY_LEFT_CONTENT) SelfContainedFinding.@Nullable FindingContent leftContent,
			@JsonProperty(PROPERTY_RIGHT_CONTENT) SelfContainedFinding.@Nullable FindingContent rightContent,
			@JsonProperty(PROPERTY_LEFT_CHANGED_LINES) List<Integer> leftChangedLines,
			@JsonProperty(PROPERTY_RIGHT_CHANGED_LINES) List<Integer> rightChangedLines) {
		this.leftContent = leftContent;
		this.rightContent = rightContent;
		this.leftChangedLines = leftChangedLines;
		this.rightChangedLines = rightChangedLines;
	}
}
