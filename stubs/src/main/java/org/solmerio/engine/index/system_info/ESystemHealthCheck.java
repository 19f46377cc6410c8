// Stand-in for the host engine's org.solmerio.engine.index.system_info.ESystemHealthCheck (not part of this program): only the members this program calls.
package org.solmerio.engine.index.system_info;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;

/** The health checks of the system. */
public enum ESystemHealthCheck {
	;

	/**
	 * Returns the directories whose free space is checked, by name: the stand-in keeps its storage in memory, so these
	 * are the working and the temporary directory.
	 */
	public static Map<String, Path> getPathsToCheck(IndexLayer indexLayer) {
		Map<String, Path> paths = new LinkedHashMap<>();
		paths.put("working-directory", Paths.get(System.getProperty("user.dir")));
		paths.put("temp-directory", Paths.get(System.getProperty("java.io.tmpdir")));
		return paths;
	}
}
