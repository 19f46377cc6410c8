/*
 * Updates test-gap indices for the scheduling commit in two phases: a region updater first
 * refreshes last-tested timestamps, then the method synchronizer processes added, changed and
 * deleted coverage, with both phases sharing one parameter object.
 */
package com.melnevo.index.testgap;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Analysis step updating test-to-method indices. */
public class TestGapSynchronizer extends AnalysisStepBase {

	@StepParameterObject
	private final TestInfoProcessorParameters parameters = new TestInfoProcessorParameters();

	@StepParameterObject
	private final MethodLastTestedSynchronizer testInfoSynchronizer = new MethodLastTestedSynchronizer();

	@Override
	public void execute() throws StorageException {
		getProfilingMonitor().startProfiling("update last tested timestamps");
		new TestInfoRegionUpdater(getSchedulingCommit(), parameters)
				.updateLastTestedTimestamps();
		getProfilingMonitor().stopProfiling("update last tested timestamps");

		// process stores these three arguments in fields before any other work, so they must be
		// passed on every run.
		testInfoSynchronizer.process(getSchedulingCommit(), parameters, getProfilingMonitor());
	}
}
