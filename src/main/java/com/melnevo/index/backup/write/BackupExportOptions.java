package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Defines which parts of the Melnevo instance's data shall be exported.
 */
@ExportToTypeScript
public class BackupExportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether to export global data.
	 */
	@JsonProperty("exportGlobalData")
	private boolean exportGlobalData = false;

	/** Whether to export all projects or only those explicitly defined via {@link #includedProjects}. */
	@JsonProperty("includeAllProjects")
	private boolean includeAllProjects = false;

	/** The IDs of all projects that shall be exported - relevant only if {@link #includeAllProjects} is false. */
	@JsonProperty("includedProjects")
	private final Set<PublicProjectId> includedProjects = new HashSet<>();

	/**
	 * Whether the exported data should be encrypted with a locally generated key instead of the default key.
	 */
	@JsonProperty("useLocalCryptoKey")
	private boolean useLocalCryptoKey = false;

	/**
	 * The ID of the backup target that this backup should be exported to.
	 */
	@JsonProperty("backupTarget")
	private String backupTarget;

	/**
	 * Whether to export pending external upload sessions.
	 */
	@JsonProperty("includePendingExternalUploadSessions")
	private boolean includePendingExternalUploadSessions = true;

	/**
	 * Whether to include 'git-labeling-info' data.
	 */
	@JsonProperty("includeGitLabelingInfo")
	private boolean includeGitLabelingInfo = true;

	/**
	 * Options describing which external uploads to export.
	 */
	@JsonProperty("externalUploadExportOptions")
	private final List<ExternalUploadExportOption> externalUploadExportOptions = new ArrayList<>();

	/** Returns whether to export global data. */
	public boolean isExportGlobalData() {
		return exportGlobalData;
	}

	/** Returns whether the given project shall be exported. */
	public boolean isProjectIncluded(PublicProjectId project) {
		// includeAllProjects overrides the explicit set. Projects added via addIncludedProject are
		// kept but ignored while it is true.
		return includeAllProjects || includedProjects.contains(project);
	}

	/**
	 * @see #useLocalCryptoKey
	 */
	public boolean isUseLocalCryptoKey() {
		return useLocalCryptoKey;
	}

	/**
	 * @see #includeGitLabelingInfo
	 */
	public boolean isIncludeGitLabelingInfo() {
		return includeGitLabelingInfo;
	}

	/**
	 * @see #includePendingExternalUploadSessions
	 */
	public boolean isIncludePendingExternalUploadSessions() {
		return includePendingExternalUploadSessions;
	}

	/**
	 * @see #backupTarget
	 */
	public String getBackupTarget() {
		// Null until setBackupTarget is called, since the field has no default.
		return backupTarget;
	}

	/** Sets whether to export global data. */
	public BackupExportOptions setExportGlobalData(boolean value) {
		exportGlobalData = value;
		return this;
	}

	/** Sets whether to export all projects instead of those defined via {@link #includedProjects}. */
	public BackupExportOptions setIncludeAllProjects(boolean value) {
		includeAllProjects = value;
		return this;
	}

	/** Adds the given project to the set of included projects. */
	public BackupExportOptions addIncludedProject(PublicProjectId id) {
		// Adding the same project twice has no effect because the set ignores duplicates.
		includedProjects.add(id);
		return this;
	}

	/** Returns all projects that have been added via {@link #addIncludedProject(PublicProjectId)}. */
	public Set<PublicProjectId> getAllIncludedProjects() {
		// Callers get a set they cannot modify, so the selection only changes through
		// addIncludedProject.
		return new UnmodifiableSet<>(includedProjects);
	}

	/**
	 * @see #useLocalCryptoKey
	 */
	public BackupExportOptions setUseLocalCryptoKey(boolean value) {
		useLocalCryptoKey = value;
		return this;
	}

	/**
	 * @see #includePendingExternalUploadSessions
	 */
	public BackupExportOptions setIncludePendingExternalUploadSessions(boolean includePendingExternalUploadSessions) {
		this.includePendingExternalUploadSessions = includePendingExternalUploadSessions;
		return this;
	}

	/**
	 * @see #includeGitLabelingInfo
	 */
	public BackupExportOptions setIncludeGitLabelingInfo(boolean includeGitLabelingInfo) {
		this.includeGitLabelingInfo = includeGitLabelingInfo;
		return this;
	}

	/**
	 * @see #backupTarget
	 */
	public BackupExportOptions setBackupTarget(String backupTarget) {
		this.backupTarget = backupTarget;
		return this;
	}

	/**
	 * If a single project was selected, return the selected project id.
	 */
	public Optional<PublicProjectId> getSingleProjectId() {
		// Only a pure single-project export counts. Global data or includeAllProjects rule it out
		// even when exactly one project was added, e.g. {p} with includeAllProjects true gives
		// empty.
		if (!isExportGlobalData() && !includeAllProjects && includedProjects.size() == 1) {
			return Optional.of(CollectionUtils.getAny(includedProjects));
		}
		return Optional.empty();
	}

	/**
	 * The returned list can be modified.
	 *
	 * @see #externalUploadExportOptions
	 */
	public List<ExternalUploadExportOption> getExternalUploadExportOptions() {
		// This is the field itself, not a copy, so changes made by callers affect these options.
		return externalUploadExportOptions;
	}

	/**
	 * @see #externalUploadExportOptions
	 */
	public void addExternalUploadExportOption(ExternalUploadExportOption rule) {
		externalUploadExportOptions.add(rule);
	}
}
