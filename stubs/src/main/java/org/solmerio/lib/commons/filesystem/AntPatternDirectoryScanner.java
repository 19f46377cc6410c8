// Stand-in for the host engine's org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Lists the files below a directory that match ant patterns. */
public class AntPatternDirectoryScanner {

	/**
	 * Returns the paths (relative to the base directory, with forward slashes, sorted) of all files below it that match
	 * one of the include patterns (all files if there are none) and none of the exclude patterns.
	 */
	public static String[] scan(String baseDirectory, boolean caseSensitive, String[] includePatterns,
			String[] excludePatterns) throws IOException {
		List<Pattern> includes = convert(includePatterns, caseSensitive);
		List<Pattern> excludes = convert(excludePatterns, caseSensitive);
		Path base = Paths.get(baseDirectory);
		if (!Files.isDirectory(base)) {
			throw new IOException("Not a directory: " + baseDirectory);
		}
		List<String> result = new ArrayList<>();
		try (Stream<Path> files = Files.walk(base)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String relativePath = base.relativize(file).toString().replace('\\', '/');
				boolean included = includes.isEmpty()
						|| includes.stream().anyMatch(pattern -> pattern.matcher(relativePath).matches());
				if (included && excludes.stream().noneMatch(pattern -> pattern.matcher(relativePath).matches())) {
					result.add(relativePath);
				}
			}
		}
		Collections.sort(result);
		return result.toArray(new String[0]);
	}

	private static List<Pattern> convert(String[] patterns, boolean caseSensitive) {
		List<Pattern> result = new ArrayList<>();
		if (patterns != null) {
			for (String pattern : patterns) {
				result.add(AntPatternUtils.convertPattern(pattern, caseSensitive));
			}
		}
		return result;
	}
}
