// Stand-in for the host engine's org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.IntStream;

/**
 * Collects, while the entities are traversed (as a predicate that selects the entities outside of skipped code), the
 * lines between the pragmas {@code #pragma CTC SKIP} and {@code #pragma CTC ENDSKIP} of the CTC++ coverage tool.
 */
public class LineBasedCtcSkipPragmaFilter implements Predicate<ShallowEntity> {

	/** The lines of the skip pragmas seen, with whether they start (true) or end a skipped part. */
	private final TreeMap<Integer, Boolean> pragmaLines = new TreeMap<>();

	@Override
	public boolean test(ShallowEntity entity) {
		for (IToken token : entity.ownStartTokens()) {
			if (token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE) {
				continue;
			}
			String text = token.getText().replaceAll("\\s+", " ").toUpperCase();
			if (text.contains("CTC ENDSKIP")) {
				pragmaLines.put(token.getLineNumber(), false);
			} else if (text.contains("CTC SKIP")) {
				pragmaLines.put(token.getLineNumber(), true);
			}
		}
		return !isInCtcSkip(entity.getStartLine());
	}

	/** Returns whether the line lies between a skip and its end pragma (as far as the pragmas were seen). */
	public boolean isInCtcSkip(int line) {
		Map.Entry<Integer, Boolean> previousPragma = pragmaLines.floorEntry(line);
		return previousPragma != null && previousPragma.getValue();
	}

	/** Returns the lines between the skip and end pragmas seen. */
	public Set<Integer> getLinesInCtcSkip() {
		Set<Integer> lines = new TreeSet<>();
		int start = -1;
		for (Map.Entry<Integer, Boolean> pragma : pragmaLines.entrySet()) {
			if (pragma.getValue() && start < 0) {
				start = pragma.getKey();
			} else if (!pragma.getValue() && start >= 0) {
				IntStream.rangeClosed(start, pragma.getKey()).forEach(lines::add);
				start = -1;
			}
		}
		return lines;
	}
}
