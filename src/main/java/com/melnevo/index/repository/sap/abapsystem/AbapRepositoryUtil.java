/*
 * Static helpers for the on-disk layout and identifiers of ABAP repositories. Paths are built as
 * <working directory>/sap.abap.system/<configurationId>/<subPath>, with the working directory
 * taken from the ts.working.directory server option. The export history id is kept in a
 * .repository-id file and created once on first use. Export zip file names combine that id, a
 * timestamp and the update mode. clearAbapHistoryIdLock wraps an RFC call that clears the history
 * id lock on the SAP side.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.repository.sap.abapsystem.rfc.ClearHistoryIdExecuter;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;

import org.apache.commons.lang3.RandomStringUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains utility methods for the {@link AbapRepositoryUpdater}
 */
public abstract class AbapRepositoryUtil {

	/**
	 * The prefix budget is 20 - 8 - 1 = 11 characters, which leaves room for the underscore and
	 * the random part.
	 */
	private static final int EXPORT_HISTORY_ID_MAX_LENGTH = 20;
	private static final int RANDOM_ID_LENGTH = 8;
	private static final String REPOSITORY_IDENTIFIER_FILE = ".repository-id";
	public static int CLEAR_LOCK_SUCCESS_RETURN_CODE = 0;

	private static String createRepositoryIdentifier(String configurationId) {
		// Non-alphanumeric characters are stripped and the rest is cut to 11 characters. Eight
		// uppercase random letters follow an underscore, e.g. "My-System.01" gives "MySystem01_"
		// plus eight letters, at most 20 characters in all.
		String configuratoinIdPart = configurationId.replaceAll("[^A-Za-z0-9]", "");
		String randomPart = RandomStringUtils.randomAlphabetic(RANDOM_ID_LENGTH).toUpperCase();
		return StringUtils.truncate(configuratoinIdPart, EXPORT_HISTORY_ID_MAX_LENGTH - RANDOM_ID_LENGTH - 1) + "_"
				+ randomPart;
	}

	/**
	 * Creates a repository identifier if none exists yet.
	 */
	public static String getOrCreateRepositoryIdentifier(File repositoryLocation, String configurationId)
			throws StorageException {
		File repostiryIdentifierFile = new File(repositoryLocation, REPOSITORY_IDENTIFIER_FILE);

		// The first call creates and persists a new random id. Later calls return the file's
		// content as stored, so the id stays fixed as long as the file exists.
		if (!repostiryIdentifierFile.exists()) {
			return createNewRepositoryIdentifierFile(repostiryIdentifierFile, configurationId);
		}

		try {
			return FileSystemUtils.readFileUTF8(repostiryIdentifierFile);
		} catch (IOException e) {
			throw new StorageException("Unable to read ABAP repostiroy identifier file " + repostiryIdentifierFile, e);
		}
	}

	/**
	 * Returns true if a repository identifier exists.
	 */
	public static boolean repositoryIdentifierExists(File repositoryLocation) {
		File repostiryIdentifierFile = new File(repositoryLocation, REPOSITORY_IDENTIFIER_FILE);
		return repostiryIdentifierFile.exists();
	}

	private static String createNewRepositoryIdentifierFile(File repositoryIdentifierFile, String configurationId)
			throws StorageException {
		String id = createRepositoryIdentifier(configurationId);
		try {
			FileSystemUtils.writeFileUTF8(repositoryIdentifierFile, id);
			return id;
		} catch (IOException e) {
			throw new StorageException("Unable to create ABAP repostiroy identifier file " + repositoryIdentifierFile,
					e);
		}
	}

	private static String getWorkingDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry.getInstance().getServerOption(
				"ts.working.directory", MelnevoWorkingDirectoryOption.class,
				serverOptionIndex);
		String workingDirectory = workingDirectoryOption.workingDirectory;
		// Both null and empty are rejected, since every repository path is built under this
		// directory.
		if (StringUtils.isEmpty(workingDirectory)) {
			throw new StorageException("No working directory configured. Please configure one under Admin > Settings");
		}
		return workingDirectory;
	}

	/**
	 * Builds the location of a given git repository for the given SAP system configuration ID.
	 */
	public static CanonicalFile buildRepositoryLocation(String configurationId, String subPath,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// Plain string concatenation with "/" separators. Canonicalizing resolves the result, so
		// an empty subPath yields the configuration directory itself.
		String repositoryPathname =
				getWorkingDirectory(serverOptionIndex) + "/sap.abap.system/" + configurationId + "/"
						+ subPath;
		try {
			return new CanonicalFile(repositoryPathname);
		} catch (IOException e) {
			throw new StorageException("Cannot access repository location at '" + repositoryPathname + "'", e);
		}
	}

	public static CanonicalFile buildRepositoryLocation(String configurationId, ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return buildRepositoryLocation(configurationId, "", serverOptionIndex);
	}

	static String createZipFileName(EUpdateMode updateMode, String exportHistoryId, LocalDateTime time) {
		// Uses the first four letters of the mode name in lower case, e.g. INCREMENT gives "incr"
		// and RECOVERY gives "reco". A mode name shorter than four characters would make substring
		// throw.
		String suffix = updateMode.name().substring(0, 4).toLowerCase();
		return String.format(AbapRepositoryUpdater.FILENAME_FORMAT, exportHistoryId,
				AbapGitImporterUtils.ZIP_TIMESTAMP_FORMATTER.format(time), suffix);
	}

	/**
	 * Retrieve and clear the ABAP history ID lock.
	 *
	 * @return ClearHistoryIdExecuter's return code. 0 on success, any other code means the lock was not cleared. Check
	 * 		ClearHistoryIdExecuter for details.
	 */
	public static int clearAbapHistoryIdLock(String sapConfigurationId,
			ServerOptionIndex serverOptionIndex,
			AbapSystemDescription abapSystemDescription) throws StorageException, RepositoryException {
		// The RFC call runs synchronously. The result is only the executer's return code, to be
		// compared with CLEAR_LOCK_SUCCESS_RETURN_CODE.
		ClearHistoryIdExecuter clearHistoryIdExecuter = new ClearHistoryIdExecuter(sapConfigurationId, abapSystemDescription, serverOptionIndex);
		clearHistoryIdExecuter.executeRfcFunction();
		return clearHistoryIdExecuter.getReturnCode();
	}
}
