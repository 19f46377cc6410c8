/*
 * Reports Java throws of exception classes that the Java language feature parser does not treat as
 * generic, and skips methods that carry any configured annotation. The annotation filter is a
 * check option: initialize normalizes it once, and skipMethod then compares it with each method's
 * annotation names. createFindingForException makes the per-exception decision, and every finding
 * gets the same fixed message.
 */
package com.melnevo.index.audit.checks;

import eu.cqse.check.base.JavaThrowExceptionCheckBase;
import eu.cqse.check.framework.core.Check;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.core.option.CheckOption;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.cqse.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finds throws of specific (non-generic) exceptions in Java methods.
 */
@Check(name = "Throw of specific exception in Java", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ThrowSpecificExceptionsJavaCheck extends JavaThrowExceptionCheckBase {

	/**
	 * Entries may be written with a leading "@" and surrounding spaces; initialize removes both,
	 * so the defaults become "Override" and "Test".
	 */
	@CheckOption(name = "Throw of specific exception: Method annotation filter", description = "The check will be disabled if the method is annotated with one of these annotations (comma-separated list).")
	private Set<String> filteredMethodAnnotations = CollectionUtils.asHashSet("@Override", "@Test");

	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The message ignores the tokens, so every finding of this check reads the same.
		return "Throw of specific exception ";
	}

	@Override
	public void initialize() {
		// Trims each entry before removing one leading "@", so " @Test" becomes "Test"; entries
		// that end up equal collapse into one in the new set.
		filteredMethodAnnotations = filteredMethodAnnotations.stream().map(String::trim)
				.map(annotationName -> StringUtils.stripPrefix(annotationName, "@")).collect(Collectors.toSet());
	}

	@Override
	public boolean skipMethod(ShallowEntity entity) {
		List<ShallowEntity> annotations = CLikeLanguageFeatureParserBase.getAnnotations(entity);
		// An unannotated method yields an empty list and is never skipped.
		return annotations.stream().map(ShallowEntity::getName).anyMatch(filteredMethodAnnotations::contains);
	}

	@Override
	public boolean createFindingForException(List<IToken> tokens, String exceptionClassName) {
		// Only non-generic exception classes lead to a finding; generic ones are left out.
		return !LanguageFeatureParser.JAVA.isGenericExceptionClass(exceptionClassName);
	}
}
