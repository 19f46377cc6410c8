/*
 * Defines the ordered chain of analysis profile format versions, where each enum constant carries
 * the single step that turns a profile of the previous version into its own format. Up to version
 * 84 the profile is an XML string, and most steps wrap rename, move or delete operations in an
 * XMLMigrator. Version 85 converts the profile to JSON, and every later step works on JSON through
 * a JsonMigrator or by editing the Jackson tree directly. Shared static helpers read the languages
 * a profile uses so that some steps run only under conditions, find analysis groups inside the
 * JSON tree, and derive rename steps by comparing two CppcheckMessageManager rule sets. The
 * declaration order of the constants is the version order, and the last constant is exposed as the
 * current version.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnevo.check.BundleContext;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.LanguageFilteredCompositeXmlMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MigrationUtils;
import com.melnevo.core.migration.XMLMigrator;
import com.melnevo.core.migration.migrators.XmlToJsonMigrator;
import com.melnevo.index.configuration.tools.CodeInspectorConfiguration;
import com.melnevo.index.configuration.tools.ESLintConfiguration;
import com.melnevo.index.configuration.tools.ModelAdvisorConfiguration;
import com.melnevo.index.configuration.tools.PylintConfiguration;
import com.melnevo.index.configuration.tools.RaexConfiguration;
import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.configuration.tools.StyleCopConfiguration;
import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;
import com.melnevo.index.migration.AnalysisGroupRenameMigration;
import com.melnevo.index.migration.GlobalOptionDeletionMigration;
import com.melnevo.index.migration.GlobalOptionMigrationBase;
import com.melnevo.index.migration.MigrateVersion30SimulinkMetrics;
import com.melnevo.index.migration.MigrationVersion105SimulinkMabCheckFindings;
import com.melnevo.index.migration.MigrationVersion49ReviewAnalysisGroups;
import com.melnevo.index.migration.MigrationVersion97SimulinkModelAdvisorFindings;
import com.melnevo.index.migration.PythonCompatibilityGroupMigration;
import com.melnevo.index.migration.finding.DataDrivenFindingMigration;
import com.melnevo.index.migration.finding.FindingDeletion;
import com.melnevo.index.migration.finding.FindingRelocation;
import com.melnevo.index.migration.finding.FindingReplacement;
import com.melnevo.index.migration.finding.JsonFindingDeletion;
import com.melnevo.index.migration.finding.JsonFindingEnablement;
import com.melnevo.index.migration.finding.JsonFindingMigrationBase;
import com.melnevo.index.migration.finding.JsonFindingReplacement;
import com.melnevo.index.migration.finding.OptionDeletion;
import com.melnevo.index.migration.finding.OptionReplacement;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;

/**
 * Versions of the analysis profile format. Each version migrates a profile from its predecessor version via
 * {@link EAnalysisProfileVersion#migrate(String)}.
 */
public enum EAnalysisProfileVersion implements IJsonFileVersion<AnalysisProfile> {

	/* START OF ENUM VALUE DEFINITIONS */

