package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;

/** The adjuster of trends that are not about an architecture: it changes nothing. */
class NoOpArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> newlyCoveredMethods) {
		// The same set and list instances come back unchanged, so with no architecture every
		// method and file passes through.
		return newlyCoveredMethods;
	}

	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) {
		return touchedFiles;
	}

	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		// all files belong to the trend
	}
}
