package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.Pair;

/** Contains logic to parse branch names from git commit merge messages. */
public class MergeMessageParser {

	/**
	 * Branch name, optionally in single quotes; it may not contain quotes or whitespace and may
	 * not end in a dot, so a sentence-ending period is left out, e.g. "'feature/x'." yields
	 * feature/x.
	 */
	private static final String BRANCH_NAME_PATTERN = "'?([^'\\s]*[^'\\s.])'?";

	private static final Pattern MERGE_BRANCH_INTO_BRANCH_PATTERN = Pattern
			.compile("^Merge\\s+[\\w-]*\\s*branch\\s+" + BRANCH_NAME_PATTERN + ".*into\\s+" + BRANCH_NAME_PATTERN + "\\.?$",
					Pattern.MULTILINE);

	private static final Pattern AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN = Pattern.compile(
			"^Merge\\s+\"[^\"]*\".*into\\s+" + BRANCH_NAME_PATTERN + "\\.?$", Pattern.MULTILINE);

	private static final Pattern AUTOMATIC_UPSTREAM_MERGE_BRANCH_PATTERN = Pattern
			.compile("^Automatic upstream merge\\s+\\(\\s*" + BRANCH_NAME_PATTERN + "\\s+->\\s+" + BRANCH_NAME_PATTERN + "\\s*\\).*$",
					Pattern.MULTILINE);

	private static final Pattern MERGE_BRANCH_PATTERN = Pattern
			.compile("^Merge branch\\s+" + BRANCH_NAME_PATTERN + ".*$", Pattern.MULTILINE);

	private static final Pattern MERGE_REQUEST_PATTERN = Pattern
			.compile("^Merge pull request [#0-9]+ from '?([^'\\s]*[^'\\s.])'?$", Pattern.MULTILINE);

	private static final Pattern MERGE_REQUEST_IN_PATTERN = Pattern
			.compile("^Merge pull request [#0-9]+ in [^\\s]* from " + BRANCH_NAME_PATTERN + " to " + BRANCH_NAME_PATTERN + "$",
					Pattern.MULTILINE);

	private static final Pattern INTEGRATE_REQUEST_PATTERN = Pattern.compile(
			"^Integrate pull request [#0-9]+ \\(.*\\) from " + BRANCH_NAME_PATTERN + "\\+[a-z0-9]*- into " + BRANCH_NAME_PATTERN + "$",
			Pattern.MULTILINE);

	private static final Pattern UPDATE_REQUEST_PATTERN = Pattern
			.compile("^Update " + BRANCH_NAME_PATTERN + " from " + BRANCH_NAME_PATTERN + "$", Pattern.MULTILINE);

	/**
	 * Extracts both parents, if this is a merge, and it is possible to extract the parent from some common known merge
	 * message patterns.
	 */
	public static Pair<Optional<String>, Optional<String>> tryToExtractParentsFromMergeMessage(CommitGraphNode node,
			IBranchLabeler branchLabeler) {
		String mergeMessage = node.getCommitMessage();

		Matcher matcher = MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		// Every pattern checked with groupCount has its group count fixed at compile time, so
		// these checks only guard against later edits to the patterns.
		if (matcher.find() && matcher.groupCount() == 2) {
			// In "Merge branch A into B", B is the branch merged into (first parent) and A the
			// merged branch (second parent), so group 2 is passed as first.
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}

		matcher = AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() > 0) {
			// the branch name is the last group
			return new Pair<>(Optional.of(matcher.group(matcher.groupCount())), Optional.empty());
		}

		matcher = AUTOMATIC_UPSTREAM_MERGE_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}

		// This is checked only after the "into" patterns, because it would also match their
		// messages and lose the target branch.
		matcher = MERGE_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find()) {
			return extractSecondParent(branchLabeler, matcher);
		}

		matcher = MERGE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find()) {
			return extractSecondParent(branchLabeler, matcher);
		}

		matcher = MERGE_REQUEST_IN_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}

		matcher = INTEGRATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}

		matcher = UPDATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// "Update X from Y" names the updated branch first, so here the group order is the
			// reverse of the "into" patterns.
			return extractBothParents(branchLabeler, matcher, 1, 2);
		}

		// An empty pair means no known merge message pattern matched; the order of the checks
		// decides which pattern wins when several match.
		return new Pair<>(Optional.empty(), Optional.empty());
	}

	/**
	 * While the order of firstParent and second parent is arbitrary in the merge
	 * message, this method always returns a pair with the actual first parent first
	 * and the actual second parent second, by the given indices.
	 */
	private static Pair<Optional<String>, Optional<String>> extractBothParents(IBranchLabeler branchLabeler,
			Matcher matcher, int firstParentGroupIdx, int secondParentGroupIdx) {
		// Each group is trimmed before lookup, and the lookup result is wrapped with Optional.of,
		// so it must not be null.
		String firstParentBranch = branchLabeler.lookupBranchName(matcher.group(firstParentGroupIdx).trim());
		String secondParentBranch = branchLabeler.lookupBranchName(matcher.group(secondParentGroupIdx).trim());
		return new Pair<>(Optional.of(firstParentBranch), Optional.of(secondParentBranch));
	}

	/** Extracts only the merged (second) parent branch from the first group of the match. */
	private static Pair<Optional<String>, Optional<String>> extractSecondParent(IBranchLabeler branchLabeler,
			Matcher matcher) {
		String mergedBranchName = branchLabeler.lookupBranchName(matcher.group(1).trim());
		return new Pair<>(Optional.empty(), Optional.of(mergedBranchName));
	}

	/**
	 * Tries to extract one branch name (either first or second parent of the commit) from the merge message, if
	 * possible.
	 * <p>
	 * If this cannot be determined from the commit merge information possibly stored in the commit message, an empty
	 * optional is returned.
	 */
	public static Optional<String> tryToGetBranchNameFromMergeMessage(CommitGraphNode node,
			IBranchLabeler branchLabeler) {
		String mergeMessage = node.getCommitMessage();

		// Returns the first-parent (target) branch where the message names one; plain "Merge
		// branch" and pull request "from" messages give no such name and fall through to empty.
		Matcher matcher = MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}

		matcher = AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() > 0) {
			// the branch name is the last group
			return Optional.of(matcher.group(matcher.groupCount()));
		}

		matcher = AUTOMATIC_UPSTREAM_MERGE_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// Unlike the other cases, this name is trimmed but not looked up through the branch
			// labeler.
			return Optional.of(matcher.group(2).trim());
		}

		matcher = MERGE_REQUEST_IN_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}

		matcher = INTEGRATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}

		matcher = UPDATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// For "Update X from Y" the updated branch X is group 1, matching its first-parent
			// role above.
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(1).trim()));
		}

		// if we get here, we have no way to extract the branch
		return Optional.empty();
	}

}
