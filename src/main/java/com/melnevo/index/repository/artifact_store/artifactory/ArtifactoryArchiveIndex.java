package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Dynamically-named project index for the archive content of an Artifactory connector.
 */
@Index(name = "(dynamic)", options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class ArtifactoryArchiveIndex extends ArchiveIndexBase {

	/**
	 * Maximum number of attempts to download an archive. Configurable via a system property.
	 */
	private static final int MAX_RETRY_COUNT = Integer
			.parseInt(System.getProperty("com.melnevo.artifactory.max-download-retry-count", "3"));

	/** Default name for this index for dynamic renaming upon project creation. */
	public static final String BASE_NAME = "artifactory-archive-content";

	/**
	 * Constructor.
	 *
	 * @param store the store which is used.
	 */
	public ArtifactoryArchiveIndex(IStore store) {
		// The index name is set per connection at project creation, so one instance exists per
		// Artifactory connection.
		super(store);
	}

	@Override
	protected int getMaximumRetryCount() {
		// Read once at class load from the system property, defaulting to 3; a non-numeric value
		// makes class initialization fail.
		return MAX_RETRY_COUNT;
	}

	// Descriptor and maintenance trigger both build names here, so this pattern must stay the same
	// for them to open the same index; e.g. "repo1" gives "repo1-artifactory-archive-content".
	public static @NonNull String createIndexName(String connectionIdentifier) {
		return connectionIdentifier + "-" + BASE_NAME;
	}
}
