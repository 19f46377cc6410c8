package com.melnevo.index.findings.sonarlint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.StandaloneSonarLintEngineImpl;
import org.sonarsource.sonarlint.core.client.api.common.LogOutput;
import org.sonarsource.sonarlint.core.client.api.common.ProgressMonitor;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.common.RuleKey;
import org.sonarsource.sonarlint.core.client.api.common.analysis.Issue;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneAnalysisConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneGlobalConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;

/**
 * This analysis runs SonarLint on all applicable files that have changed. The analysis results
 * are stored in a cache index (findingsCacheIndex). If findings for a certain element were present
 * and the path and content of that element have not changed, we re-use the findings for that file directly.
 */
public class SonarLintRunner extends FindingsSynchronizingAnalyzingStepBase {

	public static final String CHECKS_PARAMETER = "checks";

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String FINDING_PARTITION = "sonarlint";

	/** The index containing cached findings. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SonarLintFindingCacheIndex findingsCacheIndex;

	private static final Set<ELanguage> ANALYZED_LANGUAGES = new HashSet<>();

	/**
	 * The pool of SonarLint engines. Each engine created by the pool works in its
	 * own folder.
	 */
	private static ObjectPool<StandaloneSonarLintEngine> enginePool;

	/** A progress monitor that does nothing. */
	private static final ProgressMonitor NULL_PROGRESS_MONITOR = new ProgressMonitor() {
		// fully no-op
	};
	private final ListMap<String, SonarLintFinding> findings = new ListMap<>();

	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	private final Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>();

	private final Map<String, LineOffsetConverter> uniformPathToConverter = new HashMap<>();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	private static final UnmodifiableList<String> FINDING_MESSAGE_ARTIFACTS_TO_REMOVE;

	static {
		try {
			// Languages come from the configured SonarLint rules; valueOf throws for a language
			// name not present in ELanguage, which fails class initialization.
			for (Rule rule : SonarLintMessageManager.getInstance().getRules()) {
				ANALYZED_LANGUAGES.add(ELanguage.valueOf(rule.language));
			}
		} catch (ProjectConfigurationException e) {
			// not expected to happen
			throw new AssertionError(e);
		}

		// The first pattern removes an unresolved-type suffix up to the end of the message; the
		// second removes SonarLint's note about an unset Java source level.
		FINDING_MESSAGE_ARTIFACTS_TO_REMOVE = CollectionUtils.asUnmodifiable(
				Arrays.asList(
						Pattern.quote(" to \"org.sonar.java.resolve.Symbols$UnknownType") + ".*",
						"\\(sonar\\.java\\.source not set\\. Assuming \\d+ or greater\\.\\)"));
	}

	@Override
	public void execute() throws StorageException {
		List<TokenElementInfo> elements = getElementsToAnalyze();
		StandaloneSonarLintEngine engine = null;
		CanonicalFile tempDirectory = null;
		try {
			engine = createEngine(new File(MelnevoWorkingDirectoryOption.getWorkingDirectory(serverOptionIndex), "sonarlint"));
			tempDirectory = getTempFile("sonarlint", "");
			FileSystemUtils.mkdir(tempDirectory);

			List<RuleKey> includedRules = CollectionUtils.filterAndMap(selectedChecks,
					check -> !isSuppressed(check),
					check -> RuleKey.parse(check));
			boolean hadSonarLintError = executeSonarLint(engine, tempDirectory, includedRules, elements);

			// On error, re-run SonarLint on each element independently, so that a single failing element
			// does not prevent findings for the others.
			if (hadSonarLintError) {
				LOGGER.warn("SonarLint had errors. Re-running on files in isolation.");
				// Discards findings from the failed batch run so the per-element reruns do not add
				// duplicates; cached findings of elements not rerun are kept.
				for (TokenElementInfo element : elements) {
					findings.removeCollection(element.getUniformPath());
					findings.addAll(element.getUniformPath(), new ArrayList<>());
				}
				for (TokenElementInfo element : elements) {
					// Each rerun catches its own failure, so a failing element only loses its own
					// findings.
					executeSonarLint(engine, tempDirectory, includedRules, Collections.singletonList(element));
				}
			}

			writeFindingsToCacheIndex();
			synchronizeFindings(toIndexFindings(findings), FINDING_PARTITION);
		} catch (IOException | SolmeRioException | ProjectConfigurationException e) {
			LOGGER.error("Error running SonarLint: " + e.toString(), e);
		} finally {
			// Runs even when the engine was never borrowed; returnEngine ignores null.
			returnEngine(engine);
			if (tempDirectory != null) {
				FileSystemUtils.deleteRecursively(tempDirectory);
			}
		}
	}

