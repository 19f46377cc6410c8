/*
 * Defines the ordered chain of analysis profile versions: each enum constant supplies a migrate
 * step that rewrites stored profile text into that version's form. Up to VERSION_84 the text is
 * XML. Most of those steps build a list of finding, option or group migrations and run it through
 * an XMLMigrator. VERSION_85 converts the XML to JSON, and every later step works on JSON through
 * a JsonMigrator or the Jackson tree API. Steps that depend on the profile's languages scan the
 * XML with the shared LANGUAGE_PATTERN through the private helpers at the end. CURRENT_VERSION is
 * the last declared constant, so declaration order defines version order.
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
import com.melnevo.index.configuration.tools.ESLintConfiguration;
import com.melnevo.index.configuration.tools.ModelAdvisorConfiguration;
import com.melnevo.index.configuration.tools.PylintConfiguration;
import com.melnevo.index.configuration.tools.RaexConfiguration;
import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.configuration.tools.StyleCopConfiguration;
import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.migration.AnalysisGroupRenameMigration;
import com.melnevo.index.migration.GlobalOptionDeletionMigration;
import com.melnevo.index.migration.GlobalOptionMigrationBase;
import com.melnevo.index.migration.MigrateVersion30SimulinkMetrics;
import com.melnevo.index.migration.MigrationVersion49ReviewAnalysisGroups;
import com.melnevo.index.migration.PythonCompatibilityGroupMigration;
import com.melnevo.index.migration.finding.DataDrivenFindingMigration;
import com.melnevo.index.migration.finding.FindingDeletion;
import com.melnevo.index.migration.finding.FindingRelocation;
import com.melnevo.index.migration.finding.FindingReplacement;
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
 * A version for {@link AnalysisProfile} objects, so that we can migrate from
 * "older" versions. The enum order has to match the increase of the version schema.
 */
