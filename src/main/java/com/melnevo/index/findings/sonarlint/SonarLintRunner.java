/*
 * Runs SonarLint on the added or changed files of the content delta and turns its issues into
 * findings of the sonarlint partition. execute only considers elements in a language that has
 * mapped rules. Where the findings cache, keyed by a hash of path and text, has an entry, those
 * findings are reused; the remaining files go through a pooled engine whose handleIssue callback
 * fills the per-path findings map. If a batch fails, each file is re-run alone. Afterwards the
 * findings are written back to the cache, turned into offset-based index findings with
 * Markdown-cleaned messages, and synchronized. Engines come from a static pool shared by all
 * instances and are returned in finally.
 */
package com.melnevo.index.findings.sonarlint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;

import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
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

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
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
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.StandaloneSonarLintEngineImpl;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.common.RuleKey;
import org.sonarsource.sonarlint.core.client.api.common.analysis.Issue;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneAnalysisConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneGlobalConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.Language;
import org.sonarsource.sonarlint.core.commons.log.ClientLogOutput;

/**
 * Analysis step that runs the SonarLint engine on changed files and
 * synchronizes the resulting findings.
 */
public class SonarLintRunner extends FindingsSynchronizingAnalyzingStepBase {

	/** Parameter: the checks to run. */
	public static final String CHECKS_PARAMETER = "checks";

	/** Parameter: the Java source level passed to SonarLint. */
	public static final String JAVA_SOURCE_LEVEL_PARAMETER = "java-source-level";

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the SonarLint finding partition. */
	private static final String FINDING_PARTITION = "sonarlint";

	/** The index caching the findings based on the individual file hashes. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SonarLintFindingCacheIndex findingsCacheIndex;

	/**
	 * The languages that should be analyzed. These are those supported by
	 * SonarLint that have mapped rules.
	 */
	private static final Set<ELanguage> ANALYZED_LANGUAGES = new HashSet<>();

	/** Pool of SonarLint engines shared between runs. */
	private static ObjectPool<StandaloneSonarLintEngine> enginePool;

	/** The findings per uniform path. */
	private final ListMap<String, SonarLintFinding> findings = new ListMap<>();

	/** Selected check IDs for filtered execution. */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	/** Target Java source level. Null means default. */
	@StepParameter(value = JAVA_SOURCE_LEVEL_PARAMETER, optional = true)
	private final String javaSourceLevel = null;

	/**
	 * Maps uniform paths to the corresponding {@link TokenElementInfo} for
	 * fast access.
	 */
	private final Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>();

	/** Cache for converters used in {@link #createIndexFinding}. */
	private final Map<String, LineOffsetConverter> uniformPathToConverter = new HashMap<>();

	/** Engine-wide options. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	static {
		try {
			SonarLintMessageManager messageManager = SonarLintMessageManager.getInstance();
			for (CheckMapping rule : messageManager.getRules()) {
				// Each mapped rule adds the language of its check ID, so the set holds only
				// languages with at least one mapping; duplicates collapse.
				ANALYZED_LANGUAGES.add(SonarLintMessageManager.getRuleLanguage(rule.checkId));
			}
		} catch (ProjectConfigurationException e) {
			// A configuration failure here makes class initialization fail, so no instance exists
			// without the rule mapping.
			throw new AssertionError(e);
		}
	}

	/** Artifacts to be removed from a finding message. */
	private static final UnmodifiableList<String> FINDING_MESSAGE_ARTIFACTS_TO_REMOVE = CollectionUtils.asUnmodifiable(
			Arrays.asList(Pattern.quote(" to \"org.sonar.java.resolve.Symbols$UnknownType") + ".*",
					"\\(sonar\\.java\\.source not set\\. Assuming \\d+ or greater\\.\\)"));

