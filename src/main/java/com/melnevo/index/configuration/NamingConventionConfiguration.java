/*
 * Builds per-language naming-convention settings: each language gets a finding descriptor and one
 * regex option per configured token class, while the regex strings live in the shared regexes list
 * of the outer configuration and each option addresses its slot by index. The constructor builds
 * all eight conventions first, then registers their findings and options with the base
 * configuration. configureProject creates one parallel trigger only when some finding is enabled,
 * adding a block parameter for every language and token class plus a findings schema entry per
 * language. registerQualityIndicators groups each selected language's finding and options under
 * the quality indicator, and options read and write their regex through the index, so slots in
 * regexes must never move.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.index.naming.NamingConventionSynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.analysis.naming.ENamingConventionTokenClass;
import org.solmerio.engine.index.analysis.naming.NamingConventionGroup;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/** Configuration Entry point for Naming Conventions. */
public class NamingConventionConfiguration extends AnalysisConfigurationBase {

	/** Name of the quality indicator */
	public static final String QUALITY_INDICATOR_NAME = "Comprehensibility";

	/**
	 * Fallback regex for token classes a convention has no rule for, so the trigger lets any name
	 * pass for them.
	 */
	private static final String ALLOW_ALL = ".*";

	private static final String UPPERCASE_START = "[A-Z][a-zA-Z0-9]*";

	/**
	 * Dot-separated segments, each with an optional @, a letter or underscore, then at least one
	 * word character, so "System.IO" matches while a one-letter segment such as "A.B" does not.
	 */
	private static final String CS_NAMESPACE = "@?[a-z_A-Z]\\w+(?:\\.@?[a-z_A-Z]\\w+)*";

	/** Namespace names separated by "::". */
	private static final String CPP_NAMESPACE = "[a-zA-Z][a-z_A-Z0-9]*(::[a-zA-Z][a-z_A-Z0-9]*)*";

	/**
	 * Letters and digits only, so "fooBar1" matches but "foo_bar" does not.
	 */
	private static final String LOWERCASE_START = "[a-z][a-zA-Z0-9]*";

	/**
	 * Prefixed to the Gosu attribute rule so both "_count" and "count" match.
	 */
	private static final String OPTIONAL_UNDERSCORE = "_?";

	/**
	 * Alternation has the lowest precedence, so concatenating pieces around it splits the whole
	 * regex into two alternatives.
	 */
	private static final String OR = "|";

	/**
	 * Matches a name consisting of one underscore and nothing else.
	 */
	private static final String UNDERSCORE_ONLY = "_";

	/** Lowercase start, dots allowed. */
	private static final String LOWERCASE_START_AND_DOT = "[a-z][\\.a-zA-Z0-9]*";

	/**
	 * Underscores and digits are allowed after the first capital, so "MAX_SIZE" matches.
	 */
	private static final String ALL_UPPERCASE = "[A-Z][_A-Z0-9]*";

	/**
	 * Lowercase start with lowercase letters, digits, underscores and dots, so "util.io_v2"
	 * matches.
	 */
	private static final String ALL_LOWERCASE_AND_DOT = "[a-z][a-z_0-9.]*";

	/**
	 * Prefixed to every C# rule except the namespace one, which carries its own optional @ per
	 * segment.
	 */
	private static final String OPTIONAL_AT = "@?";

	/** Matches the Dollar Sign prefix (used in PHP) */
	private static final String DOLLAR = "\\$";

	/**
	 * Two alternatives: a capitalized identifier, or a name wrapped in #' and '# that may contain
	 * spaces, such as #'My Type'#.
	 */
	private static final String OSCRIPT_TYPE_NAME = "([A-Z][a-zA-Z0-9]*|#'[a-zA-Z0-9 ]+'#)";

	/**
	 * Uppercase letters followed by zero or more "::" type names, for example "ABC::Foo" or
	 * "ABC::#'My Type'#".
	 */
	private static final String OSCRIPT_PACKAGE_NAME = "[A-Z]+(::" + OSCRIPT_TYPE_NAME + ")*";

	/** Entries for the conventions */
	private final List<NamingConventionDescriptor> conventions = new ArrayList<>();

	/** All configured regex */
	private final List<String> regexes = new ArrayList<>();

	/** Creates the configuration with the conventions of all languages */
	public NamingConventionConfiguration() {
		// The order of these calls fixes the order of the conventions and of the slots their rules
		// take in regexes.
		conventions.add(createJavaConvention());
		conventions.add(createCppConvention());
		conventions.add(createCsConvention());
		conventions.add(createJavaScriptConvention());
		conventions.add(createMatlabConvention());
		conventions.add(createPhpConvention());
		conventions.add(createGosuConvention());
		conventions.add(createOScriptConvention());

		// Runs only after every convention is built, so each finding and option is registered once
		// with the base configuration.
		for (NamingConventionDescriptor convention : conventions) {
			convention.exposeFindingsAndOptions();
		}
	}

