package com.melnevo.index.architecture;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Keeps the {@link MetricsToArchitectureMetricsMappingIndex} in step with the architecture assessments: for each
 * assessed architecture, every file matched by a component is mapped below the path of that component (architecture
 * path followed by the names of the sub-components), so metrics and findings can be shown per component.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureMetricsMappingIndexSynchronizer extends AnalysisStepBase {

	/** The assessed architectures. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureAssessmentIndex assessmentIndex;

	/** The mapping of architecture element paths to files. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MetricsToArchitectureMetricsMappingIndex mappingIndex;

	/** The delta of the architecture assessments. */
	@DeltaSource(ArchitectureAssessmentIndex.class)
	private KeyDelta assessmentDelta;

	/** Updates the mappings of the deleted and of the (re)assessed architectures. */
	@Override
	public void execute() throws StorageException {
		// Deleted architectures lose all their mappings before the added or changed ones are
		// rewritten.
		for (String deletedArchitecture : assessmentDelta.getDeletedKeysAsStrings()) {
			mappingIndex.removeMappings(deletedArchitecture);
		}

		List<String> assessedArchitectures = assessmentDelta.getAddedOrChangedKeysAsStrings();
		// All values are read at once; the loop pairs each path with the value at the same
		// position.
		List<ArchitectureAssessmentInfo> assessments = assessmentIndex.getValues(assessedArchitectures);
		for (int i = 0; i < assessedArchitectures.size(); i++) {
			String architecturePath = assessedArchitectures.get(i);
			ArchitectureAssessmentInfo assessment = assessments.get(i);
			// A changed key without an assessment has its mappings dropped, as if deleted.
			if (assessment == null) {
				mappingIndex.removeMappings(architecturePath);
				continue;
			}
			ListMap<String, String> filesByComponentPath = new ListMap<>();
			// The root component is the architecture itself; its sub-components are mapped below the
			// architecture path.
			ArchitectureComponentInfo root = assessment.getComponent();
			// Root files go under the bare architecture path. Sub-components add "/name" per
			// level, e.g. "a.architecture", then "a.architecture/ui", then
			// "a.architecture/ui/web".
			addFiles(architecturePath, root, filesByComponentPath);
			for (ArchitectureComponentInfo component : root.getSubComponents()) {
				collectMappings(architecturePath, component, filesByComponentPath);
			}
			// Written once per architecture, after the whole component tree has been collected.
			mappingIndex.setMappings(architecturePath, filesByComponentPath);
		}
	}

	/** Adds the files of the component and its sub-components below the path of its parent. */
	private static void collectMappings(String parentPath, ArchitectureComponentInfo component,
			ListMap<String, String> filesByComponentPath) {
		String componentPath = parentPath + "/" + component.getName();
		addFiles(componentPath, component, filesByComponentPath);
		for (ArchitectureComponentInfo subComponent : component.getSubComponents()) {
			collectMappings(componentPath, subComponent, filesByComponentPath);
		}
	}

	/** Adds the files of the types the component matched under the component path. */
	private static void addFiles(String componentPath, ArchitectureComponentInfo component,
			ListMap<String, String> filesByComponentPath) {
		for (Map.Entry<String, String> typeAndFile : component.getMatchedTypes().entrySet()) {
			// Several matched types declared in one file yield that file only once per component
			// path.
			if (!filesByComponentPath.contains(componentPath, typeAndFile.getValue())) {
				filesByComponentPath.add(componentPath, typeAndFile.getValue());
			}
		}
	}
}
