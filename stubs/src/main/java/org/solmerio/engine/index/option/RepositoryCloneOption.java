// Stand-in for the host engine's org.solmerio.engine.index.option.RepositoryCloneOption (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The server option {@value #OPTION_NAME}: the folder where repositories are cloned; by default the folder
 * "repositories" in the working directory.
 */
public class RepositoryCloneOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "ts.repository.clone.directory";

	/** The clone folder, or {@code null} if none is configured. */
	public String cloneDirectory;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns the folder where repositories are cloned. */
	public static Path getRepositoryCloneDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		RepositoryCloneOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				RepositoryCloneOption.class, serverOptionIndex);
		if (option == null || option.cloneDirectory == null || option.cloneDirectory.isBlank()) {
			return Paths.get(MelnevoWorkingDirectoryOption.getWorkingDirectory(serverOptionIndex), "repositories");
		}
		return Paths.get(option.cloneDirectory);
	}
}
