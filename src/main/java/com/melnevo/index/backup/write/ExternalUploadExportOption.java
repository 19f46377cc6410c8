package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * An export rule describes which subset of the external uploads should be included in the export.
 */
@ExportToTypeScript
public class ExternalUploadExportOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The granularity this {@link ExternalUploadExportOption} applies to. */
	@JsonProperty("granularity")
	private final EExternalDataExportGranularity granularity;

	/** The target this {@link ExternalUploadExportOption} applies to. */
	@JsonProperty("target")
	private final EExternalDataExportTarget target;

	/**
	 * Only commits before this timestamp will be exported.
	 */
	@JsonProperty("beforeTimestamp")
	private final long beforeTimestamp;

	/**
	 * Only branches whose names match the given regex will be exported.
	 */
	@JsonProperty("branchPattern")
	private final String branchPattern;

	/**
	 * Only partitions whose names match the given regex will be exported.
	 */
	@JsonProperty("partitionPattern")
	private final String partitionPattern;

	/** Compiled {@link #branchPattern}. */
	@JsonIgnore
	private transient Pattern compiledBranchPattern;

	/** Compiled {@link #partitionPattern}. */
	@JsonIgnore
	private transient Pattern compiledPartitionPattern;

	/** Creates a new {@link ExternalUploadExportOption}. */
	public ExternalUploadExportOption(EExternalDataExportGranularity granularity, EExternalDataExportTarget target,
			long beforeTimestamp, String branchPattern, String partitionPattern) {
		this.granularity = granularity;
		this.target = target;
		this.beforeTimestamp = beforeTimestamp;
		this.branchPattern = branchPattern;
		this.partitionPattern = partitionPattern;
	}

	/** Returns whether this rule is applicable for the given {@link EExternalDataExportTarget}. */
	public boolean isApplicableFor(EExternalDataExportTarget target) {
		// A rule whose target is ALL applies to every requested target.
		return target == this.target || this.target == EExternalDataExportTarget.ALL;
	}

	/**
	 * Returns whether this rule is applicable for the given branch name, partition and commit timestamp.
	 */
	public boolean isApplicableFor(String branchName, @Nullable String partition, long timestamp) {
		// The timestamp bound is exclusive: beforeTimestamp 1000 accepts 999 but not 1000. The
		// branch pattern must match the whole name, not a substring. A null partition skips the
		// partition check.
		return timestamp < beforeTimestamp && getCompiledBranchPattern().matcher(branchName).matches()
				&& (partition == null || getCompiledPartitionPattern().matcher(partition).matches());
	}

	/**
	 * The compiled patterns are transient and ignored by Jackson, so after deserialization they
	 * are null and get rebuilt here on first use.
	 */
	private Pattern getCompiledBranchPattern() {
		if (compiledBranchPattern == null) {
			compiledBranchPattern = Pattern.compile(branchPattern);
		}
		return compiledBranchPattern;
	}

	private Pattern getCompiledPartitionPattern() {
		if (compiledPartitionPattern == null) {
			// Only reached for a non-null partition, so partitionPattern is compiled only when
			// partitions are checked.
			compiledPartitionPattern = Pattern.compile(partitionPattern);
		}
		return compiledPartitionPattern;
	}

	/** @see #granularity */
	public EExternalDataExportGranularity getGranularity() {
		return granularity;
	}
}
