package com.melnevo.index.findings.clangtidy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;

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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.utils.CppIncludeTokenScanner;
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

/**
 * Creates a clang-tidy configuration, runs it, and creates findings out of the results.
 */
public class ClangTidyRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Check id under which clang-tidy reports errors encountered during processing.
	 */
	private static final String CLANG_DIAGNOSTIC_ERROR = "clang-diagnostic-error";

	/**
	 * The VM property name whose value is the path of the clang-tidy executable.
	 */
	public static final String CLANG_TIDY_EXE_VM_PROPERTY_NAME = "com.melnevo.clang-tidy-exe";

	/**
	 * An optional VM option for overriding the default maximum number of clang-tidy processes run simultaneously.
	 */
	private static final String CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.clang-tidy.max-num-parallel-processes";

	/**
	 * Parsed once when the class loads; a non-numeric or non-positive value makes class
	 * initialization fail because the fixed thread pool cannot be created.
	 */
	private static final String CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT = "5";

	/**
	 * A VM option for setting the timeout for the clang-tidy process. This should be the timeout for running the process on a single file and not the total timeout for the complete execution.
	 */
	private static final String CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.clang-tidy.process_timeout_minutes";

	/**
	 * Parsed anew for every process run, so a bad value surfaces as a NumberFormatException per
	 * file rather than at class load.
	 */
	private static final String CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT = "7";

	/**
	 * An executor service for running clang-tidy jobs in parallel
	 */
	private static final ExecutorService CLANG_TIDY_JOB_EXECUTOR =
			Executors.newFixedThreadPool(Integer.parseInt(
					System
							.getProperty(CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION,
									CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT)));

	/**
	 * The default name under which clang-tidy can be detected. If the VM property {@link #CLANG_TIDY_EXE_VM_PROPERTY_NAME}
	 * is not set, we will try to execute this.
	 */
	public static final String CLANG_TIDY_EXECUTABLE_DEFAULT_NAME = "clang-tidy";
	/**
	 * Name of the file containing file system information for clang-tidy. Documented one https://clang.llvm.org/docs/ClangCommandLineReference.html#cmdoption-clang-vfsoverlay - just search for the VFS YAML file.
	 */
	private static final String VFSOVERLAY_YAML_FILE_NAME = "vfsoverlay.yaml";

	/**
	 * Name of the file containing settings about compilation. See https://clang.llvm.org/docs/JSONCompilationDatabase.html
	 */
	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";

	/**
	 * File name of the configuration for clang-tidy. Described here: https://clang.llvm.org/extra/doxygen/classclang_1_1tidy_1_1ClangTidyOptions.html
	 */
	private static final String CLANG_TIDY_CHECK_CONFIG_FILE = ".clang-tidy";

	/**
	 * A txt file in which we will write the clang tidy command that we run later.
	 */
	public static final String CLANG_TIDY_COMMAND_TXT_FILE_NAME = "ClangTidyCommand.txt";

	/**
	 * Lines like this tell you how many warnings and errors were generated.
	 * <p>
	 * Examples:
	 * <ul>
	 *     <li>2286 warnings generated.</li>
	 *     <li>2267 warnings and 4 errors generated.</li>
	 *     <li>2291 warnings and 11 errors generated.</li>
	 * </ul>
	 */
	private static final Pattern WARNING_ERROR_NUMBER_LINE = Pattern.compile("(\\d+ warning(s)?)?( and )?(\\d+ error(s)?)? generated.");

	/**
	 * Lines reporting that processing a file failed. These are filtered from the error log shown to users.
	 */
	private static final Pattern ERROR_WHILE_PROCESSING = Pattern.compile("Error while processing .*");

	/**
	 * Lines saying {@code Suppressed 214 warnings (199 in non-user code, 15 with check filters).} are not useful
	 * to users.
	 */
	private static final Pattern SUPPRESSED_WARNING = Pattern.compile("Suppressed \\d+ warning.*");

	/**
	 * Cache of include elements loaded from the index, keyed by uniform path.
	 */
	private final Map<String, BasicTokenElementInfo> cachedIncludeContent = new HashMap<>();

	/**
	 * Token lists scanned from include texts, keyed by uniform path, so an include reached from
	 * several files is scanned only once.
	 */
	private final Map<String, List<IToken>> cachedIncludeTokens = new HashMap<>();

	/**
	 * Resolver for finding uniform paths for include statements.
	 */
	private final FileIncludeLookup includeLookup;

	/**
	 * Read only access to the element index, for looking up include files.
	 */
	public final TokenElementIndex tokenElementIndex;

	/**
	 * Read only access to the element index, for looking up include files.
	 */
	public final BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Custom settings.
	 */
	private final ImmutableMap<String, String> checkOptions;

	/**
	 * Helper container that describes a single include file.
	 */
	private static class IncludeFile {
		/**
		 * The uniform path of the included file.
		 */
		final String uniformPath;

		/**
		 * The include that has been added with the -I analogue to allow an include of another file here.
		 */
		final String requiredIncludePathForHeuristicInclude;

		/**
		 * Constructor for when we resolved the include with the heuristic and need an additional include path.
		 */
		static IncludeFile createHeuristicIncludeFile(String uniformPath, String requiredIncludePath) {
			return new IncludeFile(uniformPath, requiredIncludePath);
		}

		/**
		 * Constructor for when we resolved the include with the C standard lookup.
		 */
		static IncludeFile createMatchingIncludeFile(String uniformPath) {
			return new IncludeFile(uniformPath, null);
		}

		/** Constructor. */
		private IncludeFile(String uniformPath, String requiredIncludePathForHeuristicInclude) {
			this.uniformPath = uniformPath;
			this.requiredIncludePathForHeuristicInclude = requiredIncludePathForHeuristicInclude;
		}
	}

	/** The commit for which we are analyzing. */
	private final CommitDescriptor commit;

	/**
	 * Contains errors encountered during include file lookups and when running clang-tidy.
	 * <p>
	 * Synchronized since clang-tidy jobs append to it in parallel.
	 */
	private final List<ParseLogEntry> parseLogEntries = Collections.synchronizedList(new ArrayList<>());

	/** Constructor. */
	public ClangTidyRunner(BasicTokenElementIndex basicTokenElementIndex,
						   FileIncludeLookup fileIncludeLookup, TokenElementIndex tokenElementIndex,
						   CommitDescriptor commit, Map<String, String> checkOptions) throws StorageException {
		this.includeLookup = fileIncludeLookup;
		this.tokenElementIndex = tokenElementIndex;
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.checkOptions = ImmutableMap.copyOf(checkOptions);
		this.commit = commit;
	}

	/**
	 * This method builds the file system in the temporary directory, runs clang-tidy, and returns the findings.
	 * <p>
	 * In a dry run, only the configuration files are written and clang-tidy is not executed.
	 */
	public ListMap<String, IndexFinding> prepareAndRunClangTidy(List<TokenElementInfo> filesToAnalyze,
																CanonicalFile tempDirectory, Map<ELanguage, String> checkSelectorByLanguage,
																String enabledChecksForCRegex, List<String> globalCompilerArguments, boolean dryRun) throws IOException, StorageException {
		ListMap<String, IndexFinding> findings = new ListMap<>();

		File codeDirectory = new File(tempDirectory, "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory);

		HashMap<String, Set<IncludeFile>> relevantIncludeFilesMap = new HashMap<>();
		HashMap<String, String> mainFilesMap = new HashMap<>();
		writeFiles(filesToAnalyze, codeDirectory, relevantIncludeFilesMap, mainFilesMap);

		// A dry run is sequential and every element shares the single "check" directory, so each
		// element overwrites the configuration files of the previous one and only the last
		// element's files remain.
		if (dryRun) {
			for (TokenElementInfo element : filesToAnalyze) {
				// Elements that repeat an earlier uniform path have no entry in the map, so they
				// get no include files here.
				Set<IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
				String mainFile = mainFilesMap.get(element.getUniformPath());
				// In a dry run the C/C++ distinction of getSelectedChecksForElement is not
				// applied, so C files get the full CPP selector.
				String selectedChecks = checkSelectorByLanguage.get(element.getLanguage());
				setupConfigAndRunForElement(element, selectedChecks, globalCompilerArguments, true,
						findings, codeDirectory, relevantIncludeFiles, mainFile, new File(tempDirectory, "check"));
			}
			return findings;
		}

		List<Callable<Void>> clangTidyJobs = new ArrayList<>();
		// The C check list is derived from the CPP selector, e.g. selector "a-x,b-y" with regex
		// "a-.*" gives "a-x". A missing CPP selector gives an empty string.
		String enabledChecksForC = filterChecksByRegex(checkSelectorByLanguage.getOrDefault(ELanguage.CPP, ""), enabledChecksForCRegex);
		for (int i = 0; i < filesToAnalyze.size(); i++) {
			// The index is captured in an effectively final copy so that each job writes to its
			// own "check_<index>" directory; parallel jobs would otherwise overwrite each other's
			// configuration files.
			int finalI = i;
			TokenElementInfo element = filesToAnalyze.get(finalI);
			Set<IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
			String mainFile = mainFilesMap.get(element.getUniformPath());
			String selectedChecks = getSelectedChecksForElement(checkSelectorByLanguage, element, enabledChecksForC);

			clangTidyJobs.add(() -> setupConfigAndRunForElement(filesToAnalyze.get(finalI), selectedChecks,
					globalCompilerArguments, false, findings, codeDirectory, relevantIncludeFiles, mainFile,
					new File(tempDirectory, "check_" + finalI)));
		}
		try {
			// invokeAll blocks until every job has finished or thrown, so findings and
			// parseLogEntries are complete once this returns; an exception inside a job is kept in
			// its future and never rethrown here.
			List<Future<Void>> futures = CLANG_TIDY_JOB_EXECUTOR.invokeAll(clangTidyJobs);
			if (futures.stream().anyMatch(future -> !future.isDone())) {
				LOGGER.error("Some clang-tidy job was not completed (future was not done). ExecutorService.invokeAll violated it's contract.");
			}
			for (int i = 0; i < futures.size(); i++) {
				try {
					futures.get(i).get();
				} catch (ExecutionException e) {
					LOGGER.error("clang-tidy job failed for uniform path " + filesToAnalyze.get(i).getUniformPath()
							+ ". Results might be incomplete.", e.getCause());
				}
			}
		} catch (InterruptedException e) {
			LOGGER.error("Thread interrupted while running clang-tidy. Results might be incomplete.", e);
		}
		return findings;
	}

	/**
	 * Filters the comma-separated {@code selectedChecks} so that only checks matching {@code regex} remain.
	 * <p>
	 * Returns an empty string if {@code selectedChecks} is null and the unchanged checks if {@code regex} is null.
	 */
	public static String filterChecksByRegex(String selectedChecks, String regex) {
		if (selectedChecks == null) {
			return "";
		}
		if (regex == null) {
			return selectedChecks;
		}
		// Entries are not trimmed, so "a, b" yields " b", which a regex without leading whitespace
		// will not match. An empty result joins to an empty string.
		String[] checks = selectedChecks.split(",");
		return Arrays.stream(checks).filter(check -> check.matches(regex)).collect(Collectors.joining(","));
	}

	/** @return the checks we should run on {@code element} out of {@code checkSelectorByLanguage}. */
	private static String getSelectedChecksForElement(Map<ELanguage, String> checkSelectorByLanguage, TokenElementInfo element, String enabledChecksForC) {
		ELanguage language = element.getLanguage();
		// CPP elements that the parser does not classify as C++ are treated as C and get only the
		// regex-filtered checks.
		if (language == ELanguage.CPP &&
				!CppLanguageFeatureParser.isCpp(element.getUniformPath(), element.getPreprocessedTokens())) {
			return enabledChecksForC;
		}
		// May return null if no selector is configured for the language; this is then written as a
		// null "Checks" value.
		return checkSelectorByLanguage.get(language);
	}

	/** Sets up and runs clang-tidy for a single element. */
	private Void setupConfigAndRunForElement(TokenElementInfo element, String checkSelector,
											 List<String> globalCompilerArguments, boolean dryRun,
											 ListMap<String, IndexFinding> findings,
											 File codeDirectory, Set<IncludeFile> relevantIncludeFiles, String mainFile,
											 File checkDirectory) {
		try {
			FileSystemUtils.ensureDirectoryExists(checkDirectory);
			List<IndexFinding> findingsOnElement = runClangTidyOnElement(checkDirectory, checkSelector,
					globalCompilerArguments, dryRun, codeDirectory, relevantIncludeFiles, element, mainFile);

			// findings is a plain ListMap shared by all parallel jobs, so every write must hold
			// its monitor.
			synchronized (findings) {
				findings.addAll(element.getUniformPath(), findingsOnElement);
			}
		} catch (IOException e) {
			LOGGER.error("IOException while running clang-tidy for uniform path " + element.getUniformPath(), e);
		}
		return null;
	}

	/**
	 * Runs check with the given checkSelector and returns the results.
	 * <p>
	 * Run or prepare the assembled clang-tidy process.
	 */
	private List<IndexFinding> runClangTidyOnElement(File checkDirectory, String checkSelector,
													 List<String> globalCompilerArguments, boolean dryRun,
													 File codeDirectory, Set<IncludeFile> relevantIncludeFiles,
													 TokenElementInfo element, String mainFile) throws IOException {
		// The main file is null when the element was absent from the input given to writeFiles.
		if (mainFile == null) {
			LOGGER.error("Skipping " + element.getUniformPath()
					+ ". It should have been written to the file system but the file was not found.");
			return Collections.emptyList();
		}

		File virtualFileSystemFile = writeClangTidyRunConfigFiles(checkSelector, globalCompilerArguments,
				codeDirectory, checkDirectory, element, mainFile, relevantIncludeFiles);
		// The command file is written even in a dry run, so the run can be reproduced by hand from
		// the check directory.
		ProcessWrapper process = createProcessWrapperAndWriteCommandFile(
				mainFile, virtualFileSystemFile, checkDirectory);

		if (dryRun) {
			return Collections.emptyList();
		}

		List<ClangTidyOutputParser.ClangTidyResultItem> resultItems = runClangTidy(process,
				mainFile);

		return convertClangTidyResultsToFindings(codeDirectory, element, resultItems);
	}

	/** Writes various configuration files so clang-tidy knows what to do. */
	private File writeClangTidyRunConfigFiles(String checkSelector, List<String> globalCompilerArguments,
											  File codeDirectory,
											  File checkDirectory, TokenElementInfo element, String mainFile,
											  Set<IncludeFile> relevantIncludeFiles) throws IOException {
		File virtualFileSystemFile = writeVirtualOverlayFileSystemFile(mainFile, relevantIncludeFiles,
				codeDirectory, checkDirectory);

		writeClangTidyConfig(checkDirectory, checkSelector, checkOptions);

		// Determine all flags that are needed for this target.
		List<String> localCompilerArguments =
				determineLocalCompilerArguments(globalCompilerArguments, element, parseLogEntries, commit, relevantIncludeFiles);
		writeClangCompilationDb(checkDirectory, localCompilerArguments, mainFile);
		return virtualFileSystemFile;
	}

	/**
	 * Run the clang-tidy process, and return the results
	 */
	private static List<ClangTidyOutputParser.ClangTidyResultItem> runClangTidy(
			ProcessWrapper process, String mainFile) {
		List<ClangTidyOutputParser.ClangTidyResultItem> resultItems = new ArrayList<>();
		// Consumers may be called from the process reader threads; resultItems and errorLog are
		// read only after runProcessWithTimeout returns.
		process.setOutputConsumer(line -> {
			Optional<ClangTidyOutputParser.ClangTidyResultItem> resultItem = ClangTidyOutputParser.parseIssue(line);
			resultItem.ifPresent(resultItems::add);
		});
		StringBuilder errorLog = new StringBuilder();
		process.setErrorConsumer(line -> {
			LOGGER.warn(line);
			errorLog.append(line).append('\n');
		});

		int timeoutMinutes = determineClangProcessTimeoutMinutes();
		int returnCode = runProcessWithTimeout(process, timeoutMinutes);

		// An error log with return code 0 is discarded without logging.
		if (returnCode != 0 && errorLog.length() != 0) {
			String completeErrorLog = errorLog.toString();
			String reducedErrorLog = filterErrorLog(completeErrorLog);
			if (!reducedErrorLog.isEmpty()) {
				LOGGER.warn("Received errors from clang-tidy on file {}:\n{}",
						mainFile, reducedErrorLog);
			}
			LOGGER.debug("Full clang-tidy error log on file {}:\n{}",
					mainFile, completeErrorLog);
		}

		// -1 marks an IOException or a timeout in runProcessWithTimeout, so partial output is
		// dropped; a nonzero return code from clang-tidy itself still yields the parsed items.
		if (returnCode == -1) {
			return Collections.emptyList();
		}
		return resultItems;
	}

	/** @return An Integer which represents the timeout for the clang-tidy process that has been set by a property / VM option OR a default timeout value */
	private static int determineClangProcessTimeoutMinutes() {
		String optionValue = System.getProperty(CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION,
				CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT);
		try {
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(
					"Could not parse the value of the VM option " +
							CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION
							+ " as an integer. This must be a timeout (positive integer) in minutes. The value is `"
							+ optionValue + "`.");
		}
	}

	/** Creates the ProcessWrapper that runs clang-tidy and write the command to a txt file in the {@code checkDir}. */
	private static ProcessWrapper createProcessWrapperAndWriteCommandFile(String mainFile, File virtualFileSystemFile, File checkDir) throws IOException {
		String clangTidyExe = loadConfiguredClangTidyExe();
		ProcessWrapper process = new ProcessWrapper(clangTidyExe);
		process.setWorkingDirectory(checkDir);
		String checkDirectoryPath = checkDir.getAbsolutePath();
		process.addArgument("-p");
		process.addArgument(checkDirectoryPath);
		process.addArgument(
				"--config-file=" + FileSystemUtils.concatenatePaths(checkDirectoryPath, CLANG_TIDY_CHECK_CONFIG_FILE));
		process.addArgument("--vfsoverlay=" + virtualFileSystemFile.getAbsolutePath());
		// The main file is relative and is resolved against the working directory, which is the
		// check directory, where the overlay maps it to the written file in codeDirectory.
		process.addArgument(makeOsSpecificPath(mainFile));

		// write the command that runs clang-tidy to a txt file
		FileSystemUtils.writeFile(new File(checkDir, CLANG_TIDY_COMMAND_TXT_FILE_NAME), "This is the command we use to run clang tidy (using this folder as working directory):\n" + process.getCommand());
		return process;
	}

	/**
	 * Contains the important parts of an error log for presenting to the user.
	 */
	private static String filterErrorLog(String completeErrorLog) {
		StringBuilder reducedLog = new StringBuilder();
		for (String line : StringUtils.splitLines(completeErrorLog)) {
			// Drops summary and boilerplate lines so that only diagnostic content is shown; if
			// everything is filtered, nothing is logged at warn level.
			if (WARNING_ERROR_NUMBER_LINE.matcher(line).matches()
					|| ERROR_WHILE_PROCESSING.matcher(line).matches()
					|| SUPPRESSED_WARNING.matcher(line).matches()
					|| (line.startsWith("Error reading configuration from ") &&
					line.endsWith("directory doesn't exist."))
					|| line.startsWith("Use -header-filter=.* to ")
					|| line.equals("Found compiler error(s).")
			) {
				continue;
			}
			// The separator is added only between kept lines, so there is no leading or trailing
			// newline.
			if (reducedLog.length() > 0) {
				reducedLog.append('\n');
			}
			reducedLog.append(line);
		}
		return reducedLog.toString();
	}

	/** Writes the compilation database for the given {@code mainFile} (see https://clang.llvm.org/docs/JSONCompilationDatabase.html). */
	private static void writeClangCompilationDb(File checkDirectory, List<String> localCompilerArguments,
												String mainFile) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ArrayNode jsonRoot = factory.arrayNode();
		ObjectNode fileNode = factory.objectNode();
		jsonRoot.add(fileNode);
		fileNode.set("directory", factory.textNode(checkDirectory.getAbsolutePath()));
		// The compiler path only fills the command slot of the database; clang-tidy reads the
		// arguments from it. Arguments are joined with spaces without quoting, so an argument
		// containing a space is split in two.
		String command = "/usr/bin/clang++ " + StringUtils.concat(localCompilerArguments, " ") + " " + mainFile;
		fileNode.set("command", factory.textNode(command));
		fileNode.set("file", factory.textNode(mainFile));
		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		FileSystemUtils.writeFile(compilationCommand, jsonRoot.toPrettyString());
	}

	/**
	 * Writes the content of {@link #CLANG_TIDY_CHECK_CONFIG_FILE}.
	 * <p>
	 * We use it to select which checks to run, and special configurations for individual checks.
	 *
	 * <p>
	 * This is the only method in this file that writes the content of {@link #CLANG_TIDY_CHECK_CONFIG_FILE}.
	 */
	private static void writeClangTidyConfig(File checkDirectory, String checkSelector, Map<String, String> checkOptions)
			throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode jsonRoot = factory.objectNode();
		// The file is written as JSON; clang-tidy reads it as YAML, of which JSON is a subset.
		jsonRoot.set("Checks", factory.textNode(checkSelector));
		ArrayNode optionsNode = factory.arrayNode();
		jsonRoot.set("CheckOptions", optionsNode);
		for (Map.Entry<String, String> option : checkOptions.entrySet()) {
			ObjectNode optionNode = factory.objectNode();
			optionsNode.add(optionNode);
			optionNode.set("key", factory.textNode(option.getKey()));
			optionNode.set("value", factory.textNode(option.getValue()));
		}
		File configFile = new File(checkDirectory, CLANG_TIDY_CHECK_CONFIG_FILE);
		FileSystemUtils.writeFile(configFile, jsonRoot.toPrettyString());
	}

	/**
	 * See https://clang.llvm.org/docs/ClangCommandLineReference.html#cmdoption-clang-vfsoverlay
	 * <p>
	 * Maps virtual file locations below the check directory to the real files in {@code codeDirectory}.
	 */
	private static File writeVirtualOverlayFileSystemFile(String mainFile, Set<IncludeFile> includeFiles,
														  File codeDirectory,
														  File checkDirectory) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode jsonRoot = factory.objectNode();
		// The overlay root is the check directory, so relative paths such as the main file and the
		// "-I." include paths resolve inside it.
		jsonRoot.set("version", factory.numberNode(0));
		ArrayNode dirRootsNode = factory.arrayNode();
		jsonRoot.set("roots", dirRootsNode);
		ObjectNode virtualCodeRoot = factory.objectNode();
		dirRootsNode.add(virtualCodeRoot);
		// The virtual root directory which contains all files.
		virtualCodeRoot.set("name", factory.textNode(checkDirectory.getAbsolutePath()));
		virtualCodeRoot.set("type", factory.textNode("directory"));
		ArrayNode codeRootContents = factory.arrayNode();
		virtualCodeRoot.set("contents", codeRootContents);

		// Shared across the main file and all includes so that sibling files end up under one
		// directory node instead of duplicate directory entries.
		Map<String, JsonNode> directoryNodeCache = new HashMap<>();

		// main file
		insertFileInVirtualFsOverlay(
				FileSystemUtils.normalizeSeparatorsPlatformIndependently(mainFile),
				codeRootContents, factory, codeDirectory, directoryNodeCache);

		// write include files
		for (IncludeFile includeFile : includeFiles) {
			insertFileInVirtualFsOverlay(
					includeFile.uniformPath, codeRootContents, factory, codeDirectory, directoryNodeCache);
		}

		File targetFile = new File(checkDirectory, VFSOVERLAY_YAML_FILE_NAME);
		FileSystemUtils.writeFile(targetFile, jsonRoot.toPrettyString());
		return targetFile;
	}

	/**
	 * Appends nodes for {@code uniformPath} and all its parent directories to {@code dirRootsNode}. The file node
	 * points to the file of the same path in {@code codeDirectory}.
	 */
	private static void insertFileInVirtualFsOverlay(String uniformPath, ArrayNode dirRootsNode, JsonNodeFactory factory,
													 File codeDirectory, Map<String, JsonNode> directoryNodeCache) {
		// cleanPath is applied before splitting; a path without "/" is a single segment and
		// becomes a file node directly under the root.
		String filePath = UniformPathUtils.cleanPath(uniformPath);
		String[] pathSegments = filePath.split("/");
		ArrayNode currentParentNode = dirRootsNode;
		// Every segment except the last becomes a directory node and the last becomes the file
		// node. For "a/b/c.h", directories "a" and "a/b" are cached and c.h maps to
		// codeDirectory/a/b/c.h.
		for (int i = 0; i < pathSegments.length; i++) {
			if (i == pathSegments.length - 1) {
				ObjectNode fileNode = factory.objectNode();
				fileNode.set("name", factory.textNode(pathSegments[i]));
				fileNode.set("type", factory.textNode("file"));
				fileNode.set("external-contents",
						factory.textNode(codeDirectory.getAbsolutePath() + File.separator +
								filePath.replace('/', File.separatorChar)));
				currentParentNode.add(fileNode);
				continue;
			}
			String directoryName = pathSegments[i];
			// The cache key is the full prefix path, not just the name, so "x/inc" and "y/inc"
			// stay separate nodes.
			String subPath = StringUtils.concat(Arrays.asList(pathSegments).subList(0, i + 1), String.valueOf('/'));
			JsonNode currentDirectoryNode = directoryNodeCache.get(subPath);
			if (currentDirectoryNode == null) {
				currentDirectoryNode = factory.objectNode();
				((ObjectNode) currentDirectoryNode).set("name", factory.textNode(directoryName));
				((ObjectNode) currentDirectoryNode).set("type", factory.textNode("directory"));
				((ObjectNode) currentDirectoryNode).set("contents", factory.arrayNode());
				currentParentNode.add(currentDirectoryNode);
				directoryNodeCache.put(subPath, currentDirectoryNode);
			}
			// findValue searches the subtree, but the directory node's own "contents" field is
			// found first, so this returns the node's own array.
			currentParentNode = (ArrayNode) currentDirectoryNode.findValue("contents");
		}
	}

	/**
	 * Writes all files which are needed for running clang-tidy to {@code codeDirectory}.
	 * <p>
	 * Adds the written path of each file to {@code mainFilesMap}, keyed by its uniform path.
	 * <p>
	 * We go through all tokens in each file, identify all includes, and resolve their uniform paths using {@link #writeIncludeFiles(BasicTokenElementInfo, File, Set, Set, List)}.
	 * The relevant include files of each file are stored in {@code relevantIncludeFilesMap}.
	 */
	private void writeFiles(List<TokenElementInfo> filesToAnalyze, File codeDirectory,
							HashMap<String, Set<IncludeFile>> relevantIncludeFilesMap,
							HashMap<String, String> mainFilesMap)
			throws IOException, StorageException {

		Set<String> addedUniformPaths = new HashSet<>();
		for (TokenElementInfo element : filesToAnalyze) {
			// A duplicate uniform path reuses the file already written and gets no entry in
			// relevantIncludeFilesMap.
			if (addedUniformPaths.contains(element.getUniformPath())) {
				mainFilesMap.put(element.getUniformPath(), makeOsSpecificPath(element.getUniformPath()));
				continue;
			}
			mainFilesMap.put(element.getUniformPath(), saveFile(element, codeDirectory));
			addedUniformPaths.add(element.getUniformPath());
			// seenIncludes is fresh per main file, so include names are resolved again for each
			// compilation unit, while addedUniformPaths prevents writing a file twice.
			relevantIncludeFilesMap.put(element.getUniformPath(), writeIncludeFiles(element, codeDirectory,
					addedUniformPaths, new HashSet<>(), getIncludePaths(element)));
		}
	}

	/**
	 * Writes all files that are included (transitively) in the given {@code element}.
	 * <p>
	 * If we can resolve the include, we store it and add its resolved uniform path to {@code addedUniformPaths}.
	 *
	 * @return the resolved include files, used later to build the local compiler arguments.
	 */
	private Set<IncludeFile> writeIncludeFiles(BasicTokenElementInfo element, File codeDirectory, Set<String> addedUniformPaths,
											   Set<String> seenIncludes, List<String> compilationUnitIncludePath) throws StorageException, IOException {
		Set<IncludeFile> relevantFiles = new HashSet<>();

		for (String includedName : CppIncludeTokenScanner.extractIncludeNamesFromTokens(getTokens(element))) {
			// Deduplication is by include name and not by resolved path, which also stops cycles
			// between headers; the same name is therefore resolved only against the first
			// including file.
			if (!seenIncludes.add(includedName)) {
				continue;
			}
			includedName = FileSystemUtils.normalizeSeparatorsPlatformIndependently(includedName);
			Optional<IncludeFile> includeFile = resolveIncludeFile(includedName,
					element.getUniformPath(), compilationUnitIncludePath);

			if (includeFile.isPresent()) {
				String includeUniformPath = includeFile.get().uniformPath;
				// May be null if neither index holds the path; saveFile and getTokens would then
				// fail with a NullPointerException.
				BasicTokenElementInfo includeElement = loadIncludeElement(includeUniformPath);
				if (!addedUniformPaths.contains(includeUniformPath)) {
					saveFile(includeElement, codeDirectory);
					addedUniformPaths.add(includeUniformPath);
				}

				relevantFiles.add(includeFile.get());
				// Recursion uses the main file's include search paths for every nested header.
				relevantFiles.addAll(writeIncludeFiles(includeElement, codeDirectory, addedUniformPaths, seenIncludes,
						compilationUnitIncludePath));
			}
		}
		return relevantFiles;
	}

	/**
	 * Tries to resolve includes to their uniform paths first using the C lookup and alternatively a simple heuristic.
	 */
	private Optional<IncludeFile> resolveIncludeFile(String includedName, String includingUniformPath, List<String> includeSearchPaths) {
		Optional<String> includeUniformPath =
				includeLookup.resolveIncludeToUniformPathWithCStandardLookup(includedName, includingUniformPath,
						includeSearchPaths, false);

		if (includeUniformPath.isPresent()) {
			return Optional.of(IncludeFile.createMatchingIncludeFile(includeUniformPath.get()));
		}

		// The heuristic is only a fallback; such includes need an extra -I path so that clang
		// finds them too.
		includeUniformPath = includeLookup.resolveIncludeToUniformPathWithHeuristic(includedName,
				includingUniformPath, false);
		if (includeUniformPath.isPresent()) {
			return Optional.of(IncludeFile.createHeuristicIncludeFile(includeUniformPath.get(),
					determineNecessaryIncludePath(includedName, includeUniformPath.get())));
		}
		return Optional.empty();
	}

	/**
	 * Determines the include path we need to add with `-I` so that {@code includedName} resolves to
	 * {@code actualIncludedFilePath}. Falls back to the parent path of the included file.
	 */
	private static String determineNecessaryIncludePath(String includedName, String actualIncludedFilePath) {
		String cleanIncludedName = UniformPathUtils.cleanPath(includedName);
		// Example: "foo/bar.h" found at "lib/foo/bar.h" gives "lib/", and "-I./lib/" lets clang
		// resolve it.
		if (actualIncludedFilePath.endsWith(cleanIncludedName)) {
			return StringUtils.stripSuffix(actualIncludedFilePath, cleanIncludedName);
		}
		// When the path does not end with the included name, such as a name containing "..", the
		// parent directory is used instead.
		return UniformPathUtils.getParentPath(actualIncludedFilePath);
	}

	/** Saves a file to a {@code codeDirectory} using the uniform path */
	private static String saveFile(BasicTokenElementInfo element, File codeDirectory) throws IOException {
		String uniformPath = element.getUniformPath();
		String systemDependentPath = makeOsSpecificPath(uniformPath);
		File targetFile = new File(codeDirectory, systemDependentPath);
		FileSystemUtils.writeFile(targetFile, element.getText(), FileSystemUtils.UTF8_ENCODING);
		return systemDependentPath;
	}

	/** Converts a uniform path to a path with OS-specific separators. */
	private static String makeOsSpecificPath(String uniformPath) {
		return uniformPath.replace('/', File.separatorChar);
	}

	/**
	 * This method computes the set of compiler arguments that should be passed to the compiler to parse the local file. Some arguments like for example include paths might already be contained in the globally passed compiler arguments.
	 * <p>
	 * Adds entries to {@code parseLogEntries} for macro definitions that cannot be passed to clang-tidy.
	 */
	@VisibleForTesting
	static List<String> determineLocalCompilerArguments(List<String> globalCompilerArguments, TokenElementInfo element,
														List<ParseLogEntry> parseLogEntries, CommitDescriptor commit, Set<IncludeFile> relevantIncludeFiles) {
		List<String> localCompilerArguments = new ArrayList<>(globalCompilerArguments);

		// This list could contain some compiler arguments a second time, but hopefully, compilers are ok with this.
		localCompilerArguments.addAll(getArgumentsFromCompilationDatabase(element));
		localCompilerArguments.addAll(getArgumentsFromMacroDefinitions(element, parseLogEntries, commit));

		// We also pass the uniform paths containing includes that could not be found normally, but by using the heuristic.
		Set<String> heuristicResolutionIncludePaths = new HashSet<>();
		for (IncludeFile includeFile : relevantIncludeFiles) {
			if (includeFile.requiredIncludePathForHeuristicInclude != null) {
				heuristicResolutionIncludePaths.add(includeFile.requiredIncludePathForHeuristicInclude);
			}
		}
		for (String heuristicResolutionIncludePath : heuristicResolutionIncludePaths) {
			// Relative to the working directory, i.e. the overlay root. The contains check
			// prevents duplicates only among the heuristic paths and against exact matching
			// arguments.
			String additionalIncludePath = "-I." + UniformPathUtils.SEPARATOR + heuristicResolutionIncludePath;
			if (!localCompilerArguments.contains(additionalIncludePath)) {
				localCompilerArguments.add(additionalIncludePath);
			}
		}
		return localCompilerArguments;
	}

	/**
	 * Returns {@code -I} compiler arguments for the include paths stored for {@code element}.
	 */
	private static List<String> getArgumentsFromCompilationDatabase(TokenElementInfo element) {
		List<String> includePaths = getIncludePaths(element);
		return CollectionUtils.map(includePaths, path -> "-I" + path);
	}

	/** Returns the include paths of {@code element}, or an empty list if there are none. */
	private static List<String> getIncludePaths(TokenElementInfo element) {
		IncludePathDetail includePathDetail = element.getFirstDetailOfType(IncludePathDetail.class).orElse(null);
		if (includePathDetail == null) {
			return Collections.emptyList();
		}
		return includePathDetail.getIncludePath();
	}

	/** Returns {@code -D} compiler arguments for the object macro definitions of {@code element}. */
	private static List<String> getArgumentsFromMacroDefinitions(TokenElementInfo element, List<ParseLogEntry> parseLogEntries, CommitDescriptor commit) {
		Optional<InitialMacroDefinitionsDetail> globalMacroDefinitions = element.getFirstDetailOfType(InitialMacroDefinitionsDetail.class);
		if (globalMacroDefinitions.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		List<String> arguments = new ArrayList<>();
		for (MacroDefinition definition : globalMacroDefinitions.get().getObjectMacroDefinitions()) {
			// break rather than continue: every object macro after __cplusplus in the list is
			// skipped as well.
			if ("__cplusplus".equals(definition.macroName)) {
				// Definitions starting with __cplusplus are not passed to clang-tidy.
				break;
			}
			List<IToken> replacementList = definition.replacementList;
			if (replacementList.isEmpty()) {
				arguments.add("-D" + definition.macroName);
			} else if (replacementList.size() == 1) {
				// Note that here we handle macro definitions via the -D command line flag, the macros are
				// not directly resolved in the code.
				arguments.add("-D" + definition.macroName + "=" + replacementList.get(0).getText());
			} else {
				// Multi-token replacements cannot be passed and are only logged, with line 0 for
				// the whole file.
				parseLogEntries.add(
						new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
								"Could not pass the definition of object macro " + definition.macroName + " to clang-tidy via -D.. since it contains multiple tokens",
								element.getUniformPath(), commit, 0));
			}
		}
		if (!globalMacroDefinitions.get().getFunctionMacroDefinitions().isEmpty()) {
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.CLANG_TIDY, "Could not pass the definition of function macros to clang-tidy via -D..",
					element.getUniformPath(), commit, 0));
		}
		return arguments;
	}

	/** Provides token list for elements of unknown type, includes can be either {@link TokenElementInfo}s or only {@link BasicTokenElementInfo}. */
	private List<IToken> getTokens(BasicTokenElementInfo element) {
		if (element instanceof TokenElementInfo) {
			return ((TokenElementInfo) element).getTokens();
		}
		// Not synchronized; this is safe only because writeFiles runs before the parallel jobs
		// start.
		return cachedIncludeTokens.computeIfAbsent(element.getUniformPath(),
				x -> ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath()));
	}

	/** Get an include element by the uniform path. */
	private BasicTokenElementInfo loadIncludeElement(String includeUniformPath) throws StorageException {
		BasicTokenElementInfo includeElement = cachedIncludeContent.get(includeUniformPath);
		if (includeElement == null) {
			includeElement = tokenElementIndex.getValue(includeUniformPath);
			// Elements from the token index are preferred; the basic index is the fallback. A null
			// result is cached too, so the lookup is not repeated.
			if (includeElement == null) {
				includeElement = basicTokenElementIndex
						.getValue(includeUniformPath);
			}
			cachedIncludeContent.put(includeUniformPath, includeElement);
		}
		return includeElement;
	}

	/** Convert clang-tidy results items to findings. */
	private List<IndexFinding> convertClangTidyResultsToFindings(File codeDir, TokenElementInfo element,
																 List<ClangTidyOutputParser.ClangTidyResultItem> resultItems) {
		if (resultItems.isEmpty()) {
			return Collections.emptyList();
		}
		List<IndexFinding> findings = new ArrayList<>();
		String uniformPath = element.getUniformPath();
		// clang-tidy reports absolute paths of the external contents in codeDirectory, so this is
		// the string that marks findings in the analyzed file itself.
		String expectedPath = codeDir.getAbsolutePath() + File.separator + makeOsSpecificPath(uniformPath);

		// The line offsets are computed on the element text that was written for clang-tidy.
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());

		for (ClangTidyOutputParser.ClangTidyResultItem resultItem : resultItems) {
			if (StringUtils.isEmpty(resultItem.sourceFile)) {
				continue;
			}

			// Report clang-diagnostic-error issues to the user as parse log error since they indicate severe problems like include errors but are not reported as findings.
			if (CLANG_DIAGNOSTIC_ERROR.equals(resultItem.checkId)) {
				// Diagnostic errors are logged even for included files, before the path check
				// below skips other findings in headers.
				parseLogEntries.add(convertToParseLogError(codeDir, uniformPath, expectedPath, resultItem));
				continue;
			}

			if (!expectedPath.equals(resultItem.sourceFile)) {
				continue;
			}
			int line = resultItem.lineNumber;

			// The finding spans the whole reported line.
			TextRegionLocation location = new TextRegionLocation(uniformPath, lineOffsetConverter.getOffset(line),
					lineOffsetConverter.getOffset(line + 1) - 1, line, line);
			// Messages are capped at 1000 characters.
			String message = StringUtils.truncateWithEllipsis(resultItem.message, 1000);
			IndexFinding finding = new IndexFinding(resultItem.checkId, "clang-tidy", message, location);
			findings.add(finding);
		}
		return findings;
	}

	/** Forward clang-tidy errors as {@link ParseLogEntry}. */
	private ParseLogEntry convertToParseLogError(File codeDir, String uniformPath, String expectedPath,
												 ClangTidyOutputParser.ClangTidyResultItem resultItem) {
		// After stripping codeDir, the path keeps a leading separator, e.g. "/src/a.h".
		String path = StringUtils.stripPrefix(resultItem.sourceFile, codeDir.getAbsolutePath());
		path = UniformPathUtils.normalizeAllSeparators(path);
		if (!expectedPath.equals(resultItem.sourceFile)) {
			// if the message is not reported for the processed file it is a clang-diagnostic-error in an included file.
			// we hence place it at line 1 and prefix the message with the filename and line.
			return new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
					path + ":" + resultItem.lineNumber + ": " + resultItem.message,
					uniformPath, commit, 1);
		}
		int line = resultItem.lineNumber;
		return new ParseLogEntry(
				EParseLogOrigin.CLANG_TIDY,
				path + ": " + resultItem.message,
				uniformPath, commit, line);
	}

	/**
	 * Returns all parse errors (in special clang-tidy relevant {@link ParseLogEntry}) collected by this
	 * ClangTidyRunner object.
	 */
	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}

	/**
	 * Runs the configured clang-tidy executable with {@code --version}.
	 * <p>
	 * Provides the combined output of the command and the return code.
	 */
	public static Pair<Integer, String> determineClangTidyVersion() {
		String clangTidyExe = loadConfiguredClangTidyExe();
		ProcessWrapper process = new ProcessWrapper(clangTidyExe);
		process.addArgument("--version");

		// StringBuffer because the two consumers may append from different threads.
		StringBuffer combinedOut = new StringBuffer();
		process.setOutputConsumer(line -> combinedOut.append(line).append("\n"));
		process.setErrorConsumer(line -> combinedOut.append(line).append("\n"));
		int returnCode = runProcessWithTimeout(process, 1);
		return new Pair<>(returnCode, combinedOut.toString());
	}

	/**
	 * Run the given process with the given time-out. Returns -1 if an exception happens while running the process.
	 */
	private static int runProcessWithTimeout(ProcessWrapper process, int timeoutMinutes) {
		// Stays -1 if run throws, so callers cannot tell an exception apart from a process that
		// returned -1.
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
	 * Can load clang-tidy path as configured via vm-argument.
	 *
	 * <p>
	 * Returns {@link #CLANG_TIDY_EXECUTABLE_DEFAULT_NAME} if no vm-argument provided.
	 */
	public static String loadConfiguredClangTidyExe() {
		return System.getProperty(CLANG_TIDY_EXE_VM_PROPERTY_NAME, CLANG_TIDY_EXECUTABLE_DEFAULT_NAME);
	}
}
