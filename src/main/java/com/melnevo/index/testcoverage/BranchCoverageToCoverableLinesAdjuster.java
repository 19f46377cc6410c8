package com.melnevo.index.testcoverage;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adjusts the coverable branches to the lines for which line coverage information is reported.
 */
public class BranchCoverageToCoverableLinesAdjuster {
    private static final Logger LOGGER = LogManager.getLogger();


    /**
     * Returns the number of coverable branches that overlap with at least one line for which line coverage
     * information is reported (see {@link #filterCoverableBranches(List, LineCoverageInfo)}).
     */
    public static int calculateAdjustedCoverableBranchCount(List<CodeBranch> coverableBranches,
                                                            LineCoverageInfo lineCoverageInfo) {
        // Counts branches whose own or counter-branch line range overlaps a line with coverage
        // data.
        return filterCoverableBranches(coverableBranches, lineCoverageInfo).size();
    }

    /**
     * Returns the branches (or their counter branches) that overlap with at least one line which is fully covered,
     * partially covered or uncovered. If no such lines exist, all branches are returned.
     */
    public static List<CodeBranch> filterCoverableBranches(List<CodeBranch> coverableBranches, LineCoverageInfo lineCoverageInfo) {
        // A sorted set allows the range query on subSet below.
        SortedSet<Integer> linesWithCoverageRange = new TreeSet<>();
        linesWithCoverageRange.addAll(lineCoverageInfo.getFullyCoveredLines());
        linesWithCoverageRange.addAll(lineCoverageInfo.getPartiallyCoveredLines());
        linesWithCoverageRange.addAll(lineCoverageInfo.getUncoveredLines());

        // Without any coverage data there is nothing to align with, so no branch is dropped.
        if (linesWithCoverageRange.isEmpty()) {
            return coverableBranches;
        }

        return CollectionUtils.filter(coverableBranches,
                (branch) -> isBranchOrCounterBranchCoverable(branch, linesWithCoverageRange));
    }

    /**
     * In case of branches having counter branches either the normal or the counter branch is considered coverable.
     */
    private static boolean isBranchOrCounterBranchCoverable(CodeBranch branch, SortedSet<Integer> linesRangeWithCoverage) {
        // A non-present branch has no real lines of its own, so only its counter branch may
        // decide.
        if (branch.isBranchNotPresent()) {
            // Branch not present in the code: only the counter branch can be checked
            return isBranchCoverable(branch.getCounterBranch(), linesRangeWithCoverage);
        }

        return isBranchCoverable(branch, linesRangeWithCoverage) ||
                (isBranchCoverable(branch.getCounterBranch(), linesRangeWithCoverage));
    }

    private static boolean isBranchCoverable(CodeBranch branch, SortedSet<Integer> linesRangeWithCoverage) {
        if (branch == null) {
            return false;
        }

        CCSMAssert.isFalse(branch.isBranchNotPresent(), "Branch must exist");

        // Inverted ranges would make subSet throw, so they are treated as not coverable.
        if (branch.getStartLine() > branch.getEndLine()) {
            LOGGER.warn("Encountered branch with start line after end line: " + branch);
            return false;
        }

        // returns true if there are any lines in the range
        return !linesRangeWithCoverage.subSet(branch.getStartLine(), branch.getEndLine() + 1).isEmpty();
    }

}
