package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Adjusts the steps of a test gap trend computation to the files it is about; for an architecture these are the files
 * its components match.
 */
interface IArchitectureTgaTrendAdjuster {

	/** Returns those of the newly covered methods whose coverage changes the trend, in the form the cache knows them. */
	Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> newlyCoveredMethods);

	/** Returns those of the touched files whose assessment must be recalculated. */
	List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles);

	/** Removes the cached data of files that do not belong to the trend. */
	void invalidateFilesRemovedFromTheArchitecture() throws StorageException;
}
