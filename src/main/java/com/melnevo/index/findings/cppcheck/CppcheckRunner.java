/*
 * Runs the cppcheck executable separately for each analyzed file and turns the diagnostics it
 * writes to standard error into findings keyed by uniform path. prepareAndRunCppcheck first writes
 * every element's source and include files into one shared code directory. It then creates up to
 * two jobs per element: missing-include checks run with --check-config, and the other checks run
 * normally. Each job writes its own suppression list, compile_commands.json and command file into
 * its own check directory before starting the process. Jobs run on one static fixed-size pool and
 * share the synchronized findings map and the parseLogEntries list. Static helpers report whether
 * the executable is available, its version output and its check descriptions.
 */
package com.melnevo.index.findings.cppcheck;

import com.melnevo.index.configuration.tools.CppcheckInternalConfiguration;
import com.melnevo.index.findings.CppFileUtils;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.clangtidy.ProcessWrapper;
import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;

import eu.cqse.check.framework.core.ruleset.EMisraC2012Rule;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.util.CppLanguageFeatureParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Runs cppcheck on code and parses its output into {@link IndexFinding}s.
 */
public class CppcheckRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/** VM property to specify the path to the cppcheck executable */
	public static final String CPPCHECK_EXE_VM_PROPERTY_NAME = "com.melnevo.cppcheck-exe";

	/** VM option to change the maximum number of parallel cppcheck processes.*/
	private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.cppcheck.max-num-parallel-processes";
	/**
	 * Five jobs by default. The property is read only once, when the class loads and builds the
	 * executor below. Changing it later has no effect, and a non-numeric value makes class
	 * initialization fail.
	 */
	private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT = "5";

	/** VM option to change the timeout for cppcheck processes. */
	private static final String CPPCHECK_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.cppcheck.process_timeout_minutes";

	/**
	 * Unlike the parallelism limit, this is read again on every run by
	 * determineCppcheckProcessTimeoutMinutes, so it can change between runs.
	 */
	private static final String CPPCHECK_PROCESS_TIMEOUT_DEFAULT = "7";

	/** Executor that limits the number of cppcheck processes running at the same time. */
	private static final ExecutorService CPPCHECK_JOB_EXECUTOR = Executors
			.newFixedThreadPool(Integer.parseInt(System.getProperty(
					CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION, CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT)));
	/**
	 * Fallback returned by loadConfiguredCppcheckExe when the executable property is not set.
	 */
	public static final String CPPCHECK_EXECUTABLE_DEFAULT_NAME = "cppcheck";

	/**
	 * Compilation database written into each check directory and passed to cppcheck through
	 * --project.
	 */
	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";
	/**
	 * Lists every available check id that no enabled check starts with; cppcheck receives it
	 * through --suppressions-list.
	 */
	private static final String CPPCHECK_SUPPRESS_CHECK_FILE = "suppress.txt";
	/**
	 * Records the full command line in the check directory, and is written even for dry runs.
	 */
	private static final String CPPCHECK_COMMAND_TXT_FILE_NAME = "CppcheckCommand.txt";

	/**
	 * Lines containing this marker are dropped from the warning-level log by filterErrorLog but
	 * stay in the debug-level log.
	 */
	private static final String UNMATCHED_SUPPRESSION = "[unmatchedSuppression]";
	/** list of cppcheck diagnostic IDs that we regard as errors. */
	private static final Set<String> CPPCHECK_DIAGNOSTIC_ERROR = Set.of(
			"missingIncludeSystem",
			"missingInclude"
			);
	/**
	 * getMisraRule replaces this prefix with MISRA_ and dots with underscores, so misra-c2012-10.4
	 * is looked up as the enum constant MISRA_10_4.
	 */
	private static final String MISRA_CHECK_IDENTIFIER = "misra-c2012-";

	public final TokenElementIndex tokenElementIndex;
	public final BasicTokenElementIndex basicTokenElementIndex;
	/**
	 * Commit attached to every parse log entry this runner creates.
	 */
	private final CommitDescriptor commit;
	/**
	 * Written from the pool threads while jobs run, which is why the list is wrapped as
	 * synchronized. This class adds to it but never clears it, so entries accumulate across calls.
	 */
	private final List<ParseLogEntry> parseLogEntries = Collections
			.synchronizedList(new ArrayList<>());
	/**
	 * Writes each element's include files into the code directory during writeFiles; one instance
	 * serves all elements.
	 */
	private final CppIncludeHandler includeHandler;

	/** Checks that are run in a separate cppcheck run with {@code --check-config}. */
	private static final Set<String> CONFIG_CHECKS = Set.of(
				"missingInclude",
				"missingIncludeSystem"
			);

	/** Creates a new cppcheck runner for the given store and elements. */
	public CppcheckRunner(BasicTokenElementIndex basicTokenElementIndex, FileIncludeLookup fileIncludeLookup,
			TokenElementIndex tokenElementIndex, CommitDescriptor commit) throws StorageException {
		this.includeHandler = new CppIncludeHandler(tokenElementIndex,
				basicTokenElementIndex, fileIncludeLookup);
		this.tokenElementIndex = tokenElementIndex;
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.commit = commit;
	}

	/**
	 * Prepares the files and run configurations for cppcheck. The prepared run is then executed.
	 *
	 * @param filesToAnalyze
	 * 		The files which cppcheck is run on. It is important to note that each file is run separately.
	 * @param tempDirectory
	 * 		The root path to the temp directory. In this directory all files necessary to the run are stored.
	 * @param globalCompilerArguments
	 * 		Compiler arguments which apply to all program points.
	 *
	 * @return The generated findings.
	 */
	public ListMap<String, IndexFinding> prepareAndRunCppcheck(List<TokenElementInfo> filesToAnalyze,
															   CanonicalFile tempDirectory, List<String> selectedChecks,
															   String enabledChecksForCRegex,
															   List<String> globalCompilerArguments, boolean dryRun)
			throws IOException, StorageException {
		// Shared by all jobs; setupConfigAndRunForElement locks this instance before appending
		// each element's findings.
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// All elements share this code directory. writeFiles fills it completely before any job is
		// created, and later steps use it as the working directory and as the base of file paths.
		File codeDirectory = new File(tempDirectory, "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory);

		// Both maps are keyed by uniform path. An element whose path was already written gets a
		// main file but no include set, hence the getOrDefault calls below.
		HashMap<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap = new HashMap<>();
		HashMap<String, String> mainFilesMap = new HashMap<>();
		writeFiles(filesToAnalyze, codeDirectory, relevantIncludeFilesMap, mainFilesMap);

		// A dry run works sequentially on the calling thread. It uses the full selected check
		// list, without the C-only filter or the config-check split, and writes every element's
		// files into the same check directory. No process is started, so the returned map stays
		// empty.
		if (dryRun) {
			for (TokenElementInfo element : filesToAnalyze) {
				Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(
						element.getUniformPath(), Collections.emptySet());
				String mainFile = mainFilesMap.get(element.getUniformPath());
				setupConfigAndRunForElement(element, selectedChecks,
						globalCompilerArguments, true,
						findings,
						codeDirectory,
						relevantIncludeFiles,
						mainFile,
						new File(tempDirectory, "check"), false);
			}
			return findings;
		}

		// Jobs are collected first and submitted together, so invokeAll can block until all of
		// them have finished.
		List<Callable<Void>> cppcheckJobs = new ArrayList<>();

		// Computed once. It replaces selectedChecks for elements tagged CPP whose content is not
		// detected as C++.
		List<String> enabledChecksForC = filterChecksByRegex(selectedChecks, enabledChecksForCRegex);

		for (int i = 0; i < filesToAnalyze.size(); i++) {
			// Effectively final copy of the index for the lambdas. It selects the element and also
			// names the job's check directory, so jobs get separate directories even when uniform
			// paths repeat.
			int finalI = i;
			TokenElementInfo element = filesToAnalyze.get(i);

			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(
					element.getUniformPath(), Collections.emptySet());
			// May be null if writeFiles recorded nothing for this path; runCppcheckOnElement then
			// logs the element and skips it.
			String mainFile = mainFilesMap.get(element.getUniformPath());

			List<String> selectedChecksForElement = getSelectedChecksForElement(selectedChecks, element,
					enabledChecksForC);

			// Missing-include checks need their own --check-config run, so the selection is split.
			// For example, [missingInclude, nullPointer] at index 3 gives two jobs, in
			// check_config3 and check_3. If both halves are empty, the element gets no job.
			List<String> enabledConfigChecks = selectedChecksForElement.stream().filter(CONFIG_CHECKS::contains)
					.toList();
			List<String> enabledNonConfigChecks = selectedChecksForElement.stream().filter(
					c -> !CONFIG_CHECKS.contains(c)).toList();

			if (!enabledConfigChecks.isEmpty()) {
				cppcheckJobs.add(() -> setupConfigAndRunForElement(filesToAnalyze.get(finalI),
						enabledConfigChecks,
						globalCompilerArguments, false,
						findings,
						codeDirectory,
						relevantIncludeFiles,
						mainFile,
						new File(tempDirectory, "check_config" + finalI),
						true));
			}
			if (!enabledNonConfigChecks.isEmpty()) {
				cppcheckJobs.add(() -> setupConfigAndRunForElement(filesToAnalyze.get(finalI),
						enabledNonConfigChecks,
						globalCompilerArguments, false,
						findings,
						codeDirectory,
						relevantIncludeFiles,
						mainFile,
						new File(tempDirectory, "check_" + finalI),
						false));
			}
		}
		try {
			// Blocks until every job completes. Runtime exceptions thrown inside a job stay in its
			// Future, and the futures are never read for results.
			List<Future<Void>> futures = CPPCHECK_JOB_EXECUTOR.invokeAll(cppcheckJobs);
			// invokeAll promises that all futures are done on normal return, so this only guards
			// that contract.
			if (futures.stream().anyMatch(future -> !future.isDone())) {
				LOGGER.error(
						"Some cppcheck job was not completed (future was not done). ExecutorService.invokeAll violated it's contract.");
			}
		} catch (InterruptedException e) {
			// After an interrupt, the findings added by jobs that already finished are still
			// returned.
			LOGGER.error("Thread interrupted while running cppcheck. Results might be incomplete.", e);
		}
		return findings;
	}

	/** Filters the given list of check IDs by the given regex. This can be used to determine which checks are relevant for C files. */
	private static List<String> filterChecksByRegex(List<String> selectedChecks, String regex) {
		// A null selection yields no checks. A null regex keeps the whole selection, so C files
		// then get every selected check.
		if (selectedChecks == null) {
			return CollectionUtils.emptyList();
		}
		if (regex == null) {
			return selectedChecks;
		}
		// String.matches requires the whole id to match: misra.* keeps misra-c2012-1.1, but c.*
		// drops it.
		return selectedChecks.stream().filter(check -> check.matches(regex)).toList();
	}


	/**
	 * Returns the C-only list for elements tagged CPP when CppLanguageFeatureParser does not
	 * recognise their path and preprocessed tokens as C++. Every other element, including those in
	 * other languages, gets the full selection.
	 */
	private static List<String> getSelectedChecksForElement(List<String> selectedChecks, TokenElementInfo element,
															List<String> enabledChecksForC) {
		ELanguage language = element.getLanguage();
		if (language == ELanguage.CPP && !CppLanguageFeatureParser.isCpp(element.getUniformPath(),
				element.getPreprocessedTokens())) {
			return enabledChecksForC;
		}
		return selectedChecks;
	}

	/** Method used to run individual cppcheck runs (dependent on the element) */
	private Void setupConfigAndRunForElement(TokenElementInfo element,
											 List<String> checkSelector, List<String> globalCompilerArguments, boolean dryRun,
											 ListMap<String, IndexFinding> findings,
											 File codeDirectory, Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles,
											 String mainFile, File checkDirectory, boolean checkConfig) {
		// An IOException is logged here and not rethrown, so a failing element loses only its own
		// findings. The Void return type lets the call fit Callable<Void>.
		try {
			FileSystemUtils.ensureDirectoryExists(checkDirectory);
			List<IndexFinding> findingsOnElement = runCppcheckOnElement(
					checkDirectory, checkSelector, globalCompilerArguments, dryRun, codeDirectory,
					relevantIncludeFiles, element, mainFile, checkConfig);
			// Appends from concurrent pool threads are serialized by locking the shared findings
			// map.
			synchronized (findings) {
				findings.addAll(element.getUniformPath(), findingsOnElement);
			}
		} catch (IOException e) {
			LOGGER.error("IOException while running cppcheck for uniform path " + element.getUniformPath(), e);
		}
		return null;
	}

	/**
	 * Writes the run configuration, builds the process and records its command, in that order, and
	 * only then runs it. In a dry run the files are still written but the result is empty. A null
	 * main file means writeFiles had no entry for the path, and the element is skipped.
	 */
	private List<IndexFinding> runCppcheckOnElement(File checkDirectory, List<String> checkSelector,
													List<String> globalCompilerArguments, boolean dryRun,
													File codeDirectory,
													Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles,
													TokenElementInfo element, String mainFile,
													boolean checkConfig
	) throws IOException {
		if (mainFile == null) {
			LOGGER.error("Skipping " + element.getUniformPath()
					+ ". It should have been written to the file system but the file was not found.");
			return Collections.emptyList();
		}

		// Must come before the run, because cppcheck reads the suppression list and the
		// compilation database from checkDirectory by absolute path.
		writeCppcheckRunConfigFiles(checkSelector, globalCompilerArguments,
				checkDirectory, codeDirectory, element,
				mainFile, relevantIncludeFiles);
		ProcessWrapper process = createProcessWrapper(mainFile, codeDirectory, checkDirectory, checkConfig);
		writeCommandFile(process, checkDirectory);

		if (dryRun) {
			return Collections.emptyList();
		}

		List<CppcheckOutputParser.CppcheckResultItem> resultItems = runCppcheck(process, mainFile);
		return convertCppcheckResultsToFindings(codeDirectory, element,
				resultItems);
	}

	/**
	 * Writes the two files that createProcessWrapper points cppcheck at, both inside
	 * checkDirectory.
	 */
	private void writeCppcheckRunConfigFiles(List<String> checkSelector,
											 List<String> globalCompilerArguments, File checkDirectory,
											 File codeDirectory, TokenElementInfo element,
											 String mainFile,
											 Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles)
			throws IOException {
		// write the suppression list for the checks that are not selected
		writeCppcheckConfig(checkDirectory, checkSelector);

		// Receives the shared parseLogEntries list, the commit and the CPPCHECK origin along with
		// this element's include files.
		List<String> localCompilerArguments = CppIncludeHandler.determineLocalCompilerArguments(
				globalCompilerArguments, element, parseLogEntries, commit, relevantIncludeFiles,
				EParseLogOrigin.CPPCHECK);

		// write compilation DB
		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		CppIncludeHandler.writeCompilationDb(codeDirectory, compilationCommand,
				localCompilerArguments, mainFile);
	}

	private static List<CppcheckOutputParser.CppcheckResultItem> runCppcheck(ProcessWrapper process,
																			 String mainFile) {
		List<CppcheckOutputParser.CppcheckResultItem> resultItems = new ArrayList<>();
		// Standard output is discarded, so only standard-error lines reach the parser.
		process.setOutputConsumer(t -> {
			// standard output is not needed
		});

		StringBuilder errorLog = new StringBuilder();
		// Every standard-error line goes into the error log, and lines that CppcheckOutputParser
		// recognises also become result items.
		process.setErrorConsumer(line -> {
			errorLog.append(line).append('\n');
			Optional<CppcheckOutputParser.CppcheckResultItem> resultItem =
					CppcheckOutputParser.parseIssue(line);
			resultItem.ifPresent(resultItems::add);
		});

		int timeoutMinutes = determineCppcheckProcessTimeoutMinutes();
		int returnCode = process.runWithTimeout(timeoutMinutes);
		// Logging happens only if the exit code is non-zero and something was written to standard
		// error. The warning shows the filtered log and the debug level shows the full one.
		if (returnCode != 0 && errorLog.length() != 0) {
			String completeErrorLog = errorLog.toString();
			String reducedErrorLog = filterErrorLog(completeErrorLog);
			if (!reducedErrorLog.isEmpty()) {
				LOGGER.warn("Received errors from cppcheck on file {}:\n{}", mainFile, reducedErrorLog);
			}
			LOGGER.debug("Full cppcheck error log on file {}:\n{}", mainFile, completeErrorLog);
		}

		// A return code of -1 discards everything parsed. Any other code keeps the items,
		// including non-zero codes.
		if (returnCode != -1) {
			return resultItems;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * A non-integer value throws a NumberFormatException naming the option and the value.
	 * setupConfigAndRunForElement catches only IOException, so this ends the job and stays in its
	 * Future.
	 */
	private static int determineCppcheckProcessTimeoutMinutes() {
		String optionValue = System.getProperty(CPPCHECK_PROCESS_TIMEOUT_VM_OPTION, CPPCHECK_PROCESS_TIMEOUT_DEFAULT);
		try {
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("Could not parse the value of the VM option " +
					CPPCHECK_PROCESS_TIMEOUT_VM_OPTION + " as an integer. This must be a timeout (positive integer) " +
					"in minutes. The value is `" + optionValue + "`.");
		}
	}

	/**
	 * The command is cppcheck, the absolute main file, --addon=misra, --enable=all, the
	 * suppression list and the project file, plus --check-config for config jobs. Everything is
	 * enabled, and the suppression list does the narrowing.
	 */
	private static ProcessWrapper createProcessWrapper(String mainFile, File codeDirectory, File checkDir,
													   boolean checkConfig) {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);

		// The compilation database refers to files in this directory, so cppcheck runs from here.
		process.setWorkingDirectory(codeDirectory);

		process.addArgument(codeDirectory.getAbsolutePath() + "/" + mainFile);

		process.addArgument("--addon=misra");
		process.addArgument("--enable=all");

		process.addArgument("--suppressions-list=" + checkDir.getAbsolutePath() + "/" + CPPCHECK_SUPPRESS_CHECK_FILE);
		process.addArgument("--project=" + new File(checkDir, COMPILE_COMMANDS_FILE_NAME).getAbsolutePath());

		if (checkConfig) {
			process.addArgument("--check-config");
		}
		return process;
	}

	/**
	 * Kept next to the config files so the exact invocation can be rerun by hand from that check
	 * directory.
	 */
	private static void writeCommandFile(ProcessWrapper process, File checkDir) throws IOException {
		FileSystemUtils.writeFile(new File(checkDir, CPPCHECK_COMMAND_TXT_FILE_NAME), "This is the command we use " +
				"to run cppcheck (using this folder as working directory):\n" + process.getCommand());
	}

	/**
	 * Drops empty lines, lines that are only a caret, and unmatched-suppression notices, then
	 * rejoins the rest with newlines and no trailing one. For example, lines a, ^ and b give a and
	 * b on two lines.
	 */
	private static String filterErrorLog(String completeErrorLog) {
		StringBuilder reducedLog = new StringBuilder();
		for (String line: StringUtils.splitLines(completeErrorLog)) {
			if (!line.isEmpty() && !line.equals("^") && !line.contains(UNMATCHED_SUPPRESSION)) {
				if (reducedLog.length() > 0) {
					reducedLog.append('\n');
				}
				reducedLog.append(line);
			}
		}
		return reducedLog.toString();
	}

	/**
	 * An available id stays active if any enabled check starts with it. Enabling misra-c2012-8.4
	 * therefore also keeps an available id misra-c2012-8 unsuppressed. An empty enabled list
	 * suppresses every available id.
	 */
	private static void writeCppcheckConfig(File checkDirectory,
											List<String> enabledChecks)
			throws IOException {

		List<String> availableCheckIds = CppcheckInternalConfiguration.loadAvailableCheckIds();

		File configFile = new File(checkDirectory, CPPCHECK_SUPPRESS_CHECK_FILE);
		StringBuilder suppressBuilder = new StringBuilder();
		for (String availableCheckId : availableCheckIds) {
			//Prefix matching
			if (enabledChecks.stream().noneMatch(e -> e.startsWith(availableCheckId))) {
				suppressBuilder.append(availableCheckId).append(StringUtils.LINE_SEPARATOR);
			}
		}
		// Outside dry runs each job has its own check directory, so this file belongs to a single
		// run.
		FileSystemUtils.writeFile(configFile, suppressBuilder.toString());

	}

	/**
	 * Writes each distinct uniform path once through CppFileUtils.saveFile, records the returned
	 * main file, and writes that element's include files through the include handler. The same
	 * addedUniformPaths set checked here is handed to writeIncludeFiles.
	 */
	private void writeFiles(List<TokenElementInfo> filesToAnalyze, File codeDirectory,
							HashMap<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap,
							HashMap<String, String> mainFilesMap) throws IOException, StorageException {
		Set<String> addedUniformPaths = new HashSet<>();
		for (TokenElementInfo element : filesToAnalyze) {
			// A repeated path leaves relevantIncludeFilesMap untouched, so the later getOrDefault
			// gives that element an empty include set.
			if (addedUniformPaths.contains(element.getUniformPath())) {
				// The file was already written for an earlier element with the same uniform path.
				// make sure we do not overwrite it, but we still need the mainfile, as it is used as argument
				mainFilesMap.put(element.getUniformPath(),
						CppFileUtils.makeOsSpecificPath(element.getUniformPath()));
			} else {
				mainFilesMap.put(element.getUniformPath(),
						CppFileUtils.saveFile(element, codeDirectory));
				// Added before writeIncludeFiles is called, so the set handed to it already
				// contains this file's path.
				addedUniformPaths.add(element.getUniformPath());
				relevantIncludeFilesMap.put(element.getUniformPath(), includeHandler.writeIncludeFiles(
						element, codeDirectory, addedUniformPaths, new HashSet<>(),
						CppIncludeHandler.getIncludePaths(element)));
			}
		}
	}

	/**
	 * Items without a source file are dropped. Missing-include diagnostics go to the parse log
	 * whichever file they name. Items for other files are skipped, and the rest become findings on
	 * this element.
	 */
	private List<IndexFinding> convertCppcheckResultsToFindings(
			File codeDir, TokenElementInfo originalTokenElement,
			List<CppcheckOutputParser.CppcheckResultItem> resultItems) {

		if (resultItems.isEmpty()) {
			return Collections.emptyList();
		}

		List<IndexFinding> findings = new ArrayList<>();
		String uniformPath = originalTokenElement.getUniformPath();
		// Compared as a plain string with each item's source file, so cppcheck must report exactly
		// this absolute path for a finding to be kept.
		String expectedPath = codeDir.getAbsolutePath() + File.separator + CppFileUtils.makeOsSpecificPath(uniformPath);
		// Offsets are computed from the element's text held in memory, not by reading the written
		// file.
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(originalTokenElement.getText());

		for (CppcheckOutputParser.CppcheckResultItem resultItem : resultItems) {
			if (StringUtils.isEmpty(resultItem.sourceFile())) {
				continue;
			}

			// for diagnostic errors we create parse log entries
			if (CPPCHECK_DIAGNOSTIC_ERROR.contains(resultItem.checkId())) {
				this.parseLogEntries.add(convertToParseLogError(codeDir, uniformPath, expectedPath, resultItem));
				continue;
			}

			// Skip items that do not belong to the current file
			if (!expectedPath.equals(resultItem.sourceFile())) {
				continue;
			}

			// calculate the OFFSETS from line numbers. This is required since cppcheck
			// produces line numbers, and we use offsets.
			int line = resultItem.lineNumber();
			// The location covers the whole reported line, from getOffset(line) up to one
			// character before the start of the following line.
			TextRegionLocation location = new TextRegionLocation(uniformPath,
					lineOffsetConverter.getOffset(line), lineOffsetConverter.getOffset(line + 1) - 1,
					line, line);

			Optional<EMisraC2012Rule> maybeMisraRule = getMisraRule(resultItem);

			// MISRA findings use the rule text as their message and carry rule id plus text as a
			// property and as a guideline mapping under the ruleset name. All other findings keep
			// cppcheck's message, cut to at most 1000 characters with an ellipsis.
			if (maybeMisraRule.isPresent()) {
				EMisraC2012Rule misraRule = maybeMisraRule.get();
				IndexFinding finding = new IndexFinding(resultItem.checkId(), "cppcheck",
						misraRule.getRuleText(), location);

				String ruleDescription = misraRule.getRuleId() + ": " + misraRule.getRuleText();
				finding.addProperties(Map.of(misraRule.getRulesetName(), ruleDescription));
				finding.setGuidelineMapping(SetMap.of(misraRule.getRulesetName(), ruleDescription));
				findings.add(finding);
			} else {
				String message = StringUtils.truncateWithEllipsis(resultItem.message(), 1000);
				IndexFinding finding = new IndexFinding(resultItem.checkId(), "cppcheck", message, location);
				findings.add(finding);
			}

		}

		return findings;
	}

	/**
	 * Returns empty for non-MISRA ids and for MISRA ids without a matching enum constant; the
	 * latter case is also logged as an error.
	 */
	private static Optional<EMisraC2012Rule> getMisraRule(
			CppcheckOutputParser.CppcheckResultItem resultItem) {
		if (resultItem.checkId().startsWith(MISRA_CHECK_IDENTIFIER)) {
			String misraId = resultItem.checkId().replace(MISRA_CHECK_IDENTIFIER, "MISRA_").replace(".", "_");
			EMisraC2012Rule eMisraC2012Rule = EnumUtils.valueOf(EMisraC2012Rule.class, misraId);
			if (eMisraC2012Rule == null) {
				LOGGER.error("Found unknown misra check when executing cppcheck: " + resultItem.checkId());
				return Optional.empty();
			}
			return Optional.of(eMisraC2012Rule);
		}
		return Optional.empty();
	}

	private ParseLogEntry convertToParseLogError(File codeDir, String uniformPath,
												 String expectedPath,
												 CppcheckOutputParser.CppcheckResultItem resultItem) {
		// Items from other files are reported at line 1 of the current file
		if (!expectedPath.equals(resultItem.sourceFile())) {
			return new ParseLogEntry(
					EParseLogOrigin.CPPCHECK,
					StringUtils.stripPrefix(resultItem.sourceFile(), codeDir.getAbsolutePath()) + ":"
							+
							resultItem.lineNumber() + ": "
							+ resultItem.message(),
					uniformPath, commit, 1);
		}
		int line = resultItem.lineNumber();
		return new ParseLogEntry(
				EParseLogOrigin.CPPCHECK,
				StringUtils.stripPrefix(resultItem.sourceFile(), codeDir.getAbsolutePath()) + ": "
						+ resultItem.message(),
				uniformPath, commit, line);
	}

	/**
	 * Returns the live synchronized list, not a copy. It grows while jobs run, and iterating it
	 * requires synchronizing on the list.
	 */
	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}

	/** Determines if the configured cppcheck executable is available on the current machine. */
	public static boolean cppCheckIsAvailable() {
		// Counts as available if the process could be started and finished within run(1)'s limit.
		// A non-zero exit still counts as available.
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");
		process.setOutputConsumer(t -> {
		});
		process.setErrorConsumer(t -> {
		});
		try {
			process.run(1);
			// the return code is ignored
			return true;
		} catch (IOException | TimeoutException e) {
			return false;
		}
	}

	/** Returns the return code and the output of running the cppcheck executable with {@code --version} */
	public static Pair<Integer, String> determineCppcheckVersion() {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");
		// Both streams are appended to this one buffer in arrival order, with a newline after each
		// line.
		StringBuffer combinedOut = new StringBuffer();
		process.setOutputConsumer(line -> combinedOut.append(line).append("\n"));
		process.setErrorConsumer(line -> combinedOut.append(line).append("\n"));
		int returnCode = process.runWithTimeout(1);
		return new Pair<>(returnCode, combinedOut.toString());
	}

	/**
	 * Returns the (possibly markdown enhanced) descriptions of all checks supported by the cppcheck executable for
	 * diagnostics.
	 */
	public static Map<String, String> getCheckDescriptions() {
		Map<String, String> descriptions = new HashMap<>();
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		// cppcheck prints its check list as XML on standard output. Each error element's id and
		// verbose attributes become a map entry. A parse failure is logged and leaves the map
		// empty.
		process.addArgument("--errorlist");

		StringBuilder stdOut = new StringBuilder();
		process.setOutputConsumer(line -> stdOut.append(line).append("\n"));
		process.setErrorConsumer(t -> {
		});
		process.runWithTimeout(1);

		InputStream stream = new ByteArrayInputStream(stdOut.toString().getBytes(StandardCharsets.UTF_8));

		try {
			Document document = XMLUtils.parse(new InputSource(stream));
			NodeList list = document.getElementsByTagName("error");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String id = element.getAttribute("id");
					String description = element.getAttribute("verbose");

					// Fix markdown formatting:
					description = fixMarkdownFormatting(description);
					descriptions.put(id, description);
				}
			}
		} catch (SAXException | IOException e) {
			LOGGER.error("Cannot parse output of 'cppcheck --errorlist'", e);
		}
		return descriptions;
	}


	/**
	 * Cleans up the descriptions that have been parsed from the output of "cppcheck --errorlist": empty pairs of
	 * quotes and angle brackets are removed and escaped line breaks ({@code \012}) are replaced by HTML line breaks.
	 */
	private static String fixMarkdownFormatting(String description) {
		// For example, Value ''x'' is\012unused becomes Value x is<br>unused.
		return StringUtils.removeAll(description, new String[]{"''", "\"\"", "<>"})
				.replace("\\012", "<br>");
	}

	/** Parses the {@value #CPPCHECK_EXE_VM_PROPERTY_NAME} property */
	public static String loadConfiguredCppcheckExe() {
		// Read on every call, so a changed property applies to later runs. If it is unset, the
		// bare name cppcheck is returned.
		return System.getProperty(CPPCHECK_EXE_VM_PROPERTY_NAME, CPPCHECK_EXECUTABLE_DEFAULT_NAME);
	}

}
