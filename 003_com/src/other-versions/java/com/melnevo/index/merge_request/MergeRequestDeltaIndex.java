package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedRequirementsDelta;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** An index which stores a {@link MergeRequestDelta} for each merge request. The index is not rolled back. */
@Index(name = MergeRequestDeltaIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class MergeRequestDeltaIndex extends IndexBase implements IProjectIndex {

	public static final String NAME = "merge-request-delta";

	/** Constructor. */
	public MergeRequestDeltaIndex(IStore store) {
		super(store);
	}

	/** Returns the {@link MergeRequestDelta} for the given merge request. */
	public Optional<MergeRequestDelta> getDelta(MergeRequestIdentifier identifier) throws StorageException {
		// The key is the identifier's string form, so two identifiers with equal toString() share
		// one stored delta.
		byte[] value = store.getWithString(identifier.toString());
		// An absent key yields an empty Optional, provided deserialize maps a null array to null.
		return Optional.ofNullable((MergeRequestDelta) StorageUtils.deserialize(value));
	}

	/**
	 * Updates the existing {@link MergeRequestDelta} for the given merge request with a new finding and requirement
	 * delta.
	 */
	public void updateDelta(MergeRequestIdentifier mergeRequestIdentifier, MergeBaseInfo mergeBase,
			FindingChurnList findingDelta, ImpactedRequirementsDelta requirementDelta) throws StorageException {
		// Overwrites any stored delta for this merge request as a whole; nothing of the previous
		// value is merged in.
		store.putWithString(mergeRequestIdentifier.toString(),
				StorageUtils.serialize(new MergeRequestDelta(mergeBase, findingDelta, requirementDelta)));
	}

	/**
	 * Class holding a combination of a {@link MergeBaseInfo}, a {@link FindingChurnList}, and an
	 * {@link ImpactedRequirementsDelta} all three referencing that particular merge-request.
	 */
	@ExportToTypeScript
	public static class MergeRequestDelta implements Serializable {

		/**
		 * Instances are stored in Java-serialized form, so changing this value or the fields makes
		 * previously stored deltas unreadable.
		 */
		private static final long serialVersionUID = 1L;

		@JsonProperty("mergeBase")
		public final MergeBaseInfo mergeBase;

		/**
		 * The JSON name "findingChurn" differs from the field name; the constructor parameter must
		 * use the same name for round-tripping.
		 */
		@JsonProperty("findingChurn")
		public final FindingChurnList findingChurnList;

		@JsonProperty("impactedRequirementsDelta")
		public final ImpactedRequirementsDelta impactedRequirementsDelta;

		/**
		 * Jackson builds instances through this constructor because the fields are final and there
		 * is no default constructor.
		 */
		@JsonCreator
		public MergeRequestDelta(@JsonProperty("mergeBase") MergeBaseInfo mergeBase,
				@JsonProperty("findingChurn") FindingChurnList findingChurnList,
				@JsonProperty("impactedRequirementsDelta") ImpactedRequirementsDelta impactedRequirementsDelta) {
			this.findingChurnList = findingChurnList;
			this.mergeBase = mergeBase;
			this.impactedRequirementsDelta = impactedRequirementsDelta;
		}
	}
}
