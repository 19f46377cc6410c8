// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.CodeBranch (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A branch of code: the body of a method, one outcome (decision) of a condition, a case of a switch. Its lines are
 * those of its entity unless set; a branch that has no code of its own (e.g. the missing else of an if) is marked as
 * not present and refers to its counter branch.
 */
public class CodeBranch {

	/** The entity the branch belongs to. */
	private final ShallowEntity entity;

	/** The decision leading into the branch ("true", "false", a case label), {@code null} for method bodies. */
	private final String decision;

	/** The first line. */
	private int startLine;

	/** The last line. */
	private int endLine;

	/** The other branch of the decision, if known. */
	private CodeBranch counterBranch;

	/** Whether the branch has no code of its own. */
	private boolean branchNotPresent;

	/** Creates the branch of the entity (a method body, a case); the decision of a case is its subtype. */
	public CodeBranch(ShallowEntity entity) {
		this(entity, entity.getType() == EShallowEntityType.METHOD ? null : entity.getSubtype());
	}

	/** Creates the branch of the outcome of the condition of the entity. */
	public CodeBranch(ShallowEntity entity, boolean decision) {
		this(entity, String.valueOf(decision));
	}

	/** Creates the branch of the decision of the entity. */
	public CodeBranch(ShallowEntity entity, String decision) {
		this.entity = entity;
		this.decision = decision;
		this.startLine = entity.getStartLine();
		this.endLine = entity.getEndLine();
	}

	/** Returns the entity. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Returns the decision. */
	public String getDecision() {
		return decision;
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Sets the first line. */
	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Sets the last line. */
	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	/** Returns the other branch of the decision, {@code null} if unknown. */
	public CodeBranch getCounterBranch() {
		return counterBranch;
	}

	/** Sets the other branch of the decision. */
	public void setCounterBranch(CodeBranch counterBranch) {
		this.counterBranch = counterBranch;
	}

	/** Returns whether the branch has no code of its own. */
	public boolean isBranchNotPresent() {
		return branchNotPresent;
	}

	/** Marks the branch as having no code of its own. */
	public void markBranchAsNotPresent() {
		this.branchNotPresent = true;
	}

	@Override
	public String toString() {
		return "Branch " + decision + " of " + entity + " (lines " + startLine + "-" + endLine + ")";
	}
}
