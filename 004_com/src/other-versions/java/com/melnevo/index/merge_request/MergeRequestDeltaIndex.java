package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Index to store the {@link MergeRequestDelta}s
 */
@Index(name = MergeRequestDeltaIndex.NAME, options = { EStorageOption.NO_ROLLBACK })
public class MergeRequestDeltaIndex extends IndexBase implements IProjectIndex {

	/** Name of the index */
	public static final String NAME = "merge-request-delta";

	/** Constructor. */
	public MergeRequestDeltaIndex(IStore store) {
		super(store);
	}

	/** Provides the stored delta for the merge request. */
	public Optional<MergeRequestDelta> getDelta(MergeRequestIdentifier identifier) throws StorageException {
		// The key is the identifier's string form, so identifiers with equal strings share one
		// entry. A null deserialization result becomes an empty Optional.
		byte[] value = store.getWithString(identifier.toString());
		return Optional.ofNullable(StorageUtils.deserialize(value));
	}

	/** Updates/replaces the delta for a merge request. */
	public void updateDelta(MergeRequestIdentifier identifier, @Nullable MergeBaseInfo mergeBase,
							FindingChurnList findingChurnList, ImpactedSpecItemsDelta impactedSpecItemsDelta,
							@Nullable CounterSet<ETestGapState> testGapStates) throws StorageException {
		// Any previous entry under the same key is replaced as a whole. Nothing is merged with the
		// old delta.
		store.putWithString(identifier.toString(),
				StorageUtils.serialize(new MergeRequestDelta(mergeBase, findingChurnList, impactedSpecItemsDelta,
						testGapStates)));
	}

	/**
	 * Container object for a merge request delta. Exported to TypeScript.
	 */
	@ExportToTypeScript
	public static class MergeRequestDelta implements Serializable {

		/**
		 * Stored deltas are read back into this class, so field changes must stay compatible with
		 * entries already in the store.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * calculated merge base. This might be null if no merge base could be computed.
		 */
		@JsonProperty("mergeBase")
		public final @Nullable
		MergeBaseInfo mergeBase;

		/**
		 * finding churn list computed using merge base
		 */
		@JsonProperty("findingChurn")
		public final FindingChurnList findingChurnList;

		/**
		 * The spec items delta
		 */
		@JsonProperty("impactedSpecItemsDelta")
		public final ImpactedSpecItemsDelta impactedSpecItemsDelta;

		/**
		 * The test gap states
		 */
		@JsonProperty("testGapStates")
		public final CounterSet<ETestGapState> testGapStates;

		/** Constructor */
		@JsonCreator
		public MergeRequestDelta(@JsonProperty("mergeBase") @Nullable MergeBaseInfo mergeBase,
								 @JsonProperty("findingChurn") FindingChurnList findingChurnList,
								 @JsonProperty("impactedSpecItemsDelta") ImpactedSpecItemsDelta impactedSpecItemsDelta,
								 @JsonProperty("testGapStates") @Nullable CounterSet<ETestGapState> testGapStates) {
			// The JSON names must match the @JsonProperty fields, e.g. "findingChurn" for
			// findingChurnList. mergeBase and testGapStates may be null and are stored as given.
			this.findingChurnList = findingChurnList;
			this.mergeBase = mergeBase;
			this.impactedSpecItemsDelta = impactedSpecItemsDelta;
			this.testGapStates = testGapStates;
		}
	}
}
