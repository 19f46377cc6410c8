package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Determines which code branches have been covered, based on the fully and partially covered lines of a line
 * coverage.
 * <p>
 * {@link #calculateNumberOfCoveredBranches()} calculates the number of covered branches.
 */
public class LineCoverageToBranchCoverageConverter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * For these subtypes the condition is on the first line of the branch, whereas for "do" it is
	 * on the last line.
	 */
	private static final Set<String> SUBTYPES_WITH_CONDITION_IN_FIRST_LINE = CollectionUtils.asHashSet("if", "else if",
			"elseif", "for", "while", "exit");

	private final List<CodeBranch> coverableBranches;
	private final SortedSet<Integer> fullyCoveredLines;
	private final SortedSet<Integer> partiallyCoveredLines;

	/**
	 * @param lineCoverageInfo  Line coverage information.
	 * @param coverableBranches Branch information.
	 */
	public LineCoverageToBranchCoverageConverter(LineCoverageInfo lineCoverageInfo, List<CodeBranch> coverableBranches) {
		this(lineCoverageInfo.getFullyCoveredLines(), lineCoverageInfo.getPartiallyCoveredLines(), coverableBranches);
	}

	/**
	 * @param fullyCoveredLines    Lines that have been fully covered.
	 * @param partiallyCoveredLines Lines that have been partially covered.
	 * @param coverableBranches     Branch information.
	 */
	public LineCoverageToBranchCoverageConverter(Collection<Integer> fullyCoveredLines,
			Collection<Integer> partiallyCoveredLines,
			List<CodeBranch> coverableBranches) {
		this.coverableBranches = coverableBranches;
		// The sets are copied into TreeSets so that subSet range queries in isBranchCovered work.
		this.fullyCoveredLines = new TreeSet<>(fullyCoveredLines);
		this.partiallyCoveredLines = new TreeSet<>(partiallyCoveredLines);
	}

	/**
	 * Calculates how many branches have been covered.
	 */
	public int calculateNumberOfCoveredBranches() {
		return CollectionUtils.filter(coverableBranches, this::isBranchCovered).size();
	}

	/**
	 * Whether the given branch is considered to have been covered.
	 */
	public boolean isBranchCovered(CodeBranch codeBranch) {
		if (codeBranch.isBranchNotPresent()) {
			return handleNotPresentBranch(codeBranch);
		}

		List<Integer> conditionLines = getConditionLines(codeBranch);
		// The body starts after the last condition line. Example: condition on lines 10 and 11
		// gives a body start of 12.
		int branchStartLineNumber = conditionLines.stream().mapToInt(x -> x + 1).max()
				.orElseGet(codeBranch::getStartLine);
		// The start is never moved before the branch's own start line.
		branchStartLineNumber = Math.max(branchStartLineNumber, codeBranch.getStartLine());
		int branchEndLineNumber = codeBranch.getEndLine();

		if (branchStartLineNumber > branchEndLineNumber) {
			LOGGER.warn("Encountered branch with start line after end line: " + codeBranch);
			return false;
		}

		// Any fully covered body line counts. Without condition lines, a partially covered line
		// only counts after the first body line, because that first line may share the condition.
		int partialStartLineNumber = conditionLines.isEmpty() ? branchStartLineNumber + 1 : branchStartLineNumber;
		if (fullyCoveredLines.subSet(branchStartLineNumber, branchEndLineNumber + 1).isEmpty()
				&& partiallyCoveredLines.subSet(partialStartLineNumber, branchEndLineNumber + 1).isEmpty()) {
			// With an empty body the branch still counts if all of its condition lines were fully
			// covered. The emptiness check keeps methods, which have no condition lines, from
			// passing here.
			if (fullyCoveredLines.containsAll(conditionLines) && !conditionLines.isEmpty()) {
				return true;
			}
			// Otherwise the branch counts if the counter branch's condition was fully executed.
			if (codeBranch.getCounterBranch() != null &&
					fullyCoveredLines.containsAll(getConditionLines(codeBranch.getCounterBranch()))) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Returns the lines that contain the condition for the given branch. Returns an empty list for methods.
	 */
	private static List<Integer> getConditionLines(CodeBranch branch) {
		if (branch.getEntity().getType() == EShallowEntityType.METHOD) {
			// method branches have no condition lines
			return Collections.emptyList();
		}
		if ("if".equals(branch.getEntity().getSubtype())) {
			// Only identifier and literal tokens are kept, so lines holding just braces or
			// keywords are not condition lines.
			return filteredLineRange(branch.getEntity().ownStartTokens());
		}
		return Collections.singletonList(branch.getStartLine());
	}

	/**
	 * Filters the list of tokens such that only relevant tokens are preserved, and converts the tokens into a
	 * 1-indexed list of lines where these tokens are located.
	 */
	private static List<Integer> filteredLineRange(List<IToken> tokens) {
		return tokens.stream().filter(LineCoverageToBranchCoverageConverter::isRelevantConditionToken)
				.map(token -> token.getLineNumber() + 1).distinct().collect(Collectors.toList());
	}

	private static boolean isRelevantConditionToken(IToken token) {
		ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
		return tokenClass == ETokenType.ETokenClass.IDENTIFIER || tokenClass == ETokenType.ETokenClass.LITERAL;
	}

	/**
	 * Calculates the covered status for a not present branch. A not-present-branch counts as covered only if the
	 * condition of its counter branch was reached: if the condition line is fully covered, or if it is partially
	 * covered and the counter branch itself is not covered.
	 */
	private boolean handleNotPresentBranch(CodeBranch codeBranch) {

		if ("default".equals(codeBranch.getDecision())) {
			// it is unclear how to test that 'default' was (not) passed. Assume that it was not.
			return false;
		}

		if (codeBranch.getCounterBranch() == null) {
			// this should not happen?!?
			return false;
		}

		String existingBranchSubType = codeBranch.getEntity().getSubtype();
		CodeBranch existingBranch = codeBranch.getCounterBranch();
		CCSMAssert.isFalse(existingBranch.isBranchNotPresent(), "Counter branch does not exist");

		// The condition line is read from the existing counter branch, because a branch that is
		// not present has no lines of its own.
		int conditionLine = extractConditionLine(existingBranchSubType, existingBranch);

		if (fullyCoveredLines.contains(conditionLine)) {
			// seemed to reach the decision at all => count as covered
			return true;
		} else if (partiallyCoveredLines.contains(conditionLine)) {
			// partially covered decision: covered if the counter branch was not
			return !isBranchCovered(existingBranch);
		} else {
			// uncovered
			return false;
		}
	}

	/**
	 * Gets the line of the condition of the given existingBranch. If the extraction is not successful (if the sub-type
	 * is not expected to have its condition in the first/last line and we don't know how to handle it otherwise), a
	 * warning is logged.
	 */
	private int extractConditionLine(String existingBranchSubType, CodeBranch existingBranch) {
		if (SUBTYPES_WITH_CONDITION_IN_FIRST_LINE.contains(existingBranchSubType)) {
			return existingBranch.getStartLine();
		} else if ("do".equals(existingBranchSubType)) {
			// the condition is in the last line:
			return existingBranch.getEndLine();
		}
		LOGGER.warn("Unexpected sub type when handling a not present branch: " + existingBranchSubType);
		return existingBranch.getStartLine();
	}

}
