/*
 * Runs the clang-tidy executable over a batch of indexed C and C++ elements and turns its console
 * output into index findings and parse-log entries. prepareAndRunClangTidy first writes each
 * element, and recursively the files it includes, into one shared code directory. Then, for each
 * element, it builds a separate check directory holding a virtual filesystem overlay, a
 * .clang-tidy config and a one-entry compilation database, and launches the process from there.
 * Jobs run on a static fixed-size pool shared by all instances, so the findings map is filled
 * under a lock and parse-log entries go into a synchronized list. The include caches are used only
 * in the sequential write phase, before any job starts.
 */
package com.melnevo.index.findings.clangtidy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.melnevo.index.findings.clangtidy.ClangTidyOutputParser.ClangTidyResultItem;
import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;

import eu.cqse.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.cqse.check.framework.preprocessor.c.CPreprocessor;
import eu.cqse.check.framework.preprocessor.c.MacroDefinition;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;
import eu.cqse.check.framework.util.CppLanguageFeatureParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.index.shared.element_details.InitialMacroDefinitionsDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/** Wrapper for the clang-tidy executable. */
public class ClangTidyRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Check id that clang-tidy gives compiler errors; convertClangTidyResultsToFindings turns such
	 * items into parse-log entries instead of findings.
	 */
	private static final String CLANG_DIAGNOSTIC_ERROR = "clang-diagnostic-error";

	/**
	 * Read by loadConfiguredClangTidyExe on every call, so a change to the property affects later
	 * runs and the version check alike.
	 */
	public static final String CLANG_TIDY_EXE_VM_PROPERTY_NAME = "com.melnevo.clang-tidy-exe";
	private static final String CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.clang-tidy.max-num-parallel-processes";
	private static final String CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT = "5";
	/**
	 * Unlike the pool size, the timeout property is read again for every clang-tidy run in
	 * determineClangProcessTimeoutMinutes.
	 */
	private static final String CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.clang-tidy.process_timeout_minutes";
	private static final String CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT = "7";
	/**
	 * The pool size is read once, when the class is initialized. A non-integer value makes
	 * Integer.parseInt throw at that point, and zero or a negative value makes newFixedThreadPool
	 * throw. The pool is shared across all runner instances, so concurrent calls to
	 * prepareAndRunClangTidy compete for the same threads.
	 */
	private static final ExecutorService CLANG_TIDY_JOB_EXECUTOR = Executors
			.newFixedThreadPool(Integer.parseInt(System.getProperty(CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION,
					CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT)));

	public static final String CLANG_TIDY_EXECUTABLE_DEFAULT_NAME = "clang-tidy-10";

	/**
	 * Each check directory receives these files. The process runs with the check directory as its
	 * working directory and as its -p argument, so the config and the compilation database are
	 * found there by location.
	 */
	private static final String VFSOVERLAY_YAML_FILE_NAME = "vfsoverlay.yaml";
	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";
	private static final String CLANG_TIDY_CHECK_CONFIG_FILE = ".clang-tidy";
	public static final String CLANG_TIDY_COMMAND_TXT_FILE_NAME = "ClangTidyCommand.txt";

	/**
	 * Matches summary lines such as "2 warnings and 1 error generated."; every group is optional,
	 * so a bare " generated." also matches, and the unescaped dot accepts any final character.
	 */
	private static final Pattern WARNING_ERROR_NUMBER_LINE = Pattern
			.compile("(\\d+ warning(s)?)?( and )?(\\d+ error(s)?)? generated.");
	private static final Pattern ERROR_WHILE_PROCESSING = Pattern.compile("Error while processing .*");
	private static final Pattern SUPPRESSED_WARNING = Pattern.compile("Suppressed \\d+ warning.*");

	/** Caches the loaded elements of include files by uniform path. */
	private final Map<String, BasicTokenElementInfo> cachedIncludeContent = new HashMap<>();

	/**
	 * Caches the scanned tokens by uniform path for getTokens, in case the element
	 * is not a TokenElementInfo.
	 */
	private final Map<String, List<IToken>> cachedIncludeTokens = new HashMap<>();

	/**
	 * Resolves include directives to uniform paths, first by C search rules and then by a
	 * heuristic fallback.
	 */
	private final FileIncludeLookup includeLookup;

	/**
	 * When loading an include, this index is tried first and basicTokenElementIndex is the
	 * fallback for paths it does not hold.
	 */
	public final TokenElementIndex tokenElementIndex;

	public final BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Copied at construction and written unchanged as CheckOptions into every element's
	 * .clang-tidy config.
	 */
	private final ImmutableMap<String, String> checkOptions;
	private final CommitDescriptor commit;
	/**
	 * Appended to from pool threads, during macro handling in setup and during result conversion,
	 * hence the synchronized wrapper.
	 */
	private final List<ParseLogEntry> parseLogEntries = Collections.synchronizedList(new ArrayList<>());

	/**
	 * foundByHeuristic marks includes resolved without the C standard lookup; for those,
	 * determineLocalCompilerArguments adds an -I for the parent directory. equals and hashCode are
	 * not overridden, so sets of IncludeFile compare instances by identity.
	 */
	private static class IncludeFile {
		final String uniformPath;
		final boolean foundByHeuristic;

		static IncludeFile createHeuristicIncludeFile(String uniformPath) {
			return new IncludeFile(uniformPath, true);
		}

		static IncludeFile createMatchingIncludeFile(String uniformPath) {
			return new IncludeFile(uniformPath, false);
		}

		IncludeFile(String uniformPath, boolean foundByHeuristic) {
			this.uniformPath = uniformPath;
			this.foundByHeuristic = foundByHeuristic;
		}
	}

	/**
	 * ImmutableMap.copyOf rejects null keys or values in checkOptions; everything else is stored
	 * as given.
	 */
	public ClangTidyRunner(BasicTokenElementIndex basicTokenElementIndex, FileIncludeLookup fileIncludeLookup,
			TokenElementIndex tokenElementIndex, CommitDescriptor commit, Map<String, String> checkOptions)
			throws StorageException {
		this.includeLookup = fileIncludeLookup;
		this.tokenElementIndex = tokenElementIndex;
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.checkOptions = ImmutableMap.copyOf(checkOptions);
		this.commit = commit;
	}

	/**
	 * Runs clang tidy with the selected filesToAnalyze and returns the converted
	 * output.
	 */
	public ListMap<String, IndexFinding> prepareAndRunClangTidy(List<TokenElementInfo> filesToAnalyze,
			CanonicalFile tempDirectory, Map<ELanguage, String> checkSelectorByLanguage,
			String enabledChecksForCRegex, List<String> globalCompilerArguments, boolean dryRun)
			throws IOException, StorageException {

		// Filled from several pool threads; setupConfigAndRunForElement adds to it only inside
		// synchronized(findings).
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// Every element and include shares this single code directory, while each job gets its own
		// check directory next to it under tempDirectory.
		File codeDirectory = new File(tempDirectory, "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory);

		HashMap<String, Set<IncludeFile>> relevantIncludeFilesMap = new HashMap<>();
		HashMap<String, String> mainFilesMap = new HashMap<>();
		// Writing happens sequentially on the calling thread before any job exists, so the include
		// caches and the set of written paths are never touched concurrently.
		writeFiles(filesToAnalyze, codeDirectory, relevantIncludeFilesMap, mainFilesMap);

		// In a dry run each element is set up in order on the calling thread, all in the one
		// "check" directory, so each element's config files replace the previous ones; no process
		// is started. Checks come straight from the language map here, without the C filtering the
		// real run applies.
		if (dryRun) {
			for (TokenElementInfo element : filesToAnalyze) {
				Set<IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(element.getUniformPath(),
						Collections.emptySet());
				String mainFile = mainFilesMap.get(element.getUniformPath());
				String selectedChecks = checkSelectorByLanguage.get(element.getLanguage());
				setupConfigAndRunForElement(element, selectedChecks, globalCompilerArguments, true, findings,
						codeDirectory, relevantIncludeFiles, mainFile, new File(tempDirectory, "check"));
			}
		} else {
			List<Callable<Void>> clangTidyJobs = new ArrayList<>();
			// The C check list is the C++ list narrowed by enabledChecksForCRegex; for example
			// "a-x,b-y" with the regex "a-.*" gives "a-x", and a null regex keeps the whole list.
			String enabledChecksForC = filterChecksByRegex(checkSelectorByLanguage.getOrDefault(ELanguage.CPP, ""),
					enabledChecksForCRegex);
			for (int i = 0; i < filesToAnalyze.size(); i++) {
				// finalI gives each lambda a fixed index, used to pick its element and its own
				// check_<i> directory, so parallel jobs never write into the same config files.
				int finalI = i;
				TokenElementInfo element = filesToAnalyze.get(finalI);
				Set<IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(element.getUniformPath(),
						Collections.emptySet());
				String mainFile = mainFilesMap.get(element.getUniformPath());
				// Check selection runs here on the calling thread, before submission, so language
				// detection is not repeated inside jobs.
				String selectedChecks = getSelectedChecksForElement(checkSelectorByLanguage, element, enabledChecksForC);
				clangTidyJobs.add(() -> {
					return setupConfigAndRunForElement(filesToAnalyze.get(finalI), selectedChecks,
							globalCompilerArguments, false, findings, codeDirectory, relevantIncludeFiles, mainFile,
							new File(tempDirectory, "check_" + finalI));
				});
			}

			try {
				// invokeAll blocks until every job has finished and returns the futures in the
				// order of clangTidyJobs, so index i maps back to filesToAnalyze.get(i).
				List<Future<Void>> futures = CLANG_TIDY_JOB_EXECUTOR.invokeAll(clangTidyJobs);
				if (futures.stream().anyMatch(future -> !future.isDone())) {
					LOGGER.error(
							"Some clang-tidy job was not completed (future was not done). ExecutorService.invokeAll violated it's contract.");
				}
				for (int i = 0; i < futures.size(); i++) {
					try {
						// get only rethrows a job's failure. IOExceptions are already logged
						// inside each job, so what arrives here is unchecked, for example a bad
						// timeout property. A failed element just contributes no findings, and the
						// others remain.
						futures.get(i).get();
					} catch (ExecutionException e) {
						LOGGER.error("clang-tidy job failed for uniform path " + filesToAnalyze.get(i).getUniformPath()
								+ ". Results might be incomplete.", e.getCause());
					}
				}
			} catch (InterruptedException e) {
				LOGGER.error(
						"Thread interrupted while running clang-tidy. Results might be incomplete.", e);
			}
		}
		return findings;
	}

	/**
	 * Filters checks from a comma separated list of checks in {@code selectedChecks} by a regex
	 * {@code regex}. Checks from {@code selectedChecks} that match the {@code regex} are returned.
	 * If {@code regex} is null {@code selectedChecks} is returned unfiltered.
	 */
	public static String filterChecksByRegex(String selectedChecks, String regex) {
		// A null selector gives an empty list, which writeClangTidyConfig turns into "-*," so that
		// no check is enabled.
		if (selectedChecks == null) {
			return "";
		}
		if (regex == null) {
			return selectedChecks;
		}
		// Each comma-separated entry must match the whole regex, as String.matches requires, and
		// the kept entries are re-joined in their original order. Entries are not trimmed, so "a,
		// b" yields the entry " b".
		String[] checks = selectedChecks.split(",");
		return Arrays.stream(checks).filter(check -> check.matches(regex)).collect(Collectors.joining(","));
	}

	/**
	 * Returns the selected clang-tidy checks for the language of the element. If
	 * the element is of language C++ but does not represent a C++ file,
	 * {@code enabledChecksForC} is returned instead.
	 */
	private static String getSelectedChecksForElement(Map<ELanguage, String> checkSelectorByLanguage,
			TokenElementInfo element, String enabledChecksForC) {
		ELanguage language = element.getLanguage();
		// A CPP element that CppLanguageFeatureParser does not classify as C++ is treated as C and
		// gets the filtered list. Other languages read the map directly and get null if their
		// language is absent.
		if (language == ELanguage.CPP && !CppLanguageFeatureParser.isCpp(element.getUniformPath(), element.getPreprocessedTokens())) {
			return enabledChecksForC;
		}
		return checkSelectorByLanguage.get(language);
	}

	/**
	 * Returns Void only so that it can serve as the body of a Callable; the actual result is
	 * written into the shared findings map.
	 */
	private Void setupConfigAndRunForElement(TokenElementInfo element, String checkSelector,
			List<String> globalCompilerArguments, boolean dryRun, ListMap<String, IndexFinding> findings,
			File codeDirectory, Set<IncludeFile> relevantIncludeFiles, String mainFile, File checkDirectory) {
		try {
			// Each job creates its own check directory. An IOException anywhere in setup or the
			// run is logged, and the element then contributes no findings.
			FileSystemUtils.ensureDirectoryExists(checkDirectory);

			List<IndexFinding> findingsOnElement = runClangTidyOnElement(checkDirectory, checkSelector,
					globalCompilerArguments, dryRun, codeDirectory, relevantIncludeFiles, element, mainFile);
			// The ListMap is shared by all jobs, so additions are serialized on it.
			synchronized (findings) {
				findings.addAll(element.getUniformPath(), findingsOnElement);
			}
		} catch (IOException e) {
			LOGGER.error("IOException while running clang-tidy for uniform path " + element.getUniformPath(), e);
		}
		return null;
	}

	private List<IndexFinding> runClangTidyOnElement(File checkDirectory, String checkSelector,
			List<String> globalCompilerArguments, boolean dryRun, File codeDirectory,
			Set<IncludeFile> relevantIncludeFiles, TokenElementInfo element, String mainFile) throws IOException {
		// mainFile comes from the map filled by writeFiles; without it there is nothing on disk to
		// analyse.
		if (mainFile == null) {
			LOGGER.error("Skipping " + element.getUniformPath()
					+ ". It should have been written to the file system but the file was not found.");
			return Collections.emptyList();
		}
		// This file specifies a mapping for a virtual filesystem between the files
		// written to the filesystem to the corresponding uniform paths.
		File virtualFileSystemFile = writeClangTidyRunConfigFiles(checkSelector, globalCompilerArguments, codeDirectory,
				checkDirectory, element, mainFile, relevantIncludeFiles);

		// The command file is written even in a dry run, so the check directory holds a complete
		// setup that can be rerun by hand.
		ProcessWrapper process = createProcessWrapperAndWriteCommandFile(mainFile, virtualFileSystemFile, checkDirectory);

		if (dryRun) {
			return Collections.emptyList();
		}

		// Runs synchronously within this job's thread and blocks until clang-tidy exits or the
		// timeout elapses.
		List<ClangTidyResultItem> resultItems = runClangTidy(process, mainFile);

		return convertClangTidyResultsToFindings(codeDirectory, element, resultItems);
	}

	/**
	 * Writes the files needed to run clang-tidy on the {@code element} in the {@code checkDirectory}.
	 */
	private File writeClangTidyRunConfigFiles(String checkSelector, List<String> globalCompilerArguments,
			File codeDirectory, File checkDirectory, TokenElementInfo element, String mainFile,
			Set<IncludeFile> relevantIncludeFiles) throws IOException {
		// All three files go into checkDirectory. Only the overlay's path is returned, because the
		// command line names it explicitly, while the config and the compilation database are
		// found by their location.
		File virtualFileSystemFile = writeVirtualOverlayFileSystemFile(mainFile, relevantIncludeFiles, codeDirectory,
				checkDirectory);
		writeClangTidyConfig(checkDirectory, checkSelector, checkOptions);
		// Passes the shared parseLogEntries so that macros which cannot be passed on are recorded
		// during setup.
		List<String> localCompilerArguments = determineLocalCompilerArguments(globalCompilerArguments, element,
				parseLogEntries, commit, relevantIncludeFiles);
		writeClangCompilationDb(checkDirectory, localCompilerArguments, mainFile);
		return virtualFileSystemFile;
	}

	private static List<ClangTidyResultItem> runClangTidy(ProcessWrapper process, String mainFile) {
		List<ClangTidyResultItem> resultItems = new ArrayList<>();
		// Each stdout line goes through ClangTidyOutputParser; lines it cannot parse as an issue
		// are dropped.
		process.setOutputConsumer(line -> {
			Optional<ClangTidyResultItem> resultItem = ClangTidyOutputParser.parseIssue(line);
			resultItem.ifPresent(resultItems::add);
		});

		StringBuilder errorLog = new StringBuilder();
		// stderr lines are logged one by one at warn level and also collected for a summary after
		// the process exits.
		process.setErrorConsumer(line -> {
			LOGGER.warn(line);
			errorLog.append(line).append('\n');
		});
		int timeoutMinutes = determineClangProcessTimeoutMinutes();
		int returnCode = runProcessWithTimeout(process, timeoutMinutes);

		// The collected log is reported only for a non-zero exit code, which includes the -1 that
		// runProcessWithTimeout returns for a timeout or a failed launch.
		if (returnCode != 0 && errorLog.length() != 0) {
			String completeErrorLog = errorLog.toString();
			String reducedErrorLog = filterErrorLog(completeErrorLog);
			if (!reducedErrorLog.isEmpty()) {
				LOGGER.warn("Received errors from clang-tidy on file {}:\n{}", mainFile, reducedErrorLog);
			}
			LOGGER.debug("Full clang-tidy error log on file {}:\n{}", mainFile, completeErrorLog);
		}

		// Any exit code other than -1 keeps the parsed items, so a run that ended with errors
		// still yields findings, while a timeout or a failed launch discards even the lines parsed
		// before it stopped.
		if (returnCode != -1) {
			return resultItems;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Parsed on every run. A non-numeric value is rethrown with the property name and the raw
	 * value; zero or negative values are not rejected here and go straight to ProcessWrapper.run.
	 */
	private static int determineClangProcessTimeoutMinutes() {
		String optionValue = System.getProperty(CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION, CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT);
		try {
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(
					"Could not parse the value of the VM option "
							+ CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION
							+ " as an integer. "
							+ "This must be a timeout (positive integer) in minutes. The value is `" + optionValue + "`.");
		}
	}

	/**
	 * Returns a ProcessWrapper that will run clang-tidy on the {@code mainFile}. Also writes a file
	 * ClangTidyCommand.txt with the command that will be run for debugging purposes.
	 */
	private static ProcessWrapper createProcessWrapperAndWriteCommandFile(String mainFile, File virtualFileSystemFile, File checkDir) throws IOException {
		// -p selects the directory that holds compile_commands.json, --vfsoverlay adds the virtual
		// file tree, and the main file comes last as a path relative to the working directory.
		String clangTidyExe = loadConfiguredClangTidyExe();
		ProcessWrapper process = new ProcessWrapper(clangTidyExe);
		process.setWorkingDirectory(checkDir);
		process.addArgument("-p");
		process.addArgument(checkDir.getAbsolutePath());
		process.addArgument("--vfsoverlay=" + virtualFileSystemFile.getAbsolutePath());
		// mainFile is relative, for example src/a.c, so it resolves under checkDir, which is the
		// root that the overlay declares.
		process.addArgument(makeOsSpecificPath(mainFile));
		FileSystemUtils.writeFile(new File(checkDir, CLANG_TIDY_COMMAND_TXT_FILE_NAME),
				"This is the command we use to run clang tidy (using this folder as working directory):\n"
						+ process.getCommand());
		return process;
	}

	/**
	 * Removes common lines in the clang-tidy error log for which we do not want to create a warning
	 */
	private static String filterErrorLog(String completeErrorLog) {
		// Lines matching any of the known noise patterns are dropped. The rest are joined with
		// newlines and no trailing newline, so a log made only of noise becomes empty and
		// runClangTidy then logs no warning.
		StringBuilder reducedLog = new StringBuilder();
		for (String line : StringUtils.splitLines(completeErrorLog)) {
			//example: 2 errors generated.
			if (WARNING_ERROR_NUMBER_LINE.matcher(line).matches() ||
					// example: Error while processing file.
					ERROR_WHILE_PROCESSING.matcher(line).matches() ||
					//example: Suppressed 341 warnings (333 in non-user code, 8 with check filters).
					SUPPRESSED_WARNING.matcher(line).matches() ||
					//Error reading configuration from /somePath directory doesn't exist.
					(line.startsWith("Error reading configuration from ") && line.endsWith("directory doesn't exist.")) ||
					//Use -header-filter=.* to display errors from all non-system headers. Use -system-headers to display errors from system headers as well.
					line.startsWith("Use -header-filter=.* to ") ||
					line.equals("Found compiler error(s).")
			) {
				continue;
			}
			// Separators go only between kept lines, which is why the check is on the builder's
			// length and not on the loop position.
			if(reducedLog.length() > 0) {
				reducedLog.append('\n');
			}
			reducedLog.append(line);
		}
		return reducedLog.toString();
	}

	private static void writeClangCompilationDb(File checkDirectory, List<String> localCompilerArguments,
			String mainFile) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ArrayNode jsonRoot = factory.arrayNode();

		ObjectNode fileNode = factory.objectNode();
		jsonRoot.add(fileNode);
		// The directory is the check directory, so the relative main file and any relative -I
		// paths resolve against it.
		fileNode.set("directory", factory.textNode(checkDirectory.getAbsolutePath()));
		// Arguments are joined with single spaces; for example ["-DX=1", "-Iinc"] with src/a.c
		// gives "/usr/bin/clang++ -DX=1 -Iinc src/a.c".
		String command = "/usr/bin/clang++ " + StringUtils.concat(localCompilerArguments, " ") + " " + mainFile;
		fileNode.set("command", factory.textNode(command));
		fileNode.set("file", factory.textNode(mainFile));

		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		FileSystemUtils.writeFile(compilationCommand, jsonRoot.toPrettyString());
	}

	private static void writeClangTidyConfig(File checkDirectory, String checkSelector,
			Map<String, String> checkOptions) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);

		// Written as JSON, which is also valid YAML, so it can serve as a .clang-tidy file.
		ObjectNode jsonRoot = factory.objectNode();

		// "-*" first turns off clang-tidy's default checks, so only the selected ones run
		jsonRoot.set("Checks", factory.textNode("-*," + checkSelector));
		ArrayNode optionsNode = factory.arrayNode();
		jsonRoot.set("CheckOptions", optionsNode);

		// Every option goes into every element's config, in the map's iteration order, as
		// key/value objects.
		for (Map.Entry<String, String> option : checkOptions.entrySet()) {
			ObjectNode optionNode = factory.objectNode();
			optionsNode.add(optionNode);
			optionNode.set("key", factory.textNode(option.getKey()));
			optionNode.set("value", factory.textNode(option.getValue()));
		}

		File configFile = new File(checkDirectory, CLANG_TIDY_CHECK_CONFIG_FILE);
		FileSystemUtils.writeFile(configFile, jsonRoot.toPrettyString());
	}

	/** Writes out a virtual filesystem overlay file. */
	private static File writeVirtualOverlayFileSystemFile(String mainFile, Set<IncludeFile> includeFiles,
			File codeDirectory, File checkDirectory) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode jsonRoot = factory.objectNode();
		// The overlay's single root is the check directory, so files appear at checkDir/<uniform
		// path> while their contents come from the copies in the code directory.
		jsonRoot.set("version", factory.numberNode(0));
		ArrayNode dirRootsNode = factory.arrayNode();
		jsonRoot.set("roots", dirRootsNode);

		ObjectNode virtualCodeRoot = factory.objectNode();
		dirRootsNode.add(virtualCodeRoot);
		virtualCodeRoot.set("name", factory.textNode(checkDirectory.getAbsolutePath()));
		virtualCodeRoot.set("type", factory.textNode("directory"));

		ArrayNode codeRootContents = factory.arrayNode();
		virtualCodeRoot.set("contents", codeRootContents);

		// The main file goes in first, then each relevant include, each inserted under the same
		// root contents array.
		insertFileInVirtualFsOverlay(mainFile, codeRootContents, factory, codeDirectory);
		for (IncludeFile includeFile : includeFiles) {
			insertFileInVirtualFsOverlay(includeFile.uniformPath, codeRootContents, factory, codeDirectory);
		}

		File targetFile = new File(checkDirectory, VFSOVERLAY_YAML_FILE_NAME);
		FileSystemUtils.writeFile(targetFile, jsonRoot.toPrettyString());
		return targetFile;
	}

	/**
	 * Inserts a file in the contents array of a virtual file system overlay,
	 * creating the directory nodes of its path as needed.
	 */
	private static void insertFileInVirtualFsOverlay(String uniformPath, ArrayNode dirRootsNode, JsonNodeFactory factory,
			File codeDirectory) {
		// Splits the cleaned path into directory segments and a final file name; for example
		// src/util/a.h gives src, util and a.h.
		String filePath = UniformPathUtils.cleanPath(uniformPath);
		String[] pathSegments;
		if (File.separator.equals("\\")) {
			pathSegments = filePath.split("\\\\");
		} else {
			// No need to handle UniformPathUtils.PATH_SEPARATOR_REGEX! All paths are
			// already cleaned, that is, should be normalized and "/" separated.
			pathSegments = filePath.split("/");
		}

		ArrayNode currentParentNode = dirRootsNode;
		for (int i = 0; i < pathSegments.length; i++) {
			// The last segment is the file; every earlier one is treated as a directory node.
			if (i == pathSegments.length - 1) {
				// a file
				ObjectNode fileNode = factory.objectNode();
				fileNode.set("name", factory.textNode(pathSegments[i]));
				fileNode.set("type", factory.textNode("file"));
				// external-contents points at the real copy that saveFile wrote under the code
				// directory.
				fileNode.set("external-contents",
						factory.textNode(codeDirectory.getAbsolutePath() + File.separator + filePath));
				currentParentNode.add(fileNode);
			} else {
				// a folder
				String folderName = pathSegments[i];
				JsonNode currentFolderNode = CollectionUtils.getAny(currentParentNode.findValues(folderName));
				if (currentFolderNode == null) {
					currentFolderNode = factory.objectNode();
					((ObjectNode) currentFolderNode).set("name", factory.textNode(folderName));
					((ObjectNode) currentFolderNode).set("type", factory.textNode("directory"));
					((ObjectNode) currentFolderNode).set("contents", factory.arrayNode());
					currentParentNode.add(currentFolderNode);
				}
				// Descends into the folder's contents array so the next segment is added inside
				// it.
				currentParentNode = (ArrayNode) currentFolderNode.findValue("contents");
			}
		}
	}

	/**
	 * Writes the files to run clang-tidy on.
	 *
	 * Also fills the maps
	 *
	 * @param filesToAnalyze       the tokenElementInfo for which we want to
	 *                             generate findings.
	 * @param codeDirectory        the base directory in which the files are
	 *                             written in.
	 * @param relevantIncludeFiles is updated such that relevantIncludeFiles[file]
	 *                             is a set of the include files relevant for
	 *                             running clang-tidy on the element with uniform
	 *                             path file.
	 * @param mainFiles            is updated such that mainFiles[file] is a
	 *                             relative path in codeDirectory for running
	 *                             clang-tidy on the element with uniform path file.
	 */
	private void writeFiles(List<TokenElementInfo> filesToAnalyze, File codeDirectory,
			HashMap<String, Set<IncludeFile>> relevantIncludeFiles, HashMap<String, String> mainFiles)
			throws IOException, StorageException {
		// Tracks every uniform path already written, across all elements and their includes, so
		// each file is saved at most once.
		Set<String> addedUniformPaths = new HashSet<>();
		for (TokenElementInfo element : filesToAnalyze) {
			// An element whose path was already written, for example as another element's include
			// or as a repeated entry, is not written again and gets no include set, so
			// prepareAndRunClangTidy falls back to an empty set for it.
			if (addedUniformPaths.contains(element.getUniformPath())) {
				mainFiles.put(element.getUniformPath(), makeOsSpecificPath(element.getUniformPath()));
			} else {
				mainFiles.put(element.getUniformPath(), saveFile(element, codeDirectory));
				addedUniformPaths.add(element.getUniformPath());
				// Each top-level element starts with a fresh seenIncludes set and uses its own
				// include search path from IncludePathDetail for the whole recursion.
				relevantIncludeFiles.put(element.getUniformPath(),
						writeIncludeFiles(element, codeDirectory, addedUniformPaths, new HashSet<>(),
								getIncludePaths(element)));
			}
		}
	}

	private Set<IncludeFile> writeIncludeFiles(BasicTokenElementInfo element, File codeDirectory,
			Set<String> addedUniformPaths, Set<String> seenIncludes, List<String> compilationUnitIncludePath)
			throws StorageException, IOException {
		Set<IncludeFile> relevantFiles = new HashSet<>();
		// Only include directive tokens are looked at, in token order; all other tokens are
		// skipped.
		for (IToken token : getTokens(element)) {
			if (!CPreprocessor.isIncludeDirectiveToken(token)) {
				continue;
			}
			String includedName = deriveIncludedNameFromIncludeTokenText(token);
			// seenIncludes is shared through the entire recursion for one main file, so a name
			// already handled anywhere below is skipped, which also stops include cycles. Keys are
			// the names as written, not the resolved paths.
			if (includedName == null || !seenIncludes.add(includedName)) {
				continue;
			}
			includedName = FileSystemUtils.normalizeSeparators(includedName);

			// Resolution is relative to the including file, which may be a nested header, not to
			// the main file.
			Optional<IncludeFile> includeFile = resolveIncludeFile(includedName, element.getUniformPath(),
					compilationUnitIncludePath);
			if (includeFile.isPresent()) {
				String includeUniformPath = includeFile.get().uniformPath;
				// Loaded even when already written, because its own includes still have to be
				// walked for this main file.
				BasicTokenElementInfo includeElement = loadIncludeElement(includeUniformPath);
				if (!addedUniformPaths.contains(includeUniformPath)) {
					saveFile(includeElement, codeDirectory);
					addedUniformPaths.add(includeUniformPath);
				}
				relevantFiles.add(includeFile.get());
				// Recurses with the same search path, the compilation unit's, at every nesting
				// level, and merges the nested results into this level's set.
				relevantFiles.addAll(writeIncludeFiles(includeElement, codeDirectory, addedUniformPaths, seenIncludes,
						compilationUnitIncludePath));
			}
		}
		// Unresolved includes are simply left out of the set and are not written.
		return relevantFiles;
	}

	private Optional<IncludeFile> resolveIncludeFile(String includedName, String includingUniformPath,
			List<String> includeSearchPaths) {
		// first we use the standard C lookup to assure includes are resolved as the
		// compiler would resolve them.
		Optional<String> includeUniformPath = includeLookup.resolveIncludeToUniformPathWithCStandardLookup(includedName,
				includingUniformPath, includeSearchPaths);
		// A match from the standard lookup is marked non-heuristic, so it needs no extra -I
		// argument later.
		if (includeUniformPath.isPresent()) {
			return Optional.of(IncludeFile.createMatchingIncludeFile(includeUniformPath.get()));
		}

		// The heuristic is used only when the standard lookup fails; such files are marked so that
		// they later get an extra -I for their directory.
		includeUniformPath = includeLookup.resolveIncludeToUniformPathWithHeuristic(includedName, includingUniformPath);
		if (includeUniformPath.isPresent()) {
			return Optional.of(IncludeFile.createHeuristicIncludeFile(includeUniformPath.get()));
		}

		return Optional.empty();
	}

	/**
	 * Returns the included name as it occurs in the file, as substring of the
	 * include text. Does not expand macros. Returns <code>null</code> if none was
	 * found.
	 */
	private static String deriveIncludedNameFromIncludeTokenText(IToken token) {
		// Line continuations are joined before matching, so a directive split across lines still
		// matches; group 1 is the part after the include keyword.
		Matcher matcher = CPreprocessor.INCLUDE_PATTERN
				.matcher(CPreprocessingUtils.replaceLineContinuationChars(token.getText()));
		if (!matcher.find()) {
			return null;
		}
		return cleanupIncludeDirectiveNamePart(matcher.group(1));
	}

	/**
	 * Takes the part of the include directive after the #include and removes the
	 * comment. For use in {@link #deriveIncludedNameFromIncludeTokenText(IToken)}.
	 */
	@VisibleForTesting
	static @Nullable String cleanupIncludeDirectiveNamePart(String includeDirectiveNamePart) {
		// Scanning the remainder as macro content drops comments; an empty token list, for example
		// when only a comment follows, yields null.
		List<IToken> includedNameTokens = CPreprocessingUtils.scanMacroContent(includeDirectiveNamePart);
		if (includedNameTokens.isEmpty()) {
			return null;
		}
		// Names are not macro-expanded; when the helper finds no name without expansion, null is
		// returned and writeIncludeFiles skips the directive.
		Optional<String> result = CPreprocessor.extractIncludedNameWithoutMacroExpansion(includedNameTokens);
		if (result.isEmpty()) {
			return null;
		}
		return result.get();
	}

	/**
	 * Writes a file.
	 *
	 * @param element       the element to write.
	 * @param codeDirectory the code directory in which to write.
	 * @return the path below the code directory, the (existing) directories will
	 *         be created.
	 */
	private static String saveFile(BasicTokenElementInfo element, File codeDirectory) throws IOException {
		String uniformPath = element.getUniformPath();
		String systemDependentPath = makeOsSpecificPath(uniformPath);
		File targetFile = new File(codeDirectory, systemDependentPath);
		FileSystemUtils.writeFile(targetFile, element.getText(), FileSystemUtils.UTF8_ENCODING);
		return systemDependentPath;
	}

	private static String makeOsSpecificPath(String uniformPath) {
		// Only replaces forward slashes with the platform separator; on systems that use "/" the
		// path comes back unchanged.
		return uniformPath.replace('/', File.separatorChar);
	}

	/**
	 * Computes the full list of compiler arguments to be used for analyzing the
	 * given file.
	 */
	@VisibleForTesting
	static List<String> determineLocalCompilerArguments(List<String> globalCompilerArguments, TokenElementInfo element,
			List<ParseLogEntry> parseLogEntries, CommitDescriptor commit, Set<IncludeFile> relevantIncludeFiles) {
		// Argument order is: global arguments, then -I from the element's include path, then -D
		// from its macros, then the heuristic -I entries.
		List<String> localCompilerArguments = new ArrayList<>(globalCompilerArguments);
		localCompilerArguments.addAll(getArgumentsFromCompilationDatabase(element));
		localCompilerArguments.addAll(getArgumentsFromMacroDefinitions(element, parseLogEntries, commit));
		for (IncludeFile includeFile : relevantIncludeFiles) {
			if (includeFile.foundByHeuristic) {
				// Each heuristic include adds "-I." plus the separator plus its parent path,
				// relative to the check directory used as the compilation directory; repeated
				// parents are not removed.
				localCompilerArguments
						.add("-I." + UniformPathUtils.SEPARATOR + UniformPathUtils.getParentPath(includeFile.uniformPath));
			}
		}

		return localCompilerArguments;
	}

	/** Returns all -I argument for the include paths specified in the element. */
	private static List<String> getArgumentsFromCompilationDatabase(TokenElementInfo element) {
		// Include paths are passed exactly as stored; for example inc becomes -Iinc.
		List<String> includePaths = getIncludePaths(element);
		return CollectionUtils.map(includePaths, path -> "-I" + path);
	}

	private static List<String> getIncludePaths(TokenElementInfo element) {
		// Only the first IncludePathDetail counts; without one the list is empty, which also
		// leaves the recursive include search without search paths.
		IncludePathDetail includePathDetail = element.getFirstDetailOfType(IncludePathDetail.class).orElse(null);
		if (includePathDetail == null) {
			return Collections.emptyList();
		}
		return includePathDetail.getIncludePath();
	}

	/** Returns all arguments generated from the extracted macro definitions. */
	private static List<String> getArgumentsFromMacroDefinitions(TokenElementInfo element,
			List<ParseLogEntry> parseLogEntries, CommitDescriptor commit) {
		Optional<InitialMacroDefinitionsDetail> globalMacroDefinitions = element
				.getFirstDetailOfType(InitialMacroDefinitionsDetail.class);
		if (globalMacroDefinitions.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		List<String> arguments = new ArrayList<>();
		for (MacroDefinition definition : globalMacroDefinitions.get().getObjectMacroDefinitions()) {
			// Definitions are taken in stored order, and the loop stops at __cplusplus, so
			// everything listed after it is dropped as well.
			if ("__cplusplus".equals(definition.macroName)) {
				// definitions from __cplusplus onwards are not passed on
				break;
			}

			List<IToken> replacementList = definition.replacementList;
			// No replacement gives -DNAME and a single token gives -DNAME=token, for example
			// VERSION with replacement 3 gives -DVERSION=3; longer replacements are recorded in
			// the parse log instead of being passed.
			if (replacementList.isEmpty()) {
				arguments.add("-D" + definition.macroName);
			} else if (replacementList.size() == 1) {
				arguments.add("-D" + definition.macroName + "=" + definition.replacementList.get(0).getText());
			} else {
				parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
						"Could not pass the definition of object macro " + definition.macroName
								+ " to clang-tidy via -D.. since it contains multiple tokens",
						element.getUniformPath(), commit, 0));
			}
		}
		// Function-like macros are never passed on; one parse-log entry per element notes that
		// some exist.
		if (!globalMacroDefinitions.get().getFunctionMacroDefinitions().isEmpty()) {
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
					"Could not pass the definition of function macros to clang-tidy via -D..", element.getUniformPath(),
					commit, 0));
		}
		return arguments;
	}

	/** Returns tokens for the given element, may perform expensive scanning. */
	private List<IToken> getTokens(BasicTokenElementInfo element) {
		// Full elements already carry their tokens; other include elements are scanned once and
		// cached by uniform path.
		if (element instanceof TokenElementInfo) {
			return ((TokenElementInfo) element).getTokens();
		}

		return cachedIncludeTokens.computeIfAbsent(element.getUniformPath(),
				x -> ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath()));
	}

	private BasicTokenElementInfo loadIncludeElement(String includeUniformPath) throws StorageException {
		// Tries tokenElementIndex first, then basicTokenElementIndex, and remembers the result per
		// uniform path in cachedIncludeContent.
		BasicTokenElementInfo includeElement = cachedIncludeContent.get(includeUniformPath);
		if (includeElement == null) {
			includeElement = tokenElementIndex.getValue(includeUniformPath);
			if (includeElement == null) {
				includeElement = basicTokenElementIndex.getValue(includeUniformPath);
			}
			cachedIncludeContent.put(includeUniformPath, includeElement);
		}
		return includeElement;
	}

	/** Converts the clang-tidy results on the element to findings. */
	private List<IndexFinding> convertClangTidyResultsToFindings(File codeDir, TokenElementInfo element,
			List<ClangTidyResultItem> resultItems) {
		// An empty result list returns at once, before the element text is split into lines.
		if (resultItems.isEmpty()) {
			return Collections.emptyList();
		}
		List<IndexFinding> findings = new ArrayList<>();
		String uniformPath = element.getUniformPath();
		// Only items whose source file equals this element's copy in the code directory, as an
		// absolute path, become findings.
		String expectedPath = codeDir.getAbsolutePath() + File.separator + makeOsSpecificPath(uniformPath);
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		for (ClangTidyResultItem resultItem : resultItems) {
			// Items without a source file cannot be placed and are skipped.
			if (StringUtils.isEmpty(resultItem.sourceFile)) {
				continue;
			}

			// Compiler errors go to the parse log whatever file they occur in, before the path
			// check filters out other files.
			if (CLANG_DIAGNOSTIC_ERROR.equals(resultItem.checkId)) {
				parseLogEntries.add(convertToParseLogError(codeDir, uniformPath, expectedPath, resultItem));
			} else if (!expectedPath.equals(resultItem.sourceFile)) {
				// resultItem is in another file (e.g. an include), so it does not
				// belong to this element.
				continue;
			} else {
				int line = resultItem.lineNumber;

				// The finding spans the reported line, from its start offset up to one before the
				// start offset of the next line.
				TextRegionLocation location = new TextRegionLocation(uniformPath, lineOffsetConverter.getOffset(line),
						lineOffsetConverter.getOffset(line + 1) - 1, line, line);
				// Messages longer than 1000 characters are cut and end with an ellipsis.
				String message = StringUtils.truncateWithEllipsis(resultItem.message, 1000);

				IndexFinding finding = new IndexFinding(resultItem.checkId, "clang-tidy", message, location);
				findings.add(finding);
			}
		}
		return findings;
	}

	private ParseLogEntry convertToParseLogError(File codeDir, String uniformPath, String expectedPath,
			ClangTidyResultItem resultItem) {
		if (!expectedPath.equals(resultItem.sourceFile)) {
			// add some file context
			return new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
					StringUtils.stripPrefix(resultItem.sourceFile, codeDir.getAbsolutePath()) + ":"
							+ resultItem.lineNumber + ": " + resultItem.message,
					uniformPath, commit, 1);
		} else {
			int line = resultItem.lineNumber;

			return new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
					StringUtils.stripPrefix(resultItem.sourceFile, codeDir.getAbsolutePath()) + ": "
							+ resultItem.message,
					uniformPath, commit, line);
		}
	}

	/**
	 * Returns the live synchronized list, not a copy; per Collections.synchronizedList, iteration
	 * while jobs may still append needs a lock on the list.
	 */
	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}

	/** Checks the clang-tidy version. */
	public static Pair<Integer, String> determineClangTidyVersion() {
		// Uses the same executable lookup as the analysis runs, so it reports on the binary that
		// will actually be used.
		String clangTidyExe = loadConfiguredClangTidyExe();

		ProcessWrapper process = new ProcessWrapper(clangTidyExe);
		process.addArgument("--version");

		// StringBuffer synchronizes its appends, since both stdout and stderr lines land in the
		// same buffer.
		StringBuffer combinedOut = new StringBuffer();
		process.setOutputConsumer(line -> {
			combinedOut.append(line).append("\n");
		});
		process.setErrorConsumer(line -> {
			combinedOut.append(line).append("\n");
		});

		// One-minute timeout; a return code of -1 means the executable could not be started or
		// timed out, and the text then holds whatever was captured.
		int returnCode = runProcessWithTimeout(process, 1);

		return new Pair<>(returnCode, combinedOut.toString());
	}

	/**
	 * Runs the given process with the given timeoutMinutes. Returns -1 if the
	 * process could not be run or timed out.
	 */
	private static int runProcessWithTimeout(ProcessWrapper process, int timeoutMinutes) {
		// -1 remains the result when run throws. An IOException is logged through catching, and a
		// timeout is logged with the waited minutes and the command.
		int returnCode = -1;
		try {
			returnCode = process.run(timeoutMinutes);
		} catch (IOException e) {
			LOGGER.catching(e);
		} catch (TimeoutException e) {
			LOGGER.error("Timeout (waited {} minutes) while running command: {}", timeoutMinutes, process.getCommand(),
					e);
		}
		return returnCode;
	}

	/**
	 * Loads the clang-tidy exe from the system property
	 * {@value ClangTidyRunner#CLANG_TIDY_EXE_VM_PROPERTY_NAME} or if not specified
	 * returns {@value ClangTidyRunner#CLANG_TIDY_EXECUTABLE_DEFAULT_NAME}
	 */
	public static String loadConfiguredClangTidyExe() {
		// Falls back to the default name when the property is unset, leaving the lookup of that
		// name to the operating system's executable search.
		return System.getProperty(CLANG_TIDY_EXE_VM_PROPERTY_NAME, CLANG_TIDY_EXECUTABLE_DEFAULT_NAME);
	}
}
