// Stand-in for the host engine's org.solmerio.engine.index.shared.element_details.InitialMacroDefinitionsDetail (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared.element_details;

import eu.cqse.check.framework.preprocessor.c.MacroDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Detail of a C/C++ element: the macros defined before its first line (e.g. by the compile command), in order. */
public class InitialMacroDefinitionsDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The object-like macros. */
	private final List<MacroDefinition> objectMacroDefinitions;

	/** The function-like macros. */
	private final List<MacroDefinition> functionMacroDefinitions;

	/** Creates the detail. */
	public InitialMacroDefinitionsDetail(List<MacroDefinition> objectMacroDefinitions,
			List<MacroDefinition> functionMacroDefinitions) {
		this.objectMacroDefinitions = new ArrayList<>(objectMacroDefinitions);
		this.functionMacroDefinitions = new ArrayList<>(functionMacroDefinitions);
	}

	/** Returns the object-like macros, in order. */
	public List<MacroDefinition> getObjectMacroDefinitions() {
		return objectMacroDefinitions;
	}

	/** Returns the function-like macros, in order. */
	public List<MacroDefinition> getFunctionMacroDefinitions() {
		return functionMacroDefinitions;
	}
}
