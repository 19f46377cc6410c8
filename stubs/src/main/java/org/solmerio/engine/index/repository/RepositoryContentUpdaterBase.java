// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryContentUpdaterBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.StringTransformation;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class of the steps that update the stored content to the retrieved commits of a repository: for the change
 * entries that the change retriever stored since the last run on the branch the step runs for, oldest commit first,
 * it reads the added and edited
 * files through the connection and stores their content (and removes the deleted files) in the content index and the
 * basic content index at the commit the step runs for, with the paths for the path lookup, each changed file's last
 * change in the element history and its path in the repository in the original path index; a failure to reach the
 * repository is recorded. The connector's options apply as their descriptions say: files of the report mapping are
 * stored as reports, those of a source library connector only for lookups; paths, authors and languages are mapped;
 * text filters, content excludes and the file size limit filter the content.
 */
public abstract class RepositoryContentUpdaterBase extends AnalysisStepBase {

	/** Prefix of the keys under which the status of a connector is kept in the project's meta index. */
	private static final String STATUS_KEY_PREFIX = "connector-status:";

	/** The meta index of the project. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = MetaIndex.NAME)
	protected MetaIndex projectMetaIndex;

	/** The change entries of each commit of the repository, by commit. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "single-repositorychanges")
	protected RepositoryChangeIndex repositoryChangeIndex;

	/** The commits whose change entries were stored since the last run. */
	@DeltaSource(value = RepositoryChangeIndex.class, indexName = "single-repositorychanges")
	protected KeyDelta changesDelta;

	/** The content of the project. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "content")
	protected TokenElementIndex contentIndex;

	/** The uniform paths of the project, to look up paths from outside sources. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected PathLookupIndex pathLookupIndex;

	/** The history entry of each file: its last change. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	/** The original path in the repository of each uniform path, by connector. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryOriginalPathIndex repositoryOriginalPathIndex;

	/** The languages of the project; other files are stored as text. */
	@StepParameter(value = "configured-language", optional = true)
	private final Set<ELanguage> configuredLanguages = new HashSet<>();

	/** The encoding of the files; empty for the platform's default. */
	@StepParameter(value = "encoding", optional = true)
	private String encoding = "";

	/** Whether the uniform paths start with the connector's identifier. */
	@StepParameter(value = "prepended-repository-identifier", optional = true)
	private boolean prependRepositoryIdentifier = false;

	/** The reports of the repository (files of the report mapping), by uniform path. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ReportContentIndex reportContentIndex;

	/** The content of all files, also of a source library connector's files, which are looked up but not analyzed. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "basic-token-elements")
	protected BasicTokenElementIndex basicTokenElementIndex;

	/** The log entries of the commits, whose authors are transformed. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex repositoryLogIndex;

	/** Regular expressions and their replacements applied to the repository's paths, in order. */
	@StepParameter(value = "path-transformation", optional = true)
	private final PairList<String, String> pathTransformation = new PairList<>();

	/** Regular expressions and their replacements applied to the commits' authors, in order. */
	@StepParameter(value = "author-transformation", optional = true)
	private final PairList<String, String> authorTransformation = new PairList<>();

	/** Regular expressions of the parts of a file that are filtered out. */
	@StepParameter(value = "text-filter-pattern", optional = true)
	private final List<String> textFilterPatterns = new ArrayList<>();

	/** Regular expressions: a file whose content contains a match is filtered out completely. */
	@StepParameter(value = "content-exclude-pattern", optional = true)
	private final List<String> contentExcludePatterns = new ArrayList<>();

	/** The size (with unit) above which a file's content is filtered out completely; empty for none. */
	@StepParameter(value = "max-file-size", optional = true)
	private String maxFileSize = "";

	/** Ant patterns of the repository's paths and the report formats of the files they match. */
	@StepParameter(value = "report-mapping", optional = true)
	private final PairList<String, String> reportMapping = new PairList<>();

	/** The connector that the reports come from. */
	@StepParameter(value = "connector-id", optional = true)
	private String connectorId;

	/** The regular expression whose first non-null group in a report's path is the report's partition. */
	@StepParameter(value = "partition-pattern", optional = true)
	private String partitionPattern = "";

