// Stand-in for the host engine's org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.LcovExclusionFilter (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

/**
 * Evaluates the exclusion markers of lcov in comments: LCOV_EXCL_LINE excludes its line, LCOV_EXCL_START ... LCOV_EXCL_STOP
 * the lines between (inclusive); the _BR_ variants (LCOV_EXCL_BR_LINE, ...) exclude only branches.
 */
public class LcovExclusionFilter {

	/** Returns the lines excluded by the line markers, or (if {@code branchMarkers}) by the branch markers. */
	public static Set<Integer> computeExcludedLines(List<IToken> tokens, boolean branchMarkers) {
		String prefix = branchMarkers ? "LCOV_EXCL_BR_" : "LCOV_EXCL_";
		Set<Integer> excluded = new TreeSet<>();
		int start = -1;
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			String text = token.getText();
			int line = token.getLineNumber();
			if (text.contains(prefix + "LINE")) {
				excluded.add(line);
			}
			if (text.contains(prefix + "START") && start < 0) {
				start = line;
			}
			if (text.contains(prefix + "STOP") && start >= 0) {
				IntStream.rangeClosed(start, line).forEach(excluded::add);
				start = -1;
			}
		}
		return excluded;
	}

	/** Returns the branches whose first line is excluded neither by line nor by branch markers. */
	public static Set<CodeBranch> computeRetainedCodeBranches(List<IToken> tokens, List<CodeBranch> branches) {
		Set<Integer> excluded = computeExcludedLines(tokens, false);
		excluded.addAll(computeExcludedLines(tokens, true));
		Set<CodeBranch> retained = new HashSet<>();
		for (CodeBranch branch : branches) {
			if (!excluded.contains(branch.getStartLine())) {
				retained.add(branch);
			}
		}
		return retained;
	}
}
