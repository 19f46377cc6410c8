package com.melnevo.index.findings.pylint;

import com.melnevo.index.configuration.tools.Rule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts available pylint checks from the installed pylint binary. Generates
 * the description.md files for each check and adds checks not yet handled in
 * "check-mappings.tsv".
 */
public class PylintChecksExtractor {

	/**
	 * The lookbehind checks the character before the end of the match, not after it, so a name
	 * already wrapped in backticks on both sides still matches and gets a second pair.
	 */
	private static final String UNESCAPED_INIT_LIKE_METHOD_PATTERN = "(?<!`)(__[a-zA-Z]+__)(?<!`)";
	private static final String UNESCAPED_METHOD_WITH_PARENTHESIS_PATTERN = "(?<!`)([a-zA-Z._]+\\(\\))(?<!`)";
	/**
	 * A URL runs up to the next space, so trailing punctuation such as a period ends up inside the
	 * angle brackets.
	 */
	private static final String UNFORMATTED_URL_PATTERN = "(?<!<)(http[^ ]+)(?<!>)";

	/**
	 * Path for descriptions of specific pylint checks. We store one description
	 * per file with the check name as the filename.
	 */
	private static final String PYLINT_MD_DESCRIPTION_FOLDER = "engine/com.melnevo.index/class-resources/com/melnevo/index/configuration/tools/pylint/descriptions";
	/**
	 * Path to the .tsv file that contains mappings of pylint checks. Checks that
	 * are not yet part of it are added with TODO placeholders.
	 */
	private static final File PYLINT_CHECK_MAPPINGS = new File(
			"engine/com.melnevo.index/class-resources/com/melnevo/index/configuration/tools/pylint/check-mappings.tsv");

	/**
	 * Main method for this script, see class comment for more info.
	 */
	public static void main(String... arguments) throws IOException, ProjectConfigurationException {
		// Both lists are read before anything is written, so the mapped set reflects the mappings
		// file as it was at start.
		List<Rule> allChecksFromPylint = getAvailablePylintChecks();
		Set<String> allChecksFromMelnevo = getMappedPylintChecks();

		updateMarkdowns(allChecksFromPylint);
		// Only unmapped ids are appended; a check already in the file is left untouched, so reruns
		// do not duplicate lines.
		updateCheckMappings(allChecksFromPylint, allChecksFromMelnevo);
	}

	/**
	 * Creates a markdown file for each check with the pylint description. In
	 * this process, some enhancements are done regarding markdown markup so that
	 * the descriptions look more pretty
	 */
	private static void updateMarkdowns(List<Rule> allChecksFromPylint) throws IOException {
		for (Rule rule : allChecksFromPylint) {
			File descriptionFile = Paths.get(PYLINT_MD_DESCRIPTION_FOLDER, rule.id + ".md").toFile();
			FileSystemUtils.writeFile(descriptionFile, rule.description);
		}
	}

	/**
	 * For all checks that aren't mapped, an entry will be added to the
	 * "check-mappings.tsv".
	 */
	private static void updateCheckMappings(List<Rule> allChecksFromPylint, Set<String> allChecksFromMelnevo)
			throws IOException {
		List<String> missingCheckMappings = CollectionUtils.filterAndMap(allChecksFromPylint,
				pylintCheck -> !allChecksFromMelnevo.contains(pylintCheck.id), pylintCheck -> pylintCheck.id);

		List<String> checkMappings = FileSystemUtils.readLinesUTF8(PYLINT_CHECK_MAPPINGS);
		checkMappings.addAll(CollectionUtils.map(missingCheckMappings, name -> name + "\t\tTODO\tTODO\tIGNORED"));

		FileSystemUtils.writeLines(PYLINT_CHECK_MAPPINGS, checkMappings);
	}

	/**
	 * Returns all checks available in the installed pylint version.
	 */
	private static @NonNull List<Rule> getAvailablePylintChecks() throws IOException {
		List<Rule> checks = new ArrayList<>();
		List<String> command = List.of("pylint", "--list-msgs");
		ProcessBuilder builder = new ProcessBuilder(command);
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder);
		String stdOut = result.getStdout();

		// each check's information (id, description) lives in one block
		String[] potentialChecks = stdOut.split("\\n[:\n]");
		for (String potentialCheck : potentialChecks) {
			String[] lines = potentialCheck.split("\n");

			Optional<String> checkName = extractCheckName(lines);
			// Blocks without a parenthesis in their first line are skipped, so preamble text
			// yields no rule.
			if (!checkName.isEmpty()) {
				String checkDescription = extractCheckDescription(lines);
				Rule rule = new Rule();
				rule.id = checkName.get();
				rule.description = checkDescription;
				checks.add(rule);
			}
		}
		return checks;
	}

	private static Set<String> getMappedPylintChecks() throws IOException {
		Set<String> mappedPylintChecks = new HashSet<>();
		List<String> checkMappings = FileSystemUtils.readLinesUTF8(PYLINT_CHECK_MAPPINGS);
		for (String line : checkMappings) {
			// Only the first column is used; a blank line adds the empty string to the set.
			String[] checkData = line.split("\t");
			mappedPylintChecks.add(checkData[0]);
		}

		return mappedPylintChecks;
	}

	/**
	 * Extract the name of the check from the first line of the given string
	 * array. This requires that the first line contains the check ID in
	 * parenthesis.
	 */
	private static Optional<String> extractCheckName(String[] lines) {
		if (lines[0].indexOf('(') < 0) {
			// not a valid check example
			return Optional.empty();
		}
		// The name is taken from the text before the first ": ", split on hyphens; for example
		// "unused-import (W0611)" becomes "Unused Import (W0611)".
		String[] firstLineParts = lines[0].split(": ");
		List<String> checkNameParts = new ArrayList<>();
		for (String part : firstLineParts[0].split("-")) {
			// Characters other than letters, digits, parentheses, spaces and hyphens are dropped
			// before each part is capitalized.
			checkNameParts.add(StringUtils.capitalize(part.replaceAll("[^A-Za-z0-9() -]", "")));
		}

		return Optional.of(String.join(" ", checkNameParts));
	}

	/**
	 * Extracts the description of the check. This assumes the description is output as the second and following lines
	 * of the given string array. Some transformations are applied too.
	 */
	private static String extractCheckDescription(String[] lines) {
		List<String> descriptionParts = new ArrayList<>();
		// Starts at index 1 because line 0 holds the check name; a block of one line gives an
		// empty description.
		for (int i = 1; i < lines.length; i++) {
			descriptionParts.add(addMarkdownMarkings(lines[i].trim()));
		}
		return String.join("\n", descriptionParts);
	}

	/**
	 * Potentially adds markdown markings like code or quote when encountering parenthesis or URLS Does not handle
	 * punctations or fixes the line
	 */
	private static String addMarkdownMarkings(String line) {
		// Dunder names are wrapped first, then calls ending in "()", then bare URLs are put in
		// angle brackets.
		return line.replaceAll(UNESCAPED_INIT_LIKE_METHOD_PATTERN, "`$1`").replaceAll(
				UNESCAPED_METHOD_WITH_PARENTHESIS_PATTERN, "`$1`").replaceAll(UNFORMATTED_URL_PATTERN, "<$1>");
	}
}
