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
	 * Updates the stored findings with the same ids as the given current findings: the update gets the stored
	 * (old) and the current finding and changes the old one, which is then stored. Findings without a stored entry
	 * are skipped.
	 */
	public void updateFindingProperties(List<TrackedFinding> currentFindings,
			BiConsumer<TrackedFinding, TrackedFinding> update) throws StorageException {
		List<TrackedFinding> oldFindings = getValues(CollectionUtils.map(currentFindings, TrackedFinding::getId));
		PairList<String, TrackedFinding> updatedFindings = new PairList<>();
		for (int i = 0; i < currentFindings.size(); i++) {
			TrackedFinding oldFinding = oldFindings.get(i);
			if (oldFinding != null) {
				update.accept(oldFinding, currentFindings.get(i));
				updatedFindings.add(oldFinding.getId(), oldFinding);
			}
		}
		setValues(updatedFindings);
	}

	/** Sets the death commit of the old finding to the current finding's, if the latter has one. */
	public static void updateDeathCommitIfSet(TrackedFinding oldFinding, TrackedFinding currentFinding) {
		if (currentFinding.getDeathCommit() != null) {
			oldFinding.setDeathCommit(currentFinding.getDeathCommit());
		}
	}

	@Override
	protected byte[] valueToByteArray(TrackedFinding finding) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			FindingSerializationUtils.serializeTrackedFinding(finding, out);
		} catch (IOException e) {
			throw new StorageException("Could not serialize finding " + finding.getId(), e);
		}
		return bytes.toByteArray();
	}

	@Override
	protected TrackedFinding byteArrayToValue(byte[] bytes) throws StorageException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			return FindingSerializationUtils.deserializeTrackedFinding(in);
		} catch (IOException e) {
			throw new StorageException("Could not deserialize finding", e);
		}
	}
}
