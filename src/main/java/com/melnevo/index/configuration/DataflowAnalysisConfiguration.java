/*
 * Declares the user-facing options of three dataflow analyses (unused variables or dead stores,
 * null pointer dereferences and division by zero) and turns them into findings-schema entries and
 * one trigger for DataFlowFindingsSynchronizer. Field initializers build the three finding
 * descriptors, and the constructor exposes the annotated fields and groups them with those
 * descriptors. registerQualityIndicators places the groups in the configuration template depending
 * on the languages. configureProject adds schema entries and a trigger whose block parameters
 * carry the options, the token transformations for assert methods and an enablement switch for
 * each analysis whose finding is OFF.
 */
package com.melnevo.index.configuration;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;
import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.EDataflowAnalysis;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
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
 * Configuration for the dataflow analyses.
 */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {

  /**
   * Languages for which CFG-based analyses apply.
   */
  private static final EnumSet<ELanguage> CFG_ENABLED_LANGUAGES = EnumSet.of(ELanguage.CS, ELanguage.JAVA,
			ELanguage.CPP);

  /**
   * Languages for which the {@link EDataflowAnalysis#DIVISION_BY_ZERO} analysis applies.
   */
  private static final EnumSet<ELanguage> DIVISION_BY_ZERO_ANALYSIS_ENABLED_LANGUAGES = EnumSet
			.of(ELanguage.CS, ELanguage.JAVA);

  /**
   * Maps each analysis to the trigger block parameter that switches it off. Each of the three
   * analyses passed by configureProject has an entry; a missing key would make HashMap.get return
   * null as the parameter name.
   */
  private static final Map<EDataflowAnalysis, String> ENABLEMENT_TRIGGER_PARAMETERS = new HashMap<>();
  static {
		ENABLEMENT_TRIGGER_PARAMETERS.put(EDataflowAnalysis.DEAD_STORE, "enable-dead-store");
		ENABLEMENT_TRIGGER_PARAMETERS.put(EDataflowAnalysis.NULL_POINTER, "enable-null-pointer");
    ENABLEMENT_TRIGGER_PARAMETERS.put(EDataflowAnalysis.DIVISION_BY_ZERO, "enable-division-by-zero");
	}

	/**
	 * This boolean and the next two are sent to the trigger as "true" or "false" strings under
	 * their own field names in configureTrigger. The constructor places all three in the
	 * unused-variables group.
	 */
	@ConfigExposed(name = "Only analyze parameters of static and private methods", description = "If this is enabled, unused parameters are only reported for private and static methods."
			+ " Disable this only if the system consistently uses Java's @Override or the C# `override` keyword."
			+ " Without such consistency, the analysis will produce too many false positives.", visibility = EConfigVisibility.ADVANCED)
	public boolean reportUnusedStaticAndPrivateMethodParameters = true;

	@ConfigExposed(name = "Ignore parameters of protected methods", description = "Protected methods are often intended to be overwritten and the base implementation may not use every parameter in the method signature", visibility = EConfigVisibility.ADVANCED)
	public boolean ignoreProtectedMethods = false;

	@ConfigExposed(name = "Ignore all assignments in declaration statements", description = ""
			+ "If this option is enabled, the analysis will not report dead-store findings on "
			+ "initial-value assignments in declaration statements (e.g., on `int x=5; x=6;`)"
			+ "Note: initial-value assignments with the language-default value (e.g., `int x=0;`) or a trivial value "
			+ "(see option 'Ignore assignments of trivial values') are always ignored.", visibility = EConfigVisibility.ADVANCED)
	public boolean ignoreAssignmentInDeclaration = false;

	/**
	 * Sent to the trigger as the list parameter "trivialValues". The list starts empty, so by
	 * default no extra values are added.
	 */
	@ConfigExposed(name = "Ignore assignments of trivial values", description = ""
			+ "If a variable is not read after a value specified here gets assigned, it will not be reported as dead store.\n"
			+ "Possible values are for example:\n" + "\t- Integer:\t0\n" + "\t- String:\t\"\", String.Empty, string.Empty\n"
			+ "\t- Any:\t\tnull.\n" + "Values should be entered as a comma-separated list.\n"
			+ "For example:\t String.Empty,\"\",null,0.", visibility = EConfigVisibility.ADVANCED)
	public List<String> trivialValues = new ArrayList<>();

	/**
	 * Each name yields five transformations in addTransformationParameters: one C# rule and four
	 * Java rules. The default holds the single name "assert", so that call is rewritten even when
	 * the option is left unchanged.
	 */
	@ConfigExposed(name = "Custom assert methods", description = "The names of methods that provide assertTrue-like functionality. Separated by a comma. Works only for C# and Java.", visibility = EConfigVisibility.EXPERT)
	public List<String> customAsserts = List.of("assert");

	/**
	 * addUserDefinedTransformations splits this on "##" and adds each piece unchanged as a
	 * "transformation" parameter; the empty default adds none.
	 */
	@ConfigExposed(name = "Token stream transformations", description = ""
			+ "Transformations that are applied to the token stream before parsing. "
			+ "This option can be used to handle, e.g. custom null-checks or assert methods. "
			+ "Transformations are separated by '##'. "
			+ "Each transformation must be of the form '<language>#<search pattern>#<replacement pattern>'. "
			+ "Patterns may contain variables that start with '$'. "
			+ "The tokens matched to that variable in the search will be included in the appropriate places of the replacement pattern. "
			+ "Example: CS#assertNotNull($a)#if($a == null){return;} . "
      + "This currently works only for Java, and C#. For C/C++ please use the option "
      + "\"Predefined Preprocessor Marcos\" at the bottom of the analysis profile, e.g. #define assertNotNull(x) if(!(x)){exit(1);}", visibility = EConfigVisibility.EXPERT)
	public String transformations = "";

	/**
	 * Sent to the trigger as a list under the key "identifierBasedFilter". It is empty by default.
	 */
	@ConfigExposed(name = "Identifier-based null pointer finding filters", description = "The names of identifiers that should cause all null pointer problems to be filtered out for a method. Separated by a comma.", visibility = EConfigVisibility.EXPERT)
	public List<String> identifierBasedFilters = CollectionUtils.emptyList();

	/**
	 * Offered in the null-pointer group only when the languages include Java (see
	 * registerQualityIndicators). When true, it adds Java rewrites for assertNotNull, assertNull,
	 * assertTrue and assertFalse.
	 */
	@ConfigExposed(name = "Java: JUnit asserts", description = "Enables support for JUnit assert statements.", visibility = EConfigVisibility.DEFAULT)
	public boolean usingJUnitAsserts = false;

	/**
	 * Offered only when the languages include C#. When true, it adds eight C# assert names, the
	 * Is* forms and the short xUnit-style forms, and each name is registered in four variants.
	 */
	@ConfigExposed(name = "C#: NUnit/xUnit.NET/MSTest asserts", description = "Enables support for NUnit, xUnit.NET and MSTest assert statements.", visibility = EConfigVisibility.DEFAULT)
	public boolean usingCSAsserts = false;

	/**
	 * Items shown together under "Unused Code". The constructor fills the list with the finding
	 * and its four options.
	 */
	private final List<ConfigurationItemBase> unusedVariablesGroupItems = new ArrayList<>();
	/**
	 * Field initializers run before the constructor body, so this descriptor already exists when
	 * the constructor adds it to its group. It is YELLOW by default and applies to the CFG
	 * languages.
	 */
	private final FindingDescriptor unusedVariablesFinding = createFinding("Unused variable or parameter", "" +
			"There are three possible reasons for this finding: " + "\n" +
			"* A variable/parameter was declared but never used anywhere within its scope,\n" +
			"* A value was written to a variable, which was then never used before the end of its scope, " + "\n" +
			"* A value was written to a variable but is then overwritten along all possible paths through the program before its next read. " +
			"\n" +
			"This often happens when an initial value is assigned to a variable, which is then overwritten in all branches of an if or switch statement. " +
			"Instead, in many languages it is possible to assign no value to the variable and use the compiler's capabilities " +
			"to check that the variable is assigned a value on all paths.", EFindingEnablement.YELLOW,
			CFG_ENABLED_LANGUAGES);

	/**
	 * Null-pointer group: the finding plus its filter, assert and transformation options.
	 * registerQualityIndicators may append the JUnit or C# assert switches later.
	 */
	private final List<ConfigurationItemBase> nullPointerGroupItems = new ArrayList<>();
	private final FindingDescriptor nullPointerFinding = createFinding("Null pointer dereference", "" +
			"The variable that is de-referenced in this statement may contain a null value. " +
			"This may lead to an exception being thrown at runtime. " +
			"There are two reasons for this finding: \n" +
			"* The variable has explicitly been assigned a null value at some point before this statement and is now being de-referenced, \n" +
			"* The variable is checked for a null value at some point in the program, but not before the dereference in this statement. \n" +
			"In the second case, the previous or later null-check leads us to believe that "
			+ "the variable may also contain a null value at this point. "
			+ "It may also be the case that the other null-check is simply useless.", EFindingEnablement.RED,
			CFG_ENABLED_LANGUAGES);


  /**
   * Restricted to Java and C#. Unlike the other two descriptors it belongs to no group list, and
   * it is registered on its own in both configureProject and registerQualityIndicators.
   */
  private final FindingDescriptor divisionByZeroFinding = createFinding("Possible division by zero",
      "The divisor in this arithmetic expression may be equivalent to zero. Depending on the programming language, "
          + "dividing by or taking the modulo with zero yields possibly unwanted "
          + "behavior (e.g. produce NaN), exceptions or fatal runtime errors.\n", EFindingEnablement.RED,
      DIVISION_BY_ZERO_ANALYSIS_ENABLED_LANGUAGES);

	private static FindingDescriptor createFinding(String name, String description,
			EFindingEnablement enablement, EnumSet<ELanguage> languages) {

		return new FindingDescriptor(name, EAnalysisTool.MELNEVO, languages, enablement, description);
	}

	/**
	 * Creates new instance. For the use of the automatic configuration mechanism.
	 */
	public DataflowAnalysisConfiguration() {
		// autoExpose is called before the getOptionForField lookups. Each string passed to
		// getOptionForField names one of the annotated fields above.
		autoExpose();

		nullPointerGroupItems.add(nullPointerFinding);
		nullPointerGroupItems.add(getOptionForField("identifierBasedFilters"));
		nullPointerGroupItems.add(getOptionForField("customAsserts"));
		nullPointerGroupItems.add(getOptionForField("transformations"));

		unusedVariablesGroupItems.add(unusedVariablesFinding);
		unusedVariablesGroupItems.add(getOptionForField("reportUnusedStaticAndPrivateMethodParameters"));
		unusedVariablesGroupItems.add(getOptionForField("ignoreAssignmentInDeclaration"));
		unusedVariablesGroupItems.add(getOptionForField("ignoreProtectedMethods"));
		unusedVariablesGroupItems.add(getOptionForField("trivialValues"));
  }

	@Override
	public void configureProject(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException {
    // The early return means no schema entries and no trigger at all when every finding is OFF. If
    // at least one finding is on, the shared trigger is created, and the OFF analyses are switched
    // off one by one below.
    if (areAllDisabled(nullPointerFinding, unusedVariablesFinding, divisionByZeroFinding)) {
			return;
		}

		projectCreationProxy.addFindingsSchemaEntry("Dataflow", nullPointerFinding.getName(), nullPointerFinding);
		projectCreationProxy.addFindingsSchemaEntry("Dataflow", unusedVariablesFinding.getName(), unusedVariablesFinding);
    // The null-pointer and unused-variable entries are always added once this point is reached.
    // The division-by-zero entry needs Java or C# among the configured languages.
    var profileLanguages = projectCreationProxy.getConfiguredLanguages();
    if (profileLanguages.contains(ELanguage.JAVA) || profileLanguages.contains(ELanguage.CS)) {
      projectCreationProxy.addFindingsSchemaEntry("Dataflow", divisionByZeroFinding.getName(), divisionByZeroFinding);
    }

    // configureTrigger fills in every option first, the enablement switches are appended after
    // that, and createTrigger receives the finished builder. Example: with null pointer RED,
    // unused variables OFF and division by zero RED, one trigger is created with
    // "enable-dead-store" set to "false".
    TriggerBuilder triggerBuilder = configureTrigger();
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.NULL_POINTER, nullPointerFinding);
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DEAD_STORE, unusedVariablesFinding);
    disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DIVISION_BY_ZERO, divisionByZeroFinding);
    projectCreationProxy.createTrigger(triggerBuilder);
	}

	/**
	 * Passes ELanguage.JAVA to the four-variant overload, so every caller that leaves out the
	 * language registers Java rules, including the rules for custom asserts.
	 */
	private static void addXUnitAssertTransformation(TriggerBuilder triggerBuilder, String pattern, String patternWithMessage, String ifCondition) {
		addXUnitAssertTransformation(triggerBuilder, ELanguage.JAVA, pattern, patternWithMessage, ifCondition);
	}

	/**
	 * Same as above, but registers the four transformations for the given language.
	 */
	private static void addXUnitAssertTransformation(TriggerBuilder triggerBuilder, ELanguage language, String pattern, String patternWithMessage, String ifCondition) {
		// All four rules share one replacement that returns when the asserted condition fails, so
		// the code after the call is reached only when the assertion holds. Example: pattern
		// "assertNotNull($a)", message pattern "assertNotNull($b, $a)" and condition "$a == null"
		// register Assert.assertNotNull($b, $a), assertNotNull($b, $a), Assert.assertNotNull($a)
		// and assertNotNull($a). Each is rewritten to "if ($a == null) {return;}".
		String replacement = "if (" + ifCondition + ") {return;}";
		addTransformationToTrigger(triggerBuilder, language, "Assert." + patternWithMessage, replacement);
		addTransformationToTrigger(triggerBuilder, language, patternWithMessage, replacement);
		addTransformationToTrigger(triggerBuilder, language, "Assert." + pattern, replacement);
		addTransformationToTrigger(triggerBuilder, language, pattern, replacement);
	}

	@VisibleForTesting
	void addTransformationParameters(TriggerBuilder triggerBuilder) {
		// For the default name "assert" this adds the C# rule assert($a) → "if (!($a)) { return;
		// }". It also adds four Java rules for assert($a) and assert($a, $b), each with and
		// without the "Assert." prefix.
		for (String assertName : customAsserts) {
			addTransformationToTrigger(triggerBuilder, ELanguage.CS, assertName + "($a)",
					"if (!($a)) { return; }");
			addXUnitAssertTransformation(triggerBuilder, assertName + "($a)", assertName + "($a, $b)", "!($a)");
		}

		if (usingJUnitAsserts) {
			// JUnit takes the message first, so these message patterns put $b before $a. Each
			// condition is the negation of what the assert requires; for example, assertNull fails
			// when $a != null.
			addXUnitAssertTransformation(triggerBuilder, "assertNotNull($a)", "assertNotNull($b, $a)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, "assertNull($a)", "assertNull($b, $a)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, "assertTrue($a)", "assertTrue($b, $a)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, "assertFalse($a)", "assertFalse($b, $a)", "$a");
		}

		if (usingCSAsserts) {
			// Assert
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsNotNull($a)", "IsNotNull($a, $b)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsNull($a)", "IsNull($a, $b)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsTrue($a)", "IsTrue($a, $b)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "IsFalse($a)", "IsFalse($a, $b)", "$a");

			// xUnit.NET-style names. Like the ones above, these rules are registered for
			// ELanguage.CS.
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "NotNull($a)", "NotNull($a, $b)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "Null($a)", "Null($a, $b)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "True($a)", "True($a, $b)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS, "False($a)", "False($a, $b)", "$a");
		}

		// User-defined transformations are added last, after all built-in rules.
		addUserDefinedTransformations(transformations, triggerBuilder);

	}

	private static void addUserDefinedTransformations(String userDefinedTransformations, TriggerBuilder triggerBuilder) {
		// An empty string adds no parameter.
		if (StringUtils.isEmpty(userDefinedTransformations)) {
			return;
		}

		// Example: "CS#f($a)#g($a)##JAVA#h($a)#k($a)" becomes two "transformation" parameters.
		// Each piece is passed as written, without being parsed here.
		for (String transformation : userDefinedTransformations.split("##")) {
			triggerBuilder.addBlockParameter("transformation", transformation);
		}
	}

	private static void addTransformationToTrigger(TriggerBuilder triggerBuilder, ELanguage language,
			String searchPattern, String replacementPattern) {
		// Built-in rules are encoded here from the language, search pattern and replacement
		// pattern. User-defined ones are added as ready-formatted strings under the same
		// "transformation" key.
		triggerBuilder.addBlockParameter("transformation",
				DataflowConfigurationParameters.getStringRepresentationForTokenTransformation(language, searchPattern,
						replacementPattern));
	}

	private TriggerBuilder configureTrigger() {
		// Uses PARALLEL concurrency. Booleans are encoded with Boolean.toString, giving "true" or
		// "false".
		TriggerBuilder triggerBuilder = new TriggerBuilder(DataFlowFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);

		addTransformationParameters(triggerBuilder);
		triggerBuilder.addBlockParameter("reportUnusedStaticAndPrivateMethodParameters",
				Boolean.toString(reportUnusedStaticAndPrivateMethodParameters));
		triggerBuilder.addBlockParameter("ignoreProtectedMethods", Boolean.toString(ignoreProtectedMethods));
		triggerBuilder.addBlockParameter("ignoreAssignmentInDeclaration",
				Boolean.toString(ignoreAssignmentInDeclaration));
		triggerBuilder.addBlockParameters("trivialValues", trivialValues);
		triggerBuilder.addBlockParameters("identifierBasedFilter", identifierBasedFilters);
		return triggerBuilder;
	}

	/**
	 * If all findings are disabled, the enablement parameter is set to false.
	 */
	private static void disableAnalysisIfAllFindingsAreDisabled(TriggerBuilder triggerBuilder,
			EDataflowAnalysis analysis, FindingDescriptor... descriptors) {
		// With the single descriptor configureProject passes, the analysis is switched off exactly
		// when its finding is OFF; otherwise nothing is added.
		if (!areAllDisabled(descriptors)) {
			return;
		}

		triggerBuilder.addBlockParameter(ENABLEMENT_TRIGGER_PARAMETERS.get(analysis), "false");
	}

	private static boolean areAllDisabled(FindingDescriptor... descriptors) {
		for (FindingDescriptor descriptor : descriptors) {
			// Only OFF counts as disabled, so any other enablement keeps the analysis. An empty
			// argument list returns true.
			if (descriptor.getEnablement() != EFindingEnablement.OFF) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The configuration is registered even when no CFG language is present; only the group
		// items are skipped in that case.
		template.registerConfiguration(this);
		if (CollectionUtils.intersectionSet(languages, CFG_ENABLED_LANGUAGES).isEmpty()) {
			return;
		}

		// These items are appended to this object's nullPointerGroupItems list, so they stay in it
		// for later calls on the same instance.
		if (languages.contains(ELanguage.JAVA)) {
			nullPointerGroupItems.add(getOptionForField("usingJUnitAsserts"));
		}

		if (languages.contains(ELanguage.CS)) {
			nullPointerGroupItems.add(getOptionForField("usingCSAsserts"));
		}

		template.registerConfigurationItems("Unused Code", "Comprehensibility", unusedVariablesGroupItems);
		template.registerConfigurationItems("Possible Bugs", "Correctness", nullPointerGroupItems);

    // Division by zero goes in as its own one-item list under "Possible Bugs"/"Correctness", and
    // only for Java or C#. This matches the language check in configureProject.
    if (languages.contains(ELanguage.JAVA) || languages.contains(ELanguage.CS)) {
      template.registerConfigurationItems("Possible Bugs", "Correctness", List.of(divisionByZeroFinding));
    }
	}

}
