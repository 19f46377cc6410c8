package com.melnevo.index.event_announcement;

import java.util.List;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Provides access to the event-announcement-index
 */
@Index(name = EventAnnouncementIndex.NAME, options = { EStorageOption.BACKUP })
public class EventAnnouncementIndex extends SerializationBasedValueIndex<EventAnnouncement> implements IGlobalIndex {

	protected static final String NAME = "event-announcement-index";

	public EventAnnouncementIndex(IStore store) {
		super(store);
	}

	/** Returns all stored event announcements, sorted ascending by their start date time */
	public List<EventAnnouncement> getEventAnnouncements() throws StorageException {
		// Sorting relies on compareTo, so an entry with an unparsable date or zone makes the whole
		// listing fail.
		return CollectionUtils.sort(getAllEntries().getSecondList());
	}

	/** Returns all stored event announcements, sorted ascending by their start date time, but filtered only to those that have not ended yet */
	public List<EventAnnouncement> getCurrentEvents() throws StorageException {
		// An event counts as current until its end instant is reached; events that have not
		// started yet are included.
		return CollectionUtils.filter(getEventAnnouncements(), event -> DateTimeUtils.zonedNow().isBefore(event.getEndTime()));
	}

	/** Gets a single event announcement if ID is found; otherwise {@code null} */
	public @Nullable EventAnnouncement getEventAnnouncement(String eventId) throws StorageException {
		return getValue(eventId);
	}

	public void storeEventAnnouncement(EventAnnouncement event) throws StorageException {
		// Keyed by eventId, so storing an event with an existing id overwrites the earlier entry.
		setValue(event.eventId(), event);
	}

	public void removeEvent(EventAnnouncement event) throws StorageException {
		removeValue(event.eventId());
	}

	public void wipeIndex() throws StorageException {
		// Deletes every entry in this index's store, not just event announcements known to the
		// caller.
		StorageUtils.clearStore(store);
	}

	/** Generates a new unused eventId for a new {@link EventAnnouncement} */
	public String generateUnusedEventId() throws StorageException {
		// Up to 15 random UUIDs are tried; a collision among random UUIDs is practically
		// impossible, so the exception below is not expected to be reached.
		int attemptCount = 15;
		do {
			UUID eventId = UUID.randomUUID();
			// Checks the raw store key directly, which must match the key used by setValue for
			// this to detect existing ids.
			if (store.getWithString(String.valueOf(eventId)) == null) {
				return eventId.toString();
			}
		} while (--attemptCount > 0);
		throw new IllegalStateException("Something went wrong trying to generate a new event ID");
	}
}
