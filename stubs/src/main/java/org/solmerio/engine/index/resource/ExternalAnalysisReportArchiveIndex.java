// Stand-in for the host engine's org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Archives the uploaded external analysis reports (compressed), by upload commit and report path. */
@Index(name = "external-analysis-report-archive")
public class ExternalAnalysisReportArchiveIndex extends IndexBase implements IProjectIndex {

	/** Creates the index on the store. */
	public ExternalAnalysisReportArchiveIndex(IStore store) {
		super(store);
	}

	/** Stores the report uploaded with the commit under the report's path. */
	public void storeReport(CommitDescriptor commit, String reportPath, String content) throws StorageException {
		String key = commit.getBranchName() + "@" + commit.getTimestamp() + ":" + reportPath;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new StorageException("Could not compress report " + reportPath, e);
		}
		store.putWithString(key, bytes.toByteArray());
	}

	/**
	 * Returns the size of all keys and values in the store, in bytes (reads the whole store).
	 *
	 * @deprecated reads all entries; only meant for small stores.
	 */
	@Deprecated
	public long computeStoreSizeBytes() throws StorageException {
		long[] size = { 0 };
		store.scan(new byte[0], (key, value) -> size[0] += key.length + value.length);
		return size[0];
	}
}