	/** The first version, which cannot be migrated. */
	ANALYSIS_PROFILE_VERSION_31 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// There is no earlier format to start from, so any attempt to migrate into this
			// version ends in a MigrationException.
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/** Migration version for {@link MigrateVersion30SimulinkMetrics}. */
	ANALYSIS_PROFILE_VERSION_32 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The whole step is delegated to MigrateVersion30SimulinkMetrics, run through a
			// one-element XMLMigrator.
			return new XMLMigrator(Arrays.asList(new MigrateVersion30SimulinkMetrics())).migrate(xml);
		}
	},

	/** Relocates the missing braces finding to the "Formatting" group for the given languages. */
	ANALYSIS_PROFILE_VERSION_33 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// These fifteen languages are passed to FindingRelocation together with the finding
			// name and the group names, so the relocation receives an explicit language set rather
			// than reading one from the profile.
			EnumSet<ELanguage> languages = EnumSet.of(ELanguage.ADA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVA,
					ELanguage.JAVASCRIPT, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.RUST, ELanguage.PHP,
					ELanguage.OPEN_CL, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.DELPHI, ELanguage.COBOL,
					ELanguage.OSCRIPT);
			FindingRelocation replacement = new FindingRelocation("Missing braces for block statements",
					"Code formatting", "Formatting", "Code Anomalies", languages);
			return new XMLMigrator(Arrays.asList(replacement)).migrate(xml);
		}
	},

	/** Renames the generic exception and custom exception findings. */
	ANALYSIS_PROFILE_VERSION_34 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Both renames keep the "Exception Handling" group and change only the finding name,
			// and they touch different findings.
			FindingReplacement replacement1 = new FindingReplacement("Throw of generic exception",
					"Exception Handling", "Throw of generic exception in Java", "Exception Handling");
			FindingReplacement replacement2 = new FindingReplacement("Custom exception class",
					"Exception Handling", "Custom Exception Definition", "Exception Handling");
			return new XMLMigrator(Arrays.asList(replacement1, replacement2)).migrate(xml);
		}
	},

	/** Renames the missing JUnit annotation finding and its option. */
	ANALYSIS_PROFILE_VERSION_35 {
		@Override
		public String migrate(String xml) throws MigrationException {

			// The finding and its option are renamed together so that the option keeps the finding
			// name as its prefix, ending up as "Annotation in JUnit test class missing: Test class
			// name pattern".
			FindingReplacement replacement1 = new FindingReplacement("Annotation in JUnit 4 test class missing",
					"Test Conventions", "Annotation in JUnit test class missing", "Test Conventions");

			OptionReplacement replacement2 = new OptionReplacement(
					"Annotation in JUnit 4 test class missing: Test class name pattern",
					"Test Conventions",
					"Annotation in JUnit test class missing: Test class name pattern",
					"Test Conventions");

			return new XMLMigrator(Arrays.asList(replacement1, replacement2)).migrate(xml);
		}
	},

	/**
	 * Renames the finding about ignored JUnit tests so that it also names disabled tests, keeping
	 * it in "Test Conventions".
	 */
	ANALYSIS_PROFILE_VERSION_36 {
		@Override
		public String migrate(String xml) throws MigrationException {

			return new XMLMigrator(Arrays.asList(
					new FindingReplacement("Avoid ignoring JUnit tests",
							"Test Conventions",
							"Avoid ignored or disabled JUnit tests",
							"Test Conventions"))
			).migrate(xml);
		}
	},

	/**
	 * Renames the switch-without-default entry through OptionReplacement, with groupName used as
	 * both the old and the new group so that nothing moves.
	 */
	ANALYSIS_PROFILE_VERSION_37 {
		@Override
		public String migrate(String xml) throws MigrationException {
			String groupName = "Bad practice";
			IXmlMigration replacement = new OptionReplacement(
					"Switch/case without default",
					groupName,
					"Switch statement without default case",
					groupName);

			return new XMLMigrator(Arrays.asList(
					replacement
			)).migrate(xml);
		}
	},

	/**
	 * Removes the "Parameter-Name Pattern" option from the naming group held in groupName, with no
	 * replacement option.
	 */
	ANALYSIS_PROFILE_VERSION_38 {

		@Override
		public String migrate(String xml) throws MigrationException {
			String name = "Parameter-Name Pattern";
			String groupName = "Nordex Simulink Naming Conventions";
			IXmlMigration replacement = new OptionDeletion(
					name,
					groupName
			);
			return new XMLMigrator(Arrays.asList(
					replacement
			)).migrate(xml);
		}
	},

	/**
	 * Renames the unused imports finding within "Bad practice"; version 46 later splits the name
	 * produced here into a Java variant and a JavaScript variant.
	 */
	ANALYSIS_PROFILE_VERSION_39 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement(
							"Unused imports",
							"Bad practice",
							"Unused/Duplicated imports",
							"Bad practice")
			)).migrate(xml);
		}

	},

	/**
	 * Either returns the input unchanged or returns null, based only on the first languages
	 * section that LANGUAGE_PATTERN_XML finds.
	 */
	ANALYSIS_PROFILE_VERSION_40 {

		@Override
		public String migrate(String xml) {
			// remove results of main check for Magik
			Matcher matcher = LANGUAGE_PATTERN_XML.matcher(xml);
			// A profile with no languages section passes through untouched, and a plain substring
			// test decides the null case, so any occurrence of MAGIK inside the matched section is
			// enough.
			if (matcher.find()) {
				String languagesString = matcher.group(0);
				if (languagesString.contains("MAGIK")) {
					return null;
				}
			}
			return xml;
		}

	},

	/**
	 * Deletes "Missing braces for block statements" from "Formatting" (the group version 33 moved
	 * it into) only when every language found is COBOL; see deleteMissingBracesFinding for
	 * profiles where no language is detected.
	 */
	ANALYSIS_PROFILE_VERSION_41 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return deleteMissingBracesFinding(xml, "Formatting", EnumSet.of(ELanguage.COBOL));
		}

	},

	/**
	 * Corrects the spelling of "statements" in the name of the alternative authority check option,
	 * keeping it in "Security".
	 */
	ANALYSIS_PROFILE_VERSION_42 {

		@Override
		public String migrate(String xml) throws MigrationException {
			OptionReplacement replacement = new OptionReplacement(
					"Missing AUTHORITY-CHECK in reports/programs - Alternative authority check statemetns",
					"Security",
					"Missing AUTHORITY-CHECK in reports/programs - Alternative authority check statements",
					"Security");
			return new XMLMigrator(Arrays.asList(replacement)).migrate(xml);
		}

	},

	/**
	 * Corrects the spelling of "visibility" in the inner type finding, which stays in "Bad
	 * practice".
	 */
	ANALYSIS_PROFILE_VERSION_43 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement("Inner type visiblity", "Bad practice", "Inner type visibility",
							"Bad practice")))
									.migrate(xml);
		}
	},

	/**
	 * Two independent renames of switch-related findings, both staying in "Bad practice"; the
	 * second old name ends with a period that the new name does not have.
	 */
	ANALYSIS_PROFILE_VERSION_44 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement("Switch statements have to contain at least two switch-clauses",
							"Bad practice", "Switch statement with single possible execution path", "Bad practice"),
					new FindingReplacement("Switch statements have to be well formed.",
							"Bad practice", "Switch statements should not contain unexpected constructs",
							"Bad practice")))
									.migrate(xml);
		}
	},

	/**
	 * Migration version to store complexity thresholds as integers instead of decimal numbers in the config files.
	 */
	ANALYSIS_PROFILE_VERSION_45 {

		// The two replaceAll calls are independent, so a profile that holds only one of the two
		// threshold keys is rewritten for that key alone.
		@Override
		public String migrate(String xml) {
			// Only thresholds of the form N.0 are rewritten. Example: yellowThreshold&quot;:10.0
			// becomes yellowThreshold&quot;:10, while 10.5 is left untouched. The quotes appear
			// escaped as &quot; inside the XML text. Because of \d*, a bare ".0" becomes an empty
			// value.
			return xml
					.replaceAll("yellowThreshold\\&quot;:(\\d*)\\.0", "yellowThreshold&quot;:$1")
					.replaceAll("redThreshold\\&quot;:(\\d*)\\.0", "redThreshold&quot;:$1");
		}
	},

	ANALYSIS_PROFILE_VERSION_46 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement(
							"Unused/Duplicated imports",
							"Bad practice",
							"Unused/duplicated imports (Java)",
							"Bad practice"),
					new FindingReplacement(
							"Unused/Duplicated Imports",
							"Bad practice",
							"Unused/duplicated imports (JavaScript)",
							"Bad practice"))
			).migrate(xml);
		}
	},

	/** Converts the C/C++ predefined macros option into the predefined preprocessor macros option. */
	ANALYSIS_PROFILE_VERSION_47 {

		@Override
		public String migrate(String xml) throws MigrationException {
			// An anonymous GlobalOptionMigrationBase bound to the global option "C/C++ predefined
			// macros", which overrides the two transform hooks to give the option a new name and a
			// rewritten value.
			GlobalOptionMigrationBase predifinedMacroOptionMigrator = new GlobalOptionMigrationBase(
					"C/C++ predefined macros") {

				@Override
				protected String transformOptionName() {
					// This is the new name of the option; its value is rewritten separately by
					// transformOptionValue below.
					return "Predefined Preprocessor Macros";
				}

				/**
				 * Converts the comma separated definitions of each line into C-style definitions, one per line.
				 * <p>
				 * Examples:
				 * <ul>
				 * <li>A=2 -&gt; #define A 2</li>
				 * <li>B -&gt; #define B</li>
				 * <li>A=2,B -&gt; #define A 2 \n#define B</li>
				 * </ul>
				 */
				@Override
				protected String transformOptionValue(String textContent) {
					// Each line is split on commas and each piece becomes its own #define line, so
					// "A=2,B" on one line and "C" on the next give three lines joined by "\n".
					// String.split drops trailing empty pieces, so "A," gives only "#define A".
					List<String> resultLines = new ArrayList<>();
					for (String line : StringUtils.splitLinesAsList(textContent)) {
						for (String entryInLine : line.split(",")) {
							resultLines.add(migrateOptionEntry(entryInLine));
						}
					}
					return StringUtils.concat(resultLines, "\n");
				}

				private String migrateOptionEntry(String entryInLine) {
					// The limit of 2 splits only at the first "=", so "A=B=C" becomes "#define A
					// B=C"; both the name and the value are trimmed of surrounding blanks.
					String[] parts = entryInLine.trim().split("=", 2);
					// Without "=" the macro has no value. An empty or blank piece, such as the
					// middle piece of "A,,B", gives "#define " with nothing after it.
					if (parts.length < 2) {
						return "#define " + parts[0].trim();
					}
					return "#define " + parts[0].trim() + " " + parts[1].trim();
				}
			};
			return new XMLMigrator(Arrays.asList(predifinedMacroOptionMigrator)).migrate(xml);
		}
	},

	/**
	 * Corrects the spelling of equals() in the name of the array finding in "Correctness".
	 */
	ANALYSIS_PROFILE_VERSION_48 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement(
							"Calling euqals()/toString() on array",
							"Correctness",
							"Calling equals()/toString() on array",
							"Correctness"))
			).migrate(xml);
		}
	},

	/**
	 * Drops the global option "Enable Simulink support" from the profile with no replacement.
	 */
	ANALYSIS_PROFILE_VERSION_49 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(
					Arrays.asList(new GlobalOptionDeletionMigration("Enable Simulink support"))).migrate(xml);
		}
	},

	/**
	 * Twenty-two steps, each keeping its group; most drop a trailing period or change "shall" to
	 * "should". The single OptionReplacement renames the prefix option together with its finding
	 * in "HANA View Identifier Prefix", so both end up spelled "parameters". Version 60 later
	 * renames the default-label finding produced here once more.
	 */
	ANALYSIS_PROFILE_VERSION_50 {

		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement(
							"Methods should not have arrays as arguments.",
							"Bad practice",
							"Methods should not have arrays as arguments",
							"Bad practice"),
					new FindingReplacement(
							"All declarations shall have the same function signature",
							"Bad practice",
							"All declarations should have the same function signature",
							"Bad practice"),
					new FindingReplacement(
							"Assembler Encapsulation",
							"Bad practice",
							"Assembler encapsulation",
							"Bad practice"),
					new FindingReplacement(
							"Function types shall be in prototype form",
							"Bad practice",
							"Function types should be in prototype form",
							"Bad practice"),
					new FindingReplacement(
							"Multiple Declarations of Extern Objects/Functions",
							"Bad practice",
							"Multiple declarations of extern objects/functions",
							"Bad practice"),
					new FindingReplacement(
							"`sizeof()` operands shall not have potential side effects",
							"Bad practice",
							"`sizeof()` operands should not have potential side effects",
							"Bad practice"),
					new FindingReplacement(
							"Use of enclosing braces, partial array initialization, multiple initialization of array elements.",
							"Bad practice",
							"Use of enclosing braces, partial array initialization, multiple initialization of array elements",
							"Bad practice"),
					new FindingReplacement(
							"The standard header file `setjmp.h` shall not be used",
							"Bad practice",
							"The standard header file `setjmp.h` should not be used",
							"Bad practice"),
					new FindingReplacement(
							"The standard header file `signal.h` shall not be used",
							"Bad practice",
							"The standard header file `signal.h` should not be used",
							"Bad practice"),
					new FindingReplacement(
							"Forbidded system calls",
							"Bad practice",
							"Forbidden system calls",
							"Bad practice"),
					new FindingReplacement(
							"Every line starting with '#' has to be valid preprocessing directive.",
							"Bad practice",
							"Every line starting with '#' has to be a valid preprocessing directive",
							"Bad practice"),
					new FindingReplacement(
							"Switch clauses have to be directly enclosed by a body of switch statement.",
							"Bad practice",
							"Switch clauses have to be directly enclosed by a body of switch statement",
							"Bad practice"),
					new FindingReplacement(
							"Switch statement should have a default label as last switch label.",
							"Readability",
							"Switch statement should have a default label as last switch label",
							"Readability"),
					new FindingReplacement(
							"Throw of generic exception in CS.",
							"Exception Handling",
							"Throw of generic exception in CS",
							"Exception Handling"),
					new FindingReplacement(
							"Prefix of input paramters",
							"HANA View Identifier Prefix",
							"Prefix of input parameters",
							"HANA View Identifier Prefix"),
					new OptionReplacement(
							"Prefix of input paramters - required prefix",
							"HANA View Identifier Prefix",
							"Prefix of input parameters - required prefix",
							"HANA View Identifier Prefix"),
					new FindingReplacement(
							"The name of the first function defined in a file should be the same as the filename.",
							"Statement conventions",
							"The name of the first function defined in a file should be the same as the filename",
							"Statement conventions"),
					new FindingReplacement(
							"Avoid use of eval when possible.",
							"Statement conventions",
							"Avoid use of eval when possible",
							"Statement conventions"),
					new FindingReplacement(
							"Complex conditional expressions should be avoided.",
							"Statement conventions",
							"Complex conditional expressions should be avoided",
							"Statement conventions"),
					new FindingReplacement(
							"The conditional expression if 0 should be avoided.",
							"Statement conventions",
							"The conditional expression if 0 should be avoided",
							"Statement conventions"),
					new FindingReplacement(
							"A switch statement should include the otherwise condition.",
							"Statement conventions",
							"A switch statement should include the otherwise condition",
							"Statement conventions"),
					new FindingReplacement(
							"Search for sub-queries without parentheses.",
							"Bad Practice (SQLScript)",
							"Search for sub-queries without parentheses",
							"Bad Practice (SQLScript)")))
									.migrate(xml);
		}
	},

	/** Migrates the review analysis groups via {@link MigrationVersion49ReviewAnalysisGroups}. */
	ANALYSIS_PROFILE_VERSION_51 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(new MigrationVersion49ReviewAnalysisGroups())).migrate(xml);
		}
	},

	/**
	 * Renames three findings in "Correctness (Findbugs)". Two of the new names mention SpotBugs,
	 * while the group name itself stays unchanged.
	 */
	ANALYSIS_PROFILE_VERSION_52 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement("Check for sign of bitwise operation", "Correctness (Findbugs)",
							"Check for sign of bitwise operation involving negative number",
							"Correctness (Findbugs)"),
					new FindingReplacement("Unexpected/undesired warning from FindBugs", "Correctness (Findbugs)",
							"Unexpected/undesired warning from SpotBugs", "Correctness (Findbugs)"),
					new FindingReplacement("Missing expected or desired warning from FindBugs",
							"Correctness (Findbugs)",
							"Missing expected or desired warning from SpotBugs", "Correctness (Findbugs)")))
									.migrate(xml);
		}
	},

	/** Renames the whitespace anomalies finding. */
	ANALYSIS_PROFILE_VERSION_53 {
		@Override
		public String migrate(String xml) throws MigrationException {
			FindingReplacement replacement = new FindingReplacement(
					"Whitespace anomalies", "Formatting", "Consistent whitespace usage", "Formatting");
			return new XMLMigrator(Arrays.asList(replacement)).migrate(xml);
		}
	},

	/**
	 * Both findings keep their names and move from "Findings Surpression" to the correctly spelled
	 * "Findings Suppression", so this is a group move expressed through FindingReplacement.
	 */
	ANALYSIS_PROFILE_VERSION_54 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement(
							"SET EXTENDED CHECK OFF must not be used",
							"Findings Surpression",
							"SET EXTENDED CHECK OFF must not be used",
							"Findings Suppression"),
					new FindingReplacement(
							"SET EXTENDED CHECK OFF must not be used - also report SET EXTENDED CHECK ON",
							"Findings Surpression",
							"SET EXTENDED CHECK OFF must not be used - also report SET EXTENDED CHECK ON",
							"Findings Suppression")))
									.migrate(xml);
		}
	},

	/**
	 * Delegates the whole step to PythonCompatibilityGroupMigration inside a one-element
	 * XMLMigrator.
	 */
	ANALYSIS_PROFILE_VERSION_55 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(new PythonCompatibilityGroupMigration())).migrate(xml);
		}
	},

	/** Removes the PCLint global options. */
	ANALYSIS_PROFILE_VERSION_56 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Each of the three PCLint global options is removed by its own
			// GlobalOptionDeletionMigration, with no replacement.
			return new XMLMigrator(Arrays.asList(
					new GlobalOptionDeletionMigration("PCLint settings file"),
					new GlobalOptionDeletionMigration("PCLint executable path"),
					new GlobalOptionDeletionMigration("PCLint include paths"))).migrate(xml);
		}
	},

	/** Deletes the built-in commented-out code finding if the profile uses no language other than COBOL. */
	ANALYSIS_PROFILE_VERSION_57 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// With only COBOL in the set, the finding is deleted when COBOL is the only language
			// found or when no language is detected at all; any other language leaves the XML as
			// it is.
			return deleteCommentedCodeFinding(xml, "General checks (built-in)", EnumSet.of(ELanguage.COBOL));
		}
	},

	/**
	 * Moves several built-in findings and options to the "Bad practice" group. The empty blocks finding and options
	 * are first deleted if the profile uses a language other than Java, C++, C# and JavaScript.
	 */
	ANALYSIS_PROFILE_VERSION_58 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// migrateForLanguages runs the three deletions when at least one profile language lies
			// outside Java, C++, C# and JavaScript. For example, a profile with JAVA and COBOL
			// loses the empty blocks finding and its options, while a profile with JAVA and CS
			// keeps them and has them moved in the next step. The deletions come first because
			// they address the entries under "General checks (built-in)", which the moves below
			// empty.
			xml = migrateForLanguages(xml, EnumSet.complementOf(EnumSet.of(ELanguage.JAVA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVASCRIPT)),
					new FindingDeletion("Empty blocks", "General checks (built-in)"),
					new FindingDeletion("Empty blocks: allow empty methods", "General checks (built-in)"),
					new FindingDeletion("Empty blocks: allow empty types", "General checks (built-in)"));
			// Three findings and two options leave "General checks (built-in)" for "Bad practice",
			// and the "Missing code" finding is also renamed to "File without code" on the way.
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement("Commented-out code", "General checks (built-in)", "Commented-out code",
							"Bad practice"),
					new FindingReplacement("Empty blocks", "General checks (built-in)", "Empty blocks",
							"Bad practice"),
					new OptionReplacement("Empty blocks: allow empty methods", "General checks (built-in)",
							"Empty blocks: allow empty methods", "Bad practice"),
					new OptionReplacement("Empty blocks: allow empty types", "General checks (built-in)",
							"Empty blocks: allow empty types", "Bad practice"),
					new FindingReplacement("Missing code", "General checks (built-in)", "File without code",
							"Bad practice"))).migrate(xml);
		}
	},

	/** Deletes the JavaScript unused/duplicated imports finding. */
	ANALYSIS_PROFILE_VERSION_59 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingDeletion("Unused/duplicated imports (JavaScript)", "Bad practice")))
							.migrate(xml);
		}
	},

	/** Renames the finding for the placement of the default label in switch statements. */
	ANALYSIS_PROFILE_VERSION_60 {
		// Renames the name that version 50 produced by dropping a trailing period from the same
		// finding, keeping it in "Readability".
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(Arrays.asList(
					new FindingReplacement("Switch statement should have a default label as last switch label",
							"Readability",
							"Switch statement should have a well-placed default label",
							"Readability"))).migrate(xml);
		}
	},

	/**
	 * Applies the migrations of {@link #ANALYSIS_PROFILE_VERSION_58} and {@link #ANALYSIS_PROFILE_VERSION_59} once
	 * more.
	 */
	ANALYSIS_PROFILE_VERSION_61 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Version 58 runs before version 59 here, just as in the chain, and re-reads the
			// profile languages from the XML as it stands now.
			xml = ANALYSIS_PROFILE_VERSION_58.migrate(xml);
			return ANALYSIS_PROFILE_VERSION_59.migrate(xml);
		}
	},

	/**
	 * Migration to rename option "Ifs w/o braces if a return follows" to
	 * "Allow ifs without braces when a return follows"
	 */
	ANALYSIS_PROFILE_VERSION_62 {
		@Override
		public String migrate(String xml) throws MigrationException {
			OptionReplacement replacement = new OptionReplacement(
					"Ifs w/o braces if a return follows",
					"Formatting",
					"Allow ifs without braces when a return follows",
					"Formatting");
			return new XMLMigrator(Arrays.asList(replacement)).migrate(xml);
		}
	},

	/**
	 * Migration to move the existing formatting findings and options to the "Formatting" group.
	 */
	ANALYSIS_PROFILE_VERSION_63 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The two conditional deletions are listed before the replacements that move the same
			// findings into "Formatting", so they address the findings while those are still in
			// "Code formatting".
			return new XMLMigrator(Arrays.asList(
					new FindingDeletion("Multiple statements in same line", "Code formatting") {
						@Override
						public void migrate(Document document) throws MigrationException {
							// Deletes only when the profile has exactly one language and that
							// language is XML or HANA_VIEW, so a profile with XML and JAVA keeps
							// the finding. Languages are compared as the strings that
							// MigrationUtils.getLanguages returns.
							Set<String> languages = MigrationUtils.getLanguages(document);
							if (languages.size() == 1) {
								if ("XML".equals(CollectionUtils.getAny(languages)) || "HANA_VIEW"
										.equals(CollectionUtils.getAny(languages))) {
									super.migrate(document);
								}
							}
						}
					},
					new FindingDeletion("Multiple declarations in same statement", "Code formatting") {
						@Override
						public void migrate(Document document) throws MigrationException {
							// Deletes when none of JAVA, CPP, CS and JAVASCRIPT is used, which
							// includes a profile with no languages at all; a profile using only CS
							// keeps the finding.
							Set<String> languages = MigrationUtils.getLanguages(document);
							if (CollectionUtils.intersectionSet(languages,
									CollectionUtils.asHashSet("JAVA", "CPP", "CS", "JAVASCRIPT")).isEmpty()) {
								super.migrate(document);
							}
						}
					},
					new FindingReplacement("Multiple statements in same line",
							"Code formatting", "Multiple statements in same line", "Formatting"),
					new FindingReplacement("Multiple declarations in same statement", "Code formatting",
							"Multiple declarations in same statement", "Formatting"),
					new FindingReplacement("Non-ASCII characters",
							"Text formatting", "Non-ASCII characters", "Formatting"),
					new FindingReplacement("Long lines", "Text formatting",
							"Long lines", "Formatting"),
					new OptionReplacement("Long lines: maximal length", "Text formatting",
							"Long lines: maximal length", "Formatting"),
					new OptionReplacement("Long lines: ignore trailing space", "Text formatting",
							"Long lines: ignore trailing space", "Formatting"))).migrate(xml);
		}
	},

	/**
	 * Renames the C# compiler warning findings based on the old and new names stored in the migration properties.
	 */
	ANALYSIS_PROFILE_VERSION_64 {
		@Override
		public String migrate(String xml) throws MigrationException {

			// Both property files are loaded relative to EAnalysisProfileVersion, as
			// migration/ANALYSIS_PROFILE_VERSION_64.old.properties and the matching
			// .new.properties, and the same key names one finding in both files.
			Properties oldNames = loadMigrationProperties("old");
			Properties newNames = loadMigrationProperties("new");

			// Only keys from the old file are visited, so an id found only in the new file
			// produces no step, while an old id missing from the new file fails the assertion
			// below.
			List<FindingReplacement> replacements = oldNames.stringPropertyNames().stream().map(id -> {
				String oldName = oldNames.getProperty(id);
				String newName = newNames.getProperty(id);
				CCSMAssert.isNotNull(newName, "No finding name with ID '" + id + "' found in new name set");
				// The group is built from the text of the id before the first '.', so an id "4.x"
				// gives "Compiler warning Level 4 (C# Compiler)". The old and new group are the
				// same, so only the finding name changes.
				String levelNumber = StringUtils.getFirstPart(id, '.');
				String groupName = "Compiler warning Level " + levelNumber + " (C# Compiler)";
				return new FindingReplacement(oldName, groupName, newName, groupName);
			}).collect(Collectors.toList());

			return new XMLMigrator(replacements).migrate(xml);
		}

		/** Loads migration details from the given type. */
		private Properties loadMigrationProperties(String type) throws MigrationException {
			Resource resource = Resource.of(EAnalysisProfileVersion.class,
					"migration/ANALYSIS_PROFILE_VERSION_64." + type + ".properties");
			try {
				// A read failure is wrapped in MigrationException, so a missing or unreadable file
				// fails this step like any other migration error.
				return FileSystemUtils.readProperties(resource);
			} catch (IOException e) {
				throw new MigrationException(e);
			}
		}
	},

	/** Removes two taint propagation options. */
	ANALYSIS_PROFILE_VERSION_65 {
		@Override
		public String migrate(String xml) throws MigrationException {

			OptionDeletion deleteLoopOption = new OptionDeletion("Ignore loop return edges", "Taint Propagation");
			OptionDeletion deleteSSAOption = new OptionDeletion("No single static assignment", "Taint Propagation");

			return new XMLMigrator(Arrays.asList(deleteLoopOption, deleteSSAOption)).migrate(xml);
		}
	},

	/**
	 * Collects the deletions of the "Long lines" finding and its two options in one list so that
	 * the language filter below governs all three together.
	 */
	ANALYSIS_PROFILE_VERSION_66 {
		@Override
		public String migrate(String xml) throws MigrationException {

			List<IXmlMigration> deletions = Arrays.asList(
					new FindingDeletion("Long lines", "Formatting"),
					new OptionDeletion("Long lines: ignore trailing space", "Formatting"),
					new OptionDeletion("Long lines: maximal length", "Formatting"));

			// Deletes the long lines finding and its options, filtered by the listed languages.
			return new XMLMigrator(Arrays.asList(
					new LanguageFilteredCompositeXmlMigration(deletions, CollectionUtils.asHashSet(
							"PL1",
							"ABAP_DDIC",
							"TEXT",
							"XML",
							"HANA_VIEW",
							"MTEXT",
							"JPL",
							"NL_REQUIREMENTS",
							"NL_TESTS",
							"SIMULINK",
							"JAVADOC"))
			)).migrate(xml);
		}
	},

	/** Renames the options for unused private methods. */
	ANALYSIS_PROFILE_VERSION_67 {
		@Override
		public String migrate(String xml) throws MigrationException {

			return new XMLMigrator(Arrays.asList(
					new OptionReplacement("Avoid unused private methods", "Unused code", "Avoid unused private methods in Java", "Unused code"),
					new OptionReplacement("Avoid unused private methods (C#)", "Unused code", "Avoid unused private methods in C#", "Unused code")
			)).migrate(xml);
		}
	},

	/** Migrates Cppcheck findings whose name or group differs from the current Cppcheck configuration. */
	ANALYSIS_PROFILE_VERSION_68 {
		@Override
		public String migrate(String xml) throws MigrationException {
			try {
				// The old rule set comes from the message manager created here and the new one
				// from CppcheckMessageManager.getInstance. FindingReplacement::new fits
				// FindingMigrationFactory, so the same comparison yields XML steps here and JSON
				// steps in version 103.
				return new XMLMigrator(createCppCheckMigrations(CppcheckMessageManager.createMelnevo55MessageManager(),
						FindingReplacement::new)).migrate(xml);
			} catch (ProjectConfigurationException e) {
				// A ProjectConfigurationException raised while building the rule sets is rethrown
				// as MigrationException.
				throw new MigrationException(e);
			}
		}
	},

	/** Renames the ternary operator option. */
	ANALYSIS_PROFILE_VERSION_69 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(List.of(
					new OptionReplacement("Allow ternary operator limited to one line", "Bad practice",
							"Allow only simple ternary operators", "Bad practice"))).migrate(xml);
		}
	},

	/**
	 * Deletes the model metrics option of the Model Advisor checks unless the corresponding model advisor report item
	 * feature toggle is enabled.
	 */
	ANALYSIS_PROFILE_VERSION_70 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// When this feature toggle is on, the option is kept and the XML passes through
			// unchanged, so the result depends on the toggle state at migration time and not only
			// on the input.
			if (EFeatureToggle.ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM.isEnabled()) {
				return xml;
			}
			return new XMLMigrator(List.of(
					new OptionDeletion("Nordex Model Metrics", "Model Advisor Checks (Model Advisor)"))).migrate(xml);
		}
	},

	/** Fix typo in finding name. */
	ANALYSIS_PROFILE_VERSION_71 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Goes through the replaceFinding helper, which wraps one FindingReplacement in an
			// XMLMigrator.
			return EAnalysisProfileVersion.replaceFinding(xml,
					"Include statements may not be preceeded by code", "Bad practice",
					"Include statements may not be preceded by code", "Bad practice");
		}
	},

	/** Delete "completed docs" option from TSLint. */
	ANALYSIS_PROFILE_VERSION_72 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(List.of(
					new OptionDeletion("completed-docs", "TSLint best practice (JavaScript)"))).migrate(xml);
		}
	},

	/** Use "internal" instead of "private" in the finding name. */
	ANALYSIS_PROFILE_VERSION_73 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return EAnalysisProfileVersion.replaceFinding(xml,
					"Do not access private class members", "Bad practice",
					"Do not access internal class members", "Bad practice");
		}
	},

	/** Renames the Java and C# findings for String formatting in log statements. */
	ANALYSIS_PROFILE_VERSION_74 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// After this step both findings share the same wording apart from their language
			// suffix, and both remain in "Bad practice".
			FindingReplacement replacement1 = new FindingReplacement(
					"Avoid String.format or String formatting in log statements (Java)", "Bad practice",
					"Avoid using String formatting in log statements (Java)", "Bad practice");
			FindingReplacement replacement2 = new FindingReplacement(
					"Avoid String interpolation in log statements (C#)", "Bad practice",
					"Avoid using String formatting in log statements (C#)", "Bad practice");
			return new XMLMigrator(List.of(replacement1, replacement2)).migrate(xml);
		}
	},

	/** {@code objc} should be {@code darwin} instead. */
	ANALYSIS_PROFILE_VERSION_75 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return EAnalysisProfileVersion.replaceFinding(xml,
					"objc avoid spinlock", "Concurrency",
					"darwin avoid spinlock", "Concurrency");
		}
	},

	/** Rename group "Comment completeness" to "Comment Completeness". */
	ANALYSIS_PROFILE_VERSION_76 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The two group names differ only in the capital C of "Completeness".
			return new XMLMigrator(List.of(
					new AnalysisGroupRenameMigration(
							"Comment completeness",
							"Comment Completeness"))
			).migrate(xml);
		}
	},

	/** Renames several PC-lint findings. */
	ANALYSIS_PROFILE_VERSION_77 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Five independent renames, each keeping its PC-lint group; the second old name ends
			// with a double quote that its new name drops.
			IXmlMigration replacement1 = new FindingReplacement(
					"Rule 312: Lint Object Module has obsolete or foreign version id: Integer",
					"PC-lint fatal errors (C)",
					"Rule 312: Lint (Precompiled Header/Object Module) has obsolete or foreign version id: Integer",
					"PC-lint fatal errors (C)");
			IXmlMigration replacement2 = new FindingReplacement(
					"Rule 435: integral constant 'String' has precision Integer, use +fll to enable long long\"",
					"PC-lint warnings (C)",
					"Rule 435: integral constant 'String' has precision Integer, use +fll to enable long long",
					"PC-lint warnings (C)");
			IXmlMigration replacement3 = new FindingReplacement(
					"Rule 1419: Destructors should never throw",
					"PC-lint warnings (C++)",
					"Rule 1419: explicit throw of the NULL macro",
					"PC-lint warnings (C++)");
			IXmlMigration replacement4 = new FindingReplacement(
					"Rule 9011: more than one 'break' terminates loop",
					"PC-lint notes (C)",
					"Rule 9011: more than one 'break/goto' terminates loop",
					"PC-lint notes (C)");
			IXmlMigration replacement5 = new FindingReplacement(
					"Rule 9033: Impermissible cast of composite expression",
					"PC-lint notes (C)",
					"Rule 9033: Impermissible cast of composite expression Reason",
					"PC-lint notes (C)");

			return new XMLMigrator(List.of(
					replacement1,
					replacement2,
					replacement3,
					replacement4,
					replacement5
			)).migrate(xml);
		}
	},

	/**
	 * Renames the "Only Test Gap Analysis" profile to its default variant and deletes the redundant literal and
	 * copyright license analysis options from it.
	 */
	ANALYSIS_PROFILE_VERSION_78 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Both the check and the replace use the exact element text, so any different spacing
			// or casing around the name leaves the profile untouched. Every occurrence is renamed,
			// and only profiles with this name lose the two global options.
			if (xml.contains("<name>Only Test Gap Analysis</name>")) {
				xml = xml.replace("<name>Only Test Gap Analysis</name>", "<name>Only Test Gap Analysis (default)</name>");
				return new XMLMigrator(
						new GlobalOptionDeletionMigration("Enable Redundant Literal Analysis"),
						new GlobalOptionDeletionMigration("Enable Copyright License Analysis")
				).migrate(xml);
			}
			return xml;
		}
	},

	/** Fixes typos in finding names, migrates quality indicators and renames the "Bad practice" group. */
	ANALYSIS_PROFILE_VERSION_79 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The group rename is added last, after the data-driven quality indicator step for
			// version 77, so every earlier step in the list still addresses the groups by their
			// current names.
			ArrayList<IXmlMigration> migrations = new ArrayList<>();
			// Rename finding name
			migrations.add(new FindingReplacement("Avoid creating SimpleDateFormat objects without specifiying the Locale",
					"Correctness", "Avoid creating SimpleDateFormat objects without specifying the Locale", "Correctness"));

			migrations.add(new FindingReplacement("Avoid dynmaic SQL", "Unwanted SQLScript Statements", "Avoid dynamic SQL", "Unwanted SQLScript Statements"));
			migrations.add(new FindingReplacement("Cathing Exceptions Python 3 incompatible", "Python 3 Compatibility", "Catching Exceptions Python 3 incompatible", "Python 3 Compatibility"));
			migrations.add(new FindingReplacement("Unquoted identfieres", "Bad Practice (SQLScript)", "Unquoted identifiers", "Bad Practice (SQLScript)"));

			// Migrating quality indicator
			migrations.add(DataDrivenFindingMigration
					.migrateQualityIndicatorAndCategory(BundleContext.class, "/META-INF/migrations/internal-checks/", 77, false));

			// Rename group Bad practice with Capital B and capital P
			migrations.add(new AnalysisGroupRenameMigration("Bad practice", "Bad Practice"));
			return new XMLMigrator(migrations).migrate(xml);
		}
	},

	/** Removes the existing java:S4032 finding. */
	ANALYSIS_PROFILE_VERSION_80 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(List.of(
					new FindingDeletion("Packages containing only \"package-info.java\" should be removed (java:S4032)", "Unused Code")
			)).migrate(xml);
		}
	},

	/**
	 * Removes the "README" entry of the "ESLint other (JavaScript)" group.
	 */
	ANALYSIS_PROFILE_VERSION_81 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(List.of(
					new FindingDeletion("README", "ESLint other (JavaScript)"))
			).migrate(xml);
		}
	},

	/** Removes Closure Linter findings and options. */
	ANALYSIS_PROFILE_VERSION_82 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Removes six findings and one option, each from the group given beside it, with no
			// replacements.
			return new XMLMigrator(List.of(
					new FindingDeletion("Call of goog.bind() can be replaced with arrow function", "Bad Practice"),
					new FindingDeletion("Google Closure Method Check", "Discouraged APIs"),
					new FindingDeletion("Bracket notation should be replaced by dot notation",
							"Error-prone Practices"),
					new FindingDeletion("Avoid using the 'Object' type", "Bad Practice"),
					new FindingDeletion("Internet Explorer compatibility check", "Compatibility"),
					new OptionDeletion("Check method compatibility for IE8", "Compatibility"),
					new FindingDeletion("Usage of internal Closure library class member", "Discouraged APIs")
			)).migrate(xml);
		}
	},

	/**
	 * Renames groups, where the names were inconsistent with the naming conventions.
	 */
	ANALYSIS_PROFILE_VERSION_83 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Collects 179 steps: the three group renames outside the loop, plus, for each of the
			// 8 languages, 21 option renames and one group rename.
			ArrayList<IXmlMigration> migrations = new ArrayList<>();

			migrations.add(
					new AnalysisGroupRenameMigration("Comment quality", "Comment Quality"));

			List<String> languagesWithNamingConventions = List.of("Java", "C++", "C#", "JavaScript", "PHP", "Matlab", "OScript", "Gosu");
			for (String language : languagesWithNamingConventions) {

				// Rename the legacy naming conventions groups, e.g. "Java naming conventions" -> "Naming" and migrate the subgroups.
				String oldGroupName = language + " naming conventions";
				// The token class set is rebuilt on each pass but holds the same entries every
				// time, and because Set.of compares case-sensitively, "packages" and "Packages"
				// are separate entries.
				Set<String> tokenClasses = Set
						.of("attributes", "classes and structs", "classes", "constants", "function and method parameters",
								"function parameters", "functions and methods", "functions", "global variables",
								"global-variables", "local variables", "local-variables", "method parameters",
								"methods", "modules", "namespaces", "packages", "Packages", "parameters", "properties",
								"types");
				// Options are renamed while they are still in the old group, with the language
				// inserted, so "Regex for classes" in "Java naming conventions" becomes "Regex for
				// Java classes". Every language group is then renamed to "Naming", and the
				// inserted language keeps the options of different languages apart.
				for (String tokenClass : tokenClasses) {
					migrations.add(new OptionReplacement("Regex for " + tokenClass, oldGroupName,
							"Regex for " + language + " " + tokenClass,
							oldGroupName));
				}

				// The group rename for this language is added after its option renames, which
				// still address the options under oldGroupName.
				migrations.add(new AnalysisGroupRenameMigration(oldGroupName, "Naming"));
			}

			migrations.add(
					new AnalysisGroupRenameMigration("Unused variable or parameter", "Unused Code"));

			migrations.add(
					new AnalysisGroupRenameMigration("Null pointer dereference", "Possible Bugs"));

			return new XMLMigrator(migrations).migrate(xml);
		}
	},

	/** ESLint configuration is now data-driven. */
	ANALYSIS_PROFILE_VERSION_84 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Adapts quality indicators and categories from the ESLint migration data for version
			// 82, and also drops the now-unneeded ESLint executable path global option.
			return new XMLMigrator(List.of(
					DataDrivenFindingMigration
							.migrateQualityIndicatorAndCategory(ESLintConfiguration.class, ESLINT_MIGRATIONS_LOCATION,
									82, false),
					new GlobalOptionDeletionMigration("ESLint executable path")
			)).migrate(xml);
		}
	},

	/** Format is now JSON instead of XML. */
	ANALYSIS_PROFILE_VERSION_85 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// From here on the profile string is JSON, which is why later constants name their
			// parameter json and use JsonMigrator or the Jackson tree instead of XMLMigrator.
			return XmlToJsonMigrator.migrate(xml);
		}
	},

	/**
	 * Renames the "Task tags" group to "Task Tags". If task tags are enabled and no task tag pattern is given then set
	 * task tags to 'problem tags'.
	 */
	ANALYSIS_PROFILE_VERSION_86 {
		@Override
		public String migrate(String json) throws MigrationException {
			try {
				// The whole profile is parsed into a Jackson tree and asserted to be an object;
				// parse failures become MigrationException in the catch below.
				ObjectNode analysisProfile = (ObjectNode) CCSMAssert.checkedCast(JsonUtils.deserializeFromJson(json),
						ObjectNode.class);

				ObjectNode taskTags = getAnalysisGroup(analysisProfile, "Task tags");

				// Without a "Task tags" group the input string is returned as it is, without being
				// re-serialised.
				if (taskTags == null) {
					return json;
				}

				// The group is renamed before the option checks, so even the early return below
				// writes out the renamed group.
				taskTags.set("name", TextNode.valueOf("Task Tags"));

				JsonNode options = taskTags.get("options");
				// The problem tag default is applied only when both options are present; if either
				// is missing, only the group rename takes effect.
				if (!options.has("Task tags") || !options.has("Task tag pattern")) {
					return JsonUtils.serializeToJSON(analysisProfile);

				}

				// For example, "Task tags" set to anything other than "off" with an empty pattern
				// adds "Problem tags" as "red" and an empty "Problem tag pattern"; a non-empty
				// pattern, or "off", leaves the options as they were.
				if (!options.get("Task tags").asText().equals("off") && StringUtils
						.isEmpty(options.get("Task tag pattern").asText())) {
					((ObjectNode) options).put("Problem tags", "red");
					((ObjectNode) options).put("Problem tag pattern", "");
				}

				return JsonUtils.serializeToJSON(analysisProfile);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/** Stylecop rules are now data-driven. */
	ANALYSIS_PROFILE_VERSION_87 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new JsonMigrator(List.of(
					DataDrivenFindingMigration
							.migrateQualityIndicatorAndCategory(StyleCopConfiguration.class, STYLECOP_MIGRATIONS_LOCATION,
									84, false)
			)).migrate(json);
		}
	},

	/**
	 * Merges the findings for variables declared on one line and multiple declarations in one statement into the
	 * finding "Each variable should be declared in a separate statement".
	 */
	ANALYSIS_PROFILE_VERSION_88 {
		@Override
		public String migrate(String json) throws MigrationException {
			// The first step renames the line-based finding to the target name. The second step
			// then moves the statement-based finding onto that same target, which by then already
			// exists, so it passes MERGE as its conflict strategy.
			return new JsonMigrator(List.of(
					new JsonFindingReplacement("Each variable should be declared on a separate line",
							"Bad Practice", "Each variable should be declared in a separate statement", "Bad Practice"),
					new JsonFindingReplacement("Multiple declarations in same statement", "Bad Practice",
							"Each variable should be declared in a separate statement", "Bad Practice",
							JsonFindingMigrationBase.EConflictResolutionStrategy.MERGE)
			)).migrate(json);
		}
	},

	/** Pylint configuration is now data-driven. */
	ANALYSIS_PROFILE_VERSION_89 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new JsonMigrator(List.of(
					DataDrivenFindingMigration
							.migrateQualityIndicatorAndCategory(PylintConfiguration.class, PYLINT_MIGRATIONS_LOCATION,
									88, false)
			)).migrate(json);
		}
	},

	/**
	 * Moves two findings.
	 * <ul>
	 *     <li>Unconnected Simulink Model -> Error-prone Practices</li>
	 * </ul>
	 */
	ANALYSIS_PROFILE_VERSION_90 {

		@Override
		public String migrate(String json) throws MigrationException {
			// Both findings keep their names and change only their group, from "Unconnected
			// Simulink Model" to "Error-prone Practices".
			return new JsonMigrator(List.of(
					new JsonFindingReplacement(
							"Unconnected line", "Unconnected Simulink Model",
							"Unconnected line", "Error-prone Practices"),
					new JsonFindingReplacement(
							"Unconnected port", "Unconnected Simulink Model",
							"Unconnected port", "Error-prone Practices")
			)).migrate(json);
		}
	},

	/**
	 * Migrates the readable finding names of the internal checks, Model Advisor and StyleCop to finding IDs.
	 */
	ANALYSIS_PROFILE_VERSION_91 {
		@Override
		public String migrate(String json) throws MigrationException {
			// Each of the three data-driven sources contributes a list of name-to-id steps built
			// from its data for version 90, all gathered into one JsonMigrator in the order
			// internal checks, Model Advisor, StyleCop.
			List<IJsonMigration> migrations = new ArrayList<>();

			migrations.addAll(DataDrivenFindingMigration
					.migrateFromReadableNameToIds(BundleContext.class,
							"/META-INF/migrations/internal-checks/",
							90));

			migrations.addAll(DataDrivenFindingMigration.migrateFromReadableNameToIds(ModelAdvisorConfiguration.class,
					MODEL_ADVISOR_MIGRATIONS_LOCATION, 90));

			migrations.addAll(DataDrivenFindingMigration.migrateFromReadableNameToIds(StyleCopConfiguration.class,
					STYLECOP_MIGRATIONS_LOCATION,
					90));

			return new JsonMigrator(migrations).migrate(json);
		}
	},

	/** RAEx is now data-driven. */
	ANALYSIS_PROFILE_VERSION_92 {
		@Override
		public String migrate(String json) throws MigrationException {
			// migrateFromReadableNameToIds returns a list of steps, which is handed directly to
			// the JsonMigrator.
			return new JsonMigrator(DataDrivenFindingMigration.migrateFromReadableNameToIds(
					RaexConfiguration.class, RAEX_MIGRATIONS_LOCATION,
					91)
			).migrate(json);
		}
	},

	/**
	 * <ul>
	 *     <li>Migrates the quality indicators and categories of the internal checks</li>
	 *     <li>Moves the "Check for duplicated inports" finding to the "Naming" group</li>
	 *     <li>Moves the "prohibited sink block types" finding to the "Logging" group</li>
	 * </ul>
	 */
	ANALYSIS_PROFILE_VERSION_93 {
		@Override
		public String migrate(String json) throws MigrationException {
			List<IJsonMigration> migrations = new ArrayList<>();
			// The data-driven quality indicator step for version 92 is listed before the two group
			// moves.
			migrations.add(DataDrivenFindingMigration
					.migrateQualityIndicatorAndCategory(BundleContext.class,
							"/META-INF/migrations/internal-checks/",
							92, false));
			migrations.add(new JsonFindingReplacement("Check for duplicated inports", "Formatting",
					"Check for duplicated inports", "Naming"));
			migrations.add(new JsonFindingReplacement("prohibited sink block types", "Discouraged APIs",
					"prohibited sink block types", "Logging"));
			return new JsonMigrator(migrations).migrate(json);
		}
	},

	ANALYSIS_PROFILE_VERSION_94 {
		@Override
		public String migrate(String json) throws MigrationException {
			// The same readable-name-to-id conversion for the internal checks as in version 91,
			// now built from the data for version 94.
			List<IJsonMigration> migrations = new ArrayList<>(DataDrivenFindingMigration
					.migrateFromReadableNameToIds(BundleContext.class,
							"/META-INF/migrations/internal-checks/",
							94));
			return new JsonMigrator(migrations).migrate(json);
		}
	},

	/**
	 * Derives the enablement of the empty catch block and empty try-finally block findings in the "Imprecise
	 * Handling" group from the empty block finding in the "Bad Practice" group.
	 */
	ANALYSIS_PROFILE_VERSION_95 {
		@Override
		public String migrate(String json) throws MigrationException {

			// Both JsonFindingEnablement steps use the same source finding, "cqse-empty-block" in
			// "Bad Practice", with one step for each target finding.
			return new JsonMigrator(List.of(
					new JsonFindingEnablement("cqse-empty-block", "Bad Practice",
							"cqse-empty-catch-block", "Imprecise Handling"),
					new JsonFindingEnablement("cqse-empty-block", "Bad Practice",
							"cqse-empty-try-finally-block", "Imprecise Handling")
			)).migrate(json);
		}
	},

	/**
	 * Renames the "State with one sub-state" finding in group "Stateflow Checks" to "Stateflow tansition paths not
	 * ending on a substate".
	 */
	ANALYSIS_PROFILE_VERSION_96 {
		@Override
		public String migrate(String json) throws MigrationException {

			return new JsonMigrator(List.of(
					new JsonFindingReplacement(
							"State with one sub-state", "Stateflow Checks",
							"Stateflow tansition paths not ending on a substate", "Stateflow Checks")
			)).migrate(json);
		}
	},

	/**
	 * Adapts the Model Advisor quality indicators and categories from the data for version 96,
	 * then appends the finding renames defined in MigrationVersion97SimulinkModelAdvisorFindings.
	 */
	ANALYSIS_PROFILE_VERSION_97 {
		@Override
		public String migrate(String json) throws MigrationException {
			List<IJsonMigration> migrations = new ArrayList<>();

			migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(
					ModelAdvisorConfiguration.class,
					MODEL_ADVISOR_MIGRATIONS_LOCATION,
					96,
					true));

			migrations.addAll(MigrationVersion97SimulinkModelAdvisorFindings.MIGRATION_97_FINDING_RENAMINGS);

			return new JsonMigrator(migrations).migrate(json);
		}
	},

	/**
	 * Adapts the quality indicator in the new version.
	 */
	ANALYSIS_PROFILE_VERSION_98 {
		@Override
		public String migrate(String json) throws MigrationException {
			DataDrivenFindingMigration migration = DataDrivenFindingMigration
					.migrateQualityIndicatorAndCategory(
							BundleContext.class,
							"/META-INF/migrations/internal-checks/",
							97,
							true);
			return new JsonMigrator(migration).migrate(json);
		}
	},

	/**
	 * Replaces the finding "Stateflow tansition paths not ending on a substate" in group "Stateflow Checks" by
	 * "cqse.hism.hisf_0014" in group "Error-prone Practices".
	 */
	ANALYSIS_PROFILE_VERSION_99 {
		@Override
		public String migrate(String json) throws MigrationException {
			// The finding moves to a new group and also takes an id-style name; OVERWRITE is
			// passed as the conflict strategy, where version 88 used MERGE.
			return new JsonMigrator(List.of(
					new JsonFindingReplacement("Stateflow tansition paths not ending on a substate",
							"Stateflow Checks", "cqse.hism.hisf_0014", "Error-prone Practices",
							JsonFindingMigrationBase.EConflictResolutionStrategy.OVERWRITE)
			)).migrate(json);
		}
	},

	/**
	 * Makes the Code Inspector checks data-driven.
	 */
	ANALYSIS_PROFILE_VERSION_100 {
		@Override
		public String migrate(String json) throws MigrationException {
			// The quality indicator step uses the data for version 99 and is listed before the
			// name-to-id steps built from the data for version 100.
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations
					.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(CodeInspectorConfiguration.class,
							CODE_INSPECTOR_MIGRATIONS_LOCATION, 99, false));
			migrations.addAll(DataDrivenFindingMigration.migrateFromReadableNameToIds(CodeInspectorConfiguration.class,
					CODE_INSPECTOR_MIGRATIONS_LOCATION, 100));
			return new JsonMigrator(migrations).migrate(json);
		}
	},

	/**
	 * Renames the clang finding for memory errors.
	 */
	ANALYSIS_PROFILE_VERSION_101 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new JsonMigrator(
					new JsonFindingReplacement(
							"Memory Error", "Static analysis (Clang)",
							"Memory error", "Static analysis (Clang)",
							JsonFindingMigrationBase.EConflictResolutionStrategy.MERGE)
			).migrate(json);
		}
	},

	/**
	 * Delete finding no anonymous namespace in header.
	 */
	ANALYSIS_PROFILE_VERSION_102 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new JsonMigrator(
					new JsonFindingDeletion("No anonymous namespace in header", "Design Flaws"))
					.migrate(json);
		}
	},

	/** Migrates Cppcheck findings whose name or group differs from the current Cppcheck configuration. */
	ANALYSIS_PROFILE_VERSION_103 {
		@Override
		public String migrate(String json) throws MigrationException {
			try {
				// The same rule comparison as version 68, but measured against the rule set
				// created here and producing JsonFindingReplacement steps.
				return new JsonMigrator(createCppCheckMigrations(CppcheckMessageManager.createMelnevo73MessageManager(),
						JsonFindingReplacement::new)).migrate(json);
			} catch (ProjectConfigurationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Removes the finding for files that require fixed inport attributes on root level from
	 * "Error-prone Practices".
	 */
	ANALYSIS_PROFILE_VERSION_104 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new JsonMigrator(
					new JsonFindingDeletion("Files that require fixed inport attributes on root level",
							"Error-prone Practices")).migrate(json);
		}
	},

	/** Applies the Simulink MAB check finding migrations. */
	ANALYSIS_PROFILE_VERSION_105 {
		@Override
		public String migrate(String json) throws MigrationException {

			// The whole step list comes ready-made from
			// MigrationVersion105SimulinkMabCheckFindings.
			return new JsonMigrator(MigrationVersion105SimulinkMabCheckFindings.MIGRATION_105_FINDING_MIGRATIONS)
					.migrate(json);
		}
	},

	/**
	 * Naming groups changed slightly in version 106.
	 * <ul>
	 * <li>Moved some findings and options from "Simulink Naming Conventions" to the existing "Naming" group.</li>
	 * <li>Moved the findings and options of "Simulink Clones" to "Model Clones".</li>
	 * </ul>
	 */
	ANALYSIS_PROFILE_VERSION_106 {
		@Override
		public String migrate(String json) throws MigrationException {
			// Eleven finding and option names are moved one at a time from the Simulink naming
			// group into "Naming", each keeping its name, and each move is told to expect no
			// existing entry of the same name.
			List<String> namingFindingAndOptionNames = List.of(
					"Simulink naming", "Sub Expressions", "Enable checking of reference blocks", "Signal-Name Pattern",
					"Port-Name Pattern (standard)", "Port-Name Pattern (Root Ports)", "Subsystem Instance Pattern",
					"Ignored Block Types", "Library Subsystem Pattern", "Global Library Subsystem Pattern",
					"Global Library Path Pattern");
			List<IJsonMigration> migrations = new ArrayList<>();
			for (String name : namingFindingAndOptionNames) {
				migrations.add(new JsonFindingReplacement(name, "Simulink Naming Conventions",
						name, "Naming",
						JsonFindingMigrationBase.EConflictResolutionStrategy.EXPECT_NO_CONFLICT));
			}
			// The clone finding and its two further entries are moved by three separate steps into
			// "Model Clones", again keeping their names.
			migrations.add(new JsonFindingReplacement(
					"Simulink Clones", "Simulink Clones",
					"Simulink Clones", "Model Clones",
					JsonFindingMigrationBase.EConflictResolutionStrategy.EXPECT_NO_CONFLICT));

			migrations.add(new JsonFindingReplacement(
					"Minimal clone size", "Simulink Clones",
					"Minimal clone size", "Model Clones",
					JsonFindingMigrationBase.EConflictResolutionStrategy.EXPECT_NO_CONFLICT));

			migrations.add(new JsonFindingReplacement(
					"Block Clone Coverage", "Simulink Clones",
					"Block Clone Coverage", "Model Clones",
					JsonFindingMigrationBase.EConflictResolutionStrategy.EXPECT_NO_CONFLICT));

			// Quality indicators and categories of the internal checks and the Model Advisor
			// checks are then adapted from the data for version 105; the literal Model Advisor
			// path matches MODEL_ADVISOR_MIGRATIONS_LOCATION.
			migrations.add(DataDrivenFindingMigration
					.migrateQualityIndicatorAndCategory(BundleContext.class,
							"/META-INF/migrations/internal-checks/", 105, true));

			migrations.add(DataDrivenFindingMigration
					.migrateQualityIndicatorAndCategory(ModelAdvisorConfiguration.class,
							"/META-INF/migrations/model-advisor/", 105, true));

			return new JsonMigrator(migrations).migrate(json);
		}
	},
	/**
	 * Migrations that renames the findings "Credentials should not be hard-coded (php:S2068)"  and "Credentials
	 * should
	 * not be hard-coded (kotlin:S2068)" and its group name (from Hard-coded Credentials to Hard-Coded Credentials).
	 */
	ANALYSIS_PROFILE_VERSION_107 {
		@Override
		public String migrate(String json) throws MigrationException {
			String findingPhpS2068 = "Credentials should not be hard-coded (php:S2068)";
			String findingKotlinS2068 = "Credentials should not be hard-coded (kotlin:S2068)";
			String oldGroup = "Hard-coded Credentials";
			String newGroup = "Hard-Coded Credentials";

			return new JsonMigrator(
					new JsonFindingReplacement(findingPhpS2068, oldGroup, findingPhpS2068, newGroup),
					new JsonFindingReplacement(findingKotlinS2068, oldGroup, findingKotlinS2068, newGroup)
			).migrate(json);
		}
	},

	/**
	 * Replaces the existing option "Allow ifs without braces when a return follows" by "Allow missing braces for these
	 * statements within the body of the conditional/loop", which is set to "return" if the old option was enabled.
	 */
	ANALYSIS_PROFILE_VERSION_108 {
		@Override
		public String migrate(String json) throws MigrationException {
			String oldOptionName = "Allow ifs without braces when a return follows";
			String newOptionName = "Allow missing braces for these statements within the body of the conditional/loop";
			// Stays empty unless the old option reads "true", so "true" becomes "return" and
			// "false" becomes "".
			String newOptionValue = "";

			try {
				ObjectNode analysisProfile = (ObjectNode) CCSMAssert.checkedCast(JsonUtils.deserializeFromJson(json),
						ObjectNode.class);
				ObjectNode groupSubTree = getAnalysisGroup(analysisProfile, "Error-prone Practices");

				// A missing group or missing options node leaves the input string as it is,
				// without re-serialising.
				if ((groupSubTree == null) || groupSubTree.get("options") == null) {
					return json;
				}

				ObjectNode options = (ObjectNode) groupSubTree.get("options");

				if (options.get(oldOptionName) == null) {
					return json;
				}

				if (options.get(oldOptionName).textValue().equals("true")) {
					newOptionValue = "return";
				}

				// The old option is removed and the new one is put into the same options object,
				// so the option stays in "Error-prone Practices".
				options.remove(oldOptionName);
				options.put(newOptionName, newOptionValue);

				return JsonUtils.serializeToJSON(analysisProfile);
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Deletes the missing braces option and the compound body finding if the profile contains swift as the only
	 * language.
	 */
	ANALYSIS_PROFILE_VERSION_109 {
		@Override
		public String migrate(String json) throws MigrationException {
			// Languages come from deserialising the whole JSON into AnalysisProfile. The deletion
			// happens only when Swift is the single language, so a profile with Swift and Java
			// keeps both entries.
			Set<ELanguage> analysisProfileLanguages = getLanguagesInUseJson(json);
			if (analysisProfileLanguages.size() == 1 && analysisProfileLanguages.contains(ELanguage.SWIFT)) {
				return new JsonMigrator(
						new JsonFindingDeletion(
								"Allow missing braces for these statements within the body of the conditional/loop",
								"Error-prone Practices"),
						new JsonFindingDeletion("cqse-selection-and-iteration-compound-body", "Error-prone Practices")
				).migrate(json);
			}
			return json;
		}
	},

	/**
	 * Migration to delete the "@typescript-eslint/no-unused-vars-experimental" finding.
	 */
	ANALYSIS_PROFILE_VERSION_110 {
		@Override
		public String migrate(String json) throws MigrationException {
			return new JsonMigrator(new JsonFindingDeletion("@typescript-eslint/no-unused-vars-experimental",
					"Error-prone Practices")).migrate(json);
		}
	};

	/* END OF ENUM VALUE DEFINITIONS */

	private static final String CODE_INSPECTOR_MIGRATIONS_LOCATION = "/META-INF/migrations/code-inspector/";
	/**
	 * Class path folders that are passed, together with a configuration class, to
	 * DataDrivenFindingMigration; each tool has its own folder.
	 */
	private static final String ESLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/eslint/";
	private static final String MODEL_ADVISOR_MIGRATIONS_LOCATION = "/META-INF/migrations/model-advisor/";
	private static final String PYLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/pylint/";
	private static final String RAEX_MIGRATIONS_LOCATION = "/META-INF/migrations/raex/";
	private static final String STYLECOP_MIGRATIONS_LOCATION = "/META-INF/migrations/stylecop/";

	/**
	 * Retrieves an analysis group from an analysis profile json object by it's name.
	 *
	 * @return The {@link ObjectNode} that represents the group if it exists inside the profile or null if not.
	 */
	private static ObjectNode getAnalysisGroup(ObjectNode analysisProfile, String analysisGroupName) {
		// A profile without "qualityIndicators" has no groups to search, so null is returned at
		// once.
		if (!analysisProfile.has("qualityIndicators")) {
			return null;
		}

		ArrayNode qualityIndicators = (ArrayNode) CCSMAssert
				.checkedCast(analysisProfile.get("qualityIndicators"), ArrayNode.class);

		// Indicators and their groups are searched in order and the first group whose name matches
		// exactly wins, so a name used under two indicators resolves to the first one.
		for (int i = 0; i < qualityIndicators.size(); i++) {
			JsonNode qualityIndicator = qualityIndicators.get(i);
			// A quality indicator without a "groups" entry is skipped, and the search goes on
			// with later indicators.
			if (!qualityIndicator.has("groups")) {
				continue;
			}

			ArrayNode analysisGroups = (ArrayNode) CCSMAssert
					.checkedCast(qualityIndicator.get("groups"), ArrayNode.class);

			for (int j = 0; j < analysisGroups.size(); j++) {

				if (analysisGroups.get(j).get("name").asText().equals(analysisGroupName)) {
					// The group node inside the tree is returned, not a copy, so callers change
					// the profile by editing this node before serialising the profile.
					return (ObjectNode) CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class);
				}
			}
		}
		// The group does not exist
		return null;
	}

	/**
	 * Matches the four-argument constructors of FindingReplacement and JsonFindingReplacement,
	 * which lets createCppCheckMigrations produce either XML or JSON steps from the same
	 * comparison.
	 */
	@FunctionalInterface
	private interface FindingMigrationFactory<T> {
		/** Creates a specific migration for the configured parameters. */
		T createMigration(String oldName, String oldGroupName, String newName, String newGroupName);
	}

	/**
	 * the pattern used to extract the language section in the xml file
	 */
	public static final Pattern LANGUAGE_PATTERN_XML = Pattern.compile("<languages.*?>.*</languages>", Pattern.DOTALL);

	/**
	 * Wraps one FindingReplacement in an XMLMigrator; the XML-era constants that rename a single
	 * finding use it.
	 */
	private static String replaceFinding(String xml, String oldFindingName, String oldFindingGroup, String
			newFindingName, String newFindingGroup) throws MigrationException {
		return new XMLMigrator(
				Arrays.asList(new FindingReplacement(oldFindingName, oldFindingGroup, newFindingName, newFindingGroup)))
						.migrate(xml);
	}

	/**
	 * Deletes the missing braces finding only when no used language lies outside the given set.
	 * With COBOL as the set, a COBOL-only profile loses the finding and a COBOL and JAVA profile
	 * is returned unchanged. A profile whose languages section names no known language, or that
	 * has no such section, also loses it, because an empty stream never matches.
	 */
	private static String deleteMissingBracesFinding(String xml, String groupName, EnumSet<ELanguage> languages)
			throws MigrationException {
		List<ELanguage> analysisProfileLanguages = getLanguagesInUseXml(xml);
		if (analysisProfileLanguages.stream()
				.anyMatch(EnumSet.complementOf(languages)::contains)) {
			// Nothing to do in this case
			return xml;
		}

		return new XMLMigrator(Arrays.asList(new FindingDeletion(
				"Missing braces for block statements",
				groupName))).migrate(xml);
	}

	/**
	 * Applies the same language rule as deleteMissingBracesFinding, here to the "Commented-out
	 * code" finding of the given group.
	 */
	private static String deleteCommentedCodeFinding(String xml, String groupName, EnumSet<ELanguage> languages)
			throws MigrationException {
		List<ELanguage> analysisProfileLanguages = getLanguagesInUseXml(xml);

		if (analysisProfileLanguages.stream().anyMatch(EnumSet.complementOf(languages)::contains)) {
			// Nothing to do in this case
			return xml;
		}

		return new XMLMigrator(Arrays.asList(new FindingDeletion(
				"Commented-out code",
				groupName))).migrate(xml);
	}

	/**
	 * Uses the opposite test to the two deletion helpers: the migrations run when at least one
	 * used language is in the set, so a profile with no detected languages is left unchanged.
	 */
	private static String migrateForLanguages(String xml, EnumSet<ELanguage> languages, IXmlMigration... migrations)
			throws MigrationException {
		List<ELanguage> analysisProfileLanguages = getLanguagesInUseXml(xml);

		if (analysisProfileLanguages.stream().anyMatch(languages::contains)) {
			return new XMLMigrator(migrations).migrate(xml);
		}

		return xml;
	}

	/**
	 * Get the languages that are used or configured in the analysis profile.
	 */
	private static List<ELanguage> getLanguagesInUseXml(String analysisProfileXml) {
		// The pattern runs greedily from the first opening languages tag to the last closing one,
		// with DOTALL letting it span lines. Every ELanguage whose constant name appears anywhere
		// in that text is reported, in enum order, and no match gives an empty list.
		Matcher matcher = LANGUAGE_PATTERN_XML.matcher(analysisProfileXml);

		List<ELanguage> usedLanguages = new ArrayList<>();
		if (matcher.find()) {
			String languagesString = matcher.group(0);
			for (ELanguage language : ELanguage.values()) {
				if (languagesString.contains(language.name())) {
					usedLanguages.add(language);
				}
			}
		}

		return usedLanguages;
	}

	/**
	 * Pairs old and new rules by id and hands each shared id to addMigrationIfNeeded. Ids present
	 * in only one rule set produce no step, and the order of steps follows the key order of the
	 * map that Collectors.toMap builds.
	 */
	private static <T> List<T> createCppCheckMigrations(CppcheckMessageManager oldMessageManager, FindingMigrationFactory<T> migrationFactory) throws ProjectConfigurationException {
		List<T> migrations = new ArrayList<>();
		CppcheckMessageManager newMessageManager = CppcheckMessageManager.getInstance();
		Map<String, Rule> oldRulesById = getRulesById(oldMessageManager);
		Map<String, Rule> newRulesById = getRulesById(newMessageManager);

		for (String ruleId : newRulesById.keySet()) {
			if (oldRulesById.containsKey(ruleId)) {
				Rule oldRule = oldRulesById.get(ruleId);
				Rule newRule = newRulesById.get(ruleId);

				addMigrationIfNeeded(migrations, oldMessageManager, newMessageManager, oldRule, newRule, migrationFactory);
			}
		}
		return migrations;
	}

	private static <T> void addMigrationIfNeeded(List<T> migrations,
												 CppcheckMessageManager oldMessageManager, CppcheckMessageManager newMessageManager,
												 Rule oldRule, Rule newRule, FindingMigrationFactory<T> migrationFactory) {
		// Both groups get the " (Cppcheck)" suffix before the comparison. For example, old message
		// "A" in group "G" and new message "B" in "G" give a step from "A" in "G (Cppcheck)" to
		// "B" in "G (Cppcheck)", while identical messages and groups give no step.
		String oldMessage = RuleBasedMessageManagerBase.getFindingsDescriptorNameFor(oldRule);
		String newMessage = RuleBasedMessageManagerBase.getFindingsDescriptorNameFor(newRule);
		String oldGroup = oldMessageManager.getAnalysisGroupNameFor(oldRule) + " (Cppcheck)";
		String newGroup = newMessageManager.getAnalysisGroupNameFor(newRule) + " (Cppcheck)";

		if (!oldMessage.equals(newMessage) || !newGroup.equals(oldGroup)) {
			migrations.add(migrationFactory.createMigration(oldMessage, oldGroup, newMessage, newGroup));
		}
	}

	/** Returns the map of {@link Rule} entries contained in the given {@link CppcheckMessageManager} by their id. */
	private static Map<String, Rule> getRulesById(CppcheckMessageManager messageManager) {
		// Collectors.toMap throws IllegalStateException when two rules share an id, so each
		// message manager must hold unique rule ids.
		return messageManager.getRules().stream()
				.collect(Collectors.toMap(rule -> rule.id, rule -> rule));
	}

	/**
	 * Parses the full profile into AnalysisProfile only to read its languages; a parse failure
	 * becomes MigrationException.
	 */
	private static Set<ELanguage> getLanguagesInUseJson(String analysisProfileJson) throws MigrationException {
		try {
			AnalysisProfile analysisProfile = JsonUtils.deserializeFromJson(analysisProfileJson, AnalysisProfile.class);
			return analysisProfile.getLanguages();
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	/**
	 * The newest version of the migrations.
	 */
	public static final EAnalysisProfileVersion CURRENT_VERSION = values()[values().length - 1];
}
