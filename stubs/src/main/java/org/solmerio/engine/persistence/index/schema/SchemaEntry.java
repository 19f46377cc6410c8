// Stand-in for the host engine's org.solmerio.engine.persistence.index.schema.SchemaEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.schema;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;

/**
 * Entry of the index schema: the class of an index and the storage options of its store (from its {@link Index}
 * annotation).
 *
 * @param <I>
 *            the type of the index.
 */
public class SchemaEntry<I> {

	/** The qualified name of the index class. */
	private final String indexClass;

	/** The storage options. */
	private final Set<EStorageOption> storageOptions = EnumSet.noneOf(EStorageOption.class);

	/** Creates the entry for the index class. */
	public SchemaEntry(Class<? extends I> indexClass) {
		this.indexClass = indexClass.getName();
		Index index = indexClass.getAnnotation(Index.class);
		if (index != null) {
			storageOptions.addAll(Arrays.asList(index.options()));
		}
	}

	/** Returns the qualified name of the index class. */
	public String getIndexClass() {
		return indexClass;
	}

	/** Returns the storage options, not to be changed. */
	public Set<EStorageOption> getStorageOptions() {
		return Collections.unmodifiableSet(storageOptions);
	}

	/** Returns whether the store uses the option. */
	public boolean usesOption(EStorageOption option) {
		return storageOptions.contains(option);
	}
}
