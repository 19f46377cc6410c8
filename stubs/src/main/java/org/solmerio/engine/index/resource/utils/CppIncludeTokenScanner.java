// Stand-in for the host engine's org.solmerio.engine.index.resource.utils.CppIncludeTokenScanner (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource.utils;

import eu.cqse.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.cqse.check.framework.preprocessor.c.CPreprocessor;
import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

/** Finds the names included by the include directives of C/C++ tokens. */
public class CppIncludeTokenScanner {

	/**
	 * Returns the included names of the include directives among the tokens, in their order, as written (no macro
	 * expansion; includes whose name is not given literally are left out).
	 */
	public static List<String> extractIncludeNamesFromTokens(List<IToken> tokens) {
		List<String> names = new ArrayList<>();
		for (IToken token : tokens) {
			if (!CPreprocessor.isIncludeDirectiveToken(token)) {
				continue;
			}
			Matcher matcher = CPreprocessor.INCLUDE_PATTERN
					.matcher(CPreprocessingUtils.replaceLineContinuationChars(token.getText()));
			if (!matcher.find()) {
				continue;
			}
			List<IToken> nameTokens = CPreprocessingUtils.scanMacroContent(matcher.group(1));
			if (nameTokens.isEmpty()) {
				continue;
			}
			Optional<String> name = CPreprocessor.extractIncludedNameWithoutMacroExpansion(nameTokens);
			name.ifPresent(names::add);
		}
		return names;
	}
}
