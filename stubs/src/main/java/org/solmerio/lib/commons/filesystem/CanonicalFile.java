// Stand-in for the host engine's org.solmerio.lib.commons.filesystem.CanonicalFile (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** A file whose path is always canonical. */
public class CanonicalFile extends File {

	private static final long serialVersionUID = 1L;

	/** Creates the canonical file of the path. */
	public CanonicalFile(String path) throws IOException {
		super(new File(path).getCanonicalPath());
	}

	/** Returns the path, which is canonical already (so this needs no file system access). */
	@Override
	public String getCanonicalPath() {
		return getPath();
	}

	/** Creates the canonical file of the child in the parent directory. */
	public CanonicalFile(File parent, String child) throws IOException {
		super(new File(parent, child).getCanonicalPath());
	}

	/** Returns the parent directory (canonical as well), or {@code null} for a root. */
	@Override
	public CanonicalFile getParentFile() {
		String parent = getParent();
		if (parent == null) {
			return null;
		}
		try {
			return new CanonicalFile(parent);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
