/*
 * Creates a project in the index layer from a project configuration file. The file is read as text
 * and parsed from JSON into a ProjectConfiguration at the current configuration version through
 * MelnevoVersionContainer. It is then handed to a ProjectCreator with BACKUP as the initialization
 * reason. Parsing, storage, trigger compilation and configuration errors all surface as one
 * IOException naming the file.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * File loader for project configurations.
 */
public class ProjectFileLoader implements IFileLoader {

	/** The file extension required for loading project files. */
	public static final String EXTENSION = "tsproject";

	/** {@inheritDoc} */
	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {

		// This read sits outside the try block, so a read failure propagates as its own
		// IOException rather than the wrapped one.
		String projectFile = FileSystemUtils.readFile(file);
		try {
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromJson(projectFile,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			// This runs only after fromJson has returned, so a configuration that fails to parse
			// or migrate never reaches project creation.
			new ProjectCreator(indexLayer, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(projectConfiguration);
		} catch (InternalServerErrorException | StorageException | TriggerCompilationException
				| ProjectConfigurationException | MigrationException e) {
			throw new IOException("Failed to load project from file: " + file, e);
		}
		return "Successfully loaded: " + file;
	}

}
