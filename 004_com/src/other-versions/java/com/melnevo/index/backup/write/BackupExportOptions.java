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

/** Wrap parameters which can be supplied by the user */
@ExportToTypeScript
public class BackupExportOptions implements Serializable {

	/**
	 * Fields are serialized with the class, so changing or removing them needs care with this
	 * version id.
	 */
	private static final long serialVersionUID = 1L;

	/** Export the global index data (e.g., configuration, accounts, metrics database) */
	@JsonProperty("exportGlobalData")
	private boolean exportGlobalData = false;
	/** Flag which indicates if all projects on this Melnevo instance should be exported */
	@JsonProperty("includeAllProjects")
	private boolean includeAllProjects = false;
	/** List of project ids to export (ignored if {@link #includeAllProjects} is set) */
	@JsonProperty("includedProjects")
	private final Set<PublicProjectId> includedProjects = new HashSet<>();
	/**
	 * Flag which indicates if the local crypto key (<project-dir>/crypto) or the global crypto key
	 * (<storage-dir>/global/crypto) should be used.
	 */
	@JsonProperty("useLocalCryptoKey")
	private boolean useLocalCryptoKey = false;
	/** Describes where the backup should be written to */
	@JsonProperty("backupTarget")
	private String backupTarget;
	/**
	 * Flag which indicates if all pending external upload uploads sessions should also be exported.
	 */
	@JsonProperty("includePendingExternalUploadSessions")
	private boolean includePendingExternalUploadSessions = true;
	/** Flag which indicates if git labeling information should be included in the export. */
	@JsonProperty("includeGitLabelingInfo")
	private boolean includeGitLabelingInfo = true;
	/** The list of options for specific external uploads, relating to changed line ranges and reviews. */
	@JsonProperty("externalUploadExportOptions")
	private final List<ExternalUploadExportOption> externalUploadExportOptions = new ArrayList<>();

	/** Export the global index data (e.g., configuration, accounts, metrics database) */
	public boolean isExportGlobalData() {
		return exportGlobalData;
	}

	/** Is the supplied {@link PublicProjectId} valid and included in this backup operation */
	public boolean isProjectIncluded(PublicProjectId project) {
		// A project listed in includedProjects counts as included only through the set lookup;
		// when includeAllProjects is true the set is never consulted, so projects added via
		// addIncludedProject are then irrelevant.
		return includeAllProjects || includedProjects.contains(project);
	}

	public boolean isIncludeGitLabelingInfo() {
		return includeGitLabelingInfo;
	}

	public boolean isIncludePendingExternalUploadSessions() {
		return includePendingExternalUploadSessions;
	}

	public String getBackupTarget() {
		return backupTarget;
	}

	/**
	 * Builder-style method, sets the value passed in.
	 *
	 * @see #isExportGlobalData()
	 */
	public BackupExportOptions setExportGlobalData(boolean value) {
		this.exportGlobalData = value;
		return this;
	}

	/**
	 * Builder-style method, sets the value passed in.
	 *
	 * @see #isProjectIncluded(PublicProjectId)
	 */
	public BackupExportOptions setIncludeAllProjects(boolean value) {
		this.includeAllProjects = value;
		return this;
	}

	/**
	 * Adds the specified project id to the list of included projects.
	 *
	 * @see #isProjectIncluded(PublicProjectId)
	 */
	public BackupExportOptions addIncludedProject(PublicProjectId id) {
		this.includedProjects.add(id);
		return this;
	}

	/**
	 * Gets the list of all included projects.
	 *
	 * @return an UnmodifiableSet which must not ever be modified.
	 */
	@SuppressWarnings("ByteCodeManipulation")
	public Set<PublicProjectId> getAllIncludedProjects() {
		// The wrapper is built fresh on every call; callers must not rely on it being the same
		// instance between calls.
		return new UnmodifiableSet<>(includedProjects);
	}

	public BackupExportOptions setIncludePendingExternalUploadSessions(boolean includePendingExternalUploadSessions) {
		this.includePendingExternalUploadSessions = includePendingExternalUploadSessions;
		return this;
	}

	public BackupExportOptions setIncludeGitLabelingInfo(boolean includeGitLabelingInfo) {
		this.includeGitLabelingInfo = includeGitLabelingInfo;
		return this;
	}

	/**
	 * Builder-style method, sets the value passed in.
	 *
	 * @see #getBackupTarget()
	 */
	public BackupExportOptions setBackupTarget(String backupTarget) {
		this.backupTarget = backupTarget;
		return this;
	}

	/**
	 * Returns a {@link PublicProjectId} if exactly one project is included in the backup.
	 */
	public Optional<PublicProjectId> getSingleProjectId() {
		// Global data or the all-projects flag disqualify a single-project result even when the
		// set holds exactly one id, since the backup then covers more than that project.
		if (!isExportGlobalData() && !includeAllProjects && includedProjects.size() == 1) {
			// With size 1, any element is the only element, so the pick is deterministic.
			return Optional.of(CollectionUtils.getAny(includedProjects));
		}
		return Optional.empty();
	}

	public List<ExternalUploadExportOption> getExternalUploadExportOptions() {
		// Returns the live list, so changes by callers affect these options directly.
		return externalUploadExportOptions;
	}

	public void addExternalUploadExportOption(ExternalUploadExportOption rule) {
		externalUploadExportOptions.add(rule);
	}

}
