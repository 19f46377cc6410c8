package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** {@link ArchiveIndexBase} implementation for the S3 connector */
@Index(name = "(dynamic)", options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class S3ArchiveIndex extends ArchiveIndexBase {

	// Base part of the per-connector index name; createIndexName prefixes it with the connector
	// identifier.
	public static final String BASE_NAME = "s3-archive-content";
	// Read once at class load from a system property, default 3; a non-numeric value makes
	// parseInt throw and class initialization fail.
	private static final int MAX_RETRY_COUNT = Integer
			.parseInt(System.getProperty("com.melnevo.s3.max-download-retry-count", "3"));

	/** Creates the index on the given store. */
	public S3ArchiveIndex(IStore store) {
		super(store);
	}

	/** Creates the index name for the given S3 connector. */
	public static @NonNull String createIndexName(String connectorIdentifier) {
		return connectorIdentifier + "-" + BASE_NAME;
	}

	@Override
	protected int getMaximumRetryCount() {
		return MAX_RETRY_COUNT;
	}
}
