/*
 * Runs `pylint --list-msgs`, parses its stdout into rules, writes one markdown description file
 * per rule and appends rows for still-unmapped rules to the check-mappings TSV. main collects the
 * pylint checks and the first column of the existing mapping rows before writing anything.
 * updateMarkdowns then overwrites a description file for every check, mapped or not.
 * updateCheckMappings re-reads the TSV and writes it back with the new rows appended at the end.
 * Both paths are relative to the working directory, so the tool only finds its files when run from
 * the module root.
 */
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
 * Extracts the available pylint checks, creates the markdowns for them and
 * updates the available checks with the newly acquired ones, saving them to the
 * check mappings.
 */
public class PylintChecksExtractor {

	/**
	 * The lookarounds skip names already wrapped in backticks, so running the conversion over its
	 * own output does not wrap a name twice.
	 */
	private static final String UNESCAPED_INIT_LIKE_METHOD_PATTERN = "(?<!`)(__[a-zA-Z]+__)(?<!`)";
	/**
	 * Wraps names followed by empty parentheses in backticks, e.g. "call setup() first" becomes
	 * "call `setup()` first", unless a backtick already sits directly before or after the name.
	 */
	private static final String UNESCAPED_METHOD_WITH_PARENTHESIS_PATTERN = "(?<!`)([a-zA-Z._]+\\(\\))(?!`)";
	/**
	 * Wraps text starting with "http" up to the next space in angle brackets so markdown renders
	 * it as an autolink.
	 */
	private static final String UNFORMATTED_URL_PATTERN = "(?<!<)(http[^ ]+)(?<!>)";

	/**
	 * Resolved against the working directory; one "<id>.md" file per check is written here.
	 */
	private static final String PYLINT_MD_DESCRIPTION_FOLDER = "src/main/resources/com/melnevo/index/configuration/tools/"
			+ "pylint/descriptions";
	private static final File PYLINT_CHECK_MAPPINGS = new File(
			"src/main/resources/com/melnevo/index/configuration/tools/pylint/"
					+ "check-mappings.tsv");

	/**
	 * Determines those pylint checks that are not yet categorized and writes
	 * them as uncategorized rules to the end of {@link #PYLINT_CHECK_MAPPINGS}.
	 */
	public static void main(String... arguments) throws IOException, ProjectConfigurationException {
		List<Rule> allChecksFromPylint = getAvailablePylintChecks();
		Set<String> allChecksFromMelnevo = getMappedPylintChecks();

		updateMarkdowns(allChecksFromPylint);
		updateCheckMappings(allChecksFromPylint, allChecksFromMelnevo);
	}

	/**
	 * Updates the markdowns for all checks from pylint.
	 */
	private static void updateMarkdowns(List<Rule> allChecksFromPylint) throws IOException {
		for (Rule rule : allChecksFromPylint) {
			File descriptionFile;

			// The file name is the whole extracted check name, spaces and parentheses included, so
			// each distinct name gets its own file and an existing file is overwritten.
			descriptionFile = Paths.get(PYLINT_MD_DESCRIPTION_FOLDER, rule.id + ".md").toFile();

			System.out.println("Updating " + descriptionFile.getAbsolutePath());
			FileSystemUtils.writeFile(descriptionFile, rule.description);
		}
	}

	private static void updateCheckMappings(List<Rule> allChecksFromPylint, Set<String> allChecksFromMelnevo)
			throws IOException {
		// Keeps the names of those pylint checks that do not yet appear as a first column in the
		// TSV.
		List<String> missingCheckMappings = CollectionUtils.filterAndMap(allChecksFromPylint,
				pylintCheck -> !allChecksFromMelnevo.contains(pylintCheck.id),
				pylintCheck -> pylintCheck.id);

		List<String> checkMappings = FileSystemUtils.readLinesUTF8(PYLINT_CHECK_MAPPINGS);
		checkMappings.addAll(CollectionUtils.map(missingCheckMappings, name -> name + "\t\tTODO\tTODO\tIGNORED"));

		System.out.println("Updating " + PYLINT_CHECK_MAPPINGS.getAbsolutePath());
		FileSystemUtils.writeLines(PYLINT_CHECK_MAPPINGS, checkMappings);
	}

