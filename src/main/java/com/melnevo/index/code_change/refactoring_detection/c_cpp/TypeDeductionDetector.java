package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator.TokenListIterator;

import eu.cqse.check.framework.scanner.IToken;

/**
 * Detects an explicit type replaced by {@code auto} (or the other way round) in a declaration: the tokens of the type
 * on one side are skipped up to the declared name that follows {@code auto} on the other side.
 */
public class TypeDeductionDetector implements ILocalRefactoringDetector {

	/** The keyword for a deduced type. */
	private static final String AUTO = "auto";

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		TokenListIterator oldIterator = parallelTokenListIterator.getOldTokenListIterator();
		TokenListIterator newIterator = parallelTokenListIterator.getNewTokenListIterator();
		// The new side is checked first, so when both sides start with auto the new one is taken
		// as the auto side.
		if (AUTO.equals(newIterator.getCurrentToken().getText())) {
			return skipType(oldIterator, newIterator);
		}
		if (AUTO.equals(oldIterator.getCurrentToken().getText())) {
			return skipType(newIterator, oldIterator);
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/**
	 * Skips the type on the explicit side up to the name following {@code auto} on the other side, and the
	 * {@code auto} itself.
	 */
	private static ELocalRefactoringDetectionResult skipType(TokenListIterator explicitSide, TokenListIterator autoSide) {
		// The token after auto is taken as the declared name. At the end of the list there is
		// nothing to align to.
		IToken declaredName = autoSide.peek(1);
		if (declaredName == null) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		// The search stops at ; { or } so it never runs past the declaration. The first token
		// whose text equals the name is taken, even if it is part of the type.
		for (int offset = 1; explicitSide.peek(offset) != null; offset++) {
			String text = explicitSide.peek(offset).getText();
			if (";".equals(text) || "{".equals(text) || "}".equals(text)) {
				break;
			}
			if (text.equals(declaredName.getText())) {
				// Leaves the explicit side on the name and moves the auto side past auto onto it.
				// For std :: string s against auto s, the offset is 3.
				explicitSide.skip(offset);
				autoSide.skip(1);
				return ELocalRefactoringDetectionResult.TOKENS_SKIPPED;
			}
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}
}