public enum EAnalysisProfileVersion
		implements IJsonFileVersion<AnalysisProfile> {

	/**
	 * The very first analysis profile version.
	 */
	ANALYSIS_PROFILE_VERSION_31 {
		// As the earliest version it has nothing older to migrate from, so this step always throws
		// instead of returning text.
		@Override
		public String migrate(String xml)
				throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},
	/**
	 * Migration to change the names of the metrics for Simulink analyses.
	 */
	ANALYSIS_PROFILE_VERSION_32 {
		// Delegates the whole step to a single dedicated migration wrapped in a one-element
		// XMLMigrator. Most later XML steps repeat this pattern of building a list and migrating
		// once.
		@Override
		public String migrate(String xml)
				throws MigrationException {
			return new XMLMigrator(List.of(new MigrateVersion30SimulinkMetrics())).migrate(xml);
		}
	},
	/**
	 * Migration to change the group for the "Missing braces for block statements" finding for some languages.
	 */
	ANALYSIS_PROFILE_VERSION_33 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// These fifteen languages go to FindingRelocation together with the finding name and
			// the two group pairs, so the relocation is tied to them. COBOL is among them;
			// VERSION_41 later revisits this finding for profiles that use only COBOL.
			EnumSet<ELanguage> languages = EnumSet.of(ELanguage.ADA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVA,
					ELanguage.JAVASCRIPT, ELanguage.XTEND, ELanguage.SWIFT,
					ELanguage.RUST, ELanguage.PHP, ELanguage.OPEN_CL, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.DELPHI,
					ELanguage.COBOL, ELanguage.OSCRIPT);
			IXmlMigration replacement = new FindingRelocation("Missing braces for block statements", "Code formatting",
					"Formatting", "Code Anomalies", languages);
			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}
	},
	/**
	 * Migration to rename two exception handling findings.
	 */
	ANALYSIS_PROFILE_VERSION_34 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Both replacements keep the "Exception Handling" group and change only the finding
			// name. They run in one XMLMigrator pass.
			IXmlMigration replacement1 = new FindingReplacement("Throw of generic exception", "Exception Handling",
					"Throw of generic exception in Java", "Exception Handling");

			IXmlMigration replacement2 = new FindingReplacement("Custom exception class", "Exception Handling",
					"Custom Exception Definition", "Exception Handling");

			return new XMLMigrator(List.of(replacement1, replacement2)).migrate(xml);
		}
	},
	/**
	 * Migration to rename a finding and an option.
	 */
	ANALYSIS_PROFILE_VERSION_35 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			IXmlMigration replacement1 = new FindingReplacement("Annotation in JUnit 4 test class missing",
					"Test Conventions", "Annotation in JUnit test class missing", "Test Conventions");

			// The option name carries the finding name as its prefix, so the finding and its
			// option are renamed in the same step to keep that prefix in step.
			IXmlMigration replacement2 = new OptionReplacement(
					"Annotation in JUnit 4 test class missing: Test class name pattern", "Test Conventions",
					"Annotation in JUnit test class missing: Test class name pattern", "Test Conventions");

			return new XMLMigrator(List.of(replacement1, replacement2)).migrate(xml);
		}
	},
	/**
	 * Migration to rename a finding.
	 */
	ANALYSIS_PROFILE_VERSION_36 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			IXmlMigration replacement = new FindingReplacement("Avoid ignoring JUnit tests", "Test Conventions",
					"Avoid ignored or disabled JUnit tests", "Test Conventions");

			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}
	},
	/**
	 * Migration to rename the switch/case option.
	 */
	ANALYSIS_PROFILE_VERSION_37 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Held in one variable because the option keeps its group and only its name changes.
			String groupName = "Bad practice";

			IXmlMigration replacement = new OptionReplacement("Switch/case without default", groupName,
					"Switch statement without default case", groupName);

			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}
	},
	/**
	 * Migration to delete the parameter name pattern option.
	 */
	ANALYSIS_PROFILE_VERSION_38 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			String name = "Parameter-Name Pattern";
			String groupName = "Nordex Simulink Naming Conventions";

			// OptionDeletion identifies the option by the pair of option name and group name.
			IXmlMigration replacement = new OptionDeletion(name, groupName);

			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}
	},
	/**
	 * Migration to rename the unused imports finding.
	 */
	ANALYSIS_PROFILE_VERSION_39 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			IXmlMigration replacement = new FindingReplacement("Unused imports", "Bad practice",
					"Unused/Duplicated imports", "Bad practice");

			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}
	},
	/**
	 * MAGIK is not supported anymore.
	 */
	ANALYSIS_PROFILE_VERSION_40 {
		// Returns null rather than throwing when MAGIK is listed among the profile's languages.
		// Any other profile passes through unchanged.
		@Override
		public String migrate(String xml) {
			// Only the first match of LANGUAGE_PATTERN is examined. Its trailing .* is greedy, so
			// that match reaches the last closing languages tag and covers every listed language.
			Matcher matcher = LANGUAGE_PATTERN.matcher(xml);
			if (matcher.find()) {
				String languagesString = matcher.group(0);
				// This is a plain substring test, so MAGIK counts as present wherever that text
				// occurs inside the matched block.
				if (languagesString.contains("MAGIK")) {
					return null;
				}
			}
			return xml;
		}
	},

	/**
	 * Deletes the "Missing braces for block statements" finding if no language other than COBOL is in use.
	 */
	ANALYSIS_PROFILE_VERSION_41 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// With the allowed set holding only COBOL, the finding is deleted when the profile
			// uses COBOL alone or no detected language at all. A profile with JAVA and COBOL keeps
			// it.
			return deleteMissingBracesFinding(xml,
					"Formatting", EnumSet.of(ELanguage.COBOL));
		}
	},

	/**
	 * Fix the typo in the "Missing AUTHORITY-CHECK in reports/programs" alternative statements option.
	 */
	ANALYSIS_PROFILE_VERSION_42 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Only the misspelled last word of the option name changes; the group stays "Security"
			// on both sides.
			IXmlMigration replacement = new OptionReplacement(
					"Missing AUTHORITY-CHECK in reports/programs - Alternative authority check statemetns", "Security",
					"Missing AUTHORITY-CHECK in reports/programs - Alternative authority check statements", "Security");

			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}
	},

	/**
	 * Change "inner type visibility" to fix name.
	 */
	ANALYSIS_PROFILE_VERSION_43 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Corrects the spelling of the finding name while the group stays "Bad practice".
			IXmlMigration replacement = new FindingReplacement("Inner type visiblity", "Bad practice",
					"Inner type visibility", "Bad practice");

			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}
	},

	/**
	 * Rename switch-statement findings.
	 */
	ANALYSIS_PROFILE_VERSION_44 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Both switch findings get new names in the same group, applied in one migrator pass.
			IXmlMigration replacement1 = new FindingReplacement(
					"Switch statements have to contain at least two switch-clauses", "Bad practice",
					"Switch statement with single possible execution path", "Bad practice");

			IXmlMigration replacement2 = new FindingReplacement("Switch statements have to be well formed.",
					"Bad practice", "Switch statements should not contain unexpected constructs", "Bad practice");

			return new XMLMigrator(List.of(replacement1, replacement2)).migrate(xml);
		}
	},

	/**
	 * Convert old threshold options to integers.
	 */
	ANALYSIS_PROFILE_VERSION_45 {
		// Works on the raw text with two regex passes instead of an XMLMigrator. It never parses
		// the document and declares no MigrationException.
		@Override
		public String migrate(String xml) {
			// The profile xml embeds JSON with escaped quotes, so the pattern matches "&quot;"
			// rather than '"'. For example, yellowThreshold&quot;:5.0 becomes
			// yellowThreshold&quot;:5. Because of \d*, a bare ".0" with no digits is also
			// stripped.
			return xml.replaceAll("yellowThreshold\\&quot;:(\\d*)\\.0", "yellowThreshold&quot;:$1").replaceAll(
					"redThreshold\\&quot;:(\\d*)\\.0", "redThreshold&quot;:$1");
		}
	},

	/**
	 * Rename two findings to specify the language.
	 */
	ANALYSIS_PROFILE_VERSION_46 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// The two old names differ only in the capitalisation of "imports". Each is mapped to
			// its own language-specific name, so both end up distinguishable.
			IXmlMigration replacement1 = new FindingReplacement("Unused/Duplicated imports", "Bad practice",
					"Unused/duplicated imports (Java)", "Bad practice");

			IXmlMigration replacement2 = new FindingReplacement("Unused/Duplicated Imports", "Bad practice",
					"Unused/duplicated imports (JavaScript)", "Bad practice");

			return new XMLMigrator(List.of(replacement1, replacement2)).migrate(xml);
		}
	},

	/**
	 * Migration to change predefined macro options to the "#define" format.
	 */
	ANALYSIS_PROFILE_VERSION_47 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// An anonymous subclass bound to the old global option name. It supplies the new
			// option name and rewrites the stored value into one "#define" line per entry.
			GlobalOptionMigrationBase predifinedMacroOptionMigrator = new GlobalOptionMigrationBase(
					"C/C++ predefined macros") {

				@Override
				protected String transformOptionName() {
					return "Predefined Preprocessor Macros";
				}

				@Override
				protected String transformOptionValue(String textContent) {
					// Each line may hold several comma-separated entries. For example, a value
					// with lines "A=1, B" and "C=x=y" becomes "#define A 1", "#define B" and
					// "#define C x=y", joined with newlines.
					List<String> resultLines = new ArrayList<>();
					for (String line : StringUtils.splitLinesAsList(textContent)) {
						// String.split drops trailing empty pieces, so a line ending in a comma
						// adds no extra entry.
						for (String entryInLine : line.split(",")) {
							resultLines.add(migrateOptionEntry(entryInLine));
						}
					}
					return StringUtils.concat(resultLines, "\n");
				}

				private String migrateOptionEntry(String entryInLine) {
					// The limit of 2 splits only at the first '=', so any later '=' stays in the
					// macro body. An entry without '=' becomes a bare define.
					String[] parts = entryInLine.trim().split("=", 2);
					if (parts.length < 2) {
						return "#define " + parts[0].trim();
					}
					return "#define " + parts[0].trim() + " " + parts[1].trim();
				}
			};

			return new XMLMigrator(List.of(predifinedMacroOptionMigrator)).migrate(xml);
		}
	},

	/**
	 * Fix the typo in the "Calling equals()/toString() on array" finding.
	 */
	ANALYSIS_PROFILE_VERSION_48 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			IXmlMigration replacement = new FindingReplacement("Calling euqals()/toString() on array", "Correctness",
					"Calling equals()/toString() on array", "Correctness");

			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}
	},

	/**
	 * Remove the "Enable Simulink support" global option.
	 */
	ANALYSIS_PROFILE_VERSION_49 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Removes the global option by name only; no language or group condition applies.
			return new XMLMigrator(List.of(new GlobalOptionDeletionMigration("Enable Simulink support"))).migrate(xml);
		}
	},

	/**
	 * Renamed multiple findings
	 */
	ANALYSIS_PROFILE_VERSION_50 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Most of these renames drop a trailing period or change "shall" to "should" while
			// keeping the group. One OptionReplacement keeps an option name in step with the
			// corrected spelling of its finding.
			return new XMLMigrator(List.of(new FindingReplacement("Methods should not have arrays as arguments.",
					"Bad practice", "Methods should not have arrays as arguments", "Bad practice"),
					new FindingReplacement("All declarations shall have the same function signature", "Bad practice",
							"All declarations should have the same function signature", "Bad practice"),
					new FindingReplacement("Assembler Encapsulation", "Bad practice", "Assembler encapsulation",
							"Bad practice"),
					new FindingReplacement("Function types shall be in prototype form", "Bad practice",
							"Function types should be in prototype form", "Bad practice"),
					new FindingReplacement("Multiple Declarations of Extern Objects/Functions", "Bad practice",
							"Multiple declarations of extern objects/functions", "Bad practice"),
					new FindingReplacement("`sizeof()` operands shall not have potential side effects", "Bad practice",
							"`sizeof()` operands should not have potential side effects", "Bad practice"),
					new FindingReplacement(
							"Use of enclosing braces, partial array initialization, multiple initialization of array elements.",
							"Bad practice",
							"Use of enclosing braces, partial array initialization, multiple initialization of array elements",
							"Bad practice"),

					new FindingReplacement("The standard header file `setjmp.h` shall not be used", "Bad practice",
							"The standard header file `setjmp.h` should not be used", "Bad practice"),
					new FindingReplacement("The standard header file `signal.h` shall not be used", "Bad practice",
							"The standard header file `signal.h` should not be used", "Bad practice"),
					new FindingReplacement("Forbidded system calls", "Bad practice", "Forbidden system calls",
							"Bad practice"),
					new FindingReplacement("Every line starting with '#' has to be valid preprocessing directive.",
							"Bad practice", "Every line starting with '#' has to be a valid preprocessing directive",
							"Bad practice"),
					new FindingReplacement("Switch clauses have to be directly enclosed by a body of switch statement.",
							"Bad practice", "Switch clauses have to be directly enclosed by a body of switch statement",
							"Bad practice"),
					new FindingReplacement("Switch statement should have a default label as last switch label.",
							"Readability", "Switch statement should have a default label as last switch label",
							"Readability"),
					new FindingReplacement("Throw of generic exception in CS.", "Exception Handling",
							"Throw of generic exception in CS", "Exception Handling"),
					new FindingReplacement("Prefix of input paramters", "HANA View Identifier Prefix",
							"Prefix of input parameters", "HANA View Identifier Prefix"),
					new OptionReplacement("Prefix of input paramters - required prefix", "HANA View Identifier Prefix",
							"Prefix of input parameters - required prefix", "HANA View Identifier Prefix"),
					new FindingReplacement(
							"The name of the first function defined in a file should be the same as the filename.",
							"Statement conventions",
							"The name of the first function defined in a file should be the same as the filename",
							"Statement conventions"),
					new FindingReplacement("Avoid use of eval when possible.", "Statement conventions",
							"Avoid use of eval when possible", "Statement conventions"),
					new FindingReplacement("Complex conditional expressions should be avoided.", "Statement conventions",
							"Complex conditional expressions should be avoided", "Statement conventions"),
					new FindingReplacement("The conditional expression if 0 should be avoided.", "Statement conventions",
							"The conditional expression if 0 should be avoided", "Statement conventions"),
					new FindingReplacement("A switch statement should include the otherwise condition.",
							"Statement conventions", "A switch statement should include the otherwise condition",
							"Statement conventions"),
					new FindingReplacement("Search for sub-queries without parentheses.", "Bad Practice (SQLScript)",
							"Search for sub-queries without parentheses", "Bad Practice (SQLScript)")

					)).migrate(xml);
		}
	},
	/**
	 * Migrates the review analysis groups.
	 */
	ANALYSIS_PROFILE_VERSION_51 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Delegates to a dedicated migration class for the review groups.
			return new XMLMigrator(List.of(new MigrationVersion49ReviewAnalysisGroups()))
					.migrate(xml);
		}
	},
	/**
	 * Rename FindBugs findings to their SpotBugs names.
	 */
	ANALYSIS_PROFILE_VERSION_52 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Every replacement keeps the existing group and updates only the finding name.
			return new XMLMigrator(List.of(new FindingReplacement("Check for sign of bitwise operation",
					"Correctness (Findbugs)", "Check for sign of bitwise operation involving negative number",
					"Correctness (Findbugs)"),
					new FindingReplacement("Unexpected/undesired warning from FindBugs", "Correctness (Findbugs)",
							"Unexpected/undesired warning from SpotBugs", "Correctness (Findbugs)"),
					new FindingReplacement("Missing expected or desired warning from FindBugs",
							"Correctness (Findbugs)", "Missing expected or desired warning from SpotBugs",
							"Correctness (Findbugs)"))).migrate(xml);
		}
	},
	/**
	 * Rename whitespace finding
	 */
	ANALYSIS_PROFILE_VERSION_53 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			IXmlMigration replacement = new FindingReplacement("Whitespace anomalies", "Formatting",
					"Consistent whitespace usage", "Formatting");

			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}
	},
	/**
	 * Move findings from the misspelled "Findings Surpression" group to "Findings Suppression".
	 */
	ANALYSIS_PROFILE_VERSION_54 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Finding names stay as they are; only the group moves from the misspelled to the
			// correct spelling. That is why each entry lists identical old and new finding names.
			return new XMLMigrator(List.of(
					new FindingReplacement("SET EXTENDED CHECK OFF must not be used", "Findings Surpression",
							"SET EXTENDED CHECK OFF must not be used", "Findings Suppression"),
					new FindingReplacement("SET EXTENDED CHECK OFF must not be used - also report SET EXTENDED CHECK ON",
							"Findings Surpression",
							"SET EXTENDED CHECK OFF must not be used - also report SET EXTENDED CHECK ON",
							"Findings Suppression"))).migrate(xml);
		}
	},
	/**
	 * Rename Python Compatibility analysis group.
	 */
	ANALYSIS_PROFILE_VERSION_55 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			return new XMLMigrator(List.of(new PythonCompatibilityGroupMigration())).migrate(xml);
		}
	},
	/**
	 * Remove the PCLint global options.
	 */
	ANALYSIS_PROFILE_VERSION_56 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Three global options are removed in a single pass.
			return new XMLMigrator(List.of(new GlobalOptionDeletionMigration("PCLint settings file"),
					new GlobalOptionDeletionMigration("PCLint executable path"),
					new GlobalOptionDeletionMigration("PCLint include paths"))).migrate(xml);
		}
	},
	/**
	 * Deletes the "General checks (built-in)" "Commented-out code" finding if no language other than COBOL is in use.
	 */
	ANALYSIS_PROFILE_VERSION_57 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Uses the same COBOL-only rule as VERSION_41, here for the "Commented-out code"
			// finding in the built-in group.
			return deleteCommentedCodeFinding(xml,
					"General checks (built-in)", EnumSet.of(ELanguage.COBOL));
		}
	},

	/**
	 * Remove the "Empty blocks" findings if languages other than Java, C++, C# and JavaScript are in use and migrate
	 * the finding location from "General checks (built-in)" to "Bad practice".
	 */
	ANALYSIS_PROFILE_VERSION_58 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// The complement set turns the helper's "any of these languages" test into "any
			// language other than these four". A profile using JAVA and COBOL therefore loses the
			// empty-blocks finding and options, while one using only JAVA and CS keeps them.
			xml = migrateForLanguages(xml, EnumSet.complementOf(EnumSet.of(ELanguage.JAVA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVASCRIPT)),
					new FindingDeletion("Empty blocks", "General checks (built-in)"),
					new FindingDeletion("Empty blocks: allow empty methods", "General checks (built-in)"),
					new FindingDeletion("Empty blocks: allow empty types", "General checks (built-in)")
			);

			// Runs after the conditional deletion, so only findings that survived it move from
			// "General checks (built-in)" to "Bad practice". "Missing code" is also renamed to
			// "File without code" here.
			return new XMLMigrator(List.of(
					new FindingReplacement("Commented-out code", "General checks (built-in)", "Commented-out code",
							"Bad practice"),
					new FindingReplacement("Empty blocks", "General checks (built-in)", "Empty blocks", "Bad practice"),
					new OptionReplacement("Empty blocks: allow empty methods", "General checks (built-in)",
							"Empty blocks: allow empty methods", "Bad practice"),
					new OptionReplacement("Empty blocks: allow empty types", "General checks (built-in)",
							"Empty blocks: allow empty types", "Bad practice"),
					new FindingReplacement("Missing code", "General checks (built-in)", "File without code",
							"Bad practice")
			)).migrate(xml);

		}

	},

	/**
	 * Remove the JavaScript unused/duplicated imports finding.
	 */
	ANALYSIS_PROFILE_VERSION_59 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Removes the JavaScript import finding that VERSION_46 gave its language-specific
			// name.
			return new XMLMigrator(List.of(
					new FindingDeletion("Unused/duplicated imports (JavaScript)", "Bad practice")
					)).migrate(xml);
		}

	},

	/**
	 * Rename switch finding in internal checks
	 */
	ANALYSIS_PROFILE_VERSION_60 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Renames the finding that VERSION_50 had already stripped of its trailing period.
			return new XMLMigrator(List.of(
					new FindingReplacement("Switch statement should have a default label as last switch label",
							"Readability", "Switch statement should have a well-placed default label",
							"Readability")
			)).migrate(xml);
		}

	},

	/**
	 * Applies versions {@link #ANALYSIS_PROFILE_VERSION_58} and {@link #ANALYSIS_PROFILE_VERSION_59} again.
	 */
	ANALYSIS_PROFILE_VERSION_61 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Calls the two earlier steps directly and in the same order. Their language checks
			// and renames are evaluated again against the current text.
			xml = ANALYSIS_PROFILE_VERSION_58.migrate(xml);
			return ANALYSIS_PROFILE_VERSION_59.migrate(xml);
		}

	},

	/**
	 * Rename the option for ifs without braces.
	 */
	ANALYSIS_PROFILE_VERSION_62 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// The option keeps the "Formatting" group; only its wording changes.
			IXmlMigration replacement = new OptionReplacement("Ifs w/o braces if a return follows", "Formatting",
					"Allow ifs without braces when a return follows", "Formatting");

			return new XMLMigrator(List.of(replacement)).migrate(xml);
		}

	},

	/**
	 * Delete old "(deleted)" findings and rename formatting findings for generic languages.
	 */
	ANALYSIS_PROFILE_VERSION_63 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// The two language-gated deletions are listed before the replacements that move the
			// same findings from "Code formatting" to "Formatting". The text-formatting findings
			// and options are moved without any language condition.
			return new XMLMigrator(List.of(
					new FindingDeletion("Multiple statements in same line", "Code formatting") {
						// Overrides the document-level migrate to gate the deletion: it runs only
						// when the profile declares exactly one language and that language is XML
						// or HANA_VIEW.
						@Override
						public void migrate(Document document)
								throws MigrationException {
							Set<String> languages = MigrationUtils.getLanguages(document);

							// getAny is reached only after the size check, so it always reads the
							// single element of a one-element set.
							if (languages.size() == 1 && (CollectionUtils.getAny(languages).equals("XML") ||
									CollectionUtils.getAny(languages).equals("HANA_VIEW"))) {
								super.migrate(document);
							}
						}
					}, new FindingDeletion("Multiple declarations in same statement", "Code formatting") {
						// This deletion runs only when the profile declares none of JAVA, CPP, CS
						// or JAVASCRIPT. An empty language set also leads to deletion.
						@Override
						public void migrate(Document document)
								throws MigrationException {
							Set<String> languages = MigrationUtils.getLanguages(document);

							if (CollectionUtils.intersectionSet(languages,
									CollectionUtils.asHashSet("JAVA", "CPP", "CS", "JAVASCRIPT")).isEmpty()) {
								super.migrate(document);
							}
						}
					},
					new FindingReplacement("Multiple statements in same line", "Code formatting",
							"Multiple statements in same line", "Formatting"),
					new FindingReplacement("Multiple declarations in same statement", "Code formatting",
							"Multiple declarations in same statement", "Formatting"),

					new FindingReplacement("Non-ASCII characters", "Text formatting", "Non-ASCII characters",
							"Formatting"),
					new FindingReplacement("Long lines", "Text formatting", "Long lines", "Formatting"),
					new OptionReplacement("Long lines: maximal length", "Text formatting", "Long lines: maximal length",
							"Formatting"),
					new OptionReplacement("Long lines: ignore trailing space", "Text formatting",
							"Long lines: ignore trailing space", "Formatting")
			)).migrate(xml);
		}

	},

	/**
	 * Rename C# compiler findings to new names.
	 */

	ANALYSIS_PROFILE_VERSION_64 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// The two bundled property files share their keys. Each key is an id; the "old" file
			// maps it to the stored finding name and the "new" file maps it to the replacement
			// name.
			Properties oldNames = loadMigrationProperties("old");
			Properties newNames = loadMigrationProperties("new");

			// Only the ids of the old file are iterated, so an id present only in the new file
			// produces no replacement.
			List<FindingReplacement> replacements = oldNames.stringPropertyNames().stream().map(id ->
					{
						String oldName = oldNames.getProperty(id);
						String newName = newNames.getProperty(id);

						// Every old id needs a counterpart in the new file. A missing one fails
						// the assertion instead of producing a replacement with a null name.
						CCSMAssert.isNotNull(newName, "No finding name with ID '" + id + "' found in new name set");

						// The part of the id before the first dot picks the warning level. An id
						// such as "4.x" yields group "Compiler warning Level 4 (C# Compiler)",
						// which is used as both old and new group.
						String levelNumber = StringUtils.getFirstPart(id, '.');
						String groupName = "Compiler warning Level " + levelNumber + " (C# Compiler)";
						return new FindingReplacement(oldName, groupName, newName, groupName);
					}
			).collect(Collectors.toList());

			return new XMLMigrator(replacements).migrate(xml);
		}

		private Properties loadMigrationProperties(String type)
				throws MigrationException {
			// The file is resolved relative to this enum's class, under "migration/", with "old"
			// or "new" inserted before the extension.
			Resource resource = Resource.of(EAnalysisProfileVersion.class,
					"migration/ANALYSIS_PROFILE_VERSION_64." + type + ".properties");
			try {
				return FileSystemUtils.readProperties(resource);
			} catch (IOException e) {
				// An IOException from reading the file is wrapped, so callers only ever see
				// MigrationException.
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Delete option values which are no longer supported.
	 */
	ANALYSIS_PROFILE_VERSION_65 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Both options are deleted from the "Taint Propagation" group in one migrator pass.
			OptionDeletion deleteLoopOption = new OptionDeletion("Ignore loop return edges", "Taint Propagation");
			OptionDeletion deleteSSAOption = new OptionDeletion("No single static assignment", "Taint Propagation");
			return new XMLMigrator(Arrays.asList(deleteLoopOption, deleteSSAOption)).migrate(xml);
		}
	},

	/**
	 * Remove the long lines finding and its options, filtered by the profile's languages.
	 */
	ANALYSIS_PROFILE_VERSION_66 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// The three deletions are wrapped in one LanguageFilteredCompositeXmlMigration
			// together with a set of language names. That wrapper decides whether they apply to a
			// given profile.
			List<IXmlMigration> deletions = Arrays.asList(
					new FindingDeletion("Long lines", "Formatting"),
					new OptionDeletion("Long lines: ignore trailing space", "Formatting"),
					new OptionDeletion("Long lines: maximal length", "Formatting"));

			return new XMLMigrator(List.of(new LanguageFilteredCompositeXmlMigration(deletions,
					CollectionUtils.asHashSet("PL1", "ABAP_DDIC", "TEXT", "XML", "HANA_VIEW", "MTEXT", "JPL",
							"NL_REQUIREMENTS", "NL_TESTS", "SIMULINK", "JAVADOC")))).migrate(xml);
		}
	},

	/**
	 * Rename "Avoid unused private methods" options in internal checks.
	 */
	ANALYSIS_PROFILE_VERSION_67 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Both options get a language suffix and stay in "Unused code".
			return new XMLMigrator(List.of(
					new OptionReplacement("Avoid unused private methods", "Unused code",
							"Avoid unused private methods in Java", "Unused code"),
					new OptionReplacement("Avoid unused private methods (C#)", "Unused code",
							"Avoid unused private methods in C#", "Unused code"))).migrate(xml);
		}
	},
	/**
	 * Migrate Cppcheck rule names and category names that differ from those of the version 55 message manager.
	 */
	ANALYSIS_PROFILE_VERSION_68 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// A ProjectConfigurationException raised while building the message managers is
			// rethrown as MigrationException to fit the migrate signature.
			try {
				return new XMLMigrator(createCppCheckMigrations()).migrate(xml);
			} catch (ProjectConfigurationException e) {
				throw new MigrationException(e);
			}
		}

		private List<IXmlMigration> createCppCheckMigrations()
				throws ProjectConfigurationException {
			List<IXmlMigration> migrations = new ArrayList<>();

			// Compares the older message manager's rules with those of the current instance.
			CppcheckMessageManager cppCheckMessageManager55 = CppcheckMessageManager.createMelnevo55MessageManager();
			CppcheckMessageManager cppCheckMessageManager = CppcheckMessageManager.getInstance();

			Map<String, Rule> rules55ById = getRulesById(cppCheckMessageManager55);
			Map<String, Rule> rulesById = getRulesById(cppCheckMessageManager);

			// Only ids known to both managers are considered. Rules added or dropped between the
			// two get no migration.
			for (String ruleId : rulesById.keySet()) {
				if (rules55ById.containsKey(ruleId)) {
					Rule rule55 = rules55ById.get(ruleId);
					Rule rule = rulesById.get(ruleId);

					addMigrationIfNeeded(migrations, cppCheckMessageManager55, cppCheckMessageManager, rule55,
							rule);
				}
			}
			return migrations;
		}

		private void addMigrationIfNeeded(List<IXmlMigration> migrations,
										  CppcheckMessageManager cppCheckMessageManager55, CppcheckMessageManager cppCheckMessageManager,
										  Rule rule55, Rule rule) {
			// Both finding names are looked up through the older manager. Each group comes from
			// the manager that owns the rule, with the same suffix appended.
			String message55 = cppCheckMessageManager55.getFindingsDescriptorNameFor(rule55);
			String message = cppCheckMessageManager55.getFindingsDescriptorNameFor(rule);
			String group55 =
					cppCheckMessageManager55.getAnalysisGroupNameFor(rule55) + " (Cppcheck)";
			String group =
					cppCheckMessageManager.getAnalysisGroupNameFor(rule) + " (Cppcheck)";
			// A replacement is added only when the name or the group differs, so unchanged rules
			// add nothing to the list.
			if (!message55.equals(message) || !group.equals(group55)) {
				migrations.add(new FindingReplacement(message55, group55, message, group));
			}
		}

		private Map<String, Rule> getRulesById(CppcheckMessageManager messageManager) {
			// Collectors.toMap throws IllegalStateException when two rules share an id, which
			// aborts the whole step.
			return messageManager.getRules().stream().collect(Collectors.toMap(rule -> rule.id, rule -> rule));
		}
	},

	/**
	 * Rename the ternary operator option.
	 */
	ANALYSIS_PROFILE_VERSION_69 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// Renames the option in place; the group stays "Bad practice".
			return new XMLMigrator(
					List.of(new OptionReplacement("Allow ternary operator limited to one line", "Bad practice",
							"Allow only simple ternary operators", "Bad practice"))).migrate(xml);
		}
	},

	/**
	 * Remove the model metrics option unless the model advisor report item feature toggle is enabled.
	 */
	ANALYSIS_PROFILE_VERSION_70 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// The toggle is read at migration time, so the same profile can migrate differently
			// depending on the running configuration. With the toggle on, the text is returned as
			// is.
			if (EFeatureToggle.ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM.isEnabled()) {
				return xml;
			} else {
				return new XMLMigrator(
						List.of(new OptionDeletion("Nordex Model Metrics", "Model Advisor Checks (Model Advisor)")))
						.migrate(xml);
			}
		}
	},
	/**
	 * Migrate "Include statements may not be preceeded by code" to
	 * "Include statements may not be preceded by code"
	 */
	ANALYSIS_PROFILE_VERSION_71 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Uses the shared single-replacement helper; only the spelling of the finding name
			// changes.
			return replaceFinding(xml, "Include statements may not be preceeded by code",
					"Bad practice", "Include statements may not be preceded by code", "Bad practice");
		}
	},
	/**
	 * Delete the "completed-docs" TSLint option.
	 */
	ANALYSIS_PROFILE_VERSION_72 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Removes one option from the named group; nothing else in the profile is touched by
			// this step.
			return new XMLMigrator(
					List.of(new OptionDeletion("completed-docs", "TSLint best practice (JavaScript)")))
					.migrate(xml);
		}
	},
	/**
	 * Migrate "Do not access private class members" to "Do not access internal class members"
	 */
	ANALYSIS_PROFILE_VERSION_73 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Uses the shared single-replacement helper to change one word of the finding name.
			return replaceFinding(xml, "Do not access private class members", "Bad practice",
					"Do not access internal class members", "Bad practice");
		}
	},
	/**
	 * Renamed the log statement formatting findings in Java and C#.
	 */
	ANALYSIS_PROFILE_VERSION_74 {
		@Override
		public String migrate(String xml)
				throws MigrationException {

			// The Java and C# findings are renamed to parallel wording within the same group.
			IXmlMigration replacement1 = new FindingReplacement(
					"Avoid String.format or String formatting in log statements (Java)", "Bad practice",
					"Avoid using String formatting in log statements (Java)", "Bad practice");

			IXmlMigration replacement2 = new FindingReplacement(
					"Avoid String interpolation in log statements (C#)", "Bad practice",
					"Avoid using String formatting in log statements (C#)", "Bad practice");

			return new XMLMigrator(List.of(replacement1, replacement2)).migrate(xml);
		}
	},
	/**
	 * Migrate "objc avoid spinlock" to "darwin avoid spinlock"
	 */
	ANALYSIS_PROFILE_VERSION_75 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Uses the shared single-replacement helper; the group stays "Concurrency".
			return replaceFinding(xml, "objc avoid spinlock", "Concurrency",
					"darwin avoid spinlock", "Concurrency");
		}
	},
	/**
	 * Rename single "Comment completeness" analysis group `Comment completeness` into `Comment Completeness`.
	 */
	ANALYSIS_PROFILE_VERSION_76 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// AnalysisGroupRenameMigration works on the group name itself rather than on
			// individual findings.
			return new XMLMigrator(
					List.of(
							new AnalysisGroupRenameMigration("Comment completeness", "Comment Completeness")
					)
			).migrate(xml);
		}
	},

	/**
	 * Rename several PC-lint findings.
	 */
	ANALYSIS_PROFILE_VERSION_77 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			FindingReplacement replacement1 = new FindingReplacement(
					"Rule 312: Lint Object Module has obsolete or foreign version id: Integer", "PC-lint fatal errors (C)",
					"Rule 312: Lint (Precompiled Header/Object Module) has obsolete or foreign version id: Integer",
					"PC-lint fatal errors (C)"
			);
			// The old name ends with an escaped double quote, which the new name leaves out. The
			// stored name has to contain that quote to be matched.
			FindingReplacement replacement2 = new FindingReplacement(
					"Rule 435: integral constant 'String' has precision Integer, use +fll to enable long long\"", "PC-lint warnings (C)",
					"Rule 435: integral constant 'String' has precision Integer, use +fll to enable long long", "PC-lint warnings (C)"
			);
			FindingReplacement replacement3 = new FindingReplacement(
					"Rule 1419: Destructors should never throw", "PC-lint warnings (C++)",
					"Rule 1419: explicit throw of the NULL macro", "PC-lint warnings (C++)"
			);
			FindingReplacement replacement4 = new FindingReplacement(
					"Rule 9011: more than one 'break' terminates loop", "PC-lint notes (C)",
					"Rule 9011: more than one 'break/goto' terminates loop", "PC-lint notes (C)"
			);
			FindingReplacement replacement5 = new FindingReplacement(
					"Rule 9033: Impermissible cast of composite expression", "PC-lint notes (C)",
					"Rule 9033: Impermissible cast of composite expression Reason", "PC-lint notes (C)"
			);

			// All five PC-lint renames keep their groups and run together in one pass.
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
	 * Rename the "Only Test Gap Analysis" profile and remove two global options from it.
	 */
	ANALYSIS_PROFILE_VERSION_78 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// The check and the replacement use the literal element text, so only profiles whose
			// name element matches exactly are renamed and lose the two global options. All others
			// are returned untouched.
			if (xml.contains("<name>Only Test Gap Analysis</name>")) {
				// String.replace rewrites every occurrence of this element, not only the first.
				xml = xml.replace("<name>Only Test Gap Analysis</name>",
						"<name>Only Test Gap Analysis (default)</name>");
				return new XMLMigrator(
						List.of(new GlobalOptionDeletionMigration("Enable Redundant Literal Analysis"),
								new GlobalOptionDeletionMigration("Enable Copyright License Analysis"))).migrate(
						xml);
			}
			return xml;
		}
	},

	/**
	 * Fix typos in several finding names, migrate the internal check findings
	 * and rename "Bad practice" analysis group to "Bad Practice".
	 */
	ANALYSIS_PROFILE_VERSION_79 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			ArrayList<IXmlMigration> migrations = new ArrayList<>();

			migrations.add(new FindingReplacement(
					"Avoid creating SimpleDateFormat objects without specifiying the Locale", "Correctness",
					"Avoid creating SimpleDateFormat objects without specifying the Locale", "Correctness"));

			migrations.add(new FindingReplacement(
					"Avoid dynmaic SQL", "Unwanted SQLScript Statements",
					"Avoid dynamic SQL", "Unwanted SQLScript Statements"));

			migrations.add(new FindingReplacement(
					"Cathing Exceptions Python 3 incompatible", "Python 3 Compatibility",
					"Catching Exceptions Python 3 incompatible", "Python 3 Compatibility"));

			migrations.add(new FindingReplacement(
					"Unquoted identfieres", "Bad Practice (SQLScript)",
					"Unquoted identifiers", "Bad Practice (SQLScript)"));

			// Adds a data-driven migration whose data is read from resources under the
			// internal-checks folder, with the given class as the resource anchor.
			migrations.add(
					DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(BundleContext.class, "/META-INF/migrations/internal-checks/", 77, false));

			// Placed last in the list, after the data-driven migration. None of the typo fixes
			// above name the "Bad practice" group.
			migrations.add(new AnalysisGroupRenameMigration("Bad practice", "Bad Practice"));

			return new XMLMigrator(migrations).migrate(xml);
		}
	},

	/**
	 * Delete "Packages containing only package-info.java should be removed (java:S4032)" in group "Unused Code".
	 */
	ANALYSIS_PROFILE_VERSION_80 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			return new XMLMigrator(
					List.of(
							new FindingDeletion("Packages containing only \"package-info.java\" should be removed" +
									" (java:S4032)", "Unused Code")
					)
			).migrate(xml);
		}
	},

	/**
	 * Delete "README" in group "ESLint other (JavaScript)".
	 */
	ANALYSIS_PROFILE_VERSION_81 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			return new XMLMigrator(
					List.of(
							new FindingDeletion("README", "ESLint other (JavaScript)")
					)
			).migrate(xml);
		}
	},

	/**
	 * Delete google closure findings
	 */
	ANALYSIS_PROFILE_VERSION_82 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			return new XMLMigrator(
					List.of(
							new FindingDeletion("Call of goog.bind() can be replaced with arrow function", "Bad Practice"),
							new FindingDeletion("Google Closure Method Check", "Discouraged APIs"),
							new FindingDeletion("Bracket notation should be replaced by dot notation",
									"Error-prone Practices"),
							new FindingDeletion("Avoid using the 'Object' type", "Bad Practice"),
							new FindingDeletion("Internet Explorer compatibility check", "Compatibility"),
							new OptionDeletion("Check method compatibility for IE8", "Compatibility"),
							new FindingDeletion("Usage of internal Closure library class member",
									"Discouraged APIs")
					)
			).migrate(xml);
		}
	},

	/**
	 * Rename several analysis groups and the naming convention options.
	 */
	ANALYSIS_PROFILE_VERSION_83 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// The blocks below only group the additions. All entries go into one list and run in a
			// single XMLMigrator.
			List<IXmlMigration> migrations = new ArrayList<>();
			{
				migrations.add(new AnalysisGroupRenameMigration("Comment quality", "Comment Quality"));
			}
			// Migrate naming conventions
			{
				// Each of these eight language prefixes contributes 21 option renames and one
				// group rename, so this loop adds 176 migrations.
				List<String> languagesWithNamingConventions = List.of("Java", "C++", "C#", "JavaScript", "PHP", "Matlab", "OScript", "Gosu");
				for (String language : languagesWithNamingConventions) {
					String oldGroupName = language + " naming conventions";

					// Rename the options while they are still in the old analysis group.
					Set<String> tokenClasses = Set
							.of("attributes", "classes and structs", "classes", "constants",
									"function and method parameters", "function parameters", "functions and methods",
									"functions", "global variables", "global-variables", "local variables",
									"local-variables", "method parameters", "methods", "modules", "namespaces",
									"packages", "Packages", "parameters", "properties", "types");
					// For example, "Regex for methods" in "Java naming conventions" becomes "Regex
					// for Java methods". The language in the name keeps options distinct once all
					// eight groups merge into "Naming".
					for (String tokenClass : tokenClasses) {
						migrations.add(new OptionReplacement("Regex for " + tokenClass, oldGroupName,
								"Regex for " + language + " " + tokenClass, oldGroupName));
					}

					// Comes after this language's option renames, because those renames still name
					// the old group.
					migrations.add(new AnalysisGroupRenameMigration(oldGroupName, "Naming"));
				}
			}

			{
				migrations.add(new AnalysisGroupRenameMigration("Unused variable or parameter", "Unused Code"));
			}

			{
				migrations.add(new AnalysisGroupRenameMigration("Null pointer dereference", "Possible Bugs"));
			}

			return new XMLMigrator(migrations).migrate(xml);
		}
	},
	/**
	 * Migrate the ESLint findings and delete the "ESLint executable path" global option.
	 */
	ANALYSIS_PROFILE_VERSION_84 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// Combines a data-driven finding migration with the removal of the "ESLint executable
			// path" global option in one pass.
			return new XMLMigrator(List.of(
					DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(ESLintConfiguration.class,
							"/META-INF/migrations/eslint/", 82, false),
					new GlobalOptionDeletionMigration("ESLint executable path")
			)).migrate(xml);
		}
	},
	/**
	 * Convert analysis profiles from xml to json
	 */
	ANALYSIS_PROFILE_VERSION_85 {
		@Override
		public String migrate(String xml)
				throws MigrationException {
			// From here on the stored profile is JSON. Later constants name their parameter json
			// and use JsonMigrator or the Jackson tree API instead of XMLMigrator.
			return XmlToJsonMigrator.migrate(xml);
		}
	},

	/**
	 * Rename the "Task tags" analysis group to "Task Tags" and add problem tag options if task tags are enabled
	 * without a pattern.
	 */
	ANALYSIS_PROFILE_VERSION_86 {
		@Override
		public String migrate(String json)
				throws MigrationException {
			try {
				// checkedCast fails when the root of the document is not a JSON object.
				ObjectNode analysisProfile = CCSMAssert
						.checkedCast(JsonUtils.deserializeFromJson(json), ObjectNode.class);

				ObjectNode taskTags = getAnalysisGroup(analysisProfile, "Task tags");
				if (taskTags == null) {
					// The analysis profile didn't contain a "Task tags" group
					return json;
				}
				// The group is renamed before the option checks, so the rename is kept even when
				// those checks return early.
				taskTags.set("name", TextNode.valueOf("Task Tags"));

				JsonNode options = taskTags.get("options");
				// If either task tag option is absent, only the group rename is written back.
				if (!options.has("Task tags") || !options.has("Task tag pattern")) {
					return JsonUtils.serializeToJSON(analysisProfile);
				}
				// Problem tag options are added only when task tags are not "off" and the pattern
				// is empty. For example, "Task tags" set to "on" with an empty pattern gains
				// "Problem tags": "red" and an empty "Problem tag pattern".
				if (!options.get("Task tags").asText().equals("off") && StringUtils.isEmpty(options.get("Task tag " +
						"pattern").asText())) {
					((ObjectNode) options).put("Problem tags", "red");
					((ObjectNode) options).put("Problem tag pattern", "");
				}
				// Reserializes the modified tree. Only the path where the group is missing returns
				// the original string.
				return JsonUtils.serializeToJSON(analysisProfile);
			} catch (JsonSerializationException e) {
				// A deserialization or serialization failure is wrapped so the step only throws
				// MigrationException.
				throw new MigrationException(e);
			}
		}

	},

	/**
	 * Migrate the StyleCop findings.
	 */
	ANALYSIS_PROFILE_VERSION_87 {
		@Override
		public String migrate(String json)
				throws MigrationException {
			// The first JSON-era data-driven migration, anchored on the StyleCop configuration
			// class and its resource folder.
			return new JsonMigrator(List.of(
					DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(StyleCopConfiguration.class,
							"/META-INF/migrations/stylecop/", 84, false)
			)).migrate(json);
		}

	},

	/**
	 * Rename "Each variable should be declared on a separate line" to
	 * "Each variable should be declared in a separate statement".
	 */
	ANALYSIS_PROFILE_VERSION_88 {
		@Override
		public String migrate(String json)
				throws MigrationException {
			// The second entry folds an older name into the same target with the MERGE strategy,
			// because after the first entry that target may already exist in the profile.
			return new JsonMigrator(List.of(
					new JsonFindingReplacement("Each variable should be declared on a separate line",
							"Bad Practice", "Each variable should be declared in a separate statement",
							"Bad Practice"),

					// Make sure the old name is actually fully gone
					new JsonFindingReplacement("Multiple declarations in same statement",
							"Bad Practice", "Each variable should be declared in a separate statement",
							"Bad Practice", JsonFindingMigrationBase.EConflictResolutionStrategy.MERGE)
			)).migrate(json);
		}

	},

	/**
	 * Migrate the Pylint findings.
	 */
	ANALYSIS_PROFILE_VERSION_89 {
		@Override
		public String migrate(String json)
				throws MigrationException {
			// Same data-driven pattern as VERSION_87, with resources from the pylint folder.
			return new JsonMigrator(List.of(
					DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(PylintConfiguration.class,
							"/META-INF/migrations/pylint/", 88, false)
			)).migrate(json);
		}
	},

	/**
	 * Move the unconnected line and port findings to "Error-prone Practices".
	 */
	ANALYSIS_PROFILE_VERSION_90 {
		@Override
		public String migrate(String json)
				throws MigrationException {
			// The finding names stay; both findings move to "Error-prone Practices".
			return new JsonMigrator(List.of(
					new JsonFindingReplacement("Unconnected line", "Unconnected Simulink Model",
							"Unconnected line", "Error-prone Practices"),
					new JsonFindingReplacement("Unconnected port", "Unconnected Simulink Model",
							"Unconnected port", "Error-prone Practices")
			)).migrate(json);
		}
	},

	/**
	 * Migrate finding names to ids for internal checks, Model Advisor and StyleCop.
	 */
	ANALYSIS_PROFILE_VERSION_91 {
		@Override
		public String migrate(String json)
				throws MigrationException {
			// Gathers name-to-id migrations from three resource folders into one list. Each call
			// returns a list, hence addAll.
			List<IJsonMigration> migrations = new ArrayList<>();
			migrations.addAll(
					DataDrivenFindingMigration.migrateFromReadableNameToIds(BundleContext.class,
							"/META-INF/migrations/internal-checks/", 90));
			migrations.addAll(DataDrivenFindingMigration.migrateFromReadableNameToIds(ModelAdvisorConfiguration.class,
					"/META-INF/migrations/model-advisor/", 90));
			migrations.addAll(
					DataDrivenFindingMigration.migrateFromReadableNameToIds(StyleCopConfiguration.class,
							"/META-INF/migrations/stylecop/", 90));

			return new JsonMigrator(migrations).migrate(json);
		}
	},
	/**
	 * Add "Check finding name to id migration" for RAEX.
	 */
	ANALYSIS_PROFILE_VERSION_92 {
		@Override
		public String migrate(String json)
				throws MigrationException {
			// Copies the returned migrations into a new list before handing them to the
			// JsonMigrator.
			List<IJsonMigration> migrations = new ArrayList<>(
					DataDrivenFindingMigration.migrateFromReadableNameToIds(RaexConfiguration.class,
							"/META-INF/migrations/raex/", 91));

			return new JsonMigrator(migrations).migrate(json);
		}
	},

	/**
	 * Migrate the internal check findings and move two Simulink findings to new analysis groups.
	 */
	ANALYSIS_PROFILE_VERSION_93 {
		@Override
		public String migrate(String json)
				throws MigrationException {
			List<IJsonMigration> migrations = new ArrayList<>();

			// The data-driven migration is listed first, and the two Simulink group moves follow
			// it in the same pass.
			migrations.add(
					DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(BundleContext.class,
							"/META-INF/migrations/internal-checks/", 92, false));

			// Only the group changes; the finding name is kept as stored.
			migrations.add(new JsonFindingReplacement("Check for duplicated inports", "Formatting",
					"Check for duplicated inports", "Naming"));
			migrations.add(new JsonFindingReplacement("prohibited sink block types", "Discouraged APIs",
					"prohibited sink block types", "Logging"));

			return new JsonMigrator(migrations).migrate(json);
		}
	},

	/**
	 * Migrate internal check finding names to ids.
	 */
	ANALYSIS_PROFILE_VERSION_94 {
		@Override
		public String migrate(String json)
				throws MigrationException {
			List<IJsonMigration> migrations = new ArrayList<>();
			// Repeats the name-to-id step for internal checks, using resources from the same
			// folder as VERSION_91.
			migrations.addAll(DataDrivenFindingMigration.migrateFromReadableNameToIds(BundleContext.class,
					"/META-INF/migrations/internal-checks/", 94));
			return new JsonMigrator(migrations).migrate(json);
		}
	},

	/**
	 * Enable the empty catch block and empty try-finally block findings based on the empty block finding.
	 */

	ANALYSIS_PROFILE_VERSION_95 {
		@Override
		public String migrate(String json)
				throws MigrationException {

			// Both entries read the same source finding in "Bad Practice", and each enables one
			// target finding in "Imprecise Handling".
			return new JsonMigrator(List.of(
					new JsonFindingEnablement("cqse-empty-block",
							"Bad Practice", "cqse-empty-catch-block",
							"Imprecise Handling"),
					new JsonFindingEnablement("cqse-empty-block",
							"Bad Practice",
							"cqse-empty-try-finally-block",
							"Imprecise Handling")
			)).migrate(json);
		}
	},
	/**
	 * Renamed 'State with one sub-state' to 'Stateflow tansition paths not ending on a substate'.
	 */

	ANALYSIS_PROFILE_VERSION_96 {
		@Override
		public String migrate(String json)
				throws MigrationException {

			// Renames the finding within "Stateflow Checks"; the new name is matched exactly as
			// written here.
			return new JsonMigrator(List.of(
					new JsonFindingReplacement("State with one sub-state", "Stateflow Checks",
							"Stateflow tansition paths not ending on a substate", "Stateflow Checks")
			)).migrate(json);
		}
	},
	/**
	 * This semicolon ends the constant list. A new version declared before it becomes the last
	 * constant and therefore CURRENT_VERSION.
	 */
	;

	/**
	 * Regex for language definitions in an analysis profile xml.
	 */
	public static final Pattern LANGUAGE_PATTERN;

	/**
	 * The most recent analysis profile version element.
	 */
	public static final EAnalysisProfileVersion CURRENT_VERSION;

	/**
	 * Gets an analysis group from an analysis profile json. Note: If the analysis profile contains several analysis
	 * group names analysisGroupName then only the first is returned.
	 */
	private static ObjectNode getAnalysisGroup(ObjectNode analysisProfile, String analysisGroupName) {
		// A profile without a qualityIndicators array yields null, as does one where no group
		// carries the requested name.
		if (!analysisProfile.has("qualityIndicators")) {
			return null;
		}
		// checkedCast fails when qualityIndicators is present but is not an array.
		ArrayNode qualityIndicators = CCSMAssert.checkedCast(analysisProfile.get("qualityIndicators"),
				ArrayNode.class);
		// Indicators are scanned in array order.
		for (int i = 0; i < qualityIndicators.size(); i++) {
			JsonNode qualityIndicator = qualityIndicators.get(i);
			// A quality indicator without "groups" is skipped, and the search goes on with later
			// indicators.
			if (!qualityIndicator.has("groups")) {
				continue;
			}
			ArrayNode analysisGroups = CCSMAssert.checkedCast(qualityIndicator.get("groups"),
					ArrayNode.class);
			// The nested scan stops at the first match across all indicators, so later groups with
			// the same name are never returned.
			for (int j = 0; j < analysisGroups.size(); j++) {
				// Names are compared exactly with String.equals, so "task tags" would not match
				// "Task tags".
				if (analysisGroups.get(j).get("name").asText().equals(analysisGroupName)) {
					return CCSMAssert.checkedCast(analysisGroups.get(j), ObjectNode.class);
				}
			}
		}
		return null;
	}

	private static String replaceFinding(String xml, String oldFindingName, String oldFindingGroup,
										 String newFindingName, String newFindingGroup)
			throws MigrationException {
		// Wraps one FindingReplacement in its own XMLMigrator. The single-finding renames of
		// VERSION_71, VERSION_73 and VERSION_75 call it.
		return new XMLMigrator(List.of(new FindingReplacement(oldFindingName, oldFindingGroup,
				newFindingName, newFindingGroup))).migrate(xml);
	}

	/**
	 * Removes the "Missing braces for block statements" finding if the analysis profile uses no language outside the
	 * given languages.
	 */
	private static String deleteMissingBracesFinding(String xml, String groupName, EnumSet<ELanguage> languages)
			throws MigrationException {
		// Language detection runs on the raw XML text, so no document is parsed unless a deletion
		// is actually needed.
		List<ELanguage> analysisProfileLanguages = getLanguagesInUse(xml);

		// complementOf turns the allowed set into every other language. An empty language list
		// matches nothing, so a profile without detected languages loses the finding.
		if (analysisProfileLanguages.stream().anyMatch(EnumSet.complementOf(languages)::contains)) {
			// if another language is enabled, the finding is kept
			return xml;
		}

		// Deletes the finding only in the group passed by the caller; VERSION_41 passes
		// "Formatting".
		return new XMLMigrator(
				List.of(new FindingDeletion("Missing braces for block statements", groupName))).migrate(xml);
	}

	/**
	 * Removes the "Commented-out code" finding if the analysis profile uses no language outside the given languages.
	 */
	private static String deleteCommentedCodeFinding(String xml, String groupName, EnumSet<ELanguage> languages)
			throws MigrationException {
		// Uses the same decision as the braces helper; only the finding name in the deletion
		// differs.
		List<ELanguage> analysisProfileLanguages = getLanguagesInUse(xml);

		if (analysisProfileLanguages.stream().anyMatch(EnumSet.complementOf(languages)::contains)) {
			// if another language is enabled, the finding is kept
			return xml;
		}

		// VERSION_57 passes "General checks (built-in)" as the group for this deletion.
		return new XMLMigrator(List.of(new FindingDeletion("Commented-out code", groupName))).migrate(xml);
	}

	/**
	 * Applies the given migrations only if one of the given languages is in use in the analysis profile.
	 */
	private static String migrateForLanguages(String xml, EnumSet<ELanguage> languages, IXmlMigration... migrations)
			throws MigrationException {
		// Unlike the two deletion helpers, this tests membership in the given set directly. The
		// migrations run when at least one profile language is in it, and a profile with no
		// detected languages is returned unchanged.
		List<ELanguage> analysisProfileLanguages = getLanguagesInUse(xml);

		if (analysisProfileLanguages.stream().anyMatch(languages::contains)) {
			return new XMLMigrator(migrations).migrate(xml);
		}

		return xml;
	}

	static {
		// The lazy part lets the opening tag carry attributes. The greedy .* with DOTALL spans
		// newlines and runs to the last closing tag, so repeated language entries all fall inside
		// one match.
		LANGUAGE_PATTERN = Pattern.compile("<languages.*?>.*</languages>", Pattern.DOTALL);

		// Static fields of an enum are initialized after its constants, so values() is complete
		// here. The result is the last declared constant.
		CURRENT_VERSION = EAnalysisProfileVersion.values()[EAnalysisProfileVersion.values().length - 1];
	}

	/**
	 * Returns the list of languages used in the provided analysis profile XML.
	 */
	private static List<ELanguage> getLanguagesInUse(String analysisProfileXml) {
		// Only the first match is used. When there is no match, the list stays empty.
		Matcher matcher = LANGUAGE_PATTERN.matcher(analysisProfileXml);
		List<ELanguage> usedLanguages = new ArrayList<>();
		if (matcher.find()) {
			String languagesString = matcher.group(0);

			// A language counts as used when its enum name appears anywhere in the matched block.
			// The list follows ELanguage declaration order.
			for (ELanguage language : ELanguage.values()) {
				if (languagesString.contains(language.name())) {
					usedLanguages.add(language);
				}
			}
		}
		return usedLanguages;
	}
}
