// Stand-in for the host engine's eu.cqse.check.framework.preprocessor.c.CPreprocessor (not part of this program): only the members this program calls.
package eu.cqse.check.framework.preprocessor.c;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.function.Predicate;

/** The C/C++ preprocessor. */
public class CPreprocessor {

	/** Whether a token belongs to a preprocessor directive (the stand-in expands no macros). */
	public static final Predicate<IToken> IS_MACRO_TOKEN = token -> token
			.getType() == ETokenType.PREPROCESSOR_DIRECTIVE;
}
