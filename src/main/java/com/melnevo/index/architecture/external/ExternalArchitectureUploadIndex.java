package com.melnevo.index.architecture.external;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An index that saves the status of external architecture uploads. This index
 * is branched. See {@link ExternalUploadIndexBase} for details.
 */
@Index(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ExternalArchitectureUploadIndex extends ExternalUploadIndexBase<ArchitectureUploadInfo> {

	/** The {@link IStore} path for this index. */
	public static final String INDEX_NAME = "external-architecture-uploads";

	/** The path where a list of all existing architectures is stored. */
	private static final String ARCHITECTURES_PATH_KEY = "#-#architectures#-#";

	/**
	 * Instantiates the index.
	 */
	public ExternalArchitectureUploadIndex(IStore store) {
		super(store);
	}

	// The commit info is stored first, then the global architecture list is rebuilt as union of
	// stored paths and uploaded paths minus deleted ones; a path both uploaded and deleted in one
	// upload ends up removed.
	@Override
	public void setCommitInfo(ArchitectureUploadInfo architectureUploadInfo) throws StorageException {
		super.setCommitInfo(architectureUploadInfo);
		// Copied into a HashSet so duplicates collapse and the stored list never holds a path
		// twice; the stored order is therefore not preserved.
		Set<String> newExistingArchitectures = new HashSet<>(getAllArchitecturePaths());
		newExistingArchitectures.addAll(architectureUploadInfo.getUniformPaths());
		CollectionUtils.removeAll(newExistingArchitectures, architectureUploadInfo.getDeletedArchitectures());
		store.putWithString(ARCHITECTURES_PATH_KEY,
				StorageUtils.serialize(new ArrayList<>(newExistingArchitectures)));
	}

	/** {@link List} of all architectures for the entire index. */
	public List<String> getAllArchitecturePaths() throws StorageException {
		// The list lives under a single fixed key shared by all uploads; before any upload the key
		// is absent and an empty list is returned instead of null.
		ArrayList<String> paths = StorageUtils
				.deserializeStringList(store.getWithString(ARCHITECTURES_PATH_KEY));
		return CollectionUtils.emptyIfNull(paths);
	}

}
