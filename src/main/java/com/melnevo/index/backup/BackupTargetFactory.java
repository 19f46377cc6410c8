package com.melnevo.index.backup;

import com.melnevo.index.backup.local.LocalFileBackupTarget;
import com.melnevo.index.backup.s3.S3BackupTarget;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates an output backup target (like local file or S3 bucket) for backup ZIPs. Which output target to create
 * depends on the URI of the output file path /URL.
 */
public class BackupTargetFactory {

	/**
	 * Read targets are built with writeTarget false, so local file targets get no write setup.
	 */
	public static IBackupTarget getReadTarget(String uriOrPath,
			ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex) throws StorageException {
		return getTarget(uriOrPath, externalCredentialsIndex, fileIndex, false);
	}

	public static IBackupTarget getWriteTarget(String uriOrPath,
			ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex) throws StorageException {
		return getTarget(uriOrPath, externalCredentialsIndex, fileIndex, true);
	}

	/** Returns the output target for the URI. */
	private static IBackupTarget getTarget(String uriOrPath, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex, boolean writeTarget) throws StorageException {
		// Strings that are not valid URIs after separator normalization are treated as plain file
		// paths.
		Optional<URI> uri = createUriIfValid(uriOrPath);
		if (uri.isPresent()) {
			String scheme = uri.get().getScheme();
			// Scheme matching ignores case, so FILE: and S3+HTTPS: URIs are accepted.
			if ("file".equalsIgnoreCase(scheme)) {
				return getLocalFileBackupTargetForPath(uri.get().getPath(), writeTarget);
			} else if ("s3+http".equalsIgnoreCase(scheme) || "s3+https".equalsIgnoreCase(scheme)) {
				return new S3BackupTarget(uri.get(), externalCredentialsIndex);
			} else if ("index".equalsIgnoreCase(scheme)) {
				return new TemporaryFileIndexBackupTarget(uri.get(), fileIndex);
			}
		}
		// Reached for invalid URIs and for valid URIs with an unknown or missing scheme, such as a
		// relative path or a Windows drive letter read as a scheme.
		return getLocalFileBackupTargetForPath(uriOrPath, writeTarget);
	}

	/**
	 * Create an URI. The String is only an File Path, if the URI creation threw an {@link IllegalArgumentException}.
	 */
	private static Optional<URI> createUriIfValid(String uriOrPath) {
		try {
			// Normalized first so that Windows paths with backslashes do not make URI.create
			// throw.
			URI uri = URI.create(normalizeSeparators(uriOrPath));
			return Optional.of(uri);
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	/** Create a local file backup target */
	private static IBackupTarget getLocalFileBackupTargetForPath(String path, boolean writeTarget) throws StorageException {
		try {
			return new LocalFileBackupTarget(path, writeTarget);
		} catch (IOException e) {
			// I/O errors from building the local target are wrapped so all target kinds fail with
			// StorageException.
			throw new StorageException(e.getMessage(), e);
		}
	}

	/**
	 * Windows allows both / and \ as separators in paths, but URI's do not.
	 * To fix URI.create, therefore, the input must be normalized to using Unix separators only
	 */
	public static String normalizeSeparators(String uriString) {
		// For example C:\backup\x.zip becomes C:/backup/x.zip.
		return uriString.replace('\\', '/');
	}
}
