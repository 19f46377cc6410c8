/*
 * Bundles a tracked finding with the formatted source text of its element and its location, in one
 * serializable object. The static from method is the only public way to build one: it wraps the
 * element info in a FindingContent and derives a FindingLocation from the finding's location. It
 * then copies the id, analysis timestamp, birth and death commits, message and assessment from the
 * TrackedFinding. Jackson rebuilds instances from JSON through the private @JsonCreator
 * constructors of the class and its two nested types. Line numbers are exposed only through
 * getRawStartLine and getRawEndLine.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents a {@link TrackedFinding} together with its content and location information. */
@ExportToTypeScript
public class SelfContainedFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ID_PROPERTY = "id";
	private static final String ANALYSIS_TIMESTAMP_PROPERTY = "analysisTimestamp";
	private static final String BIRTH_COMMIT_PROPERTY = "birthCommit";
	private static final String DEATH_PROPERTY = "death";
	/**
	 * This is the only property-name constant with public visibility, so code outside the class
	 * can refer to the content field by its JSON name.
	 */
	public static final String CONTENT_PROPERTY = "content";
	private static final String LOCATION_PROPERTY = "location";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String ASSESSMENT_PROPERTY = "assessment";

	@JsonProperty(value = ID_PROPERTY)
	private final String id;

	@JsonProperty(value = ANALYSIS_TIMESTAMP_PROPERTY)
	private final long analysisTimestamp;

	@JsonProperty(value = BIRTH_COMMIT_PROPERTY)
	private final CommitDescriptor birthCommit;

	/**
	 * This may be null. from copies it unchanged from TrackedFinding.getDeathCommit.
	 */
	@JsonProperty(value = DEATH_PROPERTY)
	private final @Nullable CommitDescriptor death;

	@JsonProperty(value = CONTENT_PROPERTY)
	private final FindingContent content;

	@JsonProperty(value = LOCATION_PROPERTY)
	private final FindingLocation location;

	@JsonProperty(value = MESSAGE_PROPERTY)
	private final String message;

	/**
	 * This may be null. from copies it unchanged from TrackedFinding.getAssessment.
	 */
	@JsonProperty(value = ASSESSMENT_PROPERTY)
	private final @Nullable ETrafficLightColor assessment;

	@JsonCreator
	private SelfContainedFinding(@JsonProperty(value = ID_PROPERTY) String id,
			@JsonProperty(value = ANALYSIS_TIMESTAMP_PROPERTY) long analysisTimestamp,
			@JsonProperty(value = BIRTH_COMMIT_PROPERTY) CommitDescriptor birthCommit,
			@JsonProperty(value = DEATH_PROPERTY) CommitDescriptor death,
			@JsonProperty(value = CONTENT_PROPERTY) FindingContent content,
			@JsonProperty(value = LOCATION_PROPERTY) FindingLocation location,
			@JsonProperty(value = MESSAGE_PROPERTY) String message,
			@JsonProperty(value = ASSESSMENT_PROPERTY) ETrafficLightColor assessment) {
		this.id = id;
		this.analysisTimestamp = analysisTimestamp;
		this.birthCommit = birthCommit;
		this.death = death;
		this.content = content;
		this.location = location;
		this.message = message;
		this.assessment = assessment;
	}

	/**
	 * Returns null when the finding's location was not a TextRegionLocation, because
	 * forElementLocation then leaves both line fields null. getRawEndLine behaves the same way.
	 */
	public Integer getRawStartLine() {
		return location.rawStartLine;
	}

	public Integer getRawEndLine() {
		return location.rawEndLine;
	}

	/** Creates a self-contained finding from the given {@link TrackedFinding} and the element information. */
	public static SelfContainedFinding from(TrackedFinding finding, FormattedTokenElementInfo elementInfo) {
		FindingContent content = new FindingContent(elementInfo);
		FindingLocation location = FindingLocation.forElementLocation(finding.getLocation());
		return new SelfContainedFinding(finding.getId(), finding.getAnalysisTimestamp(), finding.getBirthCommit(),
				finding.getDeathCommit(), content, location, finding.getMessage(), finding.getAssessment());
	}

	@ExportToTypeScript
	public static class FindingContent implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String LANGUAGE_PROPERTY = "language";
		private static final String TEXT_PROPERTY = "text";
		private static final String TOKENS_PROPERTY = "tokens";
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String STYLES_PROPERTY = "styles";

		@JsonProperty(value = LANGUAGE_PROPERTY)
		private final String language;

		@JsonProperty(value = TEXT_PROPERTY)
		private final String text;

		@JsonProperty(value = TOKENS_PROPERTY)
		private final List<Integer> tokens;

		@JsonProperty(value = UNIFORM_PATH_PROPERTY)
		private final String uniformPath;

		@JsonProperty(value = STYLES_PROPERTY)
		private final List<FormattedTokenElementInfo.TokenStyle> styles;

		@JsonCreator
		private FindingContent(@JsonProperty(value = LANGUAGE_PROPERTY) String language,
				@JsonProperty(value = TEXT_PROPERTY) String text,
				@JsonProperty(value = TOKENS_PROPERTY) List<Integer> tokens,
				@JsonProperty(value = UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(value = STYLES_PROPERTY) List<FormattedTokenElementInfo.TokenStyle> styles) {
			this.language = language;
			this.text = text;
			this.tokens = tokens;
			this.uniformPath = uniformPath;
			this.styles = styles;
		}

		/**
		 * The language is stored as its name() string so the JSON holds a plain constant name. The
		 * token style indices go into the tokens field alongside the styles list.
		 */
		public FindingContent(FormattedTokenElementInfo elementInfo) {
			this(elementInfo.getLanguage().name(), elementInfo.getText(), elementInfo.getTokenStyleIndices(),
					elementInfo.getUniformPath(), elementInfo.getStyles());
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * This class is private, so the location is reachable from outside only through the raw line
	 * getters and JSON serialization.
	 */
	@ExportToTypeScript
	private static class FindingLocation implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String RAW_START_LINE_PROPERTY = "rawStartLine";
		private static final String RAW_END_LINE_PROPERTY = "rawEndLine";

		@JsonProperty(value = UNIFORM_PATH_PROPERTY)
		private final String uniformPath;

		@JsonProperty(value = RAW_START_LINE_PROPERTY)
		private final @Nullable Integer rawStartLine;

		@JsonProperty(value = RAW_END_LINE_PROPERTY)
		private final @Nullable Integer rawEndLine;

		@JsonCreator
		private FindingLocation(@JsonProperty(value = UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(value = RAW_START_LINE_PROPERTY) @Nullable Integer rawStartLine,
				@JsonProperty(value = RAW_END_LINE_PROPERTY) @Nullable Integer rawEndLine) {
			this.uniformPath = uniformPath;
			this.rawStartLine = rawStartLine;
			this.rawEndLine = rawEndLine;
		}

		private static FindingLocation forElementLocation(ElementLocation location) {
			Integer rawStartLine = null;
			Integer rawEndLine = null;
			if (location instanceof TextRegionLocation) {
				rawStartLine = ((TextRegionLocation) location).getRawStartLine();
				rawEndLine = ((TextRegionLocation) location).getRawEndLine();
			}
			return new FindingLocation(location.getUniformPath(), rawStartLine, rawEndLine);
		}
	}
}
