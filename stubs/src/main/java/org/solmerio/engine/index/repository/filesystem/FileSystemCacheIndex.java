// Stand-in for the host engine's org.solmerio.engine.index.repository.filesystem.FileSystemCacheIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.filesystem;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Keeps, for each revision of a file system repository, the hashes of the contents of its files by path. */
@Index(name = "fs-cache")
public class FileSystemCacheIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public FileSystemCacheIndex(IStore store) {
		super(store);
	}

	/** Stores the content hashes of the files of the revision. */
	public void putFileHashes(String revision, Map<String, String> hashesByPath) throws StorageException {
		store.putWithString(revision, StorageUtils.serialize(new HashMap<>(hashesByPath)));
	}

	/** Returns the content hashes of the files of the revision by path (empty if the revision is unknown). */
	public Map<String, String> getFileHashes(String revision) throws StorageException {
		Map<String, String> hashes = StorageUtils.deserialize(store.getWithString(revision));
		if (hashes == null) {
			return new HashMap<>();
		}
		return hashes;
	}
}
