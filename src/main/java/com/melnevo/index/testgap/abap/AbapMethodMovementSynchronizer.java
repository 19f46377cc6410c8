package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Propagates method location changes found in the method info delta to the
 * method usage count index.
 */
public class AbapMethodMovementSynchronizer extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodUsageCountIndex usageCountIndex;

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta keyDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MethodInfoIndex previousMethodInfoIndex;

	@Override
	public void execute() throws StorageException {
		// An empty delta means no method moved, so the usage counts are left untouched.
		if (keyDelta.isEmpty()) {
			return;
		}

		List<String> changedUniformPaths = new ArrayList<>(
				MethodInfoIndex.getUniformPathsFromDelta(keyDelta.getAllKeysAsStrings()));
		// Methods read from the previous revision mark the old locations that may have moved away.
		List<AssociatedMethodInfo> methodInfosForChangedUniformPaths = previousMethodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(changedUniformPaths);
		Map<String, String> oldToNewMethodLocations = new HashMap<>();
		// By default, all previously known methods in the changed paths are treated as removed
		methodInfosForChangedUniformPaths.forEach(info -> oldToNewMethodLocations.put(info.getKey(), null));

		List<AssociatedMethodInfo> addedOrChangedMethodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(
						MethodInfoIndex.getUniformPathsFromDelta(keyDelta.getAddedOrChangedKeysAsStrings()));
		for (AssociatedMethodInfo associatedMethodInfo : addedOrChangedMethodInfos) {
			String currentMethodLocation = associatedMethodInfo.getKey();
			if (getSchedulingCommit().equals(associatedMethodInfo.getLastInfoUpdateCommit())) {
				// the method's info was updated in this commit, so its first predecessor key is taken as the
				// previous location that is moved to the current location
				String previousMethodLocation = associatedMethodInfo.getPredecessorCommitsWithKeys().getSecond(0);
				oldToNewMethodLocations.put(previousMethodLocation, currentMethodLocation);
			} else {
				// the method is still at its current location, so its usages stay unchanged
				oldToNewMethodLocations.remove(currentMethodLocation);
			}
		}
		// Entries left mapped to null are methods treated as removed from their old location.
		usageCountIndex.applyMethodLocationChanges(oldToNewMethodLocations);
	}
}
