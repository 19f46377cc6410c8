package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.MethodMatchRegion;
import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.MethodCallPatternMapping;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator.TokenListIterator;

import eu.cqse.check.framework.scanner.ETokenType;

/**
 * Detects a changed namespace qualification of a name ({@code a::foo} vs. {@code b::foo} or {@code foo}): accepted if
 * the unqualified names are equal or the qualified names are a known move of a matched method.
 */
public class NamespaceChangeDetector implements ILocalRefactoringDetector {

	/** The call patterns of matched methods. */
	private final MethodCallPatternMapping methodCallPatternMapping;

	/** Creates the detector. */
	public NamespaceChangeDetector(MethodCallPatternMapping methodCallPatternMapping) {
		this.methodCallPatternMapping = methodCallPatternMapping;
	}

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		TokenListIterator oldIterator = parallelTokenListIterator.getOldTokenListIterator();
		TokenListIterator newIterator = parallelTokenListIterator.getNewTokenListIterator();
		int oldLength = qualifiedNameLength(oldIterator);
		int newLength = qualifiedNameLength(newIterator);
		// Length 0 means one side is not at an identifier. Two plain identifiers are not a
		// qualification change, so they are left to other detectors.
		if (oldLength == 0 || newLength == 0 || (oldLength == 1 && newLength == 1)) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		// The length is always odd (name, then pairs of :: and name), so offset length - 1 is the
		// last segment. For a :: b :: foo the length is 5 and peek(4) is foo.
		String oldName = oldIterator.peek(oldLength - 1).getText();
		String newName = newIterator.peek(newLength - 1).getText();
		// Different last segments are still accepted when the full names form a mapped call
		// pattern of a matched method.
		if (!oldName.equals(newName) && !methodCallPatternMapping.isMapped(qualifiedName(oldIterator, oldLength),
				qualifiedName(newIterator, newLength))) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		// Whole qualified names are skipped on both sides at once, even if the lengths differ: 3
		// tokens for a :: foo against 1 for foo.
		oldIterator.skip(oldLength);
		newIterator.skip(newLength);
		return ELocalRefactoringDetectionResult.TOKENS_SKIPPED;
	}

	/** Returns the number of tokens of the qualified name ({@code a :: b :: c}) at the iterator, 0 if none. */
	private static int qualifiedNameLength(TokenListIterator iterator) {
		if (iterator.getCurrentToken().getType() != ETokenType.IDENTIFIER) {
			return 0;
		}
		int length = 1;
		// A trailing :: with no identifier after it is not counted, so the name always ends on an
		// identifier.
		while (iterator.peek(length) != null && iterator.peek(length).getType() == ETokenType.SCOPE
				&& iterator.peek(length + 1) != null && iterator.peek(length + 1).getType() == ETokenType.IDENTIFIER) {
			length += 2;
		}
		return length;
	}

	/** Returns the qualified name with its segments separated as in method call patterns. */
	private static String qualifiedName(TokenListIterator iterator, int length) {
		StringBuilder name = new StringBuilder();
		// Stepping by 2 visits only the identifiers and leaves out the :: tokens.
		for (int i = 0; i < length; i += 2) {
			if (i > 0) {
				name.append(MethodMatchRegion.NAMESPACE_SEPARATOR);
			}
			name.append(iterator.peek(i).getText());
		}
		return name.toString();
	}
}
