// Stand-in for the host engine's org.solmerio.engine.index.resource.metrics.TrendIndexBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of indexes that keep the values of an element (by uniform path) over time: the key is the uniform path,
 * a zero byte and the branch-timestamp key of the commit the value was written at; values are Java-serialized.
 *
 * @param <T>
 *            the type of the values.
 */
public abstract class TrendIndexBase<T> extends IndexBase {

	/** Creates the index on the given store. */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Returns the values of the element at those of the given commits for which a value is stored, the oldest
	 * first.
	 */
	public List<TrendEntry<T>> extractTrend(String uniformPath, List<CommitDescriptor> commits)
			throws StorageException {
		List<TrendEntry<T>> trend = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			byte[] value = store.get(ByteArrayUtils.concat(StringUtils.stringToBytes(uniformPath), new byte[] { 0 },
					commit.toBranchTimestampKey()));
			if (value != null) {
				trend.add(new TrendEntry<>(commit.getTimestamp(), StorageUtils.deserialize(value)));
			}
		}
		trend.sort(Comparator.comparingLong(TrendEntry::getTimestamp));
		return trend;
	}

	/** A value at a point in time. */
	public static class TrendEntry<T> {

		/** The point in time. */
		private final long timestamp;

		/** The value. */
		private final T value;

		/** Constructor. */
		public TrendEntry(long timestamp, T value) {
			this.timestamp = timestamp;
			this.value = value;
		}

		/** Returns the point in time. */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the value. */
		public T getValue() {
			return value;
		}
	}
}
