// Stand-in for the host engine's org.solmerio.engine.index.option.FileSystemAccessOption (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Server option that limits the directories file system connectors may read. Without directories configured, all
 * directories may be read.
 */
public class FileSystemAccessOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the server option. */
	public static final String OPTION_NAME = "filesystem.access";

	/** The directories (and their content) file system connectors may read. */
	public final List<String> allowedDirectories = new ArrayList<>();

	/** Returns the stored option, or an option without restrictions if none is stored. */
	public static FileSystemAccessOption getOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		FileSystemAccessOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				FileSystemAccessOption.class, serverOptionIndex);
		if (option == null) {
			return new FileSystemAccessOption();
		}
		return option;
	}

	/** Fails if a connector may not read the file. */
	public void validateRepositoryAccess(Path file) throws RepositoryException, IOException {
		if (!isAllowed(file.toRealPath())) {
			throw new RepositoryException("Reading " + file + " is not allowed by the server's file system access settings.");
		}
	}

	/** Fails if a connector may not use the directory. */
	public void validateConnectorAccess(Path directory) throws ConnectorValidationException {
		if (!isAllowed(directory.toAbsolutePath().normalize())) {
			throw new ConnectorValidationException(
					"Reading " + directory + " is not allowed by the server's file system access settings.");
		}
	}

	private boolean isAllowed(Path path) {
		if (allowedDirectories.isEmpty()) {
			return true;
		}
		return allowedDirectories.stream()
				.anyMatch(directory -> path.startsWith(Paths.get(directory).toAbsolutePath().normalize()));
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}
}
