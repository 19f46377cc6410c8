/*
 * Keeps the latest state of each specification item through IssueIndexBase. In the same store it
 * also keeps one last-cleanup instant per connector, under a reserved key prefix. These
 * bookkeeping keys are declared hidden, so the base class treats them apart from item keys.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.time.Instant;
import java.util.Optional;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** An index that stores all specification items with only the latest state. */
@Index(name = SpecItemIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED})
public class SpecItemIndex extends IssueIndexBase<SpecItem> {

	/** The index' technical name. */
	public static final String INDEX_NAME = "spec-items";

	// Every cleanup key is this prefix followed by the connector id, which lets isHiddenKey
	// recognise such keys by prefix alone.
	private static final String LAST_CLEANUP_KEY_PREFIX = "###last-cleanup-key###";

	public SpecItemIndex(IStore store) {
		super(store);
	}

	void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}

	// Returns empty when no cleanup was ever stored for the connector; otherwise returns the
	// deserialized Instant written by setLastCleanup.
	public Optional<Instant> getLastCleanup(String connectorId) throws StorageException {
		byte[] value = store.getWithString(makeLastCleanupKey(connectorId));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(StorageUtils.deserialize(value));
	}

	public void setLastCleanup(String connectorId, Instant value) throws StorageException {
		store.putWithString(makeLastCleanupKey(connectorId), StorageUtils.serialize(value));
	}

	@Override
	protected boolean isHiddenKey(String key) {
		return super.isHiddenKey(key) || key.startsWith(LAST_CLEANUP_KEY_PREFIX);
	}

	private static String makeLastCleanupKey(String connectorId) {
		return LAST_CLEANUP_KEY_PREFIX + connectorId;
	}
}
