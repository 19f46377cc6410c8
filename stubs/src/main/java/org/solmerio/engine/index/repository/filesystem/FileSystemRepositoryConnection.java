// Stand-in for the host engine's org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnection (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

/** The connection to a repository that is a directory of the file system. */
public final class FileSystemRepositoryConnection {

	private FileSystemRepositoryConnection() {
		// only the static helper is used
	}

	/** Returns the path of the file relative to the base directory, with "/" as separator. */
	public static String getRelativePath(File file, File baseDirectory) {
		return baseDirectory.toPath().toAbsolutePath().normalize()
				.relativize(file.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
	}
}
