/*
 * Makes insertion or removal of this-> before a member count as a refactoring when the old and new
 * tokens of a comparison differ. If one side is at this, an arrow and then a token with the same
 * text as the other side's current token, only that side skips the two tokens. The new side is
 * checked first, then the old side; otherwise there is no decision.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator.TokenListIterator;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/** Detects {@code this->} inserted before (or removed from) a member access. */
public class CppThisKeywordInsertionDetector implements ILocalRefactoringDetector {

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		TokenListIterator oldIterator = parallelTokenListIterator.getOldTokenListIterator();
		TokenListIterator newIterator = parallelTokenListIterator.getNewTokenListIterator();
		// For old x against new this -> x, the new side skips two tokens, so both sides are at x;
		// TOKENS_SKIPPED keeps the caller from advancing again.
		if (isThisAccessBefore(newIterator, oldIterator.getCurrentToken())) {
			newIterator.skip(2);
			return ELocalRefactoringDetectionResult.TOKENS_SKIPPED;
		}
		if (isThisAccessBefore(oldIterator, newIterator.getCurrentToken())) {
			oldIterator.skip(2);
			return ELocalRefactoringDetectionResult.TOKENS_SKIPPED;
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/** Returns whether the iterator is at {@code this ->} followed by the token of the other side. */
	private static boolean isThisAccessBefore(TokenListIterator iterator, IToken otherToken) {
		// peek returns null past the end, so both tokens are checked for null before use.
		IToken arrow = iterator.peek(1);
		IToken member = iterator.peek(2);
		return "this".equals(iterator.getCurrentToken().getText()) && arrow != null
				&& arrow.getType() == ETokenType.ARROW && member != null && member.getText().equals(otherToken.getText());
	}
}