	/** Ant patterns of the repository's paths and the languages of the files they match, before the default. */
	@StepParameter(value = "language-mapping", optional = true)
	private final PairList<String, String> languageMapping = new PairList<>();

	/** Whether the files are a source library: stored for lookups only, not analyzed or shown. */
	@StepParameter(value = "hidden-element-connector", optional = true)
	private boolean hiddenElementConnector = false;

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException;

	/** Returns the identifier of the connector within the project. */
	protected abstract String getConnectionIdentifier();

	@Override
	public void execute() throws Exception {
		executeWithCommitResult();
	}

	/** Runs the step; returns the newest commit whose content it stored, or {@code null} if it stored none. */
	@SuppressWarnings("unchecked")
	protected CommitDescriptor executeWithCommitResult() throws StorageException, RepositoryNeedsRescheduleException {
		List<ArrayList<RepositoryChangeEntry>> commits = new ArrayList<>();
		for (Serializable entries : repositoryChangeIndex.getValues(changesDelta.getAddedOrChangedKeysAsStrings())) {
			commits.add((ArrayList<RepositoryChangeEntry>) entries);
		}
		String branchName = getSchedulingCommit().getBranchName();
		commits.removeIf(entries -> entries.isEmpty() || !entries.get(0).getCommit().getBranchName().equals(branchName));
		commits.sort(Comparator.comparing(entries -> entries.get(0).getCommit().getTimestamp()));
		CommitDescriptor newestCommit = null;
		try (IRepositoryConnection connection = createRepositoryConnection()) {
			for (List<RepositoryChangeEntry> entries : commits) {
				storeContent(connection, entries);
				newestCommit = entries.get(0).getCommit();
			}
		} catch (RepositoryNeedsRescheduleException e) {
			throw e;
		} catch (RepositoryException e) {
			storeConnectorDownStatus(e.getMessage());
		}
		return newestCommit;
	}

