package com.melnevo.index.user;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Helper class to store the last "X" activities of a user.
 */
public abstract class UserRecentActivityIndexBase extends LastChangeTrackingValueIndexBase<LinkedList<String>> {

	/** The maximum number of stored items. */
	private static final int MAX_STORED_ITEMS_PER_USER = 15;

	public UserRecentActivityIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Records that the user with the given {@code userId} viewed an item with the given {@code externalId}.
	 */
	protected void registerItemViewed(String userId, String externalId) throws StorageException {
		// The lock is per user, so concurrent views by one user cannot interleave their
		// read-modify-write and lose an entry.
		Lock lock = store.obtainLock(userId);
		try {
			lock.lock();

			LinkedList<String> previousList = getRecentItemsUnlocked(userId);
			// Removing before re-adding moves a repeated view to the front instead of storing a
			// duplicate.
			previousList.remove(externalId);
			previousList.addFirst(externalId);

			// Trims the oldest entries so at most 15 remain; a loop keeps the bound even if an
			// older stored list was longer.
			while (previousList.size() > MAX_STORED_ITEMS_PER_USER) {
				previousList.removeLast();
			}

			setValue(userId, previousList);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Gets the list of items recently viewed by the user with the given {@code userId}.
	 */
	protected List<String> getRecentItems(String userId) throws StorageException {
		Lock lock = store.obtainLock(userId);
		try {
			lock.lock();
			return getRecentItemsUnlocked(userId);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Caller must hold the user's lock; returns a fresh empty list when nothing is stored, never
	 * null.
	 */
	private @NonNull LinkedList<String> getRecentItemsUnlocked(String userId) throws StorageException {
		LinkedList<String> currentList = getValue(userId);
		return Optional.ofNullable(currentList).orElse(new LinkedList<>());
	}
}
