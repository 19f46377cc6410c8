package com.melnevo.index.findings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Writes the content of elements to files below a temporary directory (at their uniform paths), so external tools can
 * analyze them. The directory is created on first use; {@link #deleteTempDirectory()} removes it.
 */
public class FileToDiskWriter {

	/** The directory the files are written to. */
	private final CanonicalFile tempDirectory;

	/** Creates the writer with a fresh temporary directory from the factory. */
	public FileToDiskWriter(TempFileFactory tempFileFactory) {
		// Only the path is taken here. The directory appears when mkdirs creates the parent of the
		// first written file.
		this.tempDirectory = tempFileFactory.getTempFile("files", "");
	}

	/** Returns the directory the files are written to. */
	public CanonicalFile getTempDirectory() {
		return tempDirectory;
	}

	/** Writes the text of each element to its uniform path below the directory; returns the files in order. */
	public List<CanonicalFile> writeToDisk(Collection<TokenElementInfo> elements) throws IOException {
		List<CanonicalFile> files = new ArrayList<>();
		for (TokenElementInfo element : elements) {
			// Elements with the same uniform path target the same file, so the later text
			// overwrites the earlier one while both entries stay in the list.
			CanonicalFile file = new CanonicalFile(tempDirectory, element.getUniformPath());
			// Uniform paths may contain folders, so the parents are created for every element.
			FileSystemUtils.mkdirs(file.getParentFile());
			FileSystemUtils.writeFileUTF8(file, element.getText());
			files.add(file);
		}
		return files;
	}

	/** Deletes the directory with all files written. */
	public void deleteTempDirectory() {
		FileSystemUtils.deleteRecursively(tempDirectory);
	}
}
