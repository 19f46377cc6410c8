/*
 * Finds type declarations whose first named base type looks like an exception class, in Java, C#
 * and VB. For each selected entity, processTokens runs the pattern from getFindingPattern over its
 * tokens. It takes the last token of the matched base name and tests that token with
 * isExceptionClassName. For each hit it reports a finding spanning from the entity's first token
 * to that name.
 */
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
 * Detects custom exception class definitions, i.e. classes that inherit from an exception class.
 */
@Check(
        name = CustomExceptionDefinitionCheck.CHECK_NAME,
        groupName = "Exception Handling",
        defaultEnablement = EFindingEnablement.OFF,

        languages = {
                ELanguage.VB, ELanguage.CS, ELanguage.JAVA
        },

        parameters = {
                ECheckParameter.ABSTRACT_SYNTAX_TREE
        })
public class CustomExceptionDefinitionCheck extends EntityTokenPatternCheckBase {

    public static final String CHECK_NAME = "Custom Exception Definition.";

    // Every message starts with this prefix, and getFindingMessage appends the base type name.
    public static final String MESSAGE_PREFIX = "Custom Exception Definition which inherits from: ";

    // Index of the pattern group that holds the base type name; it is used both when building the
    // pattern and when reading matches.
    private static final int GROUP_NAME = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getXPathSelectionString() {
        // Restricts the scan to type entities.
        return "//TYPE";
    }

    @Override
    protected void processTokens(List<IToken> tokens) throws CheckException {
        TokenPattern pattern = getFindingPattern();
        for (TokenPatternMatch match : pattern.findAll(tokens)) {
            List<IToken> matchedTokens = match.groupTokens(GROUP_NAME);
            // For a qualified base such as java.io.IOException, the last token is the simple name
            // IOException, and only that token is tested.
            IToken baseClassToken = CollectionUtils.getLast(matchedTokens);
            if(baseClassToken != null && isExceptionClassName(baseClassToken)) {
                // Index 0 exists because a match was found in these tokens, so the finding runs
                // from the entity's first token to the base name.
                createFinding(getFindingMessage(Collections.singletonList(baseClassToken)), tokens.get(0), baseClassToken);
            }
        }
    }

    private static boolean isExceptionClassName(IToken token) {
        // This is a name test only: the name must end in Exception or Error, or be exactly
        // Throwable. For example, AssertionError matches and MyErrors does not. The real type
        // hierarchy is not consulted.
        return token.getText().endsWith("Exception") || token.getText().endsWith("Error")
                || token.getText().equals("Throwable");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TokenPattern getFindingPattern() {
        // Matches class and a name, then extends, a colon or Inherits, then a dotted name. For C#
        // class A : B, C, only B is matched.
        return new TokenPattern().sequence(ETokenType.CLASS, ETokenType.IDENTIFIER).
                alternative(ETokenType.EXTENDS, ETokenType.COLON, ETokenType.INHERITS).
                sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER)).group(GROUP_NAME);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFindingMessage(List<IToken> tokens) {
        // The caller passes a single token, so the joined list is just that one name.
        return MESSAGE_PREFIX + tokens.stream().map(IToken::getText).collect(Collectors.joining(", "));
    }
}
