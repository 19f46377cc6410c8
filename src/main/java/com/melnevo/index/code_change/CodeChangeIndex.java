package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that stores the timestamp at which a certain region of a file was last
 * changed.
 */
@Index(name = CodeChangeIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class CodeChangeIndex extends SerializationBasedValueIndex<ChangeRegions> implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** internal name of the index. */
	public static final String INDEX_NAME = "code-change";

	/** Constructor. */
	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns a list of {@link TrackedFinding}s in this {@link Collection} that are located
	 * inside code that has changed after some timestamp.
	 *
	 * @param findings               the collection containing the findings.
	 * @param lastChangeTimestamp    the timestamp to find the change.
	 * @return a list of {@link TrackedFinding}s located in code that has changed after the {@code lastChangeTimestamp}.
	 */
	public List<TrackedFinding> reduceToFindingsInChangedCode(Collection<TrackedFinding> findings,
			long lastChangeTimestamp) throws StorageException {
		// Paths are loaded in one batch up front, so the store is read once per distinct path
		// rather than once per finding.
		Map<String, ChangeRegions> changeRegionsByPath = loadChangeRegions(findings);

		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// The map holds an entry for every path of the given findings, so this lookup never
			// yields null here.
			if (isInChangedCode(finding, changeRegionsByPath.get(finding.getLocation().getUniformPath()),
					lastChangeTimestamp)) {
				findingsInChangedCode.add(finding);
			}
		}
		return findingsInChangedCode;
	}

	/**
	 * Builds a map containing the change regions for every uniform path of the findings.
	 * If a path does not contain any change regions an empty container will be added to the mapping.
	 */
	private Map<String, ChangeRegions> loadChangeRegions(Collection<TrackedFinding> findings) throws StorageException {
		Set<String> uniformPaths = new HashSet<>();
		for (TrackedFinding finding : findings) {
			uniformPaths.add(finding.getLocation().getUniformPath());
		}
		// The set is copied to a list so that its order lines up index by index with the values
		// returned by getValues.
		List<String> uniformPathsList = new ArrayList<>(uniformPaths);
		List<ChangeRegions> changeRegions = getValues(uniformPathsList);

		Map<String, ChangeRegions> changeRegionsByPath = new HashMap<>();
		for (int i = 0; i < uniformPathsList.size(); i++) {
			ChangeRegions regions = changeRegions.get(i);
			// A path with no stored regions still gets an entry so that the lookup in
			// reduceToFindingsInChangedCode never sees null; such findings then compare against
			// whatever timestamp an empty ChangeRegions reports.
			if (regions == null) {
				LOGGER.error("Missing change regions for " + uniformPathsList.get(i)
						+ "! Probably code change tracking failed before?");
				regions = new ChangeRegions(0);
			}
			changeRegionsByPath.put(uniformPathsList.get(i), regions);
		}
		return changeRegionsByPath;
	}

	/**
	 * Returns {@code true} if the finding is inside a code region whose timestamp
	 * is later or exactly the same as {@code lastChangeTimestamp}.
	 */
	private static boolean isInChangedCode(TrackedFinding finding, ChangeRegions changeRegions,
			long lastChangeTimestamp) {
		ElementLocation location = finding.getLocation();
		// Only text-region findings carry offsets; findings on whole elements or other location
		// kinds are never treated as changed.
		if (!(location instanceof TextRegionLocation textRegionLocation)) {
			return false;
		}

		// The comparison is inclusive, so a region changed exactly at lastChangeTimestamp counts
		// as changed.
		return changeRegions.getMaximalTimestamp(textRegionLocation.getRawStartOffset(),
				textRegionLocation.getRawEndOffset()) >= lastChangeTimestamp;
	}

}
