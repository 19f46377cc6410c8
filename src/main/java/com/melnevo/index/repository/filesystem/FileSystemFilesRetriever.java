/*
 * Lists the regular files below the connector's configured input directory and returns the paths,
 * relative to that directory, that the server's file system access option permits. fetchFiles
 * reads the access option and the directory, scans recursively, then getAccessibleFilePaths
 * filters the result. A StorageException from reading the option is rethrown as a
 * RepositoryException, and an absent directory gives an empty list. Subclasses can override
 * getInputDirectory to take the directory from somewhere else.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.index.repository.IFilesRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class FileSystemFilesRetriever implements IFilesRetriever {
	
	/**
	 * Server options from which the file system access option is looked up on every fetch.
	 */
	private final ServerOptionIndex serverOptionIndex;

	public FileSystemFilesRetriever(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username, ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		try {
			// Looked up per call rather than in the constructor; a StorageException from this
			// lookup is the one converted below.
			FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
			Optional<String> inputDirectory = getInputDirectory(connectorConfiguration);
			// No directory means nothing to list, so an empty mutable list is returned instead of
			// an error.
			if (!inputDirectory.isPresent()) {
				return new ArrayList<>();
			}
			File baseDirectory = new File(inputDirectory.get());
			// Only regular files are collected; directories never appear in the result.
			List<File> systemFiles = FileSystemUtils.listFilesRecursively(baseDirectory, File::isFile);
			return getAccessibleFilePaths(systemFiles, filesystemAccessOption, baseDirectory);
		} catch (StorageException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the input directory configured in the given connector configuration.
	 */
	protected Optional<String> getInputDirectory(ConnectorConfiguration connectorConfiguration) throws RepositoryException {
		return Optional.of(connectorConfiguration.getOptionValue("Input directory"));
	}

	private static List<String> getAccessibleFilePaths(List<File> systemFiles, FileSystemAccessOption filesystemAccessOption, File baseDirectory) {
		List<String> filePaths = new ArrayList<>();
		for (File file : systemFiles) {
			// The relative name is what is returned; resolving it against the base directory gives
			// the full path handed to the access check, e.g. a file a/b.txt under the base is
			// checked at its full location but reported as a/b.txt.
			String filename = FileSystemRepositoryConnection.getRelativePath(file, baseDirectory);
			Path filePath = baseDirectory.toPath().resolve(filename);
			try {
				// A file rejected with RepositoryException or IOException is dropped without
				// logging, so the result may be shorter than the scan.
				filesystemAccessOption.validateRepositoryAccess(filePath);
			} catch (RepositoryException | IOException e) {
				// skip files that may not be accessed
				continue;
			}
			filePaths.add(filename);
		}
		return filePaths;
	}
}
