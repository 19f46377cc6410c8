// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Read access to objects stored with their history (by id and column), as queries use it.
 *
 * @param <T>
 *            the type of the objects.
 */
public interface IKeyedObjectIndex<T> {

	/** Returns the describer of the objects. */
	IKeyedObjectDescriber<T> getDescriber();

	/** Returns the latest version of the object, or {@code null}. */
	T getById(String id) throws StorageException;

	/** Returns the version of the object at the timestamp, or {@code null}. */
	T getById(String id, long timestamp) throws StorageException;

	/** Returns the known columns with their types. */
	PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException;

	/** Returns the type of the values of the column. */
	EKeyedObjectType getColumnType(String column) throws StorageException;

	/** Returns the values the column has had. */
	List<String> getKnownValues(String key) throws StorageException;

	/**
	 * Returns for each object with an entry in one of the columns its values over time up to the timestamp: first the
	 * value columns, then the exact value columns (whose current values must equal the given ones).
	 */
	List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
			long timestamp) throws StorageException;
}
