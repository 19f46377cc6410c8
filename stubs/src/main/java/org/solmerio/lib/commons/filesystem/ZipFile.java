// Stand-in for the host engine's org.solmerio.lib.commons.filesystem.ZipFile (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/** A zip file (read with commons-compress) that knows its name. */
public class ZipFile extends org.apache.commons.compress.archivers.zip.ZipFile {

	/** The file. */
	private final File file;

	/** Opens the zip file. */
	public ZipFile(File file) throws IOException {
		super(file);
		this.file = file;
	}

	/** Returns the name (path) of the zip file. */
	public String getName() {
		return file.getPath();
	}
}
