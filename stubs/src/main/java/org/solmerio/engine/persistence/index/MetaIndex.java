// Stand-in for the host engine's org.solmerio.engine.persistence.index.MetaIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Keeps single values of a storage system: one value per class (keyed by class name) and named strings. */
@Index(name = MetaIndex.NAME, options = EStorageOption.BACKUP)
public class MetaIndex extends IndexBase implements IGlobalIndex, IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "_meta";

	/** The prefix of the keys of named strings. */
	private static final String STRING_PREFIX = "string:";

	/** Creates the index on the given store. */
	public MetaIndex(IStore store) {
		super(store);
	}

	/** Returns the value stored for the class, or {@code null}. */
	public <T> T getValue(Class<T> valueClass) throws StorageException {
		byte[] value = store.getWithString(valueClass.getName());
		if (value == null) {
			return null;
		}
		return valueClass.cast(StorageUtils.deserialize(value));
	}

	/** Stores the value for the class; the value must be serializable. */
	public <T> void setValue(T value, Class<T> valueClass) throws StorageException {
		store.putWithString(valueClass.getName(), StorageUtils.serialize((Serializable) value));
	}

	/** Returns the string stored under the key. */
	public Optional<String> getStringValue(String key) throws StorageException {
		byte[] value = store.getWithString(STRING_PREFIX + key);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(new String(value, StandardCharsets.UTF_8));
	}

	/** Stores the string under the key. */
	public void setStringValue(String key, String value) throws StorageException {
		store.putWithString(STRING_PREFIX + key, value.getBytes(StandardCharsets.UTF_8));
	}
}
