// Stand-in for the host engine's org.solmerio.engine.index.util.PropertyUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

import java.io.IOException;
import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;

/** Reads property lines "key = value"; empty lines and lines starting with "#" are skipped. */
public class PropertyUtils {

	/** Returns the values of the lines by key (a key may occur several times); fails for a line without "=". */
	public static ListMap<String, String> parseProperties(List<String> lines) throws IOException {
		ListMap<String, String> result = new ListMap<>();
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}
			int separator = trimmed.indexOf('=');
			if (separator < 0) {
				throw new IOException("Not a property line: " + line);
			}
			result.add(trimmed.substring(0, separator).trim(), trimmed.substring(separator + 1).trim());
		}
		return result;
	}
}
