package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Common interface for the stateful processing of data items contained in an external report import.
 * <p>
 * This processor has an internal state, which should be cleared using {@link #reset()} after the result has been
 * processed.
 */
public abstract class ExternalAnalysisResultProcessorBase<ResultType, T extends ExternalAnalysisResult<ResultType>> {

	/**
	 * Subclasses may add messages here; reset does not clear this list.
	 */
	protected final List<String> uploadStatusMessages = new ArrayList<>();

	/** Only retain uniform paths that returned true for {@link #isRelevantPath(UniformPath)}. */
	public List<UniformPath> filterToRelevantPaths(List<UniformPath> uniformPaths) {
		// Returns a new filtered list and keeps the input order.
		return CollectionUtils.filter(uniformPaths, this::isRelevantPath);
	}

	/**
	 * Filters the string list to {@link UniformPath}s where the {@link #isRelevantPath(UniformPath)} check is true
	 * after converting them to a {@link UniformPath}.
	 */
	public List<String> filterToRelevantStringPaths(List<String> uniformPaths) {
		// Each string is converted to a UniformPath only for the check; the original strings are
		// returned.
		return CollectionUtils.filter(uniformPaths,
				uniformPath -> isRelevantPath(UniformPathCompatibilityUtil.convert(uniformPath)));
	}

	/**
	 * Whether the given path is relevant for this type of result. If that is not the case, the report line will be
	 * ignored.
	 */
	public abstract boolean isRelevantPath(UniformPath uniformPath);

	/**
	 * Returns the type of result segments that this processor can handle.
	 */
	public abstract EExternalAnalysisResultType getResultType();

	/**
	 * Returns the class object for the result type that this processor can handle.
	 */
	public abstract Class<T> getResultClass();

	/**
	 * Stores the given element for later persisting. Must not throw problems for single elements.
	 *
	 * @param partition      a textual identifier for the target partition that is used to separate the Melnevo index.
	 *                       The empty string should be used when no value is available.
	 * @param commit         the commit descriptor giving the time when the resource was modified according to the
	 *                       analysis report.
	 * @return true if the processor could use the given data, false if alternative creation paths need to be
	 *         considered.
	 */
	public abstract boolean extract(String partition, UniformPath uniformPath, T analysisResult,
			CommitDescriptor commit, BasicTokenElementInfo element);

	/**
	 * Returns whether a single element is part of a partial report, i.e. whether further data is expected before a
	 * call of {@link #extract(String, UniformPath, ExternalAnalysisResult, CommitDescriptor, BasicTokenElementInfo)}.
	 *
	 * @return If the result contains partial data, returns true. If it is suitable for processing immediately
	 * returns false. Default treats all results as complete.
	 */
	public boolean isPartOfPartialReport(String partition, T result) {
		// Subclasses that collect data over several report parts override this to delay extract
		// until the data is complete.
		return false;
	}

	/**
	 * Persists previously read data.
	 *
	 * @throws StorageException if there is a persistence problem, and no messages should be logged for individual
	 *                          resources.
	 */
	public abstract void persist(CommitDescriptor commit) throws StorageException;

	/**
	 * Processes previously received deletions.
	 *
	 * @param deletedPartitionAndPaths The deletions. Elements are (partition, Universal Path String).
	 * @throws StorageException if there is a persistence problem, and no messages should be logged for individual
	 *                          resources.
	 */
	public abstract void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths,
										CommitDescriptor commit) throws StorageException;

	/** Clears all internal data. Must be called after processing is done to allow further imports. */
	public abstract void reset();

	/**
	 * Returns the upload status messages of this processor.
	 */
	public List<String> getUploadStatusMessages() {
		// Returns the live list, so callers see messages added later.
		return uploadStatusMessages;
	}

}
