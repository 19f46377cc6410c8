package com.melnevo.index.user;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nonnull;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Store a user's most recent activity. */
public abstract class UserRecentActivityIndexBase extends SerializationBasedValueIndexBase<LinkedList<String>> {

	/** How many items the index stores per user. */
	private static final int MAX_STORED_ITEMS_PER_USER = 15;

	/** Constructor */
	public UserRecentActivityIndexBase(IStore store) {
		super(store);
	}

	/** Register that an item was viewed. */
	protected void registerItemViewed(String username, String itemName) throws StorageException {
		Lock lock = store.obtainLock(username);
		try {
			lock.lock();

			// Called under the user's lock, so the read-modify-write below does not lose a
			// concurrent view.
			LinkedList<String> recentItems = getRecentItemsUnlocked(username);
			// Removing first keeps each item at most once, so a repeated view only moves it to the
			// front.
			recentItems.remove(itemName);// Remove already present
			recentItems.addFirst(itemName);

			// Keep the most recently viewed items
			while (recentItems.size() > MAX_STORED_ITEMS_PER_USER) {
				recentItems.removeLast();
			}

			setValue(username, recentItems);
		} finally {
			lock.unlock();
		}
	}

	/** Returns a list of all items, in descending order of time of last view, whose view is registered. */
	protected List<String> getRecentItems(String username) throws StorageException {
		Lock lock = store.obtainLock(username);
		try {
			lock.lock();

			return getRecentItemsUnlocked(username);
		} finally {
			lock.unlock();
		}
	}

	/** Same as {@link #getRecentItems(String)}, but requires for the caller to have the user's lock. */
	@Nonnull
	private LinkedList<String> getRecentItemsUnlocked(String username) throws StorageException {
		// An unknown user yields a fresh empty list rather than null.
		return Optional.ofNullable(getValue(username)).orElse(new LinkedList<>());
	}
}
