// Stand-in for the host engine's org.solmerio.engine.index.shared.element_details.PrependDirectivesDetail (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import eu.cqse.check.framework.scanner.IToken;

/**
 * Detail of a C/C++ element: preprocessor directives (e.g. defines from the compile command) that are treated as if
 * they stood before the element's text.
 */
public class PrependDirectivesDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The tokens of the directives, in order. */
	private final List<IToken> prependDirectives = new ArrayList<>();

	/** Appends the tokens of a directive. */
	public void appendTokensToPrependDirectives(List<IToken> tokens) {
		prependDirectives.addAll(tokens);
	}
}