	/**
	 * Create a single convention
	 */
	private NamingConventionDescriptor createConvention(ELanguage language, String name,
			EnumMap<ENamingConventionTokenClass, String> rule) {
		// Entries are visited in the EnumMap's key order, which is the enum declaration order, so
		// a language's regex indices follow that order; entries whose value is null add no rule.
		NamingConventionDescriptor convention = new NamingConventionDescriptor(language, name);
		for (ENamingConventionTokenClass key : rule.keySet()) {
			String value = rule.get(key);
			if (value != null) {
				convention.addRule(NamingConventionGroup.create(language, key), value);
			}
		}
		return convention;
	}

	/** Gosu convention */
	private NamingConventionDescriptor createGosuConvention() {
		// Only token classes put here get an option; any class left out is later checked with the
		// allow-all regex.
		EnumMap<ENamingConventionTokenClass, String> rule = new EnumMap<>(ENamingConventionTokenClass.class);
		rule.put(ENamingConventionTokenClass.MODULES, ALL_LOWERCASE_AND_DOT);
		rule.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		rule.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.ATTRIBUTES, OPTIONAL_UNDERSCORE + LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(ELanguage.GOSU, "Gosu", rule);
	}

	/** OScript convention */
	private NamingConventionDescriptor createOScriptConvention() {
		// The OScript rule set uses its own module and type patterns; the other token classes
		// reuse the shared pieces.
		EnumMap<ENamingConventionTokenClass, String> rule = new EnumMap<>(ENamingConventionTokenClass.class);
		// Set MODULES to packageName
		rule.put(ENamingConventionTokenClass.MODULES, OSCRIPT_PACKAGE_NAME);
		// TYPES are provided as variableExpression or Typename. Thus the rule has two alternatives
		rule.put(ENamingConventionTokenClass.TYPES, OSCRIPT_TYPE_NAME);
		rule.put(ENamingConventionTokenClass.METHODS, UPPERCASE_START);
		rule.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.ATTRIBUTES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(ELanguage.OSCRIPT, "OScript", rule);
	}

	/** Java convention */
	private NamingConventionDescriptor createJavaConvention() {
		EnumMap<ENamingConventionTokenClass, String> rule = new EnumMap<>(ENamingConventionTokenClass.class);
		rule.put(ENamingConventionTokenClass.MODULES, ALL_LOWERCASE_AND_DOT);
		rule.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		rule.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.ATTRIBUTES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(ELanguage.JAVA, "Java", rule);
	}

	/** Matlab convention */
	private NamingConventionDescriptor createMatlabConvention() {
		EnumMap<ENamingConventionTokenClass, String> rule = new EnumMap<>(ENamingConventionTokenClass.class);
		// Matlab defines only three token classes, so modules, attributes, variables and constants
		// all fall back to allow-all in the trigger.
		rule.put(ENamingConventionTokenClass.TYPES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);

		return createConvention(ELanguage.MATLAB, "Matlab", rule);
	}

	/** C/C++ convention */
	private NamingConventionDescriptor createCppConvention() {
		EnumMap<ENamingConventionTokenClass, String> rule = new EnumMap<>(ENamingConventionTokenClass.class);
		rule.put(ENamingConventionTokenClass.MODULES, CPP_NAMESPACE);
		rule.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		rule.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.ATTRIBUTES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(ELanguage.CPP, "C++", rule);
	}

	/** C# convention */
	private NamingConventionDescriptor createCsConvention() {
		EnumMap<ENamingConventionTokenClass, String> rule = new EnumMap<>(ENamingConventionTokenClass.class);
		// All rules allow an optional @ prefix
		// Separators are at the begin so the regex cannot be directly composed
		// TODO configure rule objects at begin and let them create the regex expression
		rule.put(ENamingConventionTokenClass.MODULES, CS_NAMESPACE);
		rule.put(ENamingConventionTokenClass.TYPES, OPTIONAL_AT + UPPERCASE_START);
		rule.put(ENamingConventionTokenClass.METHODS, OPTIONAL_AT + UPPERCASE_START);
		// This yields "@?[a-z][a-zA-Z0-9]*|_", so the optional @ belongs to the first alternative
		// only and a lone "_" is accepted as the second.
		rule.put(ENamingConventionTokenClass.METHOD_PARAMETERS, OPTIONAL_AT + LOWERCASE_START + OR + UNDERSCORE_ONLY);
		rule.put(ENamingConventionTokenClass.ATTRIBUTES, OPTIONAL_AT + UPPERCASE_START);
		rule.put(ENamingConventionTokenClass.LOCAL_VARIABLES, OPTIONAL_AT + LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.CONSTANTS, OPTIONAL_AT + UPPERCASE_START);

		return createConvention(ELanguage.CS, "C#", rule);
	}

