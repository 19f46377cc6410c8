// Stand-in for the host engine's org.solmerio.engine.commons.util.CommonUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;

/** Small general helpers. */
public class CommonUtils {

	/** Returns whether the value equals one of the values. */
	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... values) {
		return isOneOf(value, Arrays.asList(values));
	}

	/** Returns whether the value equals one of the values. */
	public static <T> boolean isOneOf(T value, Collection<? extends T> values) {
		for (T candidate : values) {
			if (Objects.equals(value, candidate)) {
				return true;
			}
		}
		return false;
	}

	/** Compiles the regular expression; a syntax error gives a {@link SolmeRioException}. */
	public static Pattern compilePattern(String regex) throws SolmeRioException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid regular expression '" + regex + "': " + e.getMessage(), e);
		}
	}
}
