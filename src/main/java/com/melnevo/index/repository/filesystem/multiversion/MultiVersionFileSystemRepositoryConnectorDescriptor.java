/*
 * Describes the multi-version file system connector type. It names the change-retriever and
 * content-updater step classes, lists the revision subdirectories that the connection also reads,
 * and validates a configuration by parsing every subdirectory name as a commit.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ERepositoryConnector#MULTI_VERSION_FILE_SYSTEM} implementation.
 */
public class MultiVersionFileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.MULTI_VERSION_FILE_SYSTEM);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return MultiVersionFileSystemChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return MultiVersionFileSystemContentUpdater.class.getName();
	}

	/**
	 * Get a list of revisions (i.e. non-hidden sub-directories) in the given {@code baseDirectory}.
	 */
	public static List<String> getRevisionDirectoryNames(File baseDirectory) {
		// Only visible directories count, so plain files and hidden directories are skipped, and
		// the names come in no guaranteed order.
		File[] filesInDirectory = baseDirectory.listFiles(file -> file.isDirectory() && !file.isHidden());
		// listFiles returns null when the path is not a directory or cannot be read, and that is
		// reported as no revisions.
		if (filesInDirectory == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.map(Arrays.asList(filesInDirectory), File::getName);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		List<String> directoryNames = getRevisionDirectoryNames(new File(inputDir));
		if (directoryNames.isEmpty()) {
			throw new ConnectorValidationException("No revisions/subdirectories found!");
		}

		List<MultiVersionFileSystemCommit> allCommits = new ArrayList<>();
		for (String name : directoryNames) {
			try {
				// Each name must parse as a commit, and a name that cannot be parsed fails
				// validation with the parse error.
				allCommits.add(new MultiVersionFileSystemCommit(name, defaultBranchName));
			} catch (RepositoryException e) {
				throw new ConnectorValidationException(e);
			}
		}

		// Collections.min uses the commits' natural ordering, the same one the connection sorts
		// each branch by. The first commit's timestamp must be at least 2, so 1 is rejected and 2
		// passes.
		MultiVersionFileSystemCommit firstCommit = Collections.min(allCommits);
		if (firstCommit.getTimestamp() < 2) {
			throw new ConnectorValidationException("The timestamp of the directory \""
					+ firstCommit.getDirectoryName() + "\"must be greater than 1.");
		}
	}
}
