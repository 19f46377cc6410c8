// Stand-in for the host engine's org.solmerio.engine.index.shared.CompilationCommand (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.index.shared.element_details.PrependDirectivesDetail;

/** What the compile command of a C/C++ file tells the analysis: its include path and its predefined directives. */
public class CompilationCommand implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The include path. */
	private final IncludePathDetail includePath;

	/** The directives (e.g. defines) given on the command line. */
	private final PrependDirectivesDetail prependDirectives;

	/** Creates the command. */
	public CompilationCommand(IncludePathDetail includePath, PrependDirectivesDetail prependDirectives) {
		this.includePath = includePath;
		this.prependDirectives = prependDirectives;
	}
}
