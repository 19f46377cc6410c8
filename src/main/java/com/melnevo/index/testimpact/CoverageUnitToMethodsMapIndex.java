package com.melnevo.index.testimpact;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Contains the mapping from methods to the coverage units (e.g. tests) that cover them and from coverage units to the
 * methods they cover. Stores its entries as the {@link TestsToMethodsMapIndex} does, with each coverage unit as a
 * test of its partition.
 */
@Index(name = CoverageUnitToMethodsMapIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class CoverageUnitToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index i.e. the directory name under which it is persisted. */
	public static final String INDEX_NAME = "coverage-unit-to-methods";

	/** Reads and writes the entries of this index's store. */
	private final TestsToMethodsMapIndex mappings;

	/** Constructor. */
	public CoverageUnitToMethodsMapIndex(IStore store) {
		super(store);
		// The wrapped index works on the same store, so its entries are this index's entries. This
		// class only translates coverage units to tests.
		mappings = new TestsToMethodsMapIndex(store);
	}

	/**
	 * Stores the covered methods of each coverage unit and records the resulting change operations for the method
	 * entries (applied by {@link #applyOperationsToMethodsToCoverageUnitMappings(MethodToTestsMappingUpdater)}).
	 */
	public void appendCoverageInfos(long timestamp, SetMap<PartitionAndPath, MethodId> coverageUnitMethods,
			MethodToTestsMappingUpdater changeOperations) throws StorageException {
		SetMap<PartitionAndTest, MethodId> testMethods = new SetMap<>();
		// Each coverage unit becomes a test whose name is the unit's uniform path, within the same
		// partition. The timestamp and the updater are passed on unchanged.
		coverageUnitMethods.forEach(entry -> testMethods.addAll(toTest(entry.getKey()), entry.getValue()));
		mappings.appendCoverageInfos(timestamp, testMethods, changeOperations);
	}

	/** Applies the operations of the given updater to the method entries. */
	public void applyOperationsToMethodsToCoverageUnitMappings(MethodToTestsMappingUpdater mappingUpdater)
			throws StorageException {
		mappings.applyOperationsToMethodsToTestsMappings(mappingUpdater);
	}

	/** Removes the coverage units and their occurrence in the method entries. */
	public void deleteCoverageUnits(List<PartitionAndPath> coverageUnits) throws StorageException {
		// Units are converted exactly as in appendCoverageInfos, so a delete reaches the entries
		// stored there.
		mappings.deleteTests(CollectionUtils.map(coverageUnits, CoverageUnitToMethodsMapIndex::toTest));
	}

	/** Records that the index holds coverage of the partition. */
	public void addPartition(String partition) throws StorageException {
		mappings.addPartition(partition);
	}

	/** Returns the partitions the index holds coverage of (see {@link #addPartition(String)}). */
	@Override
	public List<String> getPartitions() throws StorageException {
		return mappings.getPartitions();
	}

	/** Returns the coverage unit as a test of its partition. */
	private static PartitionAndTest toTest(PartitionAndPath coverageUnit) {
		// Appending and deleting both use this conversion. If it changed, entries already stored
		// under the old test names would no longer be found.
		return new PartitionAndTest(coverageUnit.getPartition(), coverageUnit.getUniformPath());
	}
}
