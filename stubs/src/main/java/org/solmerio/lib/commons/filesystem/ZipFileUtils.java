// Stand-in for the host engine's org.solmerio.lib.commons.filesystem.ZipFileUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/** Helpers for zip archives. */
public class ZipFileUtils {

	/** Reads the stream up to the entry of the name and returns its content as UTF-8, or {@code null} if none. */
	public static String extractEntryAsString(ZipArchiveInputStream zipStream, String entryName) throws IOException {
		ZipArchiveEntry entry;
		while ((entry = zipStream.getNextZipEntry()) != null) {
			if (entry.getName().equals(entryName)) {
				return new String(zipStream.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
