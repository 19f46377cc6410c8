// Stand-in for the host engine's org.solmerio.engine.persistence.index.schema.IndexSchema (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.solmerio.engine.persistence.store.IStore;

/** The indexes of a storage system: for each store name the schema entry of its index. */
public class IndexSchema {

	/** The entries by store name. */
	private final Map<String, SchemaEntry<?>> entries = new TreeMap<>();

	/** Receives the decorator of the stores of indexes opened later ({@code null} if none). */
	private final Consumer<UnaryOperator<IStore>> decoratorReceiver;

	/** Creates an empty schema. */
	public IndexSchema() {
		this(null);
	}

	/** Creates an empty schema whose store decorator is handed to the receiver (the storage system). */
	IndexSchema(Consumer<UnaryOperator<IStore>> decoratorReceiver) {
		this.decoratorReceiver = decoratorReceiver;
	}

	/**
	 * Sets the decorator that wraps the stores of the indexes opened from now on through the storage system of this
	 * schema ({@code null} for none).
	 */
	public void setDecorator(UnaryOperator<IStore> decorator) {
		if (decoratorReceiver != null) {
			decoratorReceiver.accept(decorator);
		}
	}

	/** Adds (or replaces) the entry of the store. */
	public void addEntry(String storeName, SchemaEntry<?> entry) {
		entries.put(storeName, entry);
	}

	/** Returns the entry of the store, or {@code null}. */
	public SchemaEntry<?> getEntry(String storeName) {
		return entries.get(storeName);
	}

	/** Returns the names of all stores, sorted. */
	public Collection<String> getEntryNames() {
		return Collections.unmodifiableCollection(entries.keySet());
	}

	/** Returns whether the schema has an entry for the store. */
	public boolean hasEntry(String storeName) {
		return entries.containsKey(storeName);
	}
}
