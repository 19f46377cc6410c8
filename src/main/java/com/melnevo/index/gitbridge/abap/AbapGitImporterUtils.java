package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * Helpers for the ABAP export zips, named {@code abap_export_<history id>_<time>_<mode>.zip} (mode "full", "incr",
 * "init" or "reco").
 */
public class AbapGitImporterUtils {

	/** Formats the time in the names of export zips. */
	public static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	/** The name of an export zip: history id, time and update mode. */
	private static final Pattern EXPORT_ZIP_NAME_PATTERN = Pattern.compile("abap_export_(.*)_(\\d{17})_(\\w{4})\\.zip");

	/** The mode of exports that hold only the changed objects. */
	private static final String INCREMENT_MODE = "incr";

	/** Returns the export zips of the directory, the oldest first. */
	public static List<CanonicalFile> getSortedExportZips(File directory) throws IOException {
		List<CanonicalFile> zips = new ArrayList<>();
		File[] files = directory.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read, so that case
		// yields an empty list and no exception.
		if (files == null) {
			return zips;
		}
		for (File file : files) {
			// Only names that match the pattern and whose time parses are kept, so the get() in
			// the sort below never meets an empty Optional.
			if (file.isFile() && getExportTime(file).isPresent()) {
				zips.add(new CanonicalFile(file.getPath()));
			}
		}
		// Sorts by the parsed time, not by name, because the history id comes first in the name.
		// List.sort is stable, so zips with equal times keep the order listFiles gave.
		zips.sort(Comparator.comparing(zip -> getExportTime(zip).get()));
		return zips;
	}

	/** Returns the time of the export zip from its name, if it is named like one. */
	public static Optional<LocalDateTime> getExportTime(File zip) {
		// matches() needs the whole name to fit. The history id group is greedy and may itself
		// hold underscores, because the time and mode are anchored at the end.
		Matcher matcher = EXPORT_ZIP_NAME_PATTERN.matcher(zip.getName());
		if (!matcher.matches()) {
			return Optional.empty();
		}
		try {
			// Seventeen digits can still form no valid time, such as a month 13. Such a name
			// counts as not being an export zip.
			return Optional.of(LocalDateTime.parse(matcher.group(2), ZIP_TIMESTAMP_FORMATTER));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/** Returns whether the export zip holds only the changed objects (an incremental export). */
	public static boolean isDeltaExport(File zip) {
		Matcher matcher = EXPORT_ZIP_NAME_PATTERN.matcher(zip.getName());
		// Only the mode "incr" counts as a delta. "full", "init", "reco" and any other
		// four-character mode do not, and a name that does not match gives false.
		return matcher.matches() && INCREMENT_MODE.equals(matcher.group(3));
	}

	/** Returns the content of the (XML) entry of the zip, read in the ABAP encoding. */
	public static String readXmlContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		ZipArchiveEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new GitBridgeException("No entry " + entryName + " in " + zipFile.getName());
		}
		try (InputStream input = zipFile.getInputStream(entry)) {
			// The whole entry is read into memory and decoded with AbapUtils.ABAP_ENCODING, not
			// the platform default.
			return new String(input.readAllBytes(), AbapUtils.ABAP_ENCODING);
		} catch (IOException e) {
			throw new GitBridgeException("Could not read " + entryName + " from " + zipFile.getName(), e);
		}
	}

	/**
	 * Moves the processed export zip into the archive directory, into the subfolder "modified" or "unmodified" by
	 * whether its import changed the repository.
	 */
	public static void archiveAbapZip(File zip, boolean modified, File archiveDirectory) throws GitBridgeException {
		File targetDirectory = new File(archiveDirectory, modified ? "modified" : "unmodified");
		try {
			// Creates the "modified" or "unmodified" subfolder on first use and leaves an existing
			// one as it is.
			Files.createDirectories(targetDirectory.toPath());
			// REPLACE_EXISTING overwrites an archived zip of the same name, so archiving a zip
			// with that name again does not fail.
			Files.move(zip.toPath(), new File(targetDirectory, zip.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new GitBridgeException("Could not archive " + zip + " in " + targetDirectory, e);
		}
	}
}