	/** JavaScript convention */
	private NamingConventionDescriptor createJavaScriptConvention() {
		EnumMap<ENamingConventionTokenClass, String> rule = new EnumMap<>(ENamingConventionTokenClass.class);
		rule.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		// Dots are allowed after the first letter, so a qualified name such as "obj.method"
		// matches.
		rule.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START_AND_DOT);
		rule.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		// FunctionalComponent is a sub-category that requires an additional rule
		rule.put(ENamingConventionTokenClass.FUNCTIONAL_COMPONENTS, UPPERCASE_START);

		return createConvention(ELanguage.JAVASCRIPT, "JavaScript", rule);
	}

	/** PHP convention */
	private NamingConventionDescriptor createPhpConvention() {
		EnumMap<ENamingConventionTokenClass, String> rule = new EnumMap<>(ENamingConventionTokenClass.class);
		rule.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		rule.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		// The pattern includes the dollar sign, so "$count" matches and "count" does not.
		rule.put(ENamingConventionTokenClass.METHOD_PARAMETERS, DOLLAR + LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.LOCAL_VARIABLES, DOLLAR + LOWERCASE_START);
		rule.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(ELanguage.PHP, "PHP", rule);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Short-circuit OR: once one convention is active, isActive is no longer called for the
		// rest.
		boolean configureTrigger = false;
		for (NamingConventionDescriptor convention : conventions) {
			configureTrigger = configureTrigger || convention.isActive();
		}

		// With every finding switched off, neither the trigger nor any findings schema entry is
		// created.
		if (!configureTrigger) {
			return;
		}

		// The trigger is only configured if at least one convention is active.
		TriggerBuilder conventionTrigger = new TriggerBuilder(NamingConventionSynchronizer.class,
				ETriggerConcurrency.PARALLEL);

		// Every convention contributes here, including inactive ones, so the trigger gets one
		// parameter per language and token class and every language gets a schema entry.
		for (NamingConventionDescriptor convention : conventions) {
			convention.addBlockParameters(conventionTrigger);
			convention.configureFindingsSchema(proxy);
		}

		// Created only after all block parameters are added to the builder.
		proxy.createTrigger(conventionTrigger);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> enabledTools) {
		for (NamingConventionDescriptor convention : conventions) {
			// Conventions for languages outside the selected set register no items.
			if (languages.contains(convention.language)) {
				Pair<String, List<ConfigurationItemBase>> itemGroup = convention.createGroup();
				// The raw Collection cast hands the item list over without its generic element
				// type.
				template.registerConfigurationItems(itemGroup.getFirst(), QUALITY_INDICATOR_NAME,
						(Collection) itemGroup.getSecond());
			}
		}
	}

	/**
	 * Naming convention descriptor helper class.
	 */
	private class NamingConventionDescriptor {

		/** The name of the naming convention */
		private final String name;

		/** The language the convention checks */
		private final ELanguage language;

		/** Contains the finding descriptor */
		private final FindingDescriptor finding;

		/** We provide a dedicated checker option for each token class */
		private final Map<ENamingConventionTokenClass, NamingRegexOption> checkRegexOptions = new EnumMap<>(
				ENamingConventionTokenClass.class);

		/**
		 * Create a naming convention
		 */
		private NamingConventionDescriptor(ELanguage language, String name) {
			this.language = language;
			this.name = name;

			// Findings default to YELLOW; C# defaults to OFF, so it counts as active only once
			// someone enables it.
			EFindingEnablement defaultFindingEnablement = EFindingEnablement.YELLOW;
			if (language == ELanguage.CS) {
				defaultFindingEnablement = EFindingEnablement.OFF;
			}

			// The finding is named from the convention name, for example "Java naming
			// conventions", and applies to this single language.
			finding = new FindingDescriptor(name + " naming conventions", EAnalysisTool.MELNEVO,
					EnumSet.of(language), defaultFindingEnablement,
					"Naming conventions ensure consistency in the naming and can aid code reading by supplying additional information on the type of identifier.");
		}

		/** Adds a rule */
		public void addRule(NamingConventionGroup namingConventionGroup, String regex) {
			// The compile only validates the built-in pattern; its result is discarded and a
			// failure is raised as an AssertionError rather than a configuration error.
			try {
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				// If the pattern does not compile here, this is an error of the configuration resources!
				throw new AssertionError("Default pattern should compile!", e);
			}

			// The index is the list size before the add, so it points at the slot the regex is
			// about to take; the first rule added to an empty list gets 0.
			int index = regexes.size();
			regexes.add(regex);

			// Keyed by token class; adding a second rule for the same class would replace the
			// option while its earlier regex would stay in the list.
			checkRegexOptions.put(namingConventionGroup.tokenClass,
					new NamingRegexOption(name, namingConventionGroup.getUiStringPlural(), index));
		}

		/**
		 * Add configuration options to the configuration.
		 */
		public void exposeFindingsAndOptions() {
			// Registers the finding and options with the outer configuration through the inherited
			// base methods.
			addFindingDescriptor(finding);
			for (NamingRegexOption option : checkRegexOptions.values()) {
				addOption(option);
			}
		}

		/** Is this convention used. In this case, NamingConventionSynchronizer trigger will be added. */
		public boolean isActive() {
			// Any enablement other than OFF counts as active.
			return finding.getEnablement() != EFindingEnablement.OFF;
		}

		/**
		 * Returns a group of items that will be used for the quality indicator.
		 */
		public Pair<String, List<ConfigurationItemBase>> createGroup() {
			List<ConfigurationItemBase> items = new ArrayList<>();
			items.add(finding);
			// Walking the enum values keeps items in declaration order, skipping token classes
			// that have no option.
			for (ENamingConventionTokenClass key : ENamingConventionTokenClass.values()) {
				NamingRegexOption value = checkRegexOptions.get(key);
				if (value != null) {
					items.add(value);
				}
			}
			// The group label matches the category used for the findings schema entry.
			return new Pair<>("Naming", items);
		}

		/** Adds the block parameters to the trigger */
		public void addBlockParameters(TriggerBuilder trigger) {
			// Every token class gets a parameter, so the synchronizer always finds one even for
			// classes the language has no rule for.
			for (ENamingConventionTokenClass key : ENamingConventionTokenClass.values()) {

				String regex = ALLOW_ALL;
				NamingRegexOption option = checkRegexOptions.get(key);
				if (option != null) {
					// Reads the current slot, so a regex changed through storeValue reaches the
					// trigger.
					regex = option.getValue(NamingConventionConfiguration.this);
				}

				// The parameter name comes from the language and token class, keeping each
				// convention's parameters apart within the single shared trigger.
				trigger.addBlockParameter(NamingConventionSynchronizer.getParameterName(language, key), regex);
			}
		}

		/** Adds the findings schema */
		public void configureFindingsSchema(ProjectCreationProxy proxy) {
			// The entry is filed under "Naming" with the language enum name, such as "JAVA", as
			// its second key.
			proxy.addFindingsSchemaEntry("Naming", language.name(), finding);
		}
	}

	/** A regex option for one token class of a naming convention */
	private static class NamingRegexOption extends ConfigOptionDescriptorBase {

		private static final long serialVersionUID = 1L;

		/** The index of this option */
		@JsonIgnore
		private final int index;

		/** String field */
		public static String STRING_FIELD = null;

		/**
		 * Constructor
		 */
		protected NamingRegexOption(String name, String subject, int index) {
			// The label reads like "Regex for Java " followed by the plural token-class text, and
			// the null argument means no default is given here; the value itself is reached
			// through the index.
			super("Regex for " + name + " " + subject, "The regular expression used to check the names of " + subject
					+ ".", null, EConfigVisibility.DEFAULT, false, false, getStringField());
			this.index = index;
		}

		/** Returns the string field */
		private static Field getStringField() {
			try {
				// getField finds public fields only, so STRING_FIELD has to stay public for this
				// lookup to succeed.
				return NamingRegexOption.class.getField("STRING_FIELD");
			} catch (NoSuchFieldException | SecurityException e) {
				throw new AssertionError("Should not be possible!", e);
			}
		}

		/** Returns the value of the option */
		public String getValue(NamingConventionConfiguration configuration) {
			// Reads from the configuration passed in, not from getConfiguration, so it works for
			// any instance whose regexes list holds this index.
			return configuration.regexes.get(index);
		}

		@Override
		protected Object parseValue(String rawValue) throws ProjectConfigurationException {
			// The string is checked by compiling it and then returned unchanged; a bad pattern
			// becomes a ProjectConfigurationException whose message quotes the raw value.
			try {
				Pattern.compile(rawValue);
				return rawValue;
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Invalid regular expression '" + rawValue + "': " + e.getMessage());
			}
		}

		@Override
		public Object retrieveValue() {
			// Options are only registered by this configuration, so the owner is expected to be
			// this type before the cast.
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);
			NamingConventionConfiguration configuration = (NamingConventionConfiguration) getConfiguration();

			return configuration.regexes.get(index);
		}

		@Override
		protected void storeValue(Object newValue) throws AssertionError {
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);
			// Overwrites the slot in place; the list size stays the same, so the indices of all
			// other options remain valid.
			CCSMAssert.isInstanceOf(newValue, String.class);
			NamingConventionConfiguration configuration = (NamingConventionConfiguration) getConfiguration();

			configuration.regexes.set(index, (String) newValue);
		}

	}
}
