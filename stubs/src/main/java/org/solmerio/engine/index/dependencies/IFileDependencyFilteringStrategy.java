// Stand-in for the host engine's org.solmerio.engine.index.dependencies.IFileDependencyFilteringStrategy (not part of this program): only the members this program calls.
package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.List;

/** Chooses, among the files that declare a type a file depends on, those the dependency really goes to. */
public interface IFileDependencyFilteringStrategy {

	/** Returns those of the candidate files the file at the path really depends on. */
	Collection<String> filterDependencies(String uniformPath, List<String> candidateFiles);
}
