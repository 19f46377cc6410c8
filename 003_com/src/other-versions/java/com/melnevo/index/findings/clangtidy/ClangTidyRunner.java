package com.melnevo.index.findings.clangtidy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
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

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.InitialMacroDefinitionsDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs clang tidy on a given set of files using a thread pool and extracts the output into findings.
 * <p>
 * The analyzed files and their headers are written to a code directory and mapped into each check directory with a
 * vfsoverlay file.
 * <p>
 * It uses a {@link FileIncludeLookup} to find header files included by each analyzed file. The headers are written
 * as well and added to the vfsoverlay.
 */
public class ClangTidyRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Clang tidy reports errors using this id */
	private static final String CLANG_DIAGNOSTIC_ERROR = "clang-diagnostic-error";

	/** Name of the VM option that allows changing the clang tidy executable. */
	public static final String CLANG_TIDY_EXE_VM_PROPERTY_NAME = "com.melnevo.clang-tidy-exe";

	/**
	 * Name of the VM option that sets the maximum number of parallel clang tidy processes.
	 */
	private static final String CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.clang-tidy.max-num-parallel-processes";
	private static final String CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT = "5";

	/**
	 * Specifies the clang-tidy timeout in minutes.
	 */
	public static final String CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.clang-tidy.process_timeout_minutes";

	/**
	 * Default clang-tidy timeout in minutes.
	 */
	public static final String CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT = "7";

	/**
	 * Job executor for running the clang tidy jobs. Since this is static, the maximum number of clang tidy processes is
	 * shared across all concurrent runs.
	 */
	private static final ExecutorService CLANG_TIY_JOB_EXECUTOR = Executors.newFixedThreadPool(
			Integer.parseInt(System.getProperty(CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION,
					CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT)));

	/** Default name of clang tidy executable. */
	public static final String CLANG_TIDY_EXECUTABLE_DEFAULT_NAME = "clang-tidy-10";

	private static final String VFSOVERLAY_YAML_FILE_NAME = "vfsoverlay.yaml";

	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";

	private static final String CLANG_TIDY_CHECK_CONFIG_FILE = ".clang-tidy";

	/**
	 * Name of the file where we write the command executed to start the clang tidy process.
	 */
	public static final String CLANG_TIDY_COMMAND_TXT_FILE_NAME = "ClangTidyCommand.txt";

	/**
	 * Pattern to filter out clang tidy info output like "19 warnings and 1 error generated."
	 */
	private static final Pattern WARNING_ERROR_NUMBER_LINE = Pattern
			.compile("(\\d+ warning(s)?)?( and )?(\\d+ error(s)?)? generated.");

	/**
	 * Pattern to filter out clang tidy info output like "Error while processing ...."
	 */
	private static final Pattern ERROR_WHILE_PROCESSING = Pattern.compile("Error while processing .*");

	/**
	 * Pattern to filter out clang tidy info output like "Suppressed ... warning."
	 */
	private static final Pattern SUPPRESSED_WARNING = Pattern.compile("Suppressed \\d+ warning.*");

	/**
	 * Cached header elements loaded from the indexes.
	 */
	private final Map<String, BasicTokenElementInfo> cachedHeaderContent = new HashMap<>();

	/**
	 * Cached header tokens. Only used for header elements that are not {@link TokenElementInfo}s and thus have to be
	 * scanned.
	 */
	private final Map<String, List<IToken>> cachedHeaderTokens = new HashMap<>();

	/** The file include lookup used to resolve include. */
	private final FileIncludeLookup includeLookup;

	/** The token element index the content is read from */
	public final TokenElementIndex tokenElementIndex;

	/** The basic token element index used to resolve includes. */
	public final BasicTokenElementIndex basicTokenElementIndex;
	private final CommitDescriptor commit;

	private final Map<String, String> checkOptions;

	/** List of all parse log entries collected by this runner. */
	private final List<ParseLogEntry> parseLogEntries = Collections.synchronizedList(new ArrayList<>());

	public ClangTidyRunner(BasicTokenElementIndex basicTokenElementIndex, TokenElementIndex tokenElementIndex,
						   CommitDescriptor commit, Map<String, String> checkOptions) throws StorageException {
		this.basicTokenElementIndex = basicTokenElementIndex;
		// The lookup is built once from all keys of the basic index, so includes can only resolve
		// to elements present at construction time.
		includeLookup = new FileIncludeLookup(basicTokenElementIndex.getAllKeys());
		this.tokenElementIndex = tokenElementIndex;
		this.commit = commit;
		this.checkOptions = checkOptions;
	}

	/**
	 * Prepares the run of clang tidy and runs it. Returns the findings for all elements.
	 */
	public ListMap<String, IndexFinding> prepareAndRunClangTidy(List<TokenElementInfo> filesToAnalyze,
																CanonicalFile tempDirectory, Map<ELanguage, String> checkSelectorByLanguage,
																String enabledChecksForCRegex, List<String> globalCompilerArguments, boolean dryRun) throws IOException, StorageException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		File codeDirectory = new File(tempDirectory, "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory);

		HashMap<String, Set<String>> relevantHeaderFilesMap = new HashMap<>();
		HashMap<String, String> mainFilesMap = new HashMap<>();
		writeFiles(filesToAnalyze, codeDirectory, relevantHeaderFilesMap, mainFilesMap);

		if (dryRun) {
			// Just write the files and exit
			for (TokenElementInfo element : filesToAnalyze) {
				// Dry runs use a single "check" directory, so each element overwrites the previous
				// element's config files there.
				Set<String> relevantHeaderFiles = relevantHeaderFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
				String mainFile = mainFilesMap.get(element.getUniformPath());
				String selectedChecks = checkSelectorByLanguage.get(element.getLanguage());
				setupConfigAndRunForElement(element, selectedChecks, globalCompilerArguments, true, findings,
						codeDirectory, relevantHeaderFiles, mainFile, new File(tempDirectory, "check"));
			}
		} else {
			List<Callable<Void>> clangTidyJobs = new ArrayList<>();

			// Computed once for the whole run. This assumes a CPP selector exists in the map,
			// since split would fail on null.
			String enabledChecksForC = filterChecksByRegex(checkSelectorByLanguage.get(ELanguage.CPP), enabledChecksForCRegex);

			for (int i = 0; i < filesToAnalyze.size(); ++i) {
				// The lambda can only capture an effectively final copy of the loop index.
				int finalI = i;
				TokenElementInfo element = filesToAnalyze.get(finalI);
				Set<String> relevantHeaderFiles = relevantHeaderFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
				String mainFile = mainFilesMap.get(element.getUniformPath());
				String selectedChecks = getSelectedChecksForElement(checkSelectorByLanguage, element, enabledChecksForC);
				// Each job gets its own check_<index> directory, so the config, compilation
				// database and overlay files of parallel jobs never overwrite each other; only the
				// code directory is shared, and it is fully written before any job starts.
				clangTidyJobs.add(() -> setupConfigAndRunForElement(filesToAnalyze.get(finalI), selectedChecks,
						globalCompilerArguments, false, findings, codeDirectory, relevantHeaderFiles, mainFile,
						new File(tempDirectory, "check_" + finalI)));
			}
			try {
				// The executor is static, so jobs from concurrent runs queue against the same
				// process limit.
				List<Future<Void>> futures = CLANG_TIY_JOB_EXECUTOR.invokeAll(clangTidyJobs);
				// invokeAll blocks until every job has finished or failed, so every future should
				// be done here; this only logs if that contract is broken.
				if (futures.stream().anyMatch(future -> !future.isDone())) {
					LOGGER.error(
							"Some clang-tidy job was not completed (future was not done). ExecutorService.invokeAll violated it's contract.");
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
		}

		return findings;
	}

	private static String filterChecksByRegex(String selectedChecks, String regex) {
		String[] checks = selectedChecks.split(",");
		// String.matches needs the whole check name to match. For example, with the selector
		// "a,b-c" and the regex "b.*", the result is "b-c". If nothing matches, the result is
		// empty.
		return Arrays.stream(checks).filter((String check) -> check.matches(regex)).collect(Collectors.joining(","));
	}

	private String getSelectedChecksForElement(Map<ELanguage, String> checkSelectorByLanguage, TokenElementInfo element, String enabledChecksForC) {
		ELanguage language = element.getLanguage();
		// CPP-language files that the parser does not detect as C++ get only the checks allowed
		// for C.
		if (language.equals(ELanguage.CPP) && !CppLanguageFeatureParser.isCpp(element.getUniformPath(), element.getTokens())) {
			return enabledChecksForC;
		}
		return checkSelectorByLanguage.get(language);
	}

	private Void setupConfigAndRunForElement(TokenElementInfo element, String checkSelector,
											 List<String> globalCompilerArguments, boolean dryRun, ListMap<String, IndexFinding> findings, File codeDirectory,
											 Set<String> relevantHeaderFiles, String mainFile, File checkDirectory) {
		try {
			FileSystemUtils.ensureDirectoryExists(checkDirectory);

			List<IndexFinding> findingsOnElement = runClangTidyOnElement(checkDirectory, checkSelector,
					globalCompilerArguments, dryRun, codeDirectory, relevantHeaderFiles, element, mainFile);

			// findingsOnElement can be empty if dryRun = true
			synchronized (findings) {
				findings.addAll(element.getUniformPath(), findingsOnElement);
			}
		} catch (IOException exception) {
			LOGGER.error("IOException while running clang-tidy for uniform path " + element.getUniformPath(), exception);
		}
		return null;
	}

	private List<IndexFinding> runClangTidyOnElement(File checkDirectory, String checkSelector, List<String> globalCompilerArguments, boolean dryRun, File codeDirectory, Set<String> relevantHeaderFiles, TokenElementInfo element, String mainFile) throws IOException {
		// The main file can be missing when writeFiles did not record the element.
		if (mainFile == null) {
			LOGGER.error("Skipping " + element.getUniformPath() + ". It should have been written to the file system "
					+ "but the file was not found.");
			return Collections.emptyList();
		}

		File virtualFileSystemFile = writeClangTidyRunConfigFiles(checkSelector, globalCompilerArguments, codeDirectory, checkDirectory, element, mainFile, relevantHeaderFiles);
		ProcessWrapper process = createProcessWrapperAndWriteCommandFile(mainFile, virtualFileSystemFile, checkDirectory);

		// The command file has already been written at this point, so a dry run leaves a directory
		// that can be reproduced by hand.
		if (dryRun) {
			// Only write the configuration files and exit
			return Collections.emptyList();
		}

		List<ClangTidyOutputParser.ClangTidyResultItem> resultItems = runClangTidy(process, mainFile);
		return convertClangTidyResultsToFindings(codeDirectory, element, resultItems);
	}

	private File writeClangTidyRunConfigFiles(String checkSelector, List<String> globalCompilerArguments, File codeDirectory, File checkDirectory, TokenElementInfo element, String mainFile, Set<String> relevantHeaderFiles) throws IOException {
		File virtualFileSystemFile = writeVirtualOverlayFileSystemFile(mainFile, relevantHeaderFiles,
				codeDirectory, checkDirectory);

		writeClangTidyConfig(checkDirectory, checkSelector, checkOptions);

		List<String> localCompilerArguments = determineLocalCompilerArguments(globalCompilerArguments, element,
				parseLogEntries, commit);
		writeClangCompilationDb(checkDirectory, localCompilerArguments, mainFile);

		return virtualFileSystemFile;
	}

	private static List<ClangTidyOutputParser.ClangTidyResultItem> runClangTidy(ProcessWrapper process, String mainFile) {
		List<ClangTidyOutputParser.ClangTidyResultItem> resultItems = new ArrayList<>();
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

		// The error stream is only inspected for failed runs that wrote something to it.
		if (returnCode != 0 && errorLog.length() != 0) {
			// Filter out the informational output clang-tidy writes to the error stream
			String completeErrorLog = errorLog.toString();
			String reducedErrorLog = filterErrorLog(completeErrorLog);

			if (!reducedErrorLog.isEmpty()) {
				LOGGER.warn("Received errors from clang-tidy on file {}:\n{}", mainFile, reducedErrorLog);
			}

			// The unfiltered log stays available at debug level.
			LOGGER.debug("Full clang-tidy error log on file {}:\n{}", mainFile, completeErrorLog);
		}
		// A return code of -1 comes from runProcessWithTimeout after an IOException or a timeout.
		// Any lines already parsed are then dropped.
		if (returnCode == -1) {
			// The program terminated exceptionally or could not be started, this message was already logged
			return Collections.emptyList();
		}
		return resultItems;
	}

	private static int determineClangProcessTimeoutMinutes() {
		String optionValue = System.getProperty(CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION,
				CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT);
		try {
			// Rethrows the parse error with the option name and value, so a misconfigured option
			// is easy to identify.
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("Could not parse the value of the VM option " +
					CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION + " as an integer. This must be a timeout (positive integer) " +
					"in minutes. The value is `" + optionValue + "`.");
		}
	}

	private static ProcessWrapper createProcessWrapperAndWriteCommandFile(String mainFile, File virtualFileSystemFile, File checkDir) throws IOException {
		String clangTidyExe = loadConfiguredClangTidyExe();
		ProcessWrapper process = new ProcessWrapper(clangTidyExe);
		process.setWorkingDirectory(checkDir);
		process.addArgument("-p");
		process.addArgument(checkDir.getAbsolutePath());
		process.addArgument("--vfsoverlay=" + virtualFileSystemFile.getAbsolutePath());
		process.addArgument(makeOsSpecificPath(mainFile));
		// Records the exact command so a run can be repeated from this directory.
		FileSystemUtils.writeFile(new File(checkDir, CLANG_TIDY_COMMAND_TXT_FILE_NAME),
				"This is the command we use to run clang tidy (using this folder as working directory):\n" + process.getCommand());
		return process;
	}

	private static String filterErrorLog(String completeErrorLog) {
		StringBuilder reducedLog = new StringBuilder();
		for (String line : StringUtils.splitLines(completeErrorLog)) {
			// These lines are informational output from clang-tidy on the error stream. Only the
			// remaining lines are reported as warnings.
			if (WARNING_ERROR_NUMBER_LINE.matcher(line).matches() ||
					ERROR_WHILE_PROCESSING.matcher(line).matches() ||
					SUPPRESSED_WARNING.matcher(line).matches() ||
					line.startsWith("Error reading configuration from ") && line.endsWith("directory doesn't exist.") ||
					line.startsWith("Use -header-filter=.* to ") ||
					line.equals("Found compiler error(s).")) {
				continue;
			}

			// Joins the kept lines with newlines, without a trailing one.
			if (reducedLog.length() > 0) {
				reducedLog.append('\n');
			}
			reducedLog.append(line);
		}
		return reducedLog.toString();
	}

	/**
	 * Generates the compilation database json file in the given checkDirectory.
	 */
	private static void writeClangCompilationDb(File checkDirectory, List<String> localCompilerArguments,
												String mainFile) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ArrayNode jsonRoot = factory.arrayNode();
		ObjectNode fileNode = factory.objectNode();
		jsonRoot.add(fileNode);
		fileNode.set("directory", factory.textNode(checkDirectory.getAbsolutePath()));
		// clang-tidy takes the arguments from this command line. The relative main file is
		// resolved against "directory", which is the check directory.
		String command =
				"/usr/bin/clang++ " + StringUtils.concat(localCompilerArguments, " ") + " " + mainFile;
		fileNode.set("command", factory.textNode(command));
		// Must match the path passed on the clang-tidy command line so the database entry is
		// found.
		fileNode.set("file", factory.textNode(mainFile));

		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		FileSystemUtils.writeFile(compilationCommand, jsonRoot.toPrettyString());
	}

	/**
	 * Writes the clang tidy configuration file with the given checkSelector and check options.
	 */
	private static void writeClangTidyConfig(File checkDirectory, String checkSelector, Map<String, String> checkOptions)
			throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode jsonRoot = factory.objectNode();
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
	 * Writes a vfsoverlay.yaml file to the check directory that maps the main file and the given header files below
	 * the check directory to their contents in the code directory. Returns the written file.
	 */
	private static File writeVirtualOverlayFileSystemFile(String mainFile, Set<String> headerFiles,
														  File codeDirectory, File checkDirectory) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode jsonRoot = factory.objectNode();
		jsonRoot.set("version", factory.numberNode(0));
		ArrayNode dirRootsNode = factory.arrayNode();
		jsonRoot.set("roots", dirRootsNode);
		ObjectNode virtualCodeRoot = factory.objectNode();
		dirRootsNode.add(virtualCodeRoot);
		// The overlay root is the check directory. The relative main file path, resolved from the
		// working directory, therefore maps onto the real file in the code directory.
		virtualCodeRoot.set("name", factory.textNode(checkDirectory.getAbsolutePath()));
		virtualCodeRoot.set("type", factory.textNode("directory"));

		ArrayNode codeRootContents = factory.arrayNode();
		virtualCodeRoot.set("contents", codeRootContents);

		insertFileInVirtualFsOverlay(mainFile, codeRootContents, factory, codeDirectory);
		for (String headerFile : headerFiles) {
			insertFileInVirtualFsOverlay(headerFile, codeRootContents, factory, codeDirectory);
		}

		File targetFile = new File(checkDirectory, VFSOVERLAY_YAML_FILE_NAME);
		FileSystemUtils.writeFile(targetFile, jsonRoot.toPrettyString());
		return targetFile;
	}

	/**
	 * Inserts a file at the given relativeFilePath below the given dirRootsNode in the vfsoverlay, creating directory
	 * nodes for the path segments. The file contents point to the file in the code directory.
	 */
	private static void insertFileInVirtualFsOverlay(String relativeFilePath,
													 ArrayNode dirRootsNode, JsonNodeFactory factory, File codeDirectory) {
		String[] pathSegments;
		// The path was built by makeOsSpecificPath, so it is split on the platform separator.
		if (File.separator.equals("\\")) {
			pathSegments = relativeFilePath.split("\\\\");
		} else {
			pathSegments = relativeFilePath.split("/");
		}

		ArrayNode currentParentNode = dirRootsNode;
		for (int i = 0; i < pathSegments.length; i++) {
			if (i == pathSegments.length - 1) {
				// We reached the end and add our file
				ObjectNode fileNode = factory.objectNode();
				fileNode.set("name", factory.textNode(pathSegments[i]));
				fileNode.set("type", factory.textNode("file"));
				// Points to the real file that saveFile wrote below the code directory.
				fileNode.set("external-contents",
						factory.textNode(codeDirectory.getAbsolutePath() + File.separator + relativeFilePath));
				currentParentNode.add(fileNode);
			} else {
				// We are still traversing the tree
				String folderName = pathSegments[i];
				// Looks for an existing directory node so that files sharing a path prefix end up
				// under the same overlay directory.
				JsonNode currentFolderNode = CollectionUtils.getAny(currentParentNode.findValues(folderName));
				if (currentFolderNode == null) {
					// Create the folder if not already exists
					currentFolderNode = factory.objectNode();
					((ObjectNode) currentFolderNode).set("name", factory.textNode(folderName));
					((ObjectNode) currentFolderNode).set("type", factory.textNode("directory"));
					((ObjectNode) currentFolderNode).set("contents", factory.arrayNode());
					currentParentNode.add(currentFolderNode);
				}
				// Descends into the contents array of the folder, whether it was just created or
				// already existed.
				currentParentNode = (ArrayNode) currentFolderNode.findValue("contents");
			}
		}
	}

	/**
	 * Saves all files and it's headers to the code directory. Populates the mainFilesMap and the
	 * relevantHeaderFilesMap, which contain the files relevant for each element in the input.
	 *
	 * @param filesToAnalyze List of elements to write.
	 * @param codeDirectory  The folder to write code to.
	 * @param relevantHeaderFilesMap Map from the file uniform path to a set of the headers associated with that file
	 * @param mainFilesMap Map from the file uniform path to the path to the file in the filesystem
	 */
	private void writeFiles(List<TokenElementInfo> filesToAnalyze, File codeDirectory, HashMap<String, Set<String>> relevantHeaderFilesMap, HashMap<String, String> mainFilesMap) throws IOException, StorageException {
		Set<String> addedUniformPaths = new HashSet<>();
		for (TokenElementInfo element : filesToAnalyze) {
			// For a duplicate element only the main path is recorded. No header set is stored, so
			// callers fall back to an empty set.
			if (addedUniformPaths.contains(element.getUniformPath())) {
				// The file was already written, only record its path
				mainFilesMap.put(element.getUniformPath(), makeOsSpecificPath(element.getUniformPath()));
				continue;
			}
			mainFilesMap.put(element.getUniformPath(), saveFile(element, codeDirectory));
			addedUniformPaths.add(element.getUniformPath());

			// Also write header files
			relevantHeaderFilesMap.put(element.getUniformPath(), writeHeaderFiles(element, codeDirectory, addedUniformPaths, new HashSet<>()));
		}
	}

	/**
	 * Writes all header files for the given element (and its headers) to the code directory. Returns the paths of all
	 * headers reached from the element, including those already written earlier.
	 */
	private Set<String> writeHeaderFiles(BasicTokenElementInfo element, File codeDirectory,
										 Set<String> addedUniformPaths, Set<String> seenIncludes)
			throws StorageException, IOException {
		Set<String> relevantFiles = new HashSet<>();

		for (IToken token : getTokens(element)) {
			if (!CPreprocessor.isIncludeDirectiveToken(token)) {
				continue;
			}

			Matcher matcher = CPreprocessor.INCLUDE_PATTERN
					.matcher(CPreprocessingUtils.replaceLineContinuationChars(token.getText()));
			if (!matcher.find()) {
				continue;
			}

			String includedName = cleanupIncludeDirectiveNamePart(matcher.group(1));
			if (includedName == null) {
				continue;
			}

			// seenIncludes is shared across the whole recursion for one main file. An include name
			// is followed only once, which stops cycles between headers and repeated work, even if
			// the same name would resolve to a different header from a different including file.
			if (!seenIncludes.add(includedName)) {
				continue;
			}

			includedName = FileSystemUtils.normalizeSeparators(includedName);
			String headerUniformPath = includeLookup
					.heuristicallyResolveInclude(element.getUniformPath(), includedName);
			if (headerUniformPath != null) {
				BasicTokenElementInfo headerElement = loadHeaderElement(headerUniformPath);

				// A header is written at most once for the whole run, and relevantFiles
				// receives every reached header path.
				if (!addedUniformPaths.contains(headerUniformPath)) {
					saveFile(headerElement, codeDirectory);
					addedUniformPaths.add(headerUniformPath);
				}
				relevantFiles.add(makeOsSpecificPath(headerUniformPath));

				// Also write the headers included by this header
				relevantFiles.addAll(writeHeaderFiles(headerElement, codeDirectory, addedUniformPaths, seenIncludes));
			}
		}

		return relevantFiles;
	}

	/**
	 * Takes the include part of an <code>#include</code> directive and returns the included name, or
	 * <code>null</code> if no name can be extracted.
	 */
	@Nullable
	@VisibleForTesting
	static String cleanupIncludeDirectiveNamePart(String includeDirectiveNamePart) {
		List<IToken> includedNameTokens = CPreprocessingUtils.scanMacroContent(includeDirectiveNamePart);
		if (includedNameTokens.isEmpty()) {
			return null;
		}

		Optional<String> result = CPreprocessor.extractIncludedNameWithoutMacroExpansion(includedNameTokens);
		if (result.isEmpty()) {
			return null;
		}
		return result.get();
	}

	/**
	 * Writes the given element contents to the code directory. Returns the relative path of the file in the code
	 * directory.
	 */
	private static String saveFile(BasicTokenElementInfo element, File codeDirectory) throws IOException {
		String uniformPath = element.getUniformPath();
		String systemDependentPath = makeOsSpecificPath(uniformPath);
		File targetFile = new File(codeDirectory, systemDependentPath);
		FileSystemUtils.writeFile(targetFile, element.getText(), FileSystemUtils.UTF8_ENCODING);
		return systemDependentPath;
	}

	/**
	 * Transforms the given uniform path into a system dependent path on the file system.
	 */
	private static String makeOsSpecificPath(String uniformPath) {
		return uniformPath.replace('/', File.separatorChar);
	}

	/**
	 * Extracts a list of compiler arguments that should be passed to clang tidy from the element's
	 * {@link InitialMacroDefinitionsDetail}. Appends created parse log entries, using the given commit, to the given
	 * parseLogEntries.
	 */
	private static List<String> determineLocalCompilerArguments(List<String> globalCompilerArguments,
																TokenElementInfo element, List<ParseLogEntry> parseLogEntries, CommitDescriptor commit) {
		// A copy is made so the shared global argument list is never changed by per-element
		// additions.
		List<String> localCompilerArguments = new ArrayList<>(globalCompilerArguments);

		Optional<InitialMacroDefinitionsDetail> globalMacroDefinitions = element
				.getFirstDetailOfType(InitialMacroDefinitionsDetail.class);
		// Without the detail, only the global arguments are used.
		if (!globalMacroDefinitions.isPresent()) {
			return localCompilerArguments;
		}

		for (MacroDefinition definition : globalMacroDefinitions.get().getObjectMacroDefinitions()) {
			if ("__cplusplus".equals(definition.macroName)) {
				// Definitions after __cplusplus are never passed, since the loop stops here.
				break;
			}

			List<IToken> replacementList = definition.replacementList;
			if (replacementList.isEmpty()) {
				localCompilerArguments.add("-D" + definition.macroName);
			} else if (replacementList.size() == 1) {
				localCompilerArguments.add("-D" + definition.macroName + "="
						+ definition.replacementList.get(0).getText());
			} else {
				// Replacements of more than one token are not passed and only produce a parse log
				// entry.
				parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
						"Could not pass the definition of object macro " + definition.macroName
								+ " to clang-tidy via -D.. since it contains multiple tokens",
						element.getUniformPath(), commit, 0));
			}
		}

		// Function macros are never passed, so their presence is only recorded.
		if (!globalMacroDefinitions.get().getFunctionMacroDefinitions().isEmpty()) {
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
					"Could not pass the definition of function macros to clang-tidy via -D..", element.getUniformPath(),
					commit, 0));
		}

		return localCompilerArguments;
	}

	/**
	 * Returns a list of tokens of the given element. If the element is a {@link TokenElementInfo} the tokens are taken
	 * from there.
	 */
	private List<IToken> getTokens(BasicTokenElementInfo element) {
		if (element instanceof TokenElementInfo) {
			return ((TokenElementInfo) element).getTokens();
		} else {
			// Scanning is done once per header uniform path and then reused.
			return cachedHeaderTokens.computeIfAbsent(element.getUniformPath(),
					x -> ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath()));
		}
	}

	/**
	 * Loads the header element from the corresponding element cache or index.
	 */
	private BasicTokenElementInfo loadHeaderElement(String headerPath) throws StorageException {
		BasicTokenElementInfo headerElement = cachedHeaderContent.get(headerPath);
		if (headerElement == null) {
			// The token index is tried first, then the basic index. Whatever the lookup returns is
			// cached, including a miss.
			headerElement = tokenElementIndex.getValue(headerPath);
			if (headerElement == null) {
				headerElement = basicTokenElementIndex.getValue(headerPath);
			}
			cachedHeaderContent.put(headerPath, headerElement);
		}
		return headerElement;
	}

	/**
	 * Converts the clang tidy result items into findings.
	 */
	private List<IndexFinding> convertClangTidyResultsToFindings(File codeDir, TokenElementInfo element,
																 List<ClangTidyOutputParser.ClangTidyResultItem> resultItems) {
		if (resultItems.isEmpty()) {
			return Collections.emptyList();
		}

		List<IndexFinding> findings = new ArrayList<>();
		String uniformPath = element.getUniformPath();

		// Findings are only reported for results located in the analyzed file itself
		String expectedPath = codeDir.getAbsolutePath() + File.separator + makeOsSpecificPath(uniformPath);

		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		for (ClangTidyOutputParser.ClangTidyResultItem resultItem : resultItems) {
			// Result items without a source file are not tied to a location.
			if (StringUtils.isEmpty(resultItem.sourceFile)) {
				// some clang-tidy messages are just progress reporting, and not findings. Ignore those
				continue;
			}
			// Compiler errors become parse log entries, not findings, and this check runs before
			// the path filter, so errors in included files are kept too.
			if (CLANG_DIAGNOSTIC_ERROR.equals(resultItem.checkId)) {
				parseLogEntries.add(convertToParseLogError(codeDir, uniformPath, expectedPath, resultItem));
				continue;
			}
			// The expected path is the absolute code-directory path, so it is compared with the
			// absolute source file path that clang-tidy reports.
			if (!expectedPath.equals(resultItem.sourceFile)) {
				// we currently only support findings in the same file as the input file
				continue;
			}

			int line = resultItem.lineNumber;
			TextRegionLocation location = new TextRegionLocation(uniformPath, uniformPath,
					lineOffsetConverter.getOffset(line),
					lineOffsetConverter.getOffset(line + 1) - 1, line, line);

			IndexFinding finding = new IndexFinding(resultItem.checkId, "clang-tidy", resultItem.message, location);
			findings.add(finding);
		}
		return findings;
	}

	private ParseLogEntry convertToParseLogError(File codeDir, String uniformPath, String expectedPath,
												 ClangTidyOutputParser.ClangTidyResultItem resultItem) {
		if (!expectedPath.equals(resultItem.sourceFile)) {
			// Errors in other files are reported at line 1, with the original location in the message
			return new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
					StringUtils.stripPrefix(resultItem.sourceFile, codeDir.getAbsolutePath()) + ":" +
							resultItem.lineNumber + ": " + resultItem.message,
					uniformPath, commit, 1);
		}

		int line = resultItem.lineNumber;
		// Errors in the analyzed file keep their own line number.
		return new ParseLogEntry(EParseLogOrigin.CLANG_TIDY, StringUtils.stripPrefix(resultItem.sourceFile,
				codeDir.getAbsolutePath()) + ": " + resultItem.message, uniformPath, commit, line);
	}

	/**
	 * Returns the list of parse log entries generated by this runner
	 */
	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}

	/**
	 * Returns the version of the clang-tidy executable that will be used when running this class.
	 *
	 * @return a pair, containing the exit code of calling "clang-tidy --version" (or -1 if it could not be run) and
	 * the combined output of the process.
	 */
	public static Pair<Integer, String> determineClangTidyVersion() {
		String clangTidyExe = loadConfiguredClangTidyExe();
		ProcessWrapper process = new ProcessWrapper(clangTidyExe);
		process.addArgument("--version");
		// Both consumers append to the same buffer, so a synchronized buffer is used.
		StringBuffer combinedOut = new StringBuffer();
		process.setOutputConsumer(line -> combinedOut.append(line).append("\n"));
		process.setErrorConsumer(line -> combinedOut.append(line).append("\n"));
		// A version query gets a fixed one-minute timeout, independent of the analysis timeout.
		int returnCode = runProcessWithTimeout(process, 1);

		return new Pair<>(returnCode, combinedOut.toString());
	}

	private static int runProcessWithTimeout(ProcessWrapper process, int timeoutMinutes) {
		// -1 is returned when the process could not be run or timed out.
		int returnCode = -1;
		try {
			returnCode = process.run(timeoutMinutes);
		} catch (IOException exception) {
			LOGGER.catching(exception);
		} catch (TimeoutException exception) {
			LOGGER.error("Timeout (waited {} minutes) while running command: {}", timeoutMinutes, process.getCommand(), exception);
		}
		return returnCode;
	}

	/**
	 * Returns the path of clang-tidy to use.
	 */
	public static String loadConfiguredClangTidyExe() {
		return System.getProperty(CLANG_TIDY_EXE_VM_PROPERTY_NAME, CLANG_TIDY_EXECUTABLE_DEFAULT_NAME);
	}

}