	/** Stores the content of the added and edited files of one commit and removes the deleted files. */
	private void storeContent(IRepositoryConnection connection, List<RepositoryChangeEntry> entries)
			throws RepositoryException, StorageException {
		CommitDescriptor commit = entries.get(0).getCommit();
		CommitTreeRevision revision = new CommitTreeRevision(entries.get(0).getRevision(), commit.getBranchName());
		List<String> paths = new ArrayList<>();
		List<String> deletedUniformPaths = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			String uniformPath = toUniformPath(entry.getUniformPath());
			elementHistoryIndex.setValue(uniformPath, new ElementHistoryEntry(entry.getChangeType(), commit));
			String originalPathKey = getConnectionIdentifier() + "\u0000" + uniformPath;
			if (entry.getChangeType() == ERepositoryChangeType.DELETE) {
				deletedUniformPaths.add(uniformPath);
				repositoryOriginalPathIndex.removeValues(List.of(originalPathKey));
			} else {
				paths.add(entry.getUniformPath());
				repositoryOriginalPathIndex.setValue(originalPathKey, entry.getUniformPath());
			}
		}
		removeElements(deletedUniformPaths);
		pathLookupIndex.removePaths(deletedUniformPaths);
		pathLookupIndex.addPaths(CollectionUtils.map(paths, this::toUniformPath));
		Charset charset = encoding.isEmpty() ? Charset.defaultCharset() : Charset.forName(encoding);
		List<byte[]> contents = connection.getContent(paths, revision);
		for (int i = 0; i < paths.size(); i++) {
			storeElement(paths.get(i), contents.get(i), new String(contents.get(i), charset));
		}
		transformAuthor(commit);
	}

	/**
	 * Stores a file read from the repository: a file of the report mapping as report of its format, with its
	 * partition; any other in its language, with its filtered parts, for lookups and, unless it is a source library's
	 * file, as content to analyze.
	 */
	private void storeElement(String path, byte[] content, String text) throws StorageException {
		String uniformPath = toUniformPath(path);
		String reportFormat = findMapping(reportMapping, path);
		if (reportFormat != null) {
			reportContentIndex.setValue(uniformPath, new ReportContentIndex.ReportContent(text,
					EnumUtils.valueOfIgnoreCase(EReportFormat.class, reportFormat), connectorId, getPartition(path)));
			return;
		}
		String mappedLanguage = findMapping(languageMapping, path);
		ELanguage language = mappedLanguage != null ? EnumUtils.valueOfIgnoreCase(ELanguage.class, mappedLanguage)
				: RepositoryContentUpdaterMappingSupport.getLanguageFromUniformPath(configuredLanguages, uniformPath,
						text);
		TokenElementInfo element = new TokenElementInfo(uniformPath, language, text,
				getFilterDeletions(content, text), Collections.emptyList());
		basicTokenElementIndex.setValue(uniformPath, element);
		if (!hiddenElementConnector) {
			contentIndex.setValue(uniformPath, element);
		}
	}

	/** Removes the stored elements (content, report or library file) of the uniform paths. */
	private void removeElements(List<String> uniformPaths) throws StorageException {
		contentIndex.removeValues(uniformPaths);
		reportContentIndex.removeValues(uniformPaths);
		basicTokenElementIndex.removeValues(uniformPaths);
	}

	/** Returns the second of the first pair whose Ant pattern (first) matches the path, or {@code null}. */
	private static String findMapping(PairList<String, String> mapping, String path) {
		for (int i = 0; i < mapping.size(); i++) {
			if (AntPatternUtils.convertPattern(mapping.getFirst(i), false).matcher(path).matches()) {
				return mapping.getSecond(i);
			}
		}
		return null;
	}

	/** Returns the first non-null group of the partition pattern's first match in the path, or {@code null}. */
	private String getPartition(String path) {
		if (partitionPattern.isEmpty()) {
			return null;
		}
		Matcher matcher = Pattern.compile(partitionPattern).matcher(path);
		if (matcher.find()) {
			for (int group = 1; group <= matcher.groupCount(); group++) {
				if (matcher.group(group) != null) {
					return matcher.group(group);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the parts of the text that are filtered out: all of it for a file larger than the size limit or whose
	 * content matches a content exclude pattern, else each match of a text filter pattern.
	 */
	private List<Deletion> getFilterDeletions(byte[] content, String text) {
		boolean tooLarge = !maxFileSize.isEmpty() && content.length > FileSystemUtils.parseDataSize(maxFileSize);
		if (tooLarge || contentExcludePatterns.stream()
				.anyMatch(pattern -> Pattern.compile(pattern).matcher(text).find())) {
			return List.of(new Deletion(0, text.length(), true));
		}
		List<Deletion> deletions = new ArrayList<>();
		for (String pattern : textFilterPatterns) {
			Matcher matcher = Pattern.compile(pattern).matcher(text);
			while (matcher.find()) {
				if (matcher.end() > matcher.start()) {
					deletions.add(new Deletion(matcher.start(), matcher.end(), true));
				}
			}
		}
		deletions.sort(Comparator.comparingInt(Deletion::getStartOffset));
		return deletions;
	}

	/** Stores the commit's log entry again with its author transformed, if the transformation changes it. */
	private void transformAuthor(CommitDescriptor commit) throws StorageException {
		RepositoryLogEntry entry = repositoryLogIndex.getEntry(commit);
		if (entry == null || entry.getAuthor() == null) {
			return;
		}
		String author = new StringTransformation(authorTransformation.mapFirst(Pattern::compile))
				.apply(entry.getAuthor());
		if (!author.equals(entry.getAuthor())) {
			repositoryLogIndex.setEntry(new RepositoryLogEntry(entry.getRevision(), entry.getCommit(),
					entry.getMessage(), author, entry.getNumAddedFiles(), entry.getNumChangedFiles(),
					entry.getNumDeletedFiles(), entry.getRepositoryIdentifier(),
					entry.getCommitTypes().toArray(new ECommitType[0])));
		}
	}

	/** Returns the uniform path of the repository path: transformed, then with the identifier prepended. */
	private String toUniformPath(String path) {
		String transformedPath = new StringTransformation(pathTransformation.mapFirst(Pattern::compile)).apply(path);
		if (prependRepositoryIdentifier) {
			return getConnectionIdentifier() + "/" + transformedPath;
		}
		return transformedPath;
	}

	/** Records that the repository can't be reached. */
	protected void storeConnectorDownStatus(String errorMessage) throws StorageException {
		projectMetaIndex.setStringValue(STATUS_KEY_PREFIX + getConnectionIdentifier(), "down: " + errorMessage);
	}
}
