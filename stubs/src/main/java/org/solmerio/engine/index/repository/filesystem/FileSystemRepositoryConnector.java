// Stand-in for the host engine's org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnector (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Connector of a repository that is a directory of the file system (see {@link FileSystemRepositoryConnection}). */
public class FileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** The directory of the repository. */
	@StepParameter("input-directory")
	private String inputDirectory;

	/** Keeps the file hashes of the revisions. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "fs-cache")
	private FileSystemCacheIndex cacheIndex;

	/** The server options (which directories may be read). */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException {
		try {
			return new FileSystemRepositoryConnection(connectionIdentifier, defaultBranchName,
					new File(inputDirectory), getCodePatternSupport(), getTestCodePatternSupport(), cacheIndex,
					FileSystemAccessOption.getOption(serverOptionIndex));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
