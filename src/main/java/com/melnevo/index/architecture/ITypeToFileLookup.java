package com.melnevo.index.architecture;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Resolves the types an architecture talks about to the files that declare them. For file based architectures the
 * "types" are the uniform paths of the files themselves.
 */
public interface ITypeToFileLookup {

	/** Returns the files of the given type, or an empty list if no file is known for it. */
	List<String> getFilesForType(String type);

	/** Returns all files known to the lookup. */
	Collection<String> getAllFiles();

	/**
	 * Creates the lookup for the given architecture from the map of types to the files that declare them (as the
	 * type index provides it).
	 */
	static ITypeToFileLookup create(ArchitectureDefinition architecture, ListMap<String, String> typeToFiles) {
		// The set drops duplicates, since one file may declare several types, and keeps first-seen
		// order. The same collection is returned by every getAllFiles call.
		Collection<String> allFiles = Collections.unmodifiableSet(new LinkedHashSet<>(typeToFiles.getValues()));
		if (architecture.isFileBased()) {
			return new ITypeToFileLookup() {
				@Override
				public List<String> getFilesForType(String type) {
					// A path that is not among the known files yields an empty list.
					if (allFiles.contains(type)) {
						return Collections.singletonList(type);
					}
					return Collections.emptyList();
				}

				@Override
				public Collection<String> getAllFiles() {
					return allFiles;
				}
			};
		}
		return new ITypeToFileLookup() {
			@Override
			public List<String> getFilesForType(String type) {
				// Unknown types yield an empty list, as the interface requires. The wrapper keeps
				// callers from changing the list through it.
				return Collections.unmodifiableList(typeToFiles.getCollectionOrEmpty(type));
			}

			@Override
			public Collection<String> getAllFiles() {
				return allFiles;
			}
		};
	}
}
