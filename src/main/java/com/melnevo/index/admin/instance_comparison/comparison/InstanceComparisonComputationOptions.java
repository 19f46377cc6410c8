package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Options of an {@link InstanceComparisonComputation}: the two snapshots to compare and how to reach the remote one. */
@ExportToTypeScript
public class InstanceComparisonComputationOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are the JSON field names for both the fields and the creator parameters.
	 * Renaming one changes the JSON, and so the exported TypeScript, and breaks reading JSON
	 * already written with the old name.
	 */
	private static final String LOCAL_SNAPSHOT_ID_PROPERTY = "localSnapshotId";
	private static final String REMOTE_SNAPSHOT_ID_PROPERTY = "remoteSnapshotId";
	private static final String REMOTE_INSTANCE_CREDENTIALS_PROPERTY = "remoteInstanceCredentials";

	/** The id of the snapshot on this instance. */
	@JsonProperty(LOCAL_SNAPSHOT_ID_PROPERTY)
	private final String localSnapshotId;

	/** The id of the snapshot on the remote instance; empty for the only snapshot there. */
	@JsonProperty(REMOTE_SNAPSHOT_ID_PROPERTY)
	private final @Nullable String remoteSnapshotId;

	/** The URL and credentials of the remote instance. */
	@JsonProperty(REMOTE_INSTANCE_CREDENTIALS_PROPERTY)
	private final InstanceCredentials remoteInstanceCredentials;

	/** Constructor. */
	@JsonCreator
	public InstanceComparisonComputationOptions(@JsonProperty(LOCAL_SNAPSHOT_ID_PROPERTY) String localSnapshotId,
			@JsonProperty(REMOTE_SNAPSHOT_ID_PROPERTY) @Nullable String remoteSnapshotId,
			@JsonProperty(REMOTE_INSTANCE_CREDENTIALS_PROPERTY) InstanceCredentials remoteInstanceCredentials) {
		this.localSnapshotId = localSnapshotId;
		// Stored as given, without checks. Null is accepted here.
		this.remoteSnapshotId = remoteSnapshotId;
		this.remoteInstanceCredentials = remoteInstanceCredentials;
	}

	/** Returns the id of the snapshot on this instance. */
	public String getLocalSnapshotId() {
		return localSnapshotId;
	}

	/** Returns the id of the snapshot on the remote instance; empty (or {@code null}) for the only one there. */
	public @Nullable String getRemoteSnapshotId() {
		return remoteSnapshotId;
	}

	/** Returns the URL and credentials of the remote instance. */
	public InstanceCredentials getRemoteInstanceCredentials() {
		return remoteInstanceCredentials;
	}
}