	private ListMap<String, IndexFinding> toIndexFindings(ListMap<String, SonarLintFinding> findings) {
		ListMap<String, IndexFinding> result = new ListMap<>();
		for (String uniformPath : findings.getKeys()) {
			result.addAll(uniformPath, CollectionUtils
					.map(findings.getCollection(uniformPath),
							finding -> createIndexFinding(finding, uniformPath)));
		}
		return result;
	}

	/**
	 * Add all "findings" to the "findingsCacheIndex" in order to cache the findings
	 * that are relevant for each file. The set of findings for a file is keyed by
	 * a hash of file path and file content, which identifies the set of findings
	 * for that particular version of the file.
	 */
	private void writeFindingsToCacheIndex() throws StorageException {
		PairList<String, ArrayList<SonarLintFinding>> values = new PairList<>();
		for (String uniformPath : findings.getKeys()) {

			TokenElementInfo tokenElement = uniformPathToElement.get(uniformPath);
			String hash = getContentHash(tokenElement);
			values.add(hash, new ArrayList<>(findings.getCollection(uniformPath)));
		}
		findingsCacheIndex.setValues(values);
	}

	/**
	 * Returns all elements (i.e. files) for which relevant changes occurred in
	 * the current commit and for which this analysis has not already generated
	 * findings. These elements must be analyzed.
	 */
	private List<TokenElementInfo> getElementsToAnalyze() throws StorageException {
		List<TokenElementInfo> changedElements = CollectionUtils.filter(
				getContentIndexCache().getValues(contentDelta.getAddedOrChangedKeysAsStrings()),
				element -> ANALYZED_LANGUAGES.contains(element.getLanguage()));

		LOGGER.info("Processing " + changedElements.size() + " changed files relevant for SonarLint");

		for (TokenElementInfo element : changedElements) {
			uniformPathToElement.put(element.getUniformPath(), element);
		}
		// Every changed element gets an entry, possibly empty, so that synchronizing also clears
		// old findings of files that now have none and the cache stores an empty list for them.
		changedElements.forEach(element -> findings.addAll(element.getUniformPath(), new ArrayList<>()));

		List<String> hashes = CollectionUtils.map(changedElements, SonarLintRunner::getContentHash);
		List<ArrayList<SonarLintFinding>> cachedFindings = findingsCacheIndex.getValues(hashes);

		List<TokenElementInfo> elementsToAnalyze = new ArrayList<TokenElementInfo>();
		// fill previously cached findings that are valid for up-to-date elements and determine all elements, for which
		// findings cannot be reused
		CollectionUtils.forEach(changedElements, cachedFindings, (TokenElementInfo tokenElement,
				ArrayList<SonarLintFinding> findingsForElement) -> {
			if (findingsForElement != null) {
				LOGGER.info("Using cached sonarlint findings for " + tokenElement.getUniformPath());
				findings.addAll(tokenElement.getUniformPath(), findingsForElement);
			} else {
				elementsToAnalyze.add(tokenElement);
			}
		});

		LOGGER.info("Analyzing " + elementsToAnalyze.size() + " files with sonarlint");
		return elementsToAnalyze;
	}

	/** Returns a hash for a token element w.r.t. to its path and contents. */
	private static String getContentHash(TokenElementInfo tokenElement) {
		// The hash covers path and text together, so a moved file with unchanged content misses
		// the cache. Hashing.goodFastHash may differ between JVM runs, so a restart can make
		// existing cache keys unreachable.
		HashFunction hashFunction = Hashing.goodFastHash(128);
		return hashFunction
				.hashBytes(StringUtils.stringToBytes(tokenElement.getUniformPath() + tokenElement.getText())).toString();
	}

	private static boolean isSuppressed(String check) {
		// This check is always removed from the selected checks before analysis.
		return check.equals("java:S4032");
	}

