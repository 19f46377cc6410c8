/*
 * Reports catch clauses in Java, C# and Objective-C whose caught type is not a generic exception
 * class. It is off by default. The base class supplies the caught type name, which may be absent,
 * together with the enclosing method entity. createFindingForException decides per language
 * whether to report the clause, and getFindingMessage builds the text for a reported clause.
 */
package com.melnevo.index.audit.checks;

import eu.cqse.check.clike.CatchExceptionCheckBase;
import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.LanguageFeatureParser;

import java.util.Optional;

/**
 * A catch clause catches a specific exception.
 */
@Check(name = "Catch of specific exception", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF,

		languages = {ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C}, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE

		})
public class CatchSpecificExceptionCheck extends CatchExceptionCheckBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean createFindingForException(Optional<String> className, ShallowEntity methodEntity)
			throws CheckException {
		// When no type name is available, the clause is never reported.
		if (className.isEmpty()) {
			return false;
		}

		// Each supported language asks its own parser whether the name is generic, and the clause
		// is reported only when the parser says it is not.
		switch (context.getLanguage()) {
		case JAVA:
			return !LanguageFeatureParser.JAVA.isGenericExceptionClass(className.get());
		case CS:
			return !LanguageFeatureParser.CS.isGenericExceptionClass(className.get());
		case OBJECTIVE_C:
			return !LanguageFeatureParser.OBJECTIVE_C.isGenericExceptionClass(className.get());
		default:
			// Any language outside the three named in the @Check annotation aborts the check with
			// a CheckException instead of being skipped.
			throw new CheckException("Unsupported Language in CatchHighLevelExceptionCheck: " + context.getLanguage());

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getFindingMessage(Optional<String> className) {
		// For example, a caught IOException yields the message: Catch clause catches specific
		// exception `IOException`.
		return "Catch clause catches specific exception `" + className.get() + "`";
	}

}
