// Stand-in for the host engine's org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** The server option {@value #OPTION_NAME}: the folder where the server keeps its working files. */
public class MelnevoWorkingDirectoryOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "ts.working.directory";

	/** The working directory, or {@code null} if none is configured. */
	public String workingDirectory;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns the configured working directory, or the default value if none is configured. */
	public static String getWorkingDirectory(ServerOptionIndex serverOptionIndex, String defaultValue)
			throws StorageException {
		MelnevoWorkingDirectoryOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		if (option == null || option.workingDirectory == null || option.workingDirectory.isBlank()) {
			return defaultValue;
		}
		return option.workingDirectory;
	}

	/** Returns the configured working directory, or the server's workspace folder if none is configured. */
	public static String getWorkingDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		MelnevoWorkingDirectoryOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		if (option == null || option.workingDirectory == null || option.workingDirectory.isBlank()) {
			return FileSystemUtils.getWorkspaceDir().getAbsolutePath();
		}
		return option.workingDirectory;
	}
}
