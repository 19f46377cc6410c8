package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Keeps the {@link AbapScovMethodMappingIndex} in step with the ABAP methods: each method gets the SCOV-Ids under
 * which SAP coverage reports name it, i.e. one per ABAP object that contains the method's file, which is the file's own
 * object and every program that (transitively) includes the file.
 */
public class AbapMethodMappingSynchronizer extends AnalysisStepBase {

	/** The SCOV-Id to method mapping. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapScovMethodMappingIndex mappingIndex;

	/** The include relations of the ABAP files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapIncludeIndex includeIndex;

	/** The methods of the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/** The delta of the methods. */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	/** The delta of the include relations. */
	@DeltaSource(AbapIncludeIndex.class)
	private KeyDelta includeDelta;

	@Override
	public void execute() throws StorageException {
		// A file is affected if its methods changed or if its include relations changed in either
		// direction.
		Set<String> affectedPaths = new HashSet<>(
				MethodInfoIndex.getUniformPathsFromDelta(methodInfoDelta.getAllKeysAsStrings()));
		for (String includeKey : includeDelta.getAllKeysAsStrings()) {
			// keys are "<direction><separator><path>"
			affectedPaths.add(includeKey.substring(
					includeKey.indexOf(PartitionIndexBase.KEY_SEPARATOR) + PartitionIndexBase.KEY_SEPARATOR.length()));
		}
		affectedPaths.removeIf(path -> ELanguage.fromPath(path) != ELanguage.ABAP);
		if (affectedPaths.isEmpty()) {
			return;
		}

		// Besides the file's own object, every program that includes the file, directly or not,
		// names the file's methods in its SCOV-Ids and must be remapped too.
		Set<String> objectsToMap = new HashSet<>();
		for (String path : affectedPaths) {
			objectsToMap.add(path);
			objectsToMap.addAll(includeIndex.getInboundTransitive(path));
		}
		// All old mappings of these objects are removed before any new one is built, so methods
		// that were removed or moved leave no stale SCOV-Ids.
		for (String path : objectsToMap) {
			mappingIndex.removeMappingsByObjectName(AbapIncludeSynchronizer.getObjectName(path));
		}

		SetMap<ScovIdFeature, MethodLocation> mappings = new SetMap<>();
		for (String path : objectsToMap) {
			String objectName = AbapIncludeSynchronizer.getObjectName(path);
			// The methods of an object are those of its own file and of every file it includes,
			// directly or not.
			Set<String> filesOfObject = new HashSet<>(includeIndex.getOutboundTransitive(path));
			filesOfObject.add(path);
			List<AssociatedMethodInfo> methods = methodInfoIndex
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(List.copyOf(filesOfObject));
			for (AssociatedMethodInfo method : methods) {
				// For a program ZMAIN including a file with object name ZINC and method M, the Id
				// is built from ZMAIN, ZINC and M.
				mappings.add(new ScovIdFeature(objectName,
						AbapIncludeSynchronizer.getObjectName(method.getUniformPath()), method.getMethodName()),
						method.getLocation());
			}
		}
		// Skipped when no affected object has methods. The removal above still applies in that
		// case.
		if (!mappings.isEmpty()) {
			mappingIndex.putMappings(mappings);
		}
	}
}
