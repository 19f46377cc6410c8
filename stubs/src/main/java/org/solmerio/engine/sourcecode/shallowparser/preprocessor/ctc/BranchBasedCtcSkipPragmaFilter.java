// Stand-in for the host engine's org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.BranchBasedCtcSkipPragmaFilter (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

/**
 * Determines, while the entities are traversed, which of the branches lie outside of code skipped by the CTC++ skip
 * pragmas (see {@link LineBasedCtcSkipPragmaFilter}).
 */
public class BranchBasedCtcSkipPragmaFilter implements Predicate<ShallowEntity> {

	/** The branches. */
	private final List<CodeBranch> branches;

	/** The pragmas seen. */
	private final LineBasedCtcSkipPragmaFilter lineFilter = new LineBasedCtcSkipPragmaFilter();

	/** Creates the filter of the branches. */
	public BranchBasedCtcSkipPragmaFilter(List<CodeBranch> branches) {
		this.branches = branches;
	}

	@Override
	public boolean test(ShallowEntity entity) {
		return lineFilter.test(entity);
	}

	/** Returns the branches whose first line is not skipped. */
	public Set<CodeBranch> getRetainedCodeBranches() {
		Set<Integer> skipped = lineFilter.getLinesInCtcSkip();
		Set<CodeBranch> retained = new HashSet<>();
		for (CodeBranch branch : branches) {
			if (!skipped.contains(branch.getStartLine())) {
				retained.add(branch);
			}
		}
		return retained;
	}
}
