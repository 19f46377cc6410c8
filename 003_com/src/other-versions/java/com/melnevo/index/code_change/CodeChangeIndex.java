/*
 * Filters tracked findings down to those whose text lies in code changed at or after a given
 * timestamp. reduceToFindingsInChangedCode first has loadChangeRegions fetch the ChangeRegions for
 * all distinct paths of the findings in one getValues call. It then tests each finding with
 * isInChangedCode against its path's regions, keeping the input order.
 */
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

/** Index storing {@link ChangeRegion}s. */
@Index(name = CodeChangeIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class CodeChangeIndex extends SerializationBasedValueIndex<ChangeRegions> implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INDEX_NAME = "code-change";

	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Reduces the passed {@link TrackedFinding}s to the ones that occurred in code changed after lastChangeTimestamp.
	 */
	public List<TrackedFinding> reduceToFindingsInChangedCode(Collection<TrackedFinding> findings,
			long lastChangeTimestamp) throws StorageException {
		Map<String, ChangeRegions> changeRegionsByPath = loadChangeRegions(findings);

		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// The map lookup never yields null here, because loadChangeRegions added an entry for
			// every path these findings reference.
			if (isInChangedCode(finding, changeRegionsByPath.get(finding.getLocation().getUniformPath()),
					lastChangeTimestamp)) {
				findingsInChangedCode.add(finding);
			}
		}
		return findingsInChangedCode;
	}

	/**
	 * Loads the {@link ChangeRegions} for all resources referenced by the given findings, mapped by uniform path.
	 */
	private Map<String, ChangeRegions> loadChangeRegions(Collection<TrackedFinding> findings) throws StorageException {
		// A set ensures each path is fetched only once, even when many findings share it.
		Set<String> uniformPaths = new HashSet<>();
		for (TrackedFinding finding : findings) {
			uniformPaths.add(finding.getLocation().getUniformPath());
		}
		// The list fixes an order, so the i-th value returned by getValues is paired with the i-th
		// path below.
		List<String> uniformPathsList = new ArrayList<>(uniformPaths);
		List<ChangeRegions> changeRegions = getValues(uniformPathsList);

		Map<String, ChangeRegions> changeRegionsByPath = new HashMap<>();
		for (int i = 0; i < uniformPathsList.size(); i++) {
			ChangeRegions regions = changeRegions.get(i);
			if (regions == null) {
				LOGGER.error("Missing change regions for " + uniformPathsList.get(i)
						+ "! Probably code change tracking failed before?");
				// A placeholder with timestamp 0 keeps the later lookup non-null, so a missing
				// entry is logged instead of failing the whole reduction.
				regions = new ChangeRegions(0L);
			}
			changeRegionsByPath.put(uniformPathsList.get(i), regions);
		}
		return changeRegionsByPath;
	}

	/** Checks whether the given finding occurred within changed code. */
	private static boolean isInChangedCode(TrackedFinding finding, ChangeRegions changeRegions,
			long lastChangeTimestamp) {
		ElementLocation location = finding.getLocation();
		// Findings without a text region, such as whole-element locations, never count as changed.
		if (!(location instanceof TextRegionLocation)) {
			return false;
		}
		TextRegionLocation textRegionLocation = (TextRegionLocation) location;
		// The comparison is inclusive, so a region whose maximal timestamp is 100 is kept when
		// lastChangeTimestamp is 100.
		return changeRegions.getMaximalTimestamp(textRegionLocation.getRawStartOffset(),
				textRegionLocation.getRawEndOffset()) >= lastChangeTimestamp;
	}

}
