/*
 * Reads a project configuration file as text, parses it as versioned JSON into a
 * ProjectConfiguration at the current configuration version, and creates that project in the given
 * index layer. Parse and creation failures are rethrown as an IOException naming the file; success
 * returns a message naming the file.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Fileloader for loading {@link ProjectConfiguration}s from the filesystem.
 */
public class ProjectFileLoader implements IFileLoader {

	public static final String EXTENSION = "tsproject";

	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider) throws IOException {
		// Reading happens outside the try, so an IOException from reading the file propagates as
		// is, without the project-load message.
		String projectFile = FileSystemUtils.readFile(file);

		try {
			// The version constant and the label are handed to the container; a failure in
			// migrating the JSON surfaces as MigrationException and is caught below.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromJson(projectFile,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			// The project is created with an empty optional and BACKUP as the initialization
			// reason for every file this loader reads.
			new ProjectCreator(indexLayer, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(projectConfiguration);
		} catch (InternalServerErrorException | StorageException | TriggerCompilationException
				 | ProjectConfigurationException | MigrationException e) {
			// InternalServerErrorException is an unchecked JAX-RS exception; listing it here makes
			// such errors from project creation also leave as an IOException.
			throw new IOException("Failed to load project from file: " + file, e);
		}
		return "Successfully loaded: " + file;
	}
}