	/**
	 * Runs SonarLint for the given list and given checks.
	 *
	 * @param includedRules the rules we want to run with SonarLint
	 * @return whether or not any errors occurred while running SonarLint
	 */
	private boolean executeSonarLint(StandaloneSonarLintEngine engine, CanonicalFile tempDirectory,
			List<RuleKey> includedRules, Collection<TokenElementInfo> elements)
			throws ProjectConfigurationException {
		// Every engine rule that is not selected is excluded explicitly, so only the selected
		// checks run, not the engine's default rule set.
		List<RuleKey> excludedRules = new ArrayList<>();
		Set<String> includedRuleIds = CollectionUtils.mapToSet(includedRules, RuleKey::toString);
		Collection<RuleDetails> allRuleDetails = engine.getAllRuleDetails();
		for (RuleDetails rule : allRuleDetails) {
			if (!includedRuleIds.contains(rule.getKey())) {
				excludedRules.add(RuleKey.parse(rule.getKey()));
			}
		}

		try {
			StandaloneAnalysisConfiguration.Builder configurationBuilder = StandaloneAnalysisConfiguration.builder()
					.addInputFiles(CollectionUtils.map(elements, SonarLintInputFile::new)).addIncludedRules(includedRules)
					.addExcludedRules(excludedRules).setBaseDir(tempDirectory.toPath());

			preventWarnings(configurationBuilder, tempDirectory);

			engine.analyze(configurationBuilder.build(), this::handleIssue, SonarLintRunner::logSonarMessage, NULL_PROGRESS_MONITOR);
			return false;
		} catch (Throwable t) {
			LOGGER.error(t.toString(), t);
			return true;
		}
	}

	private static void preventWarnings(StandaloneAnalysisConfiguration.Builder configurationBuilder, CanonicalFile tempDirectory) {
		configurationBuilder.putExtraProperty("sonar.sourceEncoding", "UTF-8");
		// SonarLint's Java analysis warns when binaries or libraries are unset; the empty temp
		// directory and the log4j jar, found via the Logger class, are given only to satisfy that.
		configurationBuilder.putExtraProperty("sonar.java.binaries", tempDirectory.getCanonicalPath());

		File log4jJarFile = FileSystemUtils
				.extractJarFileFromJarURL(ClassPathUtils.obtainClassFileURL(Logger.class));
		configurationBuilder.putExtraProperty("sonar.java.libraries", log4jJarFile.getAbsolutePath());
		configurationBuilder.putExtraProperty("sonar.java.test.libraries", log4jJarFile.getAbsolutePath());
	}

	/**
	 * Collects the given SonarLint issue as finding for its file, unless the file
	 * was not part of the input or is filtered completely.
	 *
	 * @param issue from SonarLint to collect as finding
	 */
	private void handleIssue(Issue issue) {
		// The relative path against the temp base dir is taken to be the uniform path, which the
		// lookup below needs to match.
		String uniformPath = issue.getInputFile().relativePath();
		TokenElementInfo element = uniformPathToElement.get(uniformPath);
		if (element == null) {
			LOGGER.warn("SonarLint rule " + issue.getRuleKey() + " returned finding for file " + uniformPath
					+ " that was not part of the input!");
			return;
		}

		// Issues for completely filtered elements are dropped, while the element keeps its empty
		// entry.
		if (element.isFilteredCompletely()) {
			return;
		}

		findings.add(uniformPath, SonarLintFinding.of(issue));
	}

	/**
	 * Create an {@link IndexFinding} for the given SonarLintFinding and
	 * location.
	 *
	 * @param sonarLintFinding to convert into an index finding
	 * @param uniformPath      to create the index finding for
	 */
	@Nonnull
	private IndexFinding createIndexFinding(SonarLintFinding sonarLintFinding, String uniformPath) {
		ElementLocation location;
		if (sonarLintFinding.getStartLine() == null) {
			// If we do not have line numbers, we do not add a text
			// region location
			location = new ElementLocation(uniformPath);
		} else {
			// One converter per file is built lazily and reused for all findings of that file.
			LineOffsetConverter converter = uniformPathToConverter.computeIfAbsent(uniformPath,
					path -> new LineOffsetConverter(uniformPathToElement.get(path).getText()));
			// The start offset is the offset of the line start plus the column, when one is given;
			// e.g. line 3 starting at offset 40 with column 5 gives 45.
			int rawStartOffset = converter.getOffset(sonarLintFinding.getStartLine());
			if (sonarLintFinding.getStartLineOffset() != null) {
				rawStartOffset += sonarLintFinding.getStartLineOffset();
			}

			int rawEndOffset = converter.getOffset(sonarLintFinding.getEndLine());
			if (sonarLintFinding.getEndLineOffset() != null) {
				rawEndOffset += sonarLintFinding.getEndLineOffset();
			}

			location = new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset,
					sonarLintFinding.getStartLine(), sonarLintFinding.getEndLine());
		}