	@Override
	public void execute() throws StorageException {
		// Must run first: besides choosing the uncached files, it fills uniformPathToElement and
		// seeds findings with cached results, which handleIssue and persistFindings rely on.
		List<TokenElementInfo> elements = getElementsToAnalyze();
		StandaloneSonarLintEngine engine = null;
		CanonicalFile tempDirectory = null;
		try {
			// The directory only matters when the static pool is created; later calls keep the
			// pool built with the first call's directory.
			engine = createEngine(new File(MelnevoWorkingDirectoryOption.getWorkingDirectory(serverOptionIndex),
					"sonarlint"));
			// The temp directory is the analysis base directory and sonar.java.binaries, and it is
			// deleted in finally.
			tempDirectory = getTempFile("sonarlint", "");
			FileSystemUtils.mkdir(tempDirectory);

			// Each selected check ID is translated to its Sonar rule key; these are the only rules
			// allowed to run.
			List<RuleKey> includedRules = CollectionUtils.map(selectedChecks,
					check -> RuleKey.parse(SonarLintMessageManager.getSonarRuleKey(check)));

			boolean hadSonarLintError = executeSonarLint(engine, tempDirectory, includedRules, elements);
			if (hadSonarLintError) {
				// on error, re-run SonarLint on each file in isolation
				LOGGER.warn("SonarLint had errors. Re-running on files in isolation.");
				// A failed batch may already have added issues through handleIssue, so those of the
				// re-analyzed files are dropped before the per-file re-run; otherwise findings from
				// the batch would appear twice. A file that fails on its own is left out and the
				// others still yield findings.
				for (TokenElementInfo element : elements) {
					findings.removeCollection(element.getUniformPath());
					findings.addAll(element.getUniformPath(), new ArrayList<>());
					executeSonarLint(engine, tempDirectory, includedRules, Collections.singletonList(element));
				}
			}

			// Reached only without an exception; cached findings are persisted as well, since
			// findings holds them too.
			persistFindings();

		} catch (IOException | SolmeRioException | ProjectConfigurationException e) {
			// These errors are logged and swallowed, so nothing is persisted for this run; a
			// StorageException is not caught and propagates.
			LOGGER.error("Error running SonarLint: " + e, e);
		} finally {
			// engine is still null if borrowing failed, which returnEngine ignores.
			returnEngine(engine);

			if (tempDirectory != null) {
				FileSystemUtils.deleteRecursively(tempDirectory);
			}
		}
	}

	/** Writes {@link #findings} to the cache index and synchronizes them. */
	private void persistFindings() throws StorageException {
		// Every path in findings, cached or freshly analyzed, is stored under the hash of its path
		// and text, the key getElementsToAnalyze looks up.
		writeFindingsToCacheIndex();
		CounterSet<String> droppedFindingTypes = synchronizeFindings(toIndexFindings(findings), FINDING_PARTITION);
		// A non-empty counter means some findings carried check IDs not active in the analysis
		// profile and were not synchronized; this is logged, not thrown.
		if (!droppedFindingTypes.isEmpty()) {
			LOGGER.error(
					"Had findings for following finding types which are not activated in the analysis profile. "
							+ "This indicates inconsistencies between finding creation and the finding schema: "
							+ droppedFindingTypes);
		}
	}

	/** Converts {@link SonarLintFinding}s to {@link IndexFinding}s. */
	private ListMap<String, IndexFinding> toIndexFindings(ListMap<String, SonarLintFinding> findings) {
		ListMap<String, IndexFinding> result = new ListMap<>();
		// Paths without findings map to empty lists, so every analyzed path still appears in the
		// result.
		for (String uniformPath : findings.getKeys()) {
			result.addAll(uniformPath, CollectionUtils.map(findings.getCollection(uniformPath),
					finding -> createIndexFinding(finding, uniformPath)));
		}
		return result;
	}

	/** Write the findings to the cache index. */
	private void writeFindingsToCacheIndex() throws StorageException {
		PairList<String, ArrayList<SonarLintFinding>> values = new PairList<>();
		for (String uniformPath : findings.getKeys()) {
			// This lookup does not miss: findings only gets keys for the changed elements
			// registered in getElementsToAnalyze, and handleIssue ignores other paths.
			TokenElementInfo tokenElement = uniformPathToElement.get(uniformPath);
			String hash = getContentHash(tokenElement);
			values.add(hash, new ArrayList<>(findings.getCollection(uniformPath)));
		}
		findingsCacheIndex.setValues(values);
	}

