// Stand-in for the host engine's org.solmerio.engine.index.configuration.GlobalSchemaRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;

/** Keeps the schema of the global indexes that the program registers. */
public class GlobalSchemaRegistry {

	/** The single instance. */
	private static final GlobalSchemaRegistry INSTANCE = new GlobalSchemaRegistry();

	/** The schema of the global indexes. */
	private final IndexSchema schema = new IndexSchema();

	/** Returns the single instance. */
	public static GlobalSchemaRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the global index classes (each with an {@code Index} annotation) in the schema. */
	public synchronized void registerGlobalIndices(Collection<Class<? extends IGlobalIndex>> indexClasses) {
		for (Class<? extends IGlobalIndex> indexClass : indexClasses) {
			schema.addEntry(SchemaAwareStorageSystem.getIndexName(indexClass), new SchemaEntry<>(indexClass));
		}
	}

	/** Returns a copy of the schema. */
	public synchronized IndexSchema getSchema() {
		IndexSchema copy = new IndexSchema();
		for (String name : schema.getEntryNames()) {
			copy.addEntry(name, schema.getEntry(name));
		}
		return copy;
	}
}