		IndexFinding finding = new IndexFinding(sonarLintFinding.getRuleKey(),
				FINDING_PARTITION,
				adaptMessageAndEscapeMarkdown(sonarLintFinding.getMessage()), location);
		return finding;
	}

	@VisibleForTesting
	static String adaptMessageAndEscapeMarkdown(String message) {
		// Artifact patterns are removed before escaping, because they match the raw message text.
		for (String findingMessageArtifact : FINDING_MESSAGE_ARTIFACTS_TO_REMOVE) {
			message = message.replaceAll(findingMessageArtifact, "");
		}

		// Matches identifiers made of word characters, plus, dot, backslash and underscore, so
		// e.g. "foo.Bar" becomes `foo.Bar`; straight quotes, typographic pairs and two closing
		// typographic quotes are all handled.
		String identifierPattern = "([\\w+.\\\\_]+)";
		message = StringUtils.escapeMarkdownChars(message)
				.replaceAll("\"" + identifierPattern + "\"", "`$1`")
				.replaceAll("\u201c" + identifierPattern + "\u201d", "`$1`")
				.replaceAll("\u201d" + identifierPattern + "\u201d", "`$1`")
				.trim();

		// Markdown escaping has already added backslashes inside the new code spans; they are
		// removed again, since code spans render literally.
		message = unescapeLiteralExpressions(message);

		// A single trailing period is stripped after trimming.
		return StringUtils.stripSuffix(message, ".");
	}

	private static String unescapeLiteralExpressions(String message) {
		// Only backtick spans without whitespace are unescaped; replace() affects every equal
		// occurrence in the message.
		Matcher matcher = Pattern.compile("`[^\\s]+`").matcher(message);
		while (matcher.find()) {
			message = message.replace(matcher.group(), StringUtils.unescapeMarkdownChars(matcher.group()));
		}
		return message;
	}

	/** Log messages sent by SonarLint into the SolmeRio log. */
	private static void logSonarMessage(String message, LogOutput.Level level) {
		switch (level) {
		case ERROR:
			LOGGER.error(message);
			break;
		case WARN:
			LOGGER.warn(message);
			break;
		case INFO:
			LOGGER.info(message);
			break;
		case DEBUG:
			LOGGER.debug(message);
			break;
		case TRACE:
			LOGGER.trace(message);
			break;
		default:
			LOGGER.warn("Logged at unknown log level: " + message);
		}
	}

	/**
	 * Borrows a SonarLint engine from the shared pool, creating the pool on first
	 * use.
	 */
	static StandaloneSonarLintEngine createEngine(File workingDirectory) throws SolmeRioException {
		synchronized (SonarLintRunner.class) {
			// The pool is created once per JVM from the first caller's working directory; later
			// calls with another directory still get engines rooted in that first directory.
			if (enginePool == null) {
				enginePool = new GenericObjectPool<>(new SonarLintEngineFactory(workingDirectory));
			}
		}

		try {
			return enginePool.borrowObject();
		} catch (Exception e) {
			throw new SolmeRioException(e);
		}
	}

	private static void returnEngine(StandaloneSonarLintEngine engine) {
		if (engine == null) {
			return;
		}

		try {
			enginePool.returnObject(engine);
		} catch (Exception e) {
			LOGGER.error("Error returning engine: " + e.toString(), e);
		}
	}

	/**
	 * Factory for Sonar Lint Engines.
	 */
	private static class SonarLintEngineFactory extends BasePooledObjectFactory<StandaloneSonarLintEngine> {

		private int counter = 0;

		private final File baseDirectory;

		private final Object lockObject = new Object();

		private SonarLintEngineFactory(File baseDirectory) {
			this.baseDirectory = baseDirectory;
		}

		@Override
		public StandaloneSonarLintEngine create() throws Exception {
			File workDir;

			// The counter gives each engine its own folder, e.g. sonar1, sonar2; the lock keeps
			// concurrent creates from sharing one number.
			synchronized (lockObject) {
				counter++;
				workDir = new File(baseDirectory, "sonar" + counter);
			}

			// A folder left from an earlier process is wiped so a new engine starts empty.
			if (workDir.exists()) {
				FileSystemUtils.deleteRecursively(workDir);
			}
			FileSystemUtils.ensureDirectoryExists(workDir);

			StandaloneGlobalConfiguration.Builder builder = StandaloneGlobalConfiguration.builder()
					.setWorkDir(workDir.toPath()).setLogOutput((message, level) -> SonarLintRunner.logSonarMessage(message, level));
			// Every resource under /META-INF/sonar on the class path is loaded as a plugin.
			for (Resource sonarPlugin : ResourceUtils.listResources(SonarLintRunner.class,
					"/META-INF/sonar")) {
				builder.addPlugin(sonarPlugin.getUrl());
			}
			return new StandaloneSonarLintEngineImpl(builder.build());
		}

		@Override
		public PooledObject<StandaloneSonarLintEngine> wrap(StandaloneSonarLintEngine engine) {
			return new DefaultPooledObject<>(engine);
		}
	}

}
