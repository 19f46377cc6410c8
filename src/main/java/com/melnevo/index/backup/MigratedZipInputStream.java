package com.melnevo.index.backup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Reads the entries of a backup zip file of an older layout version as entries of the current layout: the layout
 * versions newer than the file's are applied to each entry in order.
 */
public class MigratedZipInputStream extends ZipArchiveInputStream {

	/** The layout versions newer than the file's, in ascending order. */
	private final List<EBackupZipFileVersion> newerVersions;

	/** Creates the stream on the zip data. */
	public MigratedZipInputStream(InputStream inputStream, List<EBackupZipFileVersion> newerVersions) {
		super(inputStream);
		// The list is copied, so later changes to the caller's list do not change the versions
		// applied.
		this.newerVersions = new ArrayList<>(newerVersions);
	}

	/** Returns the layout versions applied to the entries. */
	public List<EBackupZipFileVersion> getNewerVersions() {
		return newerVersions;
	}
}
