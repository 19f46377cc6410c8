package com.melnevo.index.audit.checks;

import eu.cqse.check.base.EntityTokenPatternCheckBase;
import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Finds custom Exceptions that inherit from another Exception/Error/Throwable.
 */
@Check(name = CustomExceptionDefinitionCheck.CHECK_NAME, groupName = CustomExceptionDefinitionCheck.GROUP_NAME, defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.VB, ELanguage.CS, ELanguage.JAVA }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CustomExceptionDefinitionCheck extends EntityTokenPatternCheckBase {

	/** The name of this check. */
	public static final String CHECK_NAME = "Custom Exception Definition.";

	/** The rule group to which this check belongs. */
	public static final String GROUP_NAME = "Exception Handling";

	/** Prefix of finding messages. */
	public static final String MESSAGE_PREFIX = "Custom Exception Definition which inherits from: ";

	/** The matching group containing the exception token. */
	private static final int MATCHING_GROUP_NAME = 0;

	// Restricts matching to the tokens of type declarations, so each call to processTokens sees
	// one type at a time.
	@Override
	protected String getXPathSelectionString() {
		return "//TYPE";
	}

	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		// A fresh pattern is built on each call; the group index below must match the one set in
		// getFindingPattern.
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(tokens)) {
			List<IToken> matchedTokens = match.groupTokens(MATCHING_GROUP_NAME);
			// The group covers a qualified base name such as java.lang.Exception, so the last
			// token is the simple class name that gets tested.
			IToken baseClassToken = CollectionUtils.getLast(matchedTokens);
			if (baseClassToken != null && isExceptionClassName(baseClassToken)) {
				// The finding spans from the first token of the type to the base class name, and
				// the message lists only that name.
				createFinding(getFindingMessage(Collections.singletonList(baseClassToken)), tokens.get(0),
						baseClassToken);
			}
		}
	}

	/** Returns whether the given token is an exception class name. */
	private static boolean isExceptionClassName(IToken token) {
		// A plain suffix test on the simple name: any base named like FooError or BarException
		// counts, whether or not it really is a throwable type.
		return token.getText().endsWith("Exception") || token.getText().endsWith("Error")
				|| token.getText().equals("Throwable");
	}

	/**
	 * The pattern to be matched.
	 *
	 * <pre>
	 * Java: class SomeException extends ... ;
	 * C#: class SomeException : ... ;
	 * VB: Class SomeException Inherits ...
	 * </pre>
	 */
	@Override
	protected TokenPattern getFindingPattern() {
		// Only the first base after extends, the colon or Inherits is grouped; further interfaces
		// after a comma are not examined.
		return new TokenPattern().sequence(ETokenType.CLASS, ETokenType.IDENTIFIER)
				.alternative(ETokenType.EXTENDS, ETokenType.COLON, ETokenType.INHERITS)
				.sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
				.group(MATCHING_GROUP_NAME);
	}

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		return MESSAGE_PREFIX + tokens.stream().map(IToken::getText).collect(Collectors.joining(", "));
	}

}
