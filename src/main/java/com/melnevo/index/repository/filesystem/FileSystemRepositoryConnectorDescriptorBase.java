/*
 * Shared base for connectors that read code from a local directory. It holds the configured input
 * directory, opens the global server option index in init, and passes the directory to the trigger
 * as "input-directory". validate reads that index, so init must run first. Revisions are always
 * rejected, and the directory path is returned as the repository URL.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.io.File;
import java.nio.file.Paths;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Backing class for connectors to checked out code from a file path.
 */
public abstract class FileSystemRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** Default branch name for file-system projects. */
	public static final String DEFAULT_BRANCH_NAME = "default";

	/** The directory with the code */
	@ConfigExposed(name = "Input directory", description = "The directory containing the code.")
	protected String inputDir;

	/** Server options index. */
	private ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	protected FileSystemRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		// Every file-system connector uses the branch name "default".
		super(connectorType, DEFAULT_BRANCH_NAME);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		try {
			// The index is kept so that validate can look up the server's file-system access
			// option.
			serverOptionIndex = context.getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// An empty directory fails here, with the error naming the "Input directory" option,
		// before any parameter is added.
		checkNotEmpty(inputDir, INPUT_DIRECTORY_OPTION);
		trigger.addBlockParameter("input-directory", inputDir);
		super.setCommonParameters(trigger, proxy);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		if (StringUtils.isEmpty(inputDir)) {
			throw new ConnectorValidationException("Please enter an input directory path!");
		}

		try {
			// The server-wide access rule is consulted before the directory is looked up on disk.
			FileSystemAccessOption.getOption(serverOptionIndex).validateConnectorAccess(Paths.get(inputDir));
		} catch (StorageException e) {
			// Storage errors while reading the option are reported as validation failures.
			throw new ConnectorValidationException(e);
		}

		File file = new File(inputDir);
		// isDirectory is false both for a missing path and for a regular file, and both cases get
		// the "does not exist" message.
		if (!file.isDirectory()) {
			throw new ConnectorValidationException("Directory does not exist: " + inputDir);
		}
		if (!file.canRead()) {
			throw new ConnectorValidationException("Cannot read from directory: " + inputDir);
		}
	}

	@Override
	protected boolean validateRevision(String revision) {
		// file-system repositories cannot have revisions
		return false;
	}

	@Override
	protected String getRepositoryUrl() {
		// Null until the input directory is configured.
		return inputDir;
	}

	/** The constant for the option name {@link #inputDir} */
	public static final String INPUT_DIRECTORY_OPTION = "Input directory";
}
