/*
 * Reports throw statements in C# and VB whose exception class is not generic. It supplies the
 * skipMethod and createFindingForException hooks used by ThrowExceptionCheckBase. No method is
 * exempt, and both languages are judged by the C# parser's notion of a generic exception.
 */
package com.melnevo.index.audit.checks;

import eu.cqse.check.base.ThrowExceptionCheckBase;
import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Throw of specific exception in CS and VB.
 */
@Check(
        name = "Throw of specific exception in CS and VB",
        groupName = "Exception Handling",
        defaultEnablement = EFindingEnablement.OFF,

        languages = {
                ELanguage.CS,
                ELanguage.VB
        },

        parameters = {
                ECheckParameter.ABSTRACT_SYNTAX_TREE
        }
)

public class ThrowSpecificExceptionsCSAndVBCheck extends ThrowExceptionCheckBase {

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFindingMessage(List<IToken> tokens) {
        // This is fixed text; the thrown tokens are not part of the message.
        return "Throw of specific exception ";
    }

    @Override
    public boolean skipMethod(ShallowEntity entity) {
        // No method is exempt here, unlike in the Java variant, which filters methods by
        // annotation.
        return false;
    }

    @Override
    public boolean createFindingForException(List<IToken> tokens, String exceptionClassName) {
        // VB names are classified with the C# parser as well.
        return !LanguageFeatureParser.CS.isGenericExceptionClass(exceptionClassName);
    }
}