	/**
	 * Extracts all available pylint checks from the local python environment.
	 */
	private static @NonNull List<Rule> getAvailablePylintChecks() throws IOException {
		List<Rule> checks = new ArrayList<>();

		List<String> command = List.of("pylint", "--list-msgs");
		ProcessBuilder builder = new ProcessBuilder(command);
		// Only stdout is parsed; an empty stdout splits into a single empty block without '(' and
		// so yields no checks.
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder);

		String stdOut = result.getStdout();
		// Splits at each newline that is followed by a colon or a second newline, consuming that
		// character. Each block therefore begins with a message header line followed by its
		// description lines, and a blank line also ends a block.
		String[] potentialChecks = stdOut.split("\\n[:\n]");

		for (String potentialCheck : potentialChecks) {
			String[] lines = potentialCheck.split("\n");

			Optional<String> checkName = extractCheckName(lines);
			// Blocks whose first line has no '(' carry no check name and are skipped.
			if (checkName.isEmpty()) {
				continue;
			}
			String checkDescription = extractCheckDescription(lines);

			Rule rule = new Rule();
			rule.id = checkName.get();
			rule.description = checkDescription;

			checks.add(rule);
		}

		return checks;
	}

	/**
	 * Reads the pylint checks that have already been categorized.
	 */
	private static Set<String> getMappedPylintChecks() throws IOException {
		Set<String> mappedPylintChecks = new HashSet<>();
		List<String> checkMappings = FileSystemUtils.readLinesUTF8(PYLINT_CHECK_MAPPINGS);
		for (String line : checkMappings) {
			// The check name is the first tab-separated column; a line without tabs is taken
			// whole.
			String[] checkData = line.split("\t");
			mappedPylintChecks.add(checkData[0]);
		}

		return mappedPylintChecks;
	}

	private static Optional<String> extractCheckName(String[] lines) {
		if (lines[0].indexOf('(') < 0) {
			return Optional.empty();
		}

		// Example: the header "unused-import (W0611): *Unused %s*" keeps "unused-import (W0611)"
		// before ": ". That splits at '-' into "unused" and "import (W0611)". Each part keeps only
		// letters, digits, parentheses, spaces and hyphens, is capitalized, and the parts are
		// joined with spaces.
		String[] firstLineParts = lines[0].split(": ");
		List<String> checkNameParts = new ArrayList<>();
		for (String part : firstLineParts[0].split("-")) {
			checkNameParts.add(StringUtils.capitalize(part.replaceAll("[^A-Za-z0-9() -]", "")));
		}
		return Optional.of(String.join(" ", checkNameParts));
	}

	private static String extractCheckDescription(String[] lines) {
		List<String> descriptionParts = new ArrayList<>();
		// Starts at 1 because the first line is the header consumed by extractCheckName; a block
		// with only a header gives an empty description.
		for (int i = 1; i < lines.length; i++) {
			descriptionParts.add(addMarkdownMarkings(lines[i].trim()));
		}

		return String.join("\n", descriptionParts);
	}

	private static String addMarkdownMarkings(String line) {
		// Example: "override __eq__ and call setup()" becomes "override `__eq__` and call
		// `setup()`"; the URL pattern is applied last.
		return line.replaceAll(UNESCAPED_INIT_LIKE_METHOD_PATTERN, "`$1`")
				.replaceAll(UNESCAPED_METHOD_WITH_PARENTHESIS_PATTERN, "`$1`")
				.replaceAll(UNFORMATTED_URL_PATTERN, "<$1>");
	}
}
