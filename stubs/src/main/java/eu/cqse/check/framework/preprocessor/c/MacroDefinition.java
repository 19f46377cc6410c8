// Stand-in for the host engine's eu.cqse.check.framework.preprocessor.c.MacroDefinition (not part of this program): only the members this program calls.
package eu.cqse.check.framework.preprocessor.c;

import eu.cqse.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The definition of a macro: its name and the tokens it is replaced by. */
public class MacroDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the macro. */
	public final String macroName;

	/** The tokens the macro is replaced by. */
	public final List<IToken> replacementList;

	/** Creates the definition. */
	public MacroDefinition(String macroName, List<IToken> replacementList) {
		this.macroName = macroName;
		this.replacementList = new ArrayList<>(replacementList);
	}
}
