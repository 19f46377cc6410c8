/*
 * Builds the findings snapshot for one project. It collects every tracked finding across all
 * paths, then loads the project's blacklist keyed by finding id. Each finding is counted as
 * non-blacklisted, false positive or tolerated under a category of the form group/type. When the
 * detail flag is set, the contribution also keeps the findings themselves. Since both lookups use
 * the same history access option, findings and blacklist come from one view.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Contributor for {@link FindingsComparisonContribution} instances.
 */
public class FindingsComparisonContributor extends ProjectComparisonContributorBase {

	public FindingsComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId, long endTimestamp, boolean detailed) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId);
	}

	/** Creates the findings comparison input. */
	@Override
	public FindingsComparisonContribution createComparisonInput() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(projectStorageSystem, getHistoryAccessOption(), "");
		// The findings are flattened out of their per-path lists, since only category and id
		// matter from here on.
		List<TrackedFinding> findings = new ArrayList<>();
		findingsByPath.forEach((path, findingsForPath) -> findings.addAll(findingsForPath));
		Map<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter
				.getBlacklist(getProjectStorageSystem(), getHistoryAccessOption()).toMap();

		FindingsComparisonContribution findingsComparisonContribution = new FindingsComparisonContribution("Findings",
				publicProjectId.toString(), detailed);

		for (TrackedFinding finding : findings) {
			// For example, a finding with qualified group name "Structure" and type id
			// "long-method" is counted under "Structure/long-method", so different groups with the
			// same type id stay apart.
			String findingCategory = finding.getQualifiedGroupName() + "/" + finding.getTypeId();
			String findingId = finding.getId();

			// A finding whose id is absent from the blacklist counts as non-blacklisted and never
			// reaches the switch.
			if (!blackListedEntries.containsKey(findingId)) {
				findingsComparisonContribution.addNonBlacklisted(findingCategory, finding);
			} else {
				FindingBlacklistInfo findingBlacklistInfo = blackListedEntries.get(findingId);

				// A blacklisted finding lands in exactly one of the false-positive or tolerated
				// counts and never in the non-blacklisted one; any other type fails an assertion
				// instead of being counted.
				switch (findingBlacklistInfo.getType()) {
					case FALSE_POSITIVE:
						findingsComparisonContribution.addFalsePositive(findingCategory, finding);
						break;
					case TOLERATION:
						findingsComparisonContribution.addTolerated(findingCategory, finding);
						break;
					default:
						CCSMAssert.fail("Unknown blacklist type: " + findingBlacklistInfo.getType());
				}
			}
		}

		return findingsComparisonContribution;
	}
}
