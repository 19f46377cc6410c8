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
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index storing {@link ChangeRegions} for each file as an indicator for
 * changed and unchanged code regions. This index contains all changes.
 */
@Index(name = CodeChangeIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class CodeChangeIndex extends SerializationBasedValueIndexBase<ChangeRegions> implements IProjectIndex {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of this index. */
	public static final String INDEX_NAME = "code-change";

	/** Constructor. */
	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Keeps only those findings that are located in code that was changed at or
	 * after the given timestamp.
	 *
	 * @param lastChangeTimestamp
	 *            the timestamp from which on code counts as changed
	 * @return All findings located in code changed at or after
	 *         lastChangeTimestamp.
	 */
	public List<TrackedFinding> reduceToFindingsInChangedCode(
			Collection<TrackedFinding> findings, long lastChangeTimestamp)
			throws StorageException {

		// Each distinct path is loaded once in a single batch, so many findings in one file cost
		// one lookup.
		Map<String, ChangeRegions> changeRegionsByPath = loadChangeRegions(findings);

		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// A path with no stored regions maps to an empty ChangeRegions rather than null, so
			// the lookup here never yields null for a path seen in the input.
			if (isInChangedCode(finding, changeRegionsByPath.get(finding.getLocation().getUniformPath()),
					lastChangeTimestamp)) {
				findingsInChangedCode.add(finding);
			}
		}
		return findingsInChangedCode;
	}

	// Builds a path-to-regions map for every path in the findings; paths without stored regions
	// get an empty ChangeRegions instead of being left out.
	private Map<String, ChangeRegions> loadChangeRegions(Collection<TrackedFinding> findings) throws StorageException {
		Set<String> uniformPaths = new HashSet<>();
		for (TrackedFinding finding : findings) {
			uniformPaths.add(finding.getLocation().getUniformPath());
		}

		// The set is copied to a list so the i-th result of getValues can be paired with the i-th
		// path.
		List<String> uniformPathsList = new ArrayList<>(uniformPaths);
		List<ChangeRegions> changeRegions = getValues(uniformPathsList);
		Map<String, ChangeRegions> changeRegionsByPath = new HashMap<>();
		for (int i = 0; i < uniformPathsList.size(); i++) {
			ChangeRegions regions = changeRegions.get(i);
			if (regions == null) {
				LOGGER.error("Missing change regions for " + uniformPathsList.get(i)
						+ "! Probably code change tracking failed before?");
				// Falls back to an empty ChangeRegions, which keeps the filter running and logs
				// the gap instead of failing on one file.
				regions = new ChangeRegions(0);
			}
			changeRegionsByPath.put(uniformPathsList.get(i), regions);
		}
		return changeRegionsByPath;
	}

	private static boolean isInChangedCode(TrackedFinding finding, ChangeRegions changeRegions,
			long lastChangeTimestamp) {
		ElementLocation location = finding.getLocation();
		// Findings without a text region, such as whole-file findings, never count as in changed
		// code.
		if (!(location instanceof TextRegionLocation)) {
			return false;
		}
		TextRegionLocation textRegionLocation = (TextRegionLocation) location;

		// A finding counts as changed when any part of its raw offset range was changed at or
		// after the timestamp, since the newest timestamp in the range is compared.
		return changeRegions.getMaximalTimestamp(textRegionLocation.getRawStartOffset(), textRegionLocation.getRawEndOffset()) >= lastChangeTimestamp;
	}
}
