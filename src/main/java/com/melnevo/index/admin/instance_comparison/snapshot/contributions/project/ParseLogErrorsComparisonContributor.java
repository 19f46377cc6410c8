/*
 * Reads every parse log entry of a project and keeps those whose commit is strictly older than the
 * end timestamp. It counts the kept entries per uniform path, and those counts become the
 * contribution's error frequencies. In detailed mode the same kept entries also fill a
 * ParseLogErrorsComparisonDetailContribution; otherwise the detail stays null.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Collects {@link LogErrorsComparisonContribution} inputs for {@link InstanceComparisonContributionBase}s. */
public class ParseLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	public ParseLogErrorsComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId, long endTimestamp, boolean detailed) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId);
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		// The filtered list is collected once because it is walked twice, once for the counts and
		// once for the details.
		List<ParseLogEntry> interestingLogEntries = getProjectStorageSystem()
				.openProjectIndex(ParseLogIndex.class, null)
				.getAllParseLogEntries().stream()
				.filter(this::isBeforeEndTimestamp)
				.collect(Collectors.toList());

		Multiset<String> pathsWithErrorCount = HashMultiset.create();
		for (ParseLogEntry interestingLogEntry : interestingLogEntries) {
			// Each entry adds one to its path, so three entries for "a.java" give a count of 3.
			pathsWithErrorCount.add(interestingLogEntry.getUniformPath());
		}

		ParseLogErrorsComparisonDetailContribution detailContribution = null;
		if (detailed) {
			detailContribution = new ParseLogErrorsComparisonDetailContribution();
			interestingLogEntries.forEach(detailContribution::add);
		}

		// The multiset is passed as a plain collection; since iterating it repeats each path by
		// its count, the constructor's copy keeps the same counts.
		return new LogErrorsComparisonContribution("Parse Log Errors", publicProjectId.toString(), pathsWithErrorCount,
				detailContribution);
	}

	private boolean isBeforeEndTimestamp(ParseLogEntry logEntry) {
		// Strict comparison: an entry whose commit timestamp equals endTimestamp is left out.
		return logEntry.getCommit().getTimestamp() < endTimestamp;
	}
}
