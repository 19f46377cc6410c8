// Stand-in for the host engine's org.solmerio.engine.index.dependencies.DependencyAnalysisFactory (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;

/** Creates the language specific parts of the dependency analysis. */
public class DependencyAnalysisFactory {

	/**
	 * Returns the strategy that maps a type dependency of a file in the language to files. A type declared in several
	 * files is taken to be the one in the file's own directory if there is such a file (as for C/C++ headers next to
	 * their sources), else all of the files.
	 */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(ELanguage language) {
		return (uniformPath, candidateFiles) -> {
			if (candidateFiles.size() < 2) {
				return candidateFiles;
			}
			String directory = UniformPathUtils.getParentPath(uniformPath);
			List<String> sameDirectory = new ArrayList<>();
			for (String file : candidateFiles) {
				if (UniformPathUtils.getParentPath(file).equals(directory)) {
					sameDirectory.add(file);
				}
			}
			if (sameDirectory.isEmpty()) {
				return candidateFiles;
			}
			return sameDirectory;
		};
	}
}
