/*
 * Raises the counted frequencies of branch names that match a pattern list. The default branch is
 * matched literally and ranks first, and further patterns rank in list order. A matching name gets
 * a bonus that is a multiple of the highest current count.
 */
package com.melnevo.index.repository.git.labeling;

import java.util.Collection;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.collections.CounterSet;

/** Helps prioritizing branch names that have been offered by a configuration rather than by Git. */
public class GitBranchPrioritizer {

	private final PatternList branchPrioritizationPattern = new PatternList();

	public GitBranchPrioritizer(String defaultBranch, PatternList patterns) {
		this.branchPrioritizationPattern.add(Pattern.compile(Pattern.quote(defaultBranch)));
		this.branchPrioritizationPattern.addAll(patterns);
	}

	public void prioritizeBranchFrequencies(Collection<String> knownBranchNames,
			CounterSet<String> branchNameFrequencies) {
		// With no counts the maximum falls back to 1, so a matching name still gets a positive
		// bonus.
		int maxFrequency = branchNameFrequencies.values().stream().mapToInt(x -> x).max().orElse(1);
		for (String branchName : knownBranchNames) {
			// Example: the default branch plus one pattern, and a maximum count of 5. A
			// default-branch match adds 3*5=15, and a match on the second pattern adds 2*5=10.
			int priority = branchPrioritizationPattern.size() + 1;
			for (Pattern pattern : branchPrioritizationPattern) {
				if (pattern.matcher(branchName).matches()) {
					branchNameFrequencies.inc(branchName, (priority * maxFrequency));
					// Only the first matching pattern adds a bonus.
					break;
				}
				priority--;
			}
		}
	}

	public boolean isPrioritizedBranch(String branchName) {
		return branchPrioritizationPattern.matchesAny(branchName);
	}
}
