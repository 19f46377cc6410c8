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

/**
 * Maps SAP system IDs to update entries and indicates whether an update is in progress, or it has been completed / canceled.
 */
@Index(name = SapSystemUpdateIndex.INDEX_NAME, options = {})
public class SapSystemUpdateIndex extends SerializationBasedValueIndex<SapSystemUpdate> implements IGlobalIndex {
    /**
     * Index name
     */
    public static final String INDEX_NAME = "sap-system-update-index";

    /**
     * Generates a new update ID, which is unique for each data update for a SAP system.
     */
    public static String generateUpdateId() {
        // A random UUID never contains ':', so the last ':'-separated part of a key is always the
        // whole update ID, even when the SAP system ID itself contains ':'.
        return UUID.randomUUID().toString();
    }

    public SapSystemUpdateIndex(IStore store) {
        super(store);
    }

    /**
     * Marks the state of the data update for the SAP system with the given update ID as "initiated".
     */
    public void setStateToInitiated(String sapSystemId, String updateId) throws StorageException {
        super.setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createInitited());
    }

    /**
     * Marks the state of the data update for the SAP system with the given update ID as "updating".
     * The {@code lastCommitTime} refers to the commit timestamp of the last commit that was written within this update.
     */
    public void setStateToUpdating(String sapSystemId, String updateId, Instant lastCommitTime) throws StorageException {
        setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createUpdating(lastCommitTime));
    }

    /**
     * Marks the state of the data update for the SAP system with the given update ID as "done".
     * <p>
     * This transition is only allowed from the state {@link com.melnevo.index.sap.SapSystemUpdate.State#UPDATING}, but this is not enforced.
     */
    public void setStateToDone(String sapSystemId, String updateId) throws StorageException {
        // Reads the current entry first so the "done" entry can carry over data from the updating
        // entry, such as the last commit time; if no entry exists, null is passed on.
        SapSystemUpdate sapSystemUpdate = getValue(makeKey(sapSystemId, updateId));
        super.setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createDone(sapSystemUpdate));
    }

    /**
     * Marks the state of the data update for the SAP system with the given update ID as "canceled".
     * <p>
     * This transition is only allowed from the state {@link com.melnevo.index.sap.SapSystemUpdate.State#UPDATING}, but this is not enforced.
     */
    public void setStateToCanceled(String sapSystemId, String updateId) throws StorageException {
        // Unlike "done", the canceled entry is created fresh and keeps nothing from the previous
        // state.
        super.setValue(makeKey(sapSystemId, updateId), SapSystemUpdate.createCanceled());
    }

    /**
     * Gets the ID of the "initiated" update. Returns empty if such an update does not exist.
     */
    public Optional<String> getUpdateId(String sapSystemId) throws StorageException {
        // Prefix "sapSystemId:" scans every update of this system, but a system ID that has
        // another system's ID plus ':' as its prefix would also match here.
        List<String> initiatedKeys = getEntriesStartingWith(makeKey(sapSystemId, ""))
                .filter((key, update) -> update.getState() == SapSystemUpdate.State.INITIATED)
                .getFirstList();
        if (initiatedKeys.isEmpty()) {
            return Optional.empty();
        } else {
            // Only one update per system may be in state INITIATED at a time; more than one is
            // treated as an assertion failure, not resolved by picking one.
            CCSMAssert.isTrue(initiatedKeys.size() == 1, "Exactly one initiated update entry must exist.");
            return Optional.of(extractUpdateId(initiatedKeys.get(0)));
        }
    }

    /**
     * Gets the state of a SAP system update that is specified by the SAP system and update ID.
     * Returns empty if such an update does not exist.
     */
    public Optional<SapSystemUpdate> getUpdateState(String sapSystemId, String updateId) throws StorageException {
        // A missing key yields null from the index, which becomes an empty Optional.
        return Optional.ofNullable(getValue(makeKey(sapSystemId, updateId)));
    }

    // Keys have the form "<sapSystemId>:<updateId>", e.g. "S1:1234-..."; the ':' separator is
    // relied on by the prefix scan and by extractUpdateId.
    private static String makeKey(String sapSystemId, String updateId) {
        return sapSystemId + ":" + updateId;
    }

    private static String extractUpdateId(String key) {
        return StringUtils.getLastPart(key, ':');
    }

}
