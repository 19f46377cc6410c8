package com.melnevo.index.tracking.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Branch aware index of the {@link TrackedFinding}s by their id (written with {@link FindingSerializationUtils}).
 */
@Index(name = TrackedFindingsByIdIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TrackedFindingsByIdIndex extends ValueIndexBase<TrackedFinding> implements IProjectIndex {

	/** Index name constant */
	public static final String INDEX_NAME = "tracked-findings-by-id";

	/** Constructor */
	public TrackedFindingsByIdIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the given findings from the stored findings with the same ids: the update gets the given finding and
	 * the stored (current) one and changes the given one, which is then stored. Findings without a stored entry are
	 * skipped.
	 */
	public void updateFindingProperties(List<TrackedFinding> findings,
			BiConsumer<TrackedFinding, TrackedFinding> update) throws StorageException {
		// The loop below pairs stored findings with the given ones by position. It relies on
		// getValues keeping the key order and giving null where an id has no entry.
		List<TrackedFinding> storedFindings = getValues(CollectionUtils.map(findings, TrackedFinding::getId));
		PairList<String, TrackedFinding> updatedFindings = new PairList<>();
		for (int i = 0; i < findings.size(); i++) {
			TrackedFinding storedFinding = storedFindings.get(i);
			if (storedFinding != null) {
				// The given finding, not the stored one, is what gets written back, so the update
				// must apply its changes to its first argument.
				update.accept(findings.get(i), storedFinding);
				updatedFindings.add(findings.get(i).getId(), findings.get(i));
			}
		}
		// All changes are written in one batch after the loop. Findings without a stored entry are
		// left out, so this method never creates new entries.
		setValues(updatedFindings);
	}

	/**
	 * Sets the death commit of the given findings to that of their stored entries, where it is set (see
	 * {@link #updateFindingProperties(List, BiConsumer)}).
	 */
	public void updateDeathCommits(List<TrackedFinding> findings) throws StorageException {
		updateFindingProperties(findings, TrackedFindingsByIdIndex::updateDeathCommitIfSet);
	}

	/** Sets the death commit of the finding to the stored finding's, if the latter has one. */
	public static void updateDeathCommitIfSet(TrackedFinding finding, TrackedFinding storedFinding) {
		// A death commit only flows from the stored finding to the given one. A null there leaves
		// the given finding's death commit as it was and never clears it.
		if (storedFinding.getDeathCommit() != null) {
			finding.setDeathCommit(storedFinding.getDeathCommit());
		}
	}

	@Override
	protected byte[] valueToByteArray(TrackedFinding finding) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources flushes it before toByteArray below reads the
		// bytes.
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			FindingSerializationUtils.serializeTrackedFinding(finding, out);
		} catch (IOException e) {
			throw new StorageException("Could not serialize finding " + finding.getId(), e);
		}
		return bytes.toByteArray();
	}

	@Override
	protected TrackedFinding byteArrayToValue(byte[] bytes) throws StorageException {
		// This must read exactly the format serializeTrackedFinding writes, otherwise stored
		// values cannot be read back.
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			return FindingSerializationUtils.deserializeTrackedFinding(in);
		} catch (IOException e) {
			throw new StorageException("Could not deserialize finding", e);
		}
	}
}
