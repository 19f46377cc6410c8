package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.UnassessedTestGapData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Base class of the test gap requests: a set of methods (chosen by the subclass through its data retriever), assessed
 * from a baseline timestamp on, with the index data of one commit and the coverage of the chosen partitions (and of the
 * cross-annotation projects).
 */
public abstract class TgaRequestBase implements ITgaRequest {

	/** The coverage sources to consider. */
	protected final CoverageSourceParameterBase coverageSourceOptions;

	/** The baseline timestamp. */
	private final long baselineTimestamp;

	/** The commit at which the index data is read. */
	private final CommitDescriptor indexAccessCommit;

	/** The project. */
	protected final IProjectId projectId;

	/** Access to the indexes. */
	protected final IndexLayer indexLayer;

	/** Constructor. */
	protected TgaRequestBase(CoverageSourceParameterBase coverageSourceOptions, long baselineTimestamp,
			CommitDescriptor indexAccessCommit, IProjectId projectId, IndexLayer indexLayer) {
		// baselineTimestamp feeds only the assessor and toString; indexAccessCommit fixes the
		// history option for every index read of this request.
		this.coverageSourceOptions = coverageSourceOptions;
		this.baselineTimestamp = baselineTimestamp;
		this.indexAccessCommit = indexAccessCommit;
		this.projectId = projectId;
		this.indexLayer = indexLayer;
	}

	@Override
	public boolean isExecutionOnly() {
		return coverageSourceOptions.isExecutionOnly();
	}

	@Override
	public boolean isChurn() {
		return coverageSourceOptions.isChurn();
	}

	@Override
	public long getBaselineTimestamp() {
		return baselineTimestamp;
	}

	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return indexAccessCommit;
	}

	@Override
	public List<String> getPartitions() throws StorageException {
		// Reads MethodLastTestedIndex at the index access commit, the same point in history the
		// retriever indexes use.
		return coverageSourceOptions.getPartitions(openProjectStorageSystem()
				.openProjectIndex(MethodLastTestedIndex.class, getHistoryAccessOption()));
	}

	@Override
	public Set<PublicProjectId> getCrossAnnotationProjects() throws StorageException {
		// A LinkedHashSet keeps the configured order and drops duplicate project ids.
		Set<PublicProjectId> projects = new LinkedHashSet<>();
		for (String project : coverageSourceOptions.getCrossAnnotationProjects(indexLayer.openProjectIndex())) {
			projects.add(new PublicProjectId(project));
		}
		return projects;
	}

	@Override
	public TgaAssessor createAssessor() {
		// Creates a new assessor on each call; it sees only the baseline and the execution-only
		// flag.
		return new TgaAssessor(baselineTimestamp, isExecutionOnly());
	}

	@Override
	public UnassessedTestGapData fetchUnassessedData() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = openProjectStorageSystem();
		// All retriever indexes share one history option, so they read the same commit.
		TgaDataRetrieverIndexes indexes = new TgaDataRetrieverIndexes(projectStorageSystem, getHistoryAccessOption());
		List<ExecutedMethodIndex> crossAnnotationIndexes = new ArrayList<>();
		for (PublicProjectId project : getCrossAnnotationProjects()) {
			// Cross-annotation indexes are opened with a null history option rather than at this
			// request's index access commit.
			crossAnnotationIndexes.add(indexLayer.openProjectIndex(project, ExecutedMethodIndex.class, null));
		}
		return createDataRetriever(indexes, createCrossAnnotator(crossAnnotationIndexes, projectStorageSystem))
				.fetchData();
	}

	@Override
	public AssessedTgaData fetchAndAssessData() throws StorageException {
		// Fetches before assessing, and each call fetches again; no result is cached.
		return createAssessor().assess(fetchUnassessedData());
	}

	/** Creates the retriever of the methods of this request. */
	protected abstract ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException;

	/**
	 * Creates the cross annotator, which counts a method as executed if one of its versions since its last change was
	 * executed in a cross-annotation project.
	 */
	protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {
		// Subclasses may override this; the base class always uses the non-issue variant.
		return CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes, projectStorageSystem);
	}

	/** Returns the description of what the request is about, e.g. "Test gap data for issue(s) 'X'". */
	protected abstract String getTgaRequestPrefix();

	/** Returns the option to read the indexes at the index access commit. */
	protected HistoryAccessOption getHistoryAccessOption() {
		return IndexUtils.createReadHistoryAccessOption(indexAccessCommit);
	}

	/** Opens the storage system of the project. */
	protected CommitResolvingStorageSystem openProjectStorageSystem() throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId);
	}

	/** Returns a factory that opens the (unversioned) commit descriptor index of the project. */
	protected static IFactory<CommitDescriptorIndex, StorageException> getCommitDescriptorFactory(
			CommitResolvingStorageSystem projectStorageSystem) {
		// The index is opened only when create() is called, and opened again on every call.
		return () -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Returns the name of the default branch of the project. */
	protected static String getDefaultBranchName(CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		return getCommitDescriptorFactory(projectStorageSystem).create().getDefaultBranchName();
	}

	@Override
	public String toString() {
		// The baseline is printed as the raw long, not formatted.
		return getTgaRequestPrefix() + " from " + baselineTimestamp + " to " + indexAccessCommit + " ("
				+ coverageSourceOptions + ")";
	}
}
