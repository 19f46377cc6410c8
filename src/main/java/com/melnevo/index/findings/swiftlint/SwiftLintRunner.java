/*
 * Runs a local SwiftLint executable over the Swift files in the change set and synchronizes the
 * resulting findings. execute gathers the Swift elements and writes each one's text into a fresh
 * temporary directory at its uniform path. It then writes a .swiftlint.yml that enables only the
 * selected checks and runs swiftlint with that directory as working directory. The output is
 * parsed with SwiftLintOutputParser against the same path-to-element map. A non-successful exit
 * code is only logged; the output is still parsed and synchronized.
 */
package com.melnevo.index.findings.swiftlint;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This step executes the selected SwiftLint rules on all Swift files in the
 * change set and creates findings for all problems found. This is done using a
 * local SwiftLint executable which must be present. An unsuccessful SwiftLint
 * run is only logged and does not fail the step.
 */
public class SwiftLintRunner extends FindingsSynchronizingAnalyzingStepBase {
	public static final String CHECKS_PARAMETER = "checks";
	private static final Logger LOGGER = LogManager.getLogger();
	public static final String SWIFTLINT_EXECUTABLE = "swiftlint";

	/**
	 * Rule identifiers written into the generated configuration; their count is also logged before
	 * each run.
	 */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	@Override
	public void execute() throws Exception {
		List<TokenElementInfo> tokenElements = getTokenElementsToAnalyze(Set.of(ELanguage.SWIFT));
		if (tokenElements.isEmpty()) {
			LOGGER.info("No Swift files in change set. Skipping SwiftLint execution.");
			return;
		}
		// The input files, the configuration and the process all use this single directory, which
		// is removed once findings are synchronized.
		CanonicalFile tempDirectory = createTemporaryDirectory();
		LOGGER.info(
				"Processing " + tokenElements.size() + " Swift files using " + selectedChecks.size()
						+ " enabled SwiftLint checks in working directory " + tempDirectory.getCanonicalPath());

		// This map is built while writing the files, so the parser can only attach findings to
		// elements that were actually handed to SwiftLint.
		Map<String, TokenElementInfo> uniformPathToElement = prepareSwiftLintInputFiles(tokenElements, tempDirectory);
		ProcessUtils.ExecutionResult result = executeSwiftLint(tempDirectory);
		processResultAndPersistFindings(uniformPathToElement, result);
		FileSystemUtils.deleteRecursively(tempDirectory);
	}

	private Map<String, TokenElementInfo> prepareSwiftLintInputFiles(List<TokenElementInfo> tokenElements,
			CanonicalFile tempDirectory) throws IOException {
		Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>();
		for (TokenElementInfo tokenElement : tokenElements) {
			File file = new File(tempDirectory, tokenElement.getUniformPath());
			FileSystemUtils.writeFileUTF8(file, tokenElement.getText());
			uniformPathToElement.put(tokenElement.getUniformPath(), tokenElement);
		}
		// Written after the source files, into the directory root where swiftlint runs and reads
		// its .swiftlint.yml.
		writeSwiftLintConfiguration(tempDirectory);
		return uniformPathToElement;
	}

	private void processResultAndPersistFindings(Map<String, TokenElementInfo> uniformPathToElement,
			ProcessUtils.ExecutionResult result) throws StorageException {
		String stdErr = result.getStderr();
		// Stderr is always logged at info level, whether or not the run succeeded.
		LOGGER.info(stdErr);
		if (!wasSuccessfulRun(result)) {
			LOGGER.error("SwiftLint result code: " + result.getReturnCode());
		}

		SwiftLintOutputParser outputParser = new SwiftLintOutputParser(pathLookupIndex, uniformPathToElement);
		ListMap<String, IndexFinding> findings = outputParser.parseOutput(result.getStdout());
		// The category passed here is the same one the parser puts on every finding.
		synchronizeFindings(findings, SwiftLintOutputParser.FINDING_CATEGORY);
	}

	private static ProcessUtils.ExecutionResult executeSwiftLint(CanonicalFile tempDirectory) throws IOException {
		// No arguments are passed; the working directory decides both the files linted and the
		// configuration used.
		List<String> command = List.of(SWIFTLINT_EXECUTABLE);
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(tempDirectory);
		return ProcessUtils.execute(processBuilder);
	}

	private @NonNull CanonicalFile createTemporaryDirectory() throws IOException {
		CanonicalFile tempDirectory = getTempFile("swiftlint", "");
		FileSystemUtils.mkdir(tempDirectory);
		return tempDirectory;
	}

	private void writeSwiftLintConfiguration(CanonicalFile tempDirectory) throws IOException {
		File configurationFile = new File(tempDirectory, ".swiftlint.yml");
		// For checks line_length and force_cast this writes "only_rules:\n  - line_length\n  -
		// force_cast\n".
		FileSystemUtils.writeFileUTF8(configurationFile,
				"only_rules:\n  - " + StringUtils.concat(selectedChecks, "\n  - ") + "\n");
	}

	private static boolean wasSuccessfulRun(ProcessUtils.ExecutionResult result) {
		// Return code 2 counts as success alongside 0, so only other codes are logged as errors.
		return result.getReturnCode() == 0 || result.getReturnCode() == 2;
	}

}
