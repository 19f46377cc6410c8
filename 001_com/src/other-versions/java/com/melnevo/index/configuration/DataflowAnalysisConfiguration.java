/*
 * Builds the configuration of the dataflow analysis: user options that the framework exposes from
 * the public fields, two finding descriptors, and the trigger that runs
 * DataFlowFindingsSynchronizer. The constructor sorts the descriptors and options into a
 * null-pointer list and an unused-variables list, and registerQualityIndicators registers those
 * lists as configuration groups, adding the assert options for the languages in use.
 * configureProject then adds schema entries for the enabled findings and builds the trigger
 * through configureTrigger, which passes all options as block parameters, including token-stream
 * transformations. Last, it switches off single analyses through ENABLEMENT_PARAMETERS.
 */
package com.melnevo.index.configuration;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;
import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.EDataflowAnalysis;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of the dataflow analysis.
 *
 * Example:
 *
 * ...
 * public void example() {
 * 		double a = 0.0;							// Dead Store
 * 		condition = a > 0;
 *
 * 		int b = 0;								// Unused Variable
 *
 * 		String s = "Foo";
 * 		s = null;								// Dead Store
 * 		System.out.println("Hello" + s.get(0));	// Nullpointer
 * 	}
 * ...
 *
 * Unused variables and dead stores are reported in the Unused Code group, null pointer dereferences in the Possible
 * Bugs group.
 */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Name of the group that holds nullPointerGroupItems; registerQualityIndicators files it under
	 * the "Correctness" category.
	 */
	private static final String POSSIBLE_BUGS_ANALYSIS_GROUP = "Possible Bugs";
	/**
	 * Name of the group that holds unusedVariablesGroupItems; registerQualityIndicators files it
	 * under the "Comprehensibility" category.
	 */
	private static final String UNUSED_CODE_ANALYSIS_GROUP = "Unused Code";

	/**
	 * Every finding made by createFinding shares this set, and registerQualityIndicators uses it
	 * as a gate: if the project has none of these languages, no groups are registered.
	 */
	private static final EnumSet<ELanguage> ENABLED_LANGUAGES = EnumSet.of(ELanguage.CS, ELanguage.JAVA,
			ELanguage.CPP);

	/**
	 * Maps each analysis to the trigger parameter that turns it off;
	 * disableAnalysisIfAllFindingsAreDisabled looks up the name here and sets it to "false".
	 */
	private static final Map<EDataflowAnalysis, String> ENABLEMENT_PARAMETERS;

	/**
	 * configureTrigger sends this to the trigger as the string "true" or "false"; the constructor
	 * puts it in the unused-variables group.
	 */
	@ConfigExposed(name = "Only analyze parameters of static and private methods", description = "If this is enabled, unused parameters are only reported for private and static methods. Disable this only if the system consistently uses Java's @Override or the C# `override` keyword. Without such consistency, the analysis will produce too many false positives.", visibility = EConfigVisibility.ADVANCED)
	public boolean reportUnusedStaticAndPrivateMethodParameters = true;

	/**
	 * configureTrigger sends it as the string "true" or "false", under the same parameter name as
	 * the field.
	 */
	@ConfigExposed(name = "Ignore parameters of protected methods", description = "Protected methods are often intended to be overwritten and the base implementation may not use every parameter in the method signature", visibility = EConfigVisibility.ADVANCED)
	public boolean ignoreProtectedMethods = false;

	/**
	 * configureTrigger sends each entry as its own "trivialValues" block parameter; an empty list
	 * adds none.
	 */
	@ConfigExposed(name = "Ignore assignments of trivial values", description = ""
			+ "If a variable is not read after a value specified here gets assigned, it will not be reported as dead store.\n"
			+ "Possible values are for example:\n"
			+ "\t- Integer:\t0\n"
			+ "\t- String:\t\"\", String.Empty, string.Empty\n"
			+ "\t- Any:\t\tnull.\n"
			+ "Values should be entered as a comma-separated list.\n"
			+ "For example:\t String.Empty,\"\",null,0.", visibility = EConfigVisibility.ADVANCED)
	public List<String> trivialValues = new ArrayList<>();

	/**
	 * Each name yields five transformations in addTransformationParameters; for the default
	 * "assert" these are the C# rule "assert($a)" to "if (!($a)) { return; }", plus
	 * "Assert.assert($a, $b)", "assert($a, $b)", "Assert.assert($a)" and "assert($a)" for Java.
	 */
	@ConfigExposed(name = "Custom assert methods", description = "The names of methods that provide assertTrue-like functionality."
			+ " Separated by a comma. Works only for C# and Java.", visibility = EConfigVisibility.EXPERT)
	public List<String> customAsserts = Arrays.asList("assert");

	/**
	 * addUserDefinedTransformations splits this on "##" and passes each piece unchanged, so its
	 * format is not checked here; the empty default adds nothing.
	 */
	@ConfigExposed(name = "Token stream transformations", description = "" + "Transformations that are applied to the"
			+ " token stream before parsing. This option can be used to handle, e.g. custom " + "null-checks or assert"
			+ " methods. Transformations are separated by '##'. Each transformation must be of the form "
			+ "'<language>#<search pattern>#<replacement pattern>'. Patterns may contain variables that start"
			+ " with '$'. The tokens matched to that variable in the search will be included in the "
			+ "appropriate places of the replacement pattern. "
			+ "Example: CS#assertNotNull($a)#if($a == null){return;} ." + " This currently works only for "
			+ "Java, and C#. For C/C++ please use the option \"Predefined Preprocessor Marcos"
			+ "\" at the bottom of the analysis profile, e.g. #define assertNotNull(x) if(!(x)){exit(1);}", visibility = EConfigVisibility.EXPERT)
	public String transformations = "";

	/**
	 * Sent to the trigger under the singular name "identifierBasedFilter", one block parameter per
	 * entry.
	 */
	@ConfigExposed(name = "Identifier-based null pointer finding filters", description = "The names of identifiers "
			+ "that should cause all null pointer problems to be filtered out for a method. Separated by a comma.", visibility = EConfigVisibility.EXPERT)
	public List<String> identifierBasedFilters = CollectionUtils.emptyList();

	/**
	 * Adds four JUnit rules for Java, each in four variants; the option is shown only when the
	 * project languages include Java.
	 */
	@ConfigExposed(name = "Java: JUnit asserts", description = "" + "Enables support for JUnit assert statements.", visibility = EConfigVisibility.DEFAULT)
	public boolean usingJUnitAsserts = false;

	/**
	 * Adds eight C# assert names, covering both the IsX and the bare X forms; the option is shown
	 * only when the project languages include C#.
	 */
	@ConfigExposed(name = "C#: NUnit/xUnit.NET/MSTest asserts", description = "" + "Enables support for NUnit, "
			+ "xUnit.NET and MSTest assert statements.", visibility = EConfigVisibility.DEFAULT)
	public boolean usingCSAsserts = false;

	/**
	 * Filled by the constructor with the unused-variables finding followed by its three options.
	 */
	private final List<ConfigurationItemBase> unusedVariablesGroupItems = new ArrayList<>();
	/**
	 * Reported as dead store by the DEAD_STORE analysis; its default enablement is YELLOW.
	 */
	private final FindingDescriptor unusedVariablesFinding = createFinding("Unused variable or parameter",
			"There are three possible reasons for this finding: \n" + "* A variable/parameter was declared but never "
					+ "used anywhere within its scope,\n" + "* A value was written to a variable, which was then "
					+ "never used before the end of its scope, \n" + "* A value was written to a variable but is then "
					+ "overwritten along all possible paths through the program before its next read. \n"
					+ "This often happens when an initial value is assigned to a variable, which is then overwritten "
					+ "in all branches of an if or switch statement. Instead, in many languages it is possible to "
					+ "assign no value to the variable and use the compiler's capabilities to check that the "
					+ "variable is assigned a value on all paths.",
			EFindingEnablement.YELLOW);

	/**
	 * Filled by the constructor; registerQualityIndicators may append the JUnit and C# assert
	 * options to it.
	 */
	private final List<ConfigurationItemBase> nullPointerGroupItems = new ArrayList<>();
	/**
	 * Drives the NULL_POINTER analysis; its default enablement is RED.
	 */
	private final FindingDescriptor nullPointerFinding = createFinding("Null pointer dereference", "The variable that "
			+ "is de-referenced in this statement may contain a null value. This may lead to an exception being "
			+ "thrown at runtime. There are two reasons for this finding: \n* The variable has explicitly been "
			+ "assigned a null value at some point before this statement and is now being de-referenced, \n* The "
			+ "variable is checked for a null value at some point in the program, but not before the dereference in "
			+ "this statement. \nIn the second case, the previous or later null-check leads us to believe that the "
			+ "variable may also contain a null value at this point. It may also be the case that the other "
			+ "null-check is simply useless.", EFindingEnablement.RED);

	/**
	 * Returns a new {@link FindingDescriptor} for the given arguments.
	 */
	public static FindingDescriptor createFinding(String name, String description, EFindingEnablement enablement) {
		// Every dataflow finding is attributed to the MELNEVO tool and shares ENABLED_LANGUAGES,
		// so a new language must be added there and not per finding.
		return new FindingDescriptor(name, EAnalysisTool.MELNEVO, ENABLED_LANGUAGES, enablement, description);
	}

	static {
		// Only the two analyses that configureProject passes to
		// disableAnalysisIfAllFindingsAreDisabled get an entry.
		ENABLEMENT_PARAMETERS = new HashMap<>();
		ENABLEMENT_PARAMETERS.put(EDataflowAnalysis.DEAD_STORE, "enable-dead-store");
		ENABLEMENT_PARAMETERS.put(EDataflowAnalysis.NULL_POINTER, "enable-null-pointer");
	}

	/** Sets up the analysis */
	public DataflowAnalysisConfiguration() {
		// The lookups below find options by field name as a string, so renaming a field needs the
		// matching string changed here and in registerQualityIndicators.
		autoExpose();

		nullPointerGroupItems.add(nullPointerFinding);
		nullPointerGroupItems.add(getOptionForField("identifierBasedFilters"));
		nullPointerGroupItems.add(getOptionForField("customAsserts"));
		nullPointerGroupItems.add(getOptionForField("transformations"));

		unusedVariablesGroupItems.add(unusedVariablesFinding);
		unusedVariablesGroupItems.add(getOptionForField("reportUnusedStaticAndPrivateMethodParameters"));
		unusedVariablesGroupItems.add(getOptionForField("ignoreProtectedMethods"));
		unusedVariablesGroupItems.add(getOptionForField("trivialValues"));
	}

	/** Configures the analysis when creating the project */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// If both findings are OFF, the method returns before any schema entry or trigger is made,
		// so the project gets no dataflow analysis at all.
		if (areAllDisabled(nullPointerFinding, unusedVariablesFinding)) {
			return;
		}
		// Each enabled finding gets its own entry under the "Dataflow" category, keyed by the
		// finding's name.
		if (!areAllDisabled(nullPointerFinding)) {
			proxy.addFindingsSchemaEntry("Dataflow", nullPointerFinding.getName(), nullPointerFinding);
		}
		if (!areAllDisabled(unusedVariablesFinding)) {
			proxy.addFindingsSchemaEntry("Dataflow", unusedVariablesFinding.getName(), unusedVariablesFinding);
		}

		TriggerBuilder triggerBuilder = configureTrigger();

		// The trigger runs if either finding is enabled, so the other analysis is turned off by
		// parameter. For example, with null pointer OFF and unused variable YELLOW,
		// "enable-null-pointer" is set to "false" and dead store still runs.
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.NULL_POINTER, nullPointerFinding);
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DEAD_STORE, unusedVariablesFinding);

		// Created only after every parameter is on the builder, including the disable flags above.
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Adds Java transformations that replace xUnit-style assert calls (with and without message, with and without
	 * "Assert." prefix) by an early return under the given condition.
	 */
	private static void addXUnitAssertTransformation(TriggerBuilder triggerBuilder, String pattern,
			String patternWithMessage, String ifCondition) {
		addXUnitAssertTransformation(triggerBuilder, ELanguage.JAVA, pattern, patternWithMessage, ifCondition);
	}

	/**
	 * Same as above, but adds the transformations for the given language.
	 */
	private static void addXUnitAssertTransformation(TriggerBuilder triggerBuilder, ELanguage language, String pattern,
			String patternWithMessage, String ifCondition) {
		// The condition is the case in which the assert fails, so the analysed code continues past
		// the call only when the assert holds. For example, assertNotNull($a) with "$a == null"
		// becomes "if ($a == null) {return;}", and $a then counts as non-null afterwards.
		String replacement = "if (" + ifCondition + ") {return;}";
		// Four variants, with and without the "Assert." prefix and with and without the message
		// argument; all use the same replacement, which refers only to $a.
		addTransformationToTrigger(triggerBuilder, language, "Assert." + patternWithMessage, replacement);
		addTransformationToTrigger(triggerBuilder, language, patternWithMessage, replacement);
		addTransformationToTrigger(triggerBuilder, language, "Assert." + pattern, replacement);
		addTransformationToTrigger(triggerBuilder, language, pattern, replacement);
	}

	/** Adds token-stream transformations to the trigger */
	@VisibleForTesting
	void addTransformationParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {

		// Runs even when the list is empty, in which case no custom assert rules are added.
		for (String assertName : customAsserts) {
			// C# gets only the single-argument form without a prefix, while the Java call below
			// adds four variants.
			addTransformationToTrigger(triggerBuilder, ELanguage.CS, assertName + "($a)",
					"if (!($a)) { return; }");
			addXUnitAssertTransformation(triggerBuilder, assertName + "($a)", assertName + "($a, $b)", "!($a)");
		}

		if (usingJUnitAsserts) {
			// JUnit puts the message first, so the checked value is the second argument ($b, $a),
			// unlike the C# forms below.
			addXUnitAssertTransformation(triggerBuilder, "assertNotNull($a)", "assertNotNull($b, $a)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, "assertNull($a)", "assertNull($b, $a)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, "assertTrue($a)", "assertTrue($b, $a)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, "assertFalse($a)", "assertFalse($b, $a)", "$a");
		}

		if (usingCSAsserts) {
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsNotNull($a)", "IsNotNull($a, $b)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsNull($a)", "IsNull($a, $b)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsTrue($a)", "IsTrue($a, $b)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsFalse($a)", "IsFalse($a, $b)", "$a");

			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "NotNull($a)", "NotNull($a, $b)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "Null($a)", "Null($a, $b)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "True($a)", "True($a, $b)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "False($a)", "False($a, $b)", "$a");
		}

		// User rules are added after the built-in ones, all under the same "transformation"
		// parameter key.
		addUserDefinedTransformations(transformations, triggerBuilder);
	}

	/**
	 * Parses the given string containing the user-defined transformations delimited by "##" and adds each to the
	 * trigger.
	 */
	private static void addUserDefinedTransformations(String userDefinedTransformations, TriggerBuilder triggerBuilder) {
		if (StringUtils.isEmpty(userDefinedTransformations)) {
			return;
		}
		// Example: "CS#a($x)#b##JAVA#c#d" gives two parameters. Java's split drops trailing empty
		// pieces, so a final "##" adds nothing, but a leading "##" passes an empty first piece.
		String[] transformations = userDefinedTransformations.split("##");
		for (String transformation : transformations) {
			triggerBuilder.addBlockParameter("transformation", transformation);
		}
	}

	/** Adds the given transformation to the trigger builder. See {@link #transformations} for details. */
	private static void addTransformationToTrigger(TriggerBuilder triggerBuilder, ELanguage language,
			String searchPattern, String replacementPattern) {
		// Built-in rules are turned into the trigger's string form by
		// DataflowConfigurationParameters, while user rules from addUserDefinedTransformations are
		// passed as written.
		triggerBuilder.addBlockParameter("transformation",
				DataflowConfigurationParameters.getStringRepresentationForTokenTransformation(language, searchPattern,
						replacementPattern));
	}

	/** Creates and configures the trigger to perform the analysis. */
	private TriggerBuilder configureTrigger() throws ProjectConfigurationException {
		// The trigger runs DataFlowFindingsSynchronizer with PARALLEL concurrency.
		TriggerBuilder triggerBuilder = new TriggerBuilder(DataFlowFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// This may throw ProjectConfigurationException, which configureTrigger and
		// configureProject pass on to their callers.
		addTransformationParameters(triggerBuilder);
		triggerBuilder.addBlockParameter("reportUnusedStaticAndPrivateMethodParameters",
				Boolean.toString(reportUnusedStaticAndPrivateMethodParameters));
		triggerBuilder.addBlockParameter("ignoreProtectedMethods", Boolean.toString(ignoreProtectedMethods));
		triggerBuilder.addBlockParameters("trivialValues", trivialValues);

		triggerBuilder.addBlockParameters("identifierBasedFilter", identifierBasedFilters);
		return triggerBuilder;
	}

	/**
	 * Checks if all findings are disabled. In that case the parameter is added to the trigger so that the analysis
	 * doesn't even run.
	 */
	private static void disableAnalysisIfAllFindingsAreDisabled(TriggerBuilder triggerBuilder,
			EDataflowAnalysis analysis, FindingDescriptor... descriptors) {
		// With no descriptors, areAllDisabled returns true, so the analysis would be turned off.
		if (areAllDisabled(descriptors)) {
			triggerBuilder.addBlockParameter(ENABLEMENT_PARAMETERS.get(analysis), "false");
		}
	}

	/** Checks if all given findings are disabled. */
	private static boolean areAllDisabled(FindingDescriptor... descriptors) {
		for (FindingDescriptor descriptor : descriptors) {
			// Only OFF counts as disabled; YELLOW, RED or any other enablement makes the result
			// false at once.
			if (descriptor.getEnablement() != EFindingEnablement.OFF) {
				return false;
			}
		}
		return true;
	}

	/** Registers the findings in the groups based on the selected languages. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The configuration itself is registered for every project, even one whose languages skip
		// the groups below.
		template.registerConfiguration(this);

		// A project whose languages include none of CS, JAVA and CPP registers no groups; for
		// example, a C++-only project passes this check but gets neither assert option below.
		if (CollectionUtils.intersectionSet(languages, new Collection[] { ENABLED_LANGUAGES }).isEmpty()) {
			return;
		}

		// This appends to the list the constructor built, so the assert options come after the
		// finding and its three options.
		if (languages.contains(ELanguage.JAVA)) {
			nullPointerGroupItems.add(getOptionForField("usingJUnitAsserts"));
		}
		if (languages.contains(ELanguage.CS)) {
			nullPointerGroupItems.add(getOptionForField("usingCSAsserts"));
		}

		// The group name and category decide where the items show up in the analysis profile.
		template.registerConfigurationItems(UNUSED_CODE_ANALYSIS_GROUP, "Comprehensibility",
				unusedVariablesGroupItems);

		template.registerConfigurationItems(POSSIBLE_BUGS_ANALYSIS_GROUP, "Correctness", nullPointerGroupItems);
	}
}
