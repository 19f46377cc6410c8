package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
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
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Index that stores a {@link MergeRequestDelta} for each merge request. */
@Index(name = MergeRequestDeltaIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class MergeRequestDeltaIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String NAME = "merge-request-delta";

	/** {@link IndexBase#IndexBase(IStore)}. */
	public MergeRequestDeltaIndex(IStore store) {
		super(store);
	}

	/** Returns the delta for the given merge request if present and {@link Optional#empty()} otherwise. */
	public Optional<MergeRequestDelta> getDelta(MergeRequestIdentifier identifier) throws StorageException {
		// The key is the identifier's string form, so two identifiers with equal toString values
		// share one stored delta.
		byte[] value = store.getWithString(identifier.toString());
		// A missing key yields an empty Optional rather than an exception, so callers must handle
		// merge requests that were never analyzed.
		return Optional.ofNullable(StorageUtils.deserialize(value));
	}

	/** Updates or creates the delta for the given merge request. */
	public void updateDelta(MergeRequestIdentifier identifier, @Nullable MergeBaseInfo mergeBase,
			FindingChurnList findingChurnList, ImpactedSpecItemsDelta impactedSpecItemsDelta) throws StorageException {
		// Writing replaces any earlier delta for the same identifier as a whole; the three parts
		// are never merged with a stored value.
		store.putWithString(identifier.toString(), StorageUtils
				.serialize(new MergeRequestDelta(mergeBase, findingChurnList, impactedSpecItemsDelta)));
	}

	/**
	 * Delta for a merge request. It contains the {@link FindingChurnList} and the {@link ImpactedSpecItemsDelta}
	 * combined for the entire {@link MergeRequest}. The delta is not a snapshot of the project at a specific commit but
	 * an analysis of changes introduced by the source of the {@link MergeRequest}. While the findings of a commit
	 * include all findings, the delta contains only added, removed, or changed findings.
	 */
	@ExportToTypeScript
	public static class MergeRequestDelta implements Serializable {

		/**
		 * Instances are stored in serialized form, so changing the fields without adjusting this
		 * value can make stored deltas unreadable.
		 */
		private static final long serialVersionUID = 1L;

		/** Information about the merge base of the merge request. May be {@code null}. */
		@JsonProperty("mergeBase")
		public final @Nullable MergeBaseInfo mergeBase;

		/**
		 * List of findings churn for each relevant commit that has contributed to the source branch since the merge
		 * base. See {@link FindingChurnList} for details.
		 */
		@JsonProperty("findingChurn")
		public final FindingChurnList findingChurnList;

		/**
		 * Delta in {@link com.melnevo.index.specification.SpecificationItem SpecificationItems} introduced by the
		 * merge request.
		 */
		@JsonProperty("impactedSpecItemsDelta")
		public final ImpactedSpecItemsDelta impactedSpecItemsDelta;

		/**
		 * Constructs a delta instance.
		 */
		@JsonCreator
		public MergeRequestDelta(@JsonProperty("mergeBase") @Nullable MergeBaseInfo mergeBase,
				@JsonProperty("findingChurn") FindingChurnList findingChurnList,
				@JsonProperty("impactedSpecItemsDelta") ImpactedSpecItemsDelta impactedSpecItemsDelta) {
			// The assignment order has no effect; mergeBase is the only field documented as
			// nullable, and the other two are stored as passed.
			this.findingChurnList = findingChurnList;
			this.mergeBase = mergeBase;
			this.impactedSpecItemsDelta = impactedSpecItemsDelta;
		}
	}

}
