package com.melnevo.index.sap;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** An index which stores which SAP system update is currently being indexed (if any). */
@Index(name = SapSystemUpdateIndex.INDEX_NAME, options = {})
public class SapSystemUpdateIndex extends SerializationBasedValueIndex<SapSystemUpdate> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "sap-system-update-index";

	/** Constructor. */
	public SapSystemUpdateIndex(IStore store) {
		super(store);
	}

	/** Sets the initiated state to updating for the current indexing process. */
	public void setStateToUpdating(String sapSystemId, String initiationId, Instant prevCommitLastUpdated)
			throws StorageException {
		// Locks on the class object rather than the instance, so all SapSystemUpdateIndex
		// instances in the JVM share one lock and cannot interleave state changes.
		synchronized (SapSystemUpdateIndex.class) {
			setValue(makeKey(sapSystemId, initiationId), SapSystemUpdate.createUpdating(prevCommitLastUpdated));
		}
	}

	/** Sets the updating state to done. */
	public void setStateToDone(String sapSystemId, String initiationId) throws StorageException {
		synchronized (SapSystemUpdateIndex.class) {
			// Reads the previous entry so the done state can be derived from it; if no entry
			// exists for the key, null is passed on to createDone.
			SapSystemUpdate sapSystemUpdate = getValue(makeKey(sapSystemId, initiationId));
			super.setValue(makeKey(sapSystemId, initiationId), SapSystemUpdate.createDone(sapSystemUpdate));
		}
	}

	/** Sets the initiated state to canceled. */
	public void setStateToCanceled(String sapSystemId, String initiationId) throws StorageException {
		synchronized (SapSystemUpdateIndex.class) {
			// Overwrites any existing entry for the key, whatever its current state.
			super.setValue(makeKey(sapSystemId, initiationId), SapSystemUpdate.createCanceled());
		}
	}

	/**
	 * Returns the update ID if the state is initiated, empty otherwise. Fails an assertion if the invariant (at most
	 * one entry in state initiated at a time) is violated.
	 */
	public Optional<String> getUpdateId(String sapSystemId) throws StorageException {
		synchronized (SapSystemUpdateIndex.class) {
			// An empty update id makes the key "sapSystemId:", so the prefix scan covers every
			// update of this system. A system id that is itself a prefix of another id followed by
			// a colon would also match.
			List<String> keys = getEntriesStartingWith(makeKey(sapSystemId, "")) //
					.filter((key, value) -> value.getState() == SapSystemUpdate.State.INITIATED)//
					.getFirstList();

			if (keys.isEmpty()) {
				return Optional.empty();
			}

			// Callers rely on at most one INITIATED entry per system; registerSapSystemUpdate
			// keeps this by reusing an existing id instead of creating a second one.
			CCSMAssert.isTrue(keys.size() == 1, "Exactly one initiated update entry must exist.");
			return Optional.of(extractUpdateId(keys.get(0)));
		}
	}

	/**
	 * Registers and records a specific SAP system update, marking its state as 'initiated'. If an entry with the same
	 * sapSystemId is already stored in status 'initiated', the respective initiationId is returned instead.
	 *
	 * @param sapSystemId
	 *            to identify a merge set
	 * @return the initiationId identifying the entry within the merge set identified by sapSystemId.
	 */
	public String registerSapSystemUpdate(String sapSystemId) throws StorageException {
		synchronized (SapSystemUpdateIndex.class) {
			// The nested synchronized block in getUpdateId re-enters the same lock, so the check
			// and the following insert happen atomically.
			Optional<String> updateId = getUpdateId(sapSystemId);
			if (updateId.isPresent()) {
				return updateId.get();
			}

			// A random UUID contains no colon, so extractUpdateId can recover it as the part after
			// the last ':'.
			String generatedId = UUID.randomUUID().toString();
			super.setValue(makeKey(sapSystemId, generatedId), SapSystemUpdate.createInitited());
			return generatedId;
		}
	}

	/** Fetches the current status of the current update*/
	public Optional<SapSystemUpdate> getUpdateState(String sapSystemId, String updateId) throws StorageException {
		synchronized (SapSystemUpdateIndex.class) {
			return Optional.ofNullable(getValue(makeKey(sapSystemId, updateId)));
		}
	}

	/** Key: sap system id:update id */
	private static String makeKey(String sapSystemId, String updateId) {
		// For example, system "S1" and update "abc" give the key "S1:abc".
		return sapSystemId + ":" + updateId;
	}

	/** Extract update id. */
	private static String extractUpdateId(String key) {
		// Takes the text after the last ':', so a colon inside the system id does not affect the
		// result, but one inside an update id would.
		return StringUtils.getLastPart(key, ':');
	}
}
