// Stand-in for the host engine's org.solmerio.lib.commons.filesystem.FileSystemUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility methods for files and streams. */
public class FileSystemUtils {

	/** Copies all bytes of the input to the output; neither stream is closed. Returns the number of bytes. */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		return input.transferTo(output);
	}

	/** Reads the resource as a properties file. */
	public static java.util.Properties readProperties(org.solmerio.lib.commons.resources.Resource resource)
			throws IOException {
		java.util.Properties properties = new java.util.Properties();
		try (InputStream stream = resource.getAsStream()) {
			properties.load(stream);
		}
		return properties;
	}

	/** Deletes the file or directory with all its content; a missing file is ignored. */
	public static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/** The name of the UTF-8 encoding. */
	public static final String UTF8_ENCODING = "UTF-8";

	/** File names that are reserved on Windows. */
	private static final Pattern RESERVED_FILE_NAMES = Pattern.compile("(?i)^(con|prn|aux|nul|com[0-9]|lpt[0-9])(\\..*)?$");

	/** A data size such as "10 MB". */
	private static final Pattern DATA_SIZE = Pattern.compile("(?i)\\s*([0-9]+(?:\\.[0-9]+)?)\\s*([KMGT]?i?B?)\\s*");

	/** Reads the whole file in the platform encoding. */
	public static String readFile(File file) throws IOException {
		return new String(readFileBinary(file), Charset.defaultCharset());
	}

	/** Reads the whole file as UTF-8. */
	public static String readFileUTF8(File file) throws IOException {
		return new String(readFileBinary(file), StandardCharsets.UTF_8);
	}

	/** Reads the lines of the file as UTF-8. */
	public static List<String> readLinesUTF8(File file) throws IOException {
		return new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
	}

	/** Reads the whole file. */
	public static byte[] readFileBinary(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Reads the rest of the stream; the stream is not closed. */
	public static byte[] readStreamBinary(InputStream input) throws IOException {
		return input.readAllBytes();
	}

	/** Fills the buffer from the stream; fails if the stream ends before. */
	public static void safeRead(InputStream input, byte[] buffer) throws IOException {
		int read = input.readNBytes(buffer, 0, buffer.length);
		if (read != buffer.length) {
			throw new IOException("Unexpected end of stream after " + read + " of " + buffer.length + " bytes");
		}
	}

	/** Writes the text in the platform encoding, creating parent directories. */
	public static void writeFile(File file, String content) throws IOException {
		writeFile(file, content, Charset.defaultCharset().name());
	}

	/** Writes the text in the given encoding, creating parent directories. */
	public static void writeFile(File file, String content, String encoding) throws IOException {
		writeFileBinary(file, content.getBytes(encoding));
	}

	/** Writes the text as UTF-8, creating parent directories. */
	public static void writeFileUTF8(File file, String content) throws IOException {
		writeFile(file, content, UTF8_ENCODING);
	}

	/** Writes the lines as UTF-8, each followed by a line separator. */
	public static void writeLines(File file, List<String> lines) throws IOException {
		ensureParentDirectoryExists(file);
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
	}

	/** Writes the bytes, creating parent directories. */
	public static void writeFileBinary(File file, byte[] content) throws IOException {
		ensureParentDirectoryExists(file);
		Files.write(file.toPath(), content);
	}

	/** Copies the file, creating parent directories of the target. */
	public static void copyFile(File source, File target) throws IOException {
		ensureParentDirectoryExists(target);
		Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes the file; fails if it exists and cannot be deleted. */
	public static void deleteFile(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	/** Creates the directory and its parents unless it exists. */
	public static void ensureDirectoryExists(File directory) throws IOException {
		Files.createDirectories(directory.toPath());
	}

	/** Creates the parent directory of the file unless it exists. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			ensureDirectoryExists(parent);
		}
	}

	/** Creates the directory; fails if it cannot be created. */
	public static void mkdir(File directory) throws IOException {
		if (!directory.isDirectory() && !directory.mkdir()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

	/** Creates the directory and its parents; fails if they cannot be created. */
	public static void mkdirs(File directory) throws IOException {
		ensureDirectoryExists(directory);
	}

	/** Returns whether the file exists, is a plain file and can be read. */
	public static boolean isReadableFile(File file) {
		return file.isFile() && file.canRead();
	}

	/** Lists all plain files below the directory. */
	public static List<File> listFilesRecursively(File directory) {
		return listFilesRecursively(directory, file -> true);
	}

	/** Lists all files and directories below the directory that match the filter. */
	public static List<File> listFilesRecursively(File directory, Predicate<File> filter) {
		List<File> result = new ArrayList<>();
		File[] children = directory.listFiles();
		if (children == null) {
			return result;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (filter.test(child)) {
				result.add(child);
			}
			if (child.isDirectory()) {
				result.addAll(listFilesRecursively(child, filter));
			}
		}
		return result;
	}

	/** Replaces backslashes by forward slashes. */
	public static String normalizeSeparators(String path) {
		return path.replace('\\', '/');
	}

	/** Replaces backslashes by forward slashes, whatever the platform. */
	public static String normalizeSeparatorsPlatformIndependently(String path) {
		return normalizeSeparators(path);
	}

	/** Joins the paths with single slashes. */
	public static String concatenatePaths(String first, String... others) {
		String result = first;
		for (String other : others) {
			result = concatenatePaths(result, other);
		}
		return result;
	}

	/** Joins the paths with a single slash. */
	public static String concatenatePaths(String first, String second) {
		if (first.isEmpty()) {
			return second;
		}
		if (first.endsWith("/") || second.startsWith("/")) {
			return first + second;
		}
		return first + "/" + second;
	}

	/** Splits the path at slashes and backslashes. */
	public static String[] getPathSegments(String path) {
		return normalizeSeparators(path).split("/");
	}

	/** Returns the file name without directory and extension. */
	public static String getFilenameWithoutExtension(String path) {
		String name = new File(normalizeSeparators(path)).getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0) {
			return name;
		}
		return name.substring(0, dot);
	}

	/** Turns the name into a name that is safe on all file systems. */
	public static String toSafeFilename(String name) {
		return name.replaceAll("[^a-zA-Z0-9._-]", "_");
	}

	/** Returns the file, with a reserved last segment (such as "con") prefixed by an underscore. */
	public static File escapeReservedFileNames(File file) {
		if (RESERVED_FILE_NAMES.matcher(file.getName()).matches()) {
			return new File(file.getParentFile(), "_" + file.getName());
		}
		return file;
	}

	/**
	 * Parses a data size such as "100", "10 KB" or "2.5 GB" into bytes (factor 1024).
	 *
	 * @throws NumberFormatException
	 *             if the text is no data size.
	 */
	public static long parseDataSize(String text) {
		Matcher matcher = DATA_SIZE.matcher(text);
		if (!matcher.matches()) {
			throw new NumberFormatException("Not a data size: " + text);
		}
		String unit = matcher.group(2).toUpperCase(Locale.ROOT);
		int exponent = unit.isEmpty() ? 0 : "BKMGT".indexOf(unit.charAt(0));
		return (long) (Double.parseDouble(matcher.group(1)) * Math.pow(1024, Math.max(0, exponent)));
	}

	/** Returns the directory for temporary files. */
	public static File getTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** Returns the working directory of the server (system property "melnevo.workspace", else the current one). */
	public static File getWorkspaceDir() {
		return new File(System.getProperty("melnevo.workspace", System.getProperty("user.dir")));
	}

	/** Returns the jar file of a "jar:file:...!/..." URL. */
	public static File extractJarFileFromJarURL(URL url) {
		String path = url.toString();
		if (path.startsWith("jar:")) {
			path = path.substring("jar:".length(), path.indexOf('!'));
		}
		try {
			return new File(new java.net.URI(path));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Not a jar URL: " + url, e);
		}
	}
}
