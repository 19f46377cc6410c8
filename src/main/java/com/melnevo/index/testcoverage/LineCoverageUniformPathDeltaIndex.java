package com.melnevo.index.testcoverage;

import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the uniform paths whose line coverage changed, together with the timestamp of the commit at which they
 * changed.
 */
@Index(name = LineCoverageUniformPathDeltaIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class LineCoverageUniformPathDeltaIndex extends IndexBase implements IProjectIndex {

	// Must match the name in the Index annotation and getName, since both refer to this constant.
	public static final String INDEX_NAME = "line-coverage-delta";

	/** Constructor */
	public LineCoverageUniformPathDeltaIndex(IStore store) {
		super(store);
	}

	/**
	 * Add those paths that were changed to the delta paths index. The timestamp is used, so that we know at which
	 * scheduling commit the paths were changed.
	 */
	public void addOrUpdatePaths(Set<String> uniformPaths, CommitDescriptor commitDescriptor) throws StorageException {
		// One entry per path, keyed by the path bytes; an existing entry for the same path is
		// overwritten with the newer timestamp, so each path keeps only its latest change time.
		PairList<byte[], byte[]> entriesToUpdate = new PairList<>(uniformPaths.size());
		for (String path : uniformPaths) {
			entriesToUpdate.add(StringUtils.stringToBytes(path),
					ByteArrayUtils.longToByteArray(commitDescriptor.getTimestamp()));
		}
		// All paths are written in a single put; an empty set still reaches the store with no
		// entries.
		store.put(entriesToUpdate);
	}

	@Override
	public String getName() {
		return INDEX_NAME;
	}

}
