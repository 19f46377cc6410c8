// Stand-in for the host engine's org.solmerio.engine.index.util.TempFileFactory (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import org.solmerio.lib.commons.filesystem.CanonicalFile;

/** Hands out fresh paths for temporary files and directories in the temp directory of the system. */
public class TempFileFactory {

	/** The directory the temporary files are created in. */
	private final File directory;

	/** Creates the factory for the temp directory of the system. */
	public TempFileFactory() {
		this(new File(System.getProperty("java.io.tmpdir")));
	}

	/** Creates the factory for the directory. */
	public TempFileFactory(File directory) {
		this.directory = directory;
	}

	/**
	 * Returns a path that does not exist yet, named by the prefix, a unique part and the suffix; the caller creates a
	 * file or directory there and deletes it after use.
	 */
	public CanonicalFile getTempFile(String prefix, String suffix) {
		try {
			return new CanonicalFile(directory, prefix + UUID.randomUUID() + suffix);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create a temporary path in " + directory, e);
		}
	}
}
