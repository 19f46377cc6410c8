/*
 * Serializable, JSON-mapped settings of a quality report: a threshold profile name, a baseline
 * point in time, an end point in time and a default project branch path. The nested
 * ReportPointInTime holds a reference type from EReportBaselineType, a timestamp and an optional
 * revision or baseline name. All fields are final and set only by the Jackson creator
 * constructors. Both classes compare by value over all their fields and hash the same fields.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class ReportProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The name constants are shared by the field and constructor annotations, so the serialized
	 * keys and the creator parameters always match.
	 */
	private static final  String PROPERTY_THRESHOLD_PROFILE = "thresholdProfileName";
	private static final String PROPERTY_TYPED_BASELINE = "baselineWithType";
	private static final String PROPERTY_TYPED_END = "endWithType";
	private static final String PROPERTY_DEFAULT_SETTING = "defaultProjectSetting";

	@JsonProperty(PROPERTY_THRESHOLD_PROFILE)
	private final String thresholdProfileName;

	/**
	 * Neither the baseline nor the end point is checked here, for null or for order. A baseline
	 * later than the end is stored as given.
	 */
	@JsonProperty(PROPERTY_TYPED_BASELINE)
	private final  ReportPointInTime baselineWithType;

	@JsonProperty(PROPERTY_TYPED_END)
	private final  ReportPointInTime endWithType;

	/**
	 * Project and branch used by default for the report.
	 */
	@JsonProperty(PROPERTY_DEFAULT_SETTING)
	private final  ProjectBranchPath defaultProjectSetting;

	@JsonCreator
	public ReportProfile(
			@JsonProperty(PROPERTY_THRESHOLD_PROFILE) String thresholdProfileName,
			@JsonProperty(PROPERTY_TYPED_BASELINE) ReportPointInTime baselineWithType,
			@JsonProperty(PROPERTY_TYPED_END) ReportPointInTime endWithType,
			@JsonProperty(PROPERTY_DEFAULT_SETTING) ProjectBranchPath defaultProjectSetting) {
		this.thresholdProfileName = thresholdProfileName;
		this.baselineWithType = baselineWithType;
		this.endWithType = endWithType;
		this.defaultProjectSetting = defaultProjectSetting;
	}

	@ExportToTypeScript
	public enum EReportBaselineType {
		/**
		 * Three ways of referring to a revision. The constant names are the serialized values.
		 */
		REVISION, BASELINE, TIMESTAMP
	}

	@ExportToTypeScript
	public static class ReportPointInTime implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_TYPE = "type";
		private static final String PROPERTY_TIMESTAMP = "timestamp";
		private static final String PROPERTY_NAME = "name";

		/**
		 * The type of reference to a repository revision.
		 */
		@JsonProperty(PROPERTY_TYPE)
		private final EReportBaselineType type;

		/**
		 * Timestamp of this point in time.
		 */
		@JsonProperty(PROPERTY_TIMESTAMP)
		private final long timestamp;

		/**
		 * Optional: If created from revision or baseline, this field contains the revision/baseline name.
		 */
		@JsonProperty(PROPERTY_NAME)
		private final @Nullable String name;

		/**
		 * Stores the type, timestamp and name as passed, with no validation. The name parameter
		 * lacks the nullable mark that the field has.
		 */
		@JsonCreator
		public ReportPointInTime(
				@JsonProperty(PROPERTY_TYPE) EReportBaselineType type,
				@JsonProperty(PROPERTY_TIMESTAMP) long timestamp,
				@JsonProperty(PROPERTY_NAME) String name
		) {
			this.type = type;
			this.timestamp = timestamp;
			this.name = name;
		}

		public EReportBaselineType getType() {
			return type;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Nullable
		public String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			// Uses the same three fields as equals, so equal points in time hash alike.
			return Objects.hash(type, timestamp, name);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof ReportPointInTime)) {
				return false;
			}
			ReportPointInTime other = (ReportPointInTime) obj;
			// The long timestamps are boxed for Objects.equals, which compares them by value.
			return Objects.equals(type, other.type) &&
					Objects.equals(timestamp, other.timestamp) &&
					Objects.equals(name, other.name);
		}

	}

	public String getThresholdProfileName() {
		return thresholdProfileName;
	}

	public ReportPointInTime getBaselineWithType() {
		return baselineWithType;
	}

	public ReportPointInTime getEndWithType() {
		return endWithType;
	}

	public ProjectBranchPath getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares.
		return Objects.hash(thresholdProfileName, baselineWithType, endWithType, defaultProjectSetting);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Uses instanceof, so a subclass instance with equal fields also compares equal.
		if (!(obj instanceof ReportProfile)) {
			return false;
		}
		ReportProfile other = (ReportProfile) obj;
		return Objects.equals(thresholdProfileName, other.thresholdProfileName) &&
				Objects.equals(baselineWithType, other.baselineWithType) &&
				Objects.equals(endWithType, other.endWithType) &&
				Objects.equals(defaultProjectSetting, other.defaultProjectSetting);
	}

}
