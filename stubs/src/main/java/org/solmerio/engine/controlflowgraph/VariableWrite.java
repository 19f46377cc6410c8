// Stand-in for the host engine's org.solmerio.engine.controlflowgraph.VariableWrite (not part of this program): only the members this program calls.
package org.solmerio.engine.controlflowgraph;

import eu.cqse.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

/**
 * A write of a variable in a statement: an assignment (with the tokens of the assigned value) or a declaration (a
 * parameter or a local variable; with the tokens of the initial value, if any).
 */
public class VariableWrite {

	/** The written variable. */
	private final String changedVariable;

	/** The tokens of the assigned value; empty if there is none. */
	private final List<IToken> valueTokens;

	/** Whether the write is a declaration. */
	private final boolean declaration;

	/** Constructor. */
	public VariableWrite(String changedVariable, List<IToken> valueTokens, boolean declaration) {
		this.changedVariable = changedVariable;
		this.valueTokens = Collections.unmodifiableList(valueTokens);
		this.declaration = declaration;
	}

	/** Returns the written variable. */
	public String getChangedVariable() {
		return changedVariable;
	}

	/** Returns the tokens of the assigned value; empty if there is none. */
	public List<IToken> getValueTokens() {
		return valueTokens;
	}

	/** Returns whether the write is a declaration. */
	public boolean isDeclaration() {
		return declaration;
	}
}