	/** Returns the elements that need analysis by SonarLint. */
	private List<TokenElementInfo> getElementsToAnalyze() throws StorageException {
		// Only added or changed content is considered, and of it only elements in a language
		// gathered by the static initializer.
		List<TokenElementInfo> changedElements = CollectionUtils.filter(
				getContentIndexCache().getValues(contentDelta.getAddedOrChangedKeysAsStrings()),
				element -> ANALYZED_LANGUAGES.contains(element.getLanguage()));
		LOGGER.info("Processing " + changedElements.size() + " changed files relevant for SonarLint");
		for (TokenElementInfo element : changedElements) {
			uniformPathToElement.put(element.getUniformPath(), element);
		}
		// Every relevant path gets an entry up front, so a file with no issues still yields an
		// empty list that is cached and synchronized.
		changedElements.forEach(element -> findings.addAll(element.getUniformPath(), new ArrayList<>()));

		List<String> hashes = CollectionUtils.map(changedElements, SonarLintRunner::getContentHash);
		// The result lines up with hashes by position; a null entry marks a cache miss.
		List<ArrayList<SonarLintFinding>> cachedFindings = findingsCacheIndex.getValues(hashes);

		List<TokenElementInfo> elementsToAnalyze = new ArrayList<>();
		CollectionUtils.forEach(changedElements, cachedFindings, (tokenElement, findingsForElement) -> {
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

	/** Returns a {@link TokenElementInfo}'s hash. */
	private static String getContentHash(TokenElementInfo tokenElement) {
		@SuppressWarnings("deprecation")
		HashFunction hashFunction = Hashing.goodFastHash(128);

		// Path and text are concatenated before hashing, so identical text under another path gets
		// a different key; the 128-bit hash is rendered as a hex string.
		return hashFunction
				.hashBytes(StringUtils.stringToBytes(tokenElement.getUniformPath() + tokenElement.getText())).toString();
	}

	/**
	 * Executes SonarLint on the given (changed) elements.
	 *
	 * @return {@code true} if an error was reported by sonarlint
	 */
	private boolean executeSonarLint(StandaloneSonarLintEngine engine, CanonicalFile tempDirectory,
			List<RuleKey> includedRules, Collection<TokenElementInfo> elements) throws ProjectConfigurationException {
		// Every engine rule whose key is not among the selected ones is excluded, so only the
		// selected rules can run; with 500 known rules and 3 selected, 497 are excluded.
		List<RuleKey> excludedRules = new ArrayList<>();
		Set<String> includedRuleIds = CollectionUtils.mapToSet(includedRules, RuleKey::toString);
		Collection<StandaloneRuleDetails> allRuleDetails = engine.getAllRuleDetails();
		for (RuleDetails rule : allRuleDetails) {
			if (!includedRuleIds.contains(rule.getKey())) {
				excludedRules.add(RuleKey.parse(rule.getKey()));
			}
		}
		try {
			StandaloneAnalysisConfiguration configuration = createSonarLintConfiguration(tempDirectory, includedRules,
					elements, excludedRules);
			// Issues reach findings through handleIssue, and engine log output goes through
			// logSonarMessage.
			engine.analyze(configuration, this::handleIssue, SonarLintRunner::logSonarMessage, null);
			return false;
		} catch (Throwable t) {
			LOGGER.error(t.toString(), t);
			return true;
		}
	}

	/** Creates the SonarLint configuration. */
	private StandaloneAnalysisConfiguration createSonarLintConfiguration(CanonicalFile tempDirectory,
			List<RuleKey> includedRules, Collection<TokenElementInfo> elements, List<RuleKey> excludedRules) {
		// Each element is wrapped as a SonarLintInputFile, and the temp directory serves as base
		// directory.
		StandaloneAnalysisConfiguration.Builder configurationBuilder = StandaloneAnalysisConfiguration.builder()
				.addInputFiles(CollectionUtils.map(elements, SonarLintInputFile::new)).addIncludedRules(includedRules)
				.addExcludedRules(excludedRules).setBaseDir(tempDirectory.toPath());

		preventWarnings(configurationBuilder, tempDirectory);

		// Only a non-empty level is passed; otherwise SonarLint adds a note about
		// sonar.java.source to messages, which adaptMessageAndEscapeMarkdown removes.
		if (!StringUtils.isEmpty(javaSourceLevel)) {
			configurationBuilder.putExtraProperty("sonar.java.source", javaSourceLevel);
		}

		return configurationBuilder.build();
	}

	/** Configures SonarLint to avoid warnings due to unset properties. */
	private static void preventWarnings(StandaloneAnalysisConfiguration.Builder configurationBuilder,
			CanonicalFile tempDirectory) {
		configurationBuilder.putExtraProperty("sonar.sourceEncoding", "UTF-8");

		// Compiled classes are pointed at the freshly created temp directory.
		configurationBuilder.putExtraProperty("sonar.java.binaries", tempDirectory.getCanonicalPath());

		// The jar containing log4j's Logger class is located through the class path and given as
		// both main and test library, so both properties name an existing jar.
		File log4jJarFile = FileSystemUtils.extractJarFileFromJarURL(ClassPathUtils.obtainClassFileURL(Logger.class));
		configurationBuilder.putExtraProperty("sonar.java.libraries", log4jJarFile.getAbsolutePath());
		configurationBuilder.putExtraProperty("sonar.java.test.libraries", log4jJarFile.getAbsolutePath());
	}

	/** Handles an issue reported by SonarLint. */
	private void handleIssue(Issue issue) {
		// The input file's relative path is looked up as a uniform path; issues for paths outside
		// this run's changed elements are logged and dropped.
		String uniformPath = issue.getInputFile().relativePath();
		TokenElementInfo element = uniformPathToElement.get(uniformPath);
		if (element == null) {
			LOGGER.warn("SonarLint rule " + issue.getRuleKey() + " returned finding for file " + uniformPath
					+ " that was not part of the input!");
			return;
		}
		// A completely filtered file keeps its empty list and so ends up with no findings.
		if (element.isFilteredCompletely()) {
			return;
		}
		findings.add(uniformPath, SonarLintFinding.of(issue));
	}

	/** Creates an {@link IndexFinding} for a {@link SonarLintFinding}. */
	private @NonNull IndexFinding createIndexFinding(SonarLintFinding sonarLintFinding, String uniformPath) {
		ElementLocation location;
		// Without a start line the finding is placed on the whole file.
		if (sonarLintFinding.getStartLine() == null) {
			location = new ElementLocation(uniformPath);
		} else {
			// One converter per path is built lazily from the element's text and reused for all
			// findings of that file.
			LineOffsetConverter converter = uniformPathToConverter.computeIfAbsent(uniformPath,
					path -> new LineOffsetConverter(uniformPathToElement.get(path).getText()));

			int rawStartOffset = converter.getOffset(sonarLintFinding.getStartLine());
			if (sonarLintFinding.getStartLineOffset() != null) {
				rawStartOffset += sonarLintFinding.getStartLineOffset();
			}

			int rawEndOffset = converter.getOffset(sonarLintFinding.getEndLine());
			if (sonarLintFinding.getEndLineOffset() != null) {
				rawEndOffset += sonarLintFinding.getEndLineOffset();
			}
			location = new TextRegionLocation(uniformPath, rawStartOffset, rawEndOffset,
					sonarLintFinding.getStartLine(), sonarLintFinding.getEndLine());
		}

		// The Sonar rule key is mapped back to the internal check ID, the reverse of the
		// translation in execute.
		String checkId = SonarLintMessageManager.getInstance()
				.getCheckMappingBySonarRuleKey(sonarLintFinding.getRuleKey()).checkId;
		return new IndexFinding(checkId, FINDING_PARTITION,
				adaptMessageAndEscapeMarkdown(sonarLintFinding.getMessage()), location);
	}

	/** Adapts the specified message and escapes Markdown. */
	@VisibleForTesting
	/* package */ static String adaptMessageAndEscapeMarkdown(String message) {
		// remove known artifacts (e.g. related to "sonar.java.source") from
		// SonarLint messages
		for (String findingMessageArtifact : FINDING_MESSAGE_ARTIFACTS_TO_REMOVE) {
			// Each pattern is applied as a regular expression, in list order: the first strips an
			// unknown-type suffix up to the end of the message, the second strips the note about
			// the unset source level.
			message = message.replaceAll(findingMessageArtifact, "");
		}

		// Identifiers may hold word characters, plus signs, dots, underscores and backslashes;
		// admitting backslashes lets the pattern match identifiers already escaped by
		// escapeMarkdownChars.
		String identifierPattern = "([\\w+.\\\\_]+)";
		// Escaping comes before the replacements so the backticks added here are not escaped.
		// Straight quotes, curly quotes and a pair of closing curly quotes around an identifier
		// each become backticks; for example, Remove "x". ends as Remove `x` once the trailing dot
		// is stripped.
		message = StringUtils.escapeMarkdownChars(message)
				// replace quotes around identifiers
				.replaceAll("\"" + identifierPattern + "\"", "`$1`")
				.replaceAll("“" + identifierPattern + "”", "`$1`")
				.replaceAll("”" + identifierPattern + "”", "`$1`")
				// remove leading and trailing whitespace
				.trim();

		// Markdown escapes are pointless inside backtick spans, so they are undone there.
		message = unescapeLiteralExpressions(message);

		// remove a trailing dot
		return StringUtils.stripSuffix(message, ".");
	}

	/** Replaces escaped characters in {@code message} with literal expressions. */
	private static String unescapeLiteralExpressions(String message) {
		// Each backtick span without whitespace is replaced, at every occurrence, by its unescaped
		// form; the matcher keeps scanning the original string, so the replacements do not disturb
		// its search.
		Matcher matcher = Pattern.compile("`[^\\s]+`").matcher(message);
		while (matcher.find()) {
			message = message.replace(matcher.group(), StringUtils.unescapeMarkdownChars(matcher.group()));
		}
		return message;
	}

	/** Connects SonarLint to our logger. */
	private static void logSonarMessage(String message, ClientLogOutput.Level level) {
		// Each SonarLint level maps to the log4j level of the same name.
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

	/** Borrows a SonarLint engine from the pool, creating the pool on first use. */
	/* package */ static StandaloneSonarLintEngine createEngine(File workingDirectory) throws SolmeRioException {
		// The pool is created once under the class lock, so concurrent first calls share one pool;
		// its factory keeps the working directory of the first call.
		synchronized (SonarLintRunner.class) {
			if (enginePool == null) {
				enginePool = new GenericObjectPool<>(new SonarLintEngineFactory(workingDirectory));
			}
		}

		try {
			// Borrowing happens outside the lock; the pool asks the factory for a new engine when
			// it needs one, and any failure is wrapped in SolmeRioException.
			return enginePool.borrowObject();
		} catch (Exception e) {
			throw new SolmeRioException(e);
		}
	}

	/** Returns the given engine to the pool. */
	private static void returnEngine(StandaloneSonarLintEngine engine) {
		// Null when createEngine failed in execute, so there is nothing to return.
		if (engine == null) {
			return;
		}
		try {
			// Failures are only logged, so a problem returning the engine cannot mask the outcome
			// of execute.
			enginePool.returnObject(engine);
		} catch (Exception e) {
			LOGGER.error("Error returning engine: " + e.toString(), e);
		}
	}

	/**
	 * Factory that creates SonarLint engines for the engine pool.
	 *
	 * @see #createEngine(File)
	 */
	private static class SonarLintEngineFactory extends BasePooledObjectFactory<StandaloneSonarLintEngine> {

		/** Counter for creating distinct SonarLint working directories. */
		private int counter = 0;

		/** Directory below which the engines' working directories are created. */
		private final File baseDirectory;

		/** Guards {@link #counter}. */
		private final Object lockObject = new Object();

		private SonarLintEngineFactory(File baseDirectory) {
			this.baseDirectory = baseDirectory;
		}

		@Override
		public StandaloneSonarLintEngine create() throws Exception {
			File workDir;
			synchronized (lockObject) {
				// Incremented under the lock so each engine gets its own directory, sonar1, sonar2
				// and so on, below the base directory.
				counter++;
				workDir = new File(baseDirectory, "sonar" + counter);
			}
			// An existing directory is cleared so each new engine starts with an empty user home.
			if (workDir.exists()) {
				FileSystemUtils.deleteRecursively(workDir);
			}
			FileSystemUtils.ensureDirectoryExists(workDir);

			StandaloneGlobalConfiguration.Builder builder = StandaloneGlobalConfiguration.builder()
					.setSonarLintUserHome(workDir.toPath())
					.setLogOutput((message, level) -> SonarLintRunner.logSonarMessage(message, level));

			// extract the bundled Sonar plugins and register them
			File libsDirectory = NativeLibUtil.extractNativeLibs(SonarLintRunner.class, "/META-INF/sonar", "sonar");

			for (File lib : FileSystemUtils.listFilesRecursively(libsDirectory)) {
				builder.addPlugin(Paths.get(lib.getAbsolutePath()));
			}

			// Only these four languages are enabled in each engine.
			builder.addEnabledLanguage(Language.JAVA);
			builder.addEnabledLanguage(Language.JS);
			builder.addEnabledLanguage(Language.PHP);
			builder.addEnabledLanguage(Language.KOTLIN);
			return new StandaloneSonarLintEngineImpl(builder.build());
		}

		@Override
		public PooledObject<StandaloneSonarLintEngine> wrap(StandaloneSonarLintEngine engine) {
			// DefaultPooledObject tracks the pool's state for this engine.
			return new DefaultPooledObject<>(engine);
		}

	}

}
