package com.melnevo.index.dataflow;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.annotations.StepParameter;

/**
 * The options of the dataflow analyses, as the trigger's block parameters give them (see the dataflow analysis
 * configuration, which writes them).
 */
public class DataflowConfigurationParameters {

	/** Separates the language, the search and the replacement pattern of a token transformation. */
	private static final String TRANSFORMATION_SEPARATOR = "#";

	/** The token transformations, each '&lt;language&gt;#&lt;search pattern&gt;#&lt;replacement pattern&gt;'. */
	@StepParameter(optional = true, value = "transformation")
	private final List<String> transformations = new ArrayList<>();

	/** Whether unused parameters are reported only for private and static methods. */
	@StepParameter(optional = true, value = "reportUnusedStaticAndPrivateMethodParameters")
	private boolean reportUnusedStaticAndPrivateMethodParameters = true;

	/** Whether parameters of protected methods are ignored. */
	@StepParameter(optional = true, value = "ignoreProtectedMethods")
	private boolean ignoreProtectedMethods = false;

	/** Whether initial-value assignments in declarations are ignored. */
	@StepParameter(optional = true, value = "ignoreAssignmentInDeclaration")
	private boolean ignoreAssignmentInDeclaration = false;

	/** Values whose assignment is never reported as dead store. */
	@StepParameter(optional = true, value = "trivialValues")
	private final List<String> trivialValues = new ArrayList<>();

	/** Identifiers whose presence in a method filters out all its null pointer findings. */
	@StepParameter(optional = true, value = "identifierBasedFilter")
	private final List<String> identifierBasedFilters = new ArrayList<>();

	/** Returns the string form of a token transformation, as {@link #getTransformations()} holds them. */
	public static String getStringRepresentationForTokenTransformation(ELanguage language, String searchPattern,
			String replacementPattern) {
		// The separator must match the '#' that TokenTransformation.parse splits on. For example,
		// CS, "assertNotNull($a)" and "if($a == null){return;}" give "CS#assertNotNull($a)#if($a
		// == null){return;}". A '#' in the search pattern would split at the wrong place.
		return language.name() + TRANSFORMATION_SEPARATOR + searchPattern + TRANSFORMATION_SEPARATOR
				+ replacementPattern;
	}

	/** Returns the token transformations, each '&lt;language&gt;#&lt;search pattern&gt;#&lt;replacement pattern&gt;'. */
	public List<String> getTransformations() {
		// Returns the live list, not a copy, so changes to it change these options.
		return transformations;
	}

	/** Returns whether unused parameters are reported only for private and static methods. */
	public boolean shouldReportUnusedStaticAndPrivateMethodParameters() {
		// Defaults to true.
		return reportUnusedStaticAndPrivateMethodParameters;
	}

	/** Returns whether parameters of protected methods are ignored. */
	public boolean isIgnoreProtectedMethods() {
		// Defaults to false.
		return ignoreProtectedMethods;
	}

	/** Returns whether initial-value assignments in declarations are ignored. */
	public boolean isIgnoreAssignmentInDeclaration() {
		// Defaults to false. The value is passed to graph construction in CFGConstructor.
		return ignoreAssignmentInDeclaration;
	}

	/** Returns the values whose assignment is never reported as dead store. */
	public List<String> getTrivialValues() {
		// Returns the live list, not a copy.
		return trivialValues;
	}

	/** Returns the identifiers whose presence in a method filters out all its null pointer findings. */
	public List<String> getIdentifierBasedFilters() {
		// Returns the live list, not a copy.
		return identifierBasedFilters;
	}
}
