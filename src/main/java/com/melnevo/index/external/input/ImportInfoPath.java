package com.melnevo.index.external.input;

import java.util.Objects;

/**
 * The path of uploaded import infos: the path under which they were uploaded (and are stored in the session) and
 * the path in the project they are integrated for (after casing correction and path lookup).
 */
public class ImportInfoPath {

	/** The path under which the infos were uploaded. */
	private final String originalPath;

	/** The path in the project the infos are integrated for. */
	private final String correctedPath;

	/** Constructor. */
	public ImportInfoPath(String originalPath, String correctedPath) {
		// Both paths must be non-null, since equals calls equals on them directly.
		this.originalPath = originalPath;
		this.correctedPath = correctedPath;
	}

	/** Returns the path under which the infos were uploaded. */
	public String getOriginalPath() {
		return originalPath;
	}

	/** Returns the path in the project the infos are integrated for. */
	public String getCorrectedPath() {
		return correctedPath;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ImportInfoPath)) {
			return false;
		}
		ImportInfoPath that = (ImportInfoPath) other;
		return originalPath.equals(that.originalPath) && correctedPath.equals(that.correctedPath);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, so paths can be collected in hash sets without duplicates.
		return Objects.hash(originalPath, correctedPath);
	}

	@Override
	public String toString() {
		return originalPath + " -> " + correctedPath;
	}
}
