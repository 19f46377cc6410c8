/*
 * Reports Java throw statements whose exception class is not generic, exempting methods that carry
 * configured annotations. initialize normalizes the annotation option, and skipMethod compares a
 * method's annotation names against the result. createFindingForException asks the Java parser
 * whether the thrown class is generic.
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
import eu.cqse.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Throw of specific exception in Java.
 */
@Check(
        name = "Throw of specific exception in Java",
        groupName = "Exception Handling",
        defaultEnablement = EFindingEnablement.OFF,

        languages = ELanguage.JAVA,

        parameters = {
                ECheckParameter.ABSTRACT_SYNTAX_TREE
        }
)
public class ThrowSpecificExceptionsJavaCheck extends JavaThrowExceptionCheckBase {

    // The values are kept in source form, and the defaults exempt overriding methods and tests.
    // initialize rewrites this set, so skipMethod sees the normalized names only after initialize
    // has run.
    @CheckOption
            (name = "Throw of specific exception: Method annotation filter",
                    description = "The check will be disabled if the method is annotated with one of these " +
                            "annotations (comma-separated list).")
    private Set<String> filteredMethodAnnotations = CollectionUtils.asHashSet("@Override", "@Test");
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFindingMessage(List<IToken> tokens) {
        // This is fixed text; the thrown tokens are not part of the message.
        return "Throw of specific exception ";
    }

    @Override
    public void initialize() {
        // Trims each entry and strips a leading @, so " @Test" becomes "Test". Duplicate entries
        // collapse in the new set.
        filteredMethodAnnotations = filteredMethodAnnotations.stream().map(String::trim).map(annotationName -> StringUtils.stripPrefix(annotationName, "@")).collect(Collectors.toSet());
    }

    @Override
    public boolean skipMethod(ShallowEntity entity) {
        List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(entity);
        // A method is skipped as soon as any one of its annotation names is in the set; a method
        // with no annotations is always checked.
        return annotations.stream().map(ShallowEntity::getName).anyMatch(filteredMethodAnnotations::contains);
    }

    @Override
    public boolean createFindingForException(List<IToken> tokens, String exceptionClassName) {
        // A finding is wanted only when the Java parser does not classify the thrown class as
        // generic.
        return !LanguageFeatureParser.JAVA.isGenericExceptionClass(exceptionClassName);
    }
}
