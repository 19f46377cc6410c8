// Stand-in for the host engine's org.solmerio.engine.index.repository.RepositoryContentUpdaterBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class of the steps that update the stored content to the retrieved commits of a repository: for the change
 * entries that the change retriever stored since the last run on the branch the step runs for, oldest commit first,
 * it reads the added and edited
 * files through the connection and stores their content (and removes the deleted files) in the content index and the
 * basic content index at the commit the step runs for, with the paths for the path lookup and each changed file's last
 * change in the element history; a failure to reach the repository is recorded.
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

	/** The content of the project without tokens, for the steps that need no tokens. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected BasicTokenElementIndex basicTokenElementIndex;

	/** The uniform paths of the project, to look up paths from outside sources. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected PathLookupIndex pathLookupIndex;

	/** The history entry of each file: its last change. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	/** The languages of the project; other files are stored as text. */
	@StepParameter(value = "configured-language", optional = true)
	private final Set<ELanguage> configuredLanguages = new HashSet<>();

	/** The encoding of the files; empty for the platform's default. */
	@StepParameter(value = "encoding", optional = true)
	private String encoding = "";

	/** Whether the uniform paths start with the connector's identifier. */
	@StepParameter(value = "prepended-repository-identifier", optional = true)
	private boolean prependRepositoryIdentifier = false;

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
			if (entry.getChangeType() == ERepositoryChangeType.DELETE) {
				deletedUniformPaths.add(uniformPath);
			} else {
				paths.add(entry.getUniformPath());
			}
		}
		contentIndex.removeValues(deletedUniformPaths);
		basicTokenElementIndex.removeValues(deletedUniformPaths);
		pathLookupIndex.removePaths(deletedUniformPaths);
		pathLookupIndex.addPaths(CollectionUtils.map(paths, this::toUniformPath));
		Charset charset = encoding.isEmpty() ? Charset.defaultCharset() : Charset.forName(encoding);
		List<byte[]> contents = connection.getContent(paths, revision);
		for (int i = 0; i < paths.size(); i++) {
			String uniformPath = toUniformPath(paths.get(i));
			String text = new String(contents.get(i), charset);
			contentIndex.setValue(uniformPath, TokenElementInfo.createWithLocalPreprocessing(uniformPath,
					RepositoryContentUpdaterMappingSupport.getLanguageFromUniformPath(configuredLanguages,
							uniformPath, text),
					text));
		}
		for (String path : paths) {
			basicTokenElementIndex.setValue(toUniformPath(path), contentIndex.getValue(toUniformPath(path)));
		}
	}

	/** Returns the uniform path of the repository path. */
	private String toUniformPath(String path) {
		if (prependRepositoryIdentifier) {
			return getConnectionIdentifier() + "/" + path;
		}
		return path;
	}

	/** Records that the repository can't be reached. */
	protected void storeConnectorDownStatus(String errorMessage) throws StorageException {
		projectMetaIndex.setStringValue(STATUS_KEY_PREFIX + getConnectionIdentifier(), "down: " + errorMessage);
	}
}
