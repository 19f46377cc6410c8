package com.melnevo.index.merge_request;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.InteractionLogMessage;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utilities used by the merge request connectors.
 */
public class MergeRequestUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String INFO_LOG_CALL_MESSAGE = "Performing call to ";
	private static final String ERROR_DURING_LOG_CALL_MESSAGE = "Could not perform call to ";

	/**
	 * Retrieves the {@link RepositoryLogFileEntry changes} that belong to a {@link MergeRequest}, based on the relevant
	 * commits of the given merge base info.
	 *
	 * @param mergeBaseInfo mergeRequest merge base
	 */
	public static List<RepositoryLogFileEntry> determineRepositoryLogFileEntriesInMergeRequest(
			RepositoryLogIndex repositoryLogIndex, RepositoryLogFileIndex repositoryLogFileIndex,
			MergeBaseInfo mergeBaseInfo)
			throws StorageException {
		List<CommitDescriptor> incomingCommits = mergeBaseInfo.getRelevantCommits();
		// Log entries may be null for commits missing from the log index; they are dropped below
		// together with external analysis commits.
		List<RepositoryLogEntry> logEntries = repositoryLogIndex.getEntries(incomingCommits);
		// ignore commits that belong to the "external analysis" repository
		incomingCommits = logEntries.stream().filter(Objects::nonNull)
				.filter(log -> !log.getRepositoryIdentifier().equals("external analysis"))
				.map(CommitAssociatedObjectBase::getCommit)
				.collect(Collectors.toList());
		return repositoryLogFileIndex.getEntriesByCommits(incomingCommits);
	}

	/**
	 * Reduces the given log file entries to one change record per path, where the latest entry by commit timestamp
	 * determines whether the path counts as deleted or edited. The result is sorted.
	 */
	public static List<TokenElementChurnInfo> filterExternalUploadLogFileEntries(
			List<RepositoryLogFileEntry> logFileEntries) {
		Map<String, TokenElementChurnInfo> recordsByPath = new HashMap<>();
		// Sorts the caller's list in place by commit timestamp, so the list must be mutable and
		// its order changes for the caller.
		logFileEntries.sort(Comparator.comparing(CommitAssociatedObjectBase::getCommit,
				CommitDescriptor.BY_TIMESTAMP_COMPARATOR));
		// Later entries overwrite earlier ones for the same path, so the newest change decides
		// DELETE or EDIT. A file edited then deleted ends as DELETE; deleted then re-added ends as
		// EDIT.
		for (RepositoryLogFileEntry logFileEntry : logFileEntries) {
			String path = logFileEntry.getUniformPath();
			if (logFileEntry.isDeleted()) {
				recordsByPath.put(path, new TokenElementChurnInfo(path, ERepositoryChangeType.DELETE));
			} else {
				recordsByPath.put(path, new TokenElementChurnInfo(path, ERepositoryChangeType.EDIT));
			}
		}
		// The map has no order, so sorting makes the result deterministic.
		return CollectionUtils.sort(recordsByPath.values());
	}

	/**
	 * Performs the given service call and adds interaction log messages and the target of the call when using this
	 * method to perform the service calls.
	 *
	 * @param reason     the reason when using this method to perform a service call. Will be added to each log message
	 *                   (info and error).
	 * @param targetUri  the URI of the target of the service call. Will be added to the log message.
	 * @param targetId   the identifier of the target. Will be added to the log message.
	 * @param returnCall the {@link CollectionUtils.SupplierWithException} holding the call to be performed and which
	 *                   returns the response to the given call. Will be called by this method.
	 * @return the response value of the service call.
	 */
	public static <T> T performServiceCallWithLogging(String reason, String targetUri, String targetId,
			CollectionUtils.SupplierWithException<T, Exception> returnCall) throws ServiceCallException {
		LOGGER.info(LoggingUtils.INTERACTION,
				new InteractionLogMessage(INFO_LOG_CALL_MESSAGE + reason, targetUri, targetId));

		try {
			// Any Throwable is caught, including errors, so every failure is logged with the
			// call's reason and target before being rethrown.
			return returnCall.get();
		} catch (Throwable e) {
			LOGGER.error(LoggingUtils.INTERACTION,
					new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + reason + ": " + e, targetUri, targetId),
					e);

			// An existing ServiceCallException is rethrown as is so its details are not wrapped
			// twice.
			throw asServiceCallException(e);
		}
	}

	/**
	 * Performs the given service call and adds interaction log messages and the target of the call when using this
	 * method to perform the service calls.
	 *
	 * @param reason       the reason when using this method to perform a service call. Will be added to each log message
	 *                     (info and error).
	 * @param targetUri    the URI of the target of the service call. Will be added to the log message.
	 * @param targetId     the identifier of the target. Will be added to the log message.
	 * @param noreturnCall the {@link CollectionUtils.ConsumerWithException} holding the call to be performed. Will be
	 *                     called by this method.
	 */
	public static void performServiceCallWithLogging(String reason, String targetUri, String targetId,
			CollectionUtils.ConsumerWithException<Void, Exception> noreturnCall) throws ServiceCallException {
		LOGGER.info(LoggingUtils.INTERACTION,
				new InteractionLogMessage(INFO_LOG_CALL_MESSAGE + reason, targetUri, targetId));

		try {
			// The consumer receives null because it has no input; it is used only for its side
			// effects.
			noreturnCall.accept(null);
		} catch (Throwable e) {
			LOGGER.error(LoggingUtils.INTERACTION,
					new InteractionLogMessage(ERROR_DURING_LOG_CALL_MESSAGE + reason + ": " + e, targetUri, targetId),
					e);

			throw asServiceCallException(e);
		}
	}

	/**
	 * Checks if the given throwable is already a {@link ServiceCallException}. If it is, then the throwable is returned
	 * unchanged. Otherwise, it is wrapped in a {@link ServiceCallException}. It is used by the service call helpers to
	 * ensure that only service call exceptions are thrown by service calls.
	 */
	private static ServiceCallException asServiceCallException(Throwable throwable) {
		if (throwable instanceof ServiceCallException) {
			return (ServiceCallException) throwable;
		}
		return new ServiceCallException(throwable);
	}

	/**
	 * Performs the given service call and adds interaction log messages to this call.
	 *
	 * @param reason            the reason when using this method to perform a service call. Will be added to each log
	 *                          message (info and error).
	 * @param targetUri         the URI of the target of the service call. Will be added to the log message.
	 * @param targetId          the numeric identifier of the target. Will be added to the log message.
	 * @param serviceCallbackFn the {@link CollectionUtils.SupplierWithException} holding the call to be performed and
	 *                          which returns a value. Will be called by this method.
	 * @return the value returned by serviceCallbackFn
	 */
	public static <T> T performServiceCallWithLogging(String reason, String targetUri, long targetId,
			CollectionUtils.SupplierWithException<T, Exception> serviceCallbackFn) throws ServiceCallException {
		// The numeric id is converted to text so both overloads log the target id in the same
		// form.
		return performServiceCallWithLogging(reason, targetUri, Long.toString(targetId), serviceCallbackFn);
	}

	/**
	 * Performs the given service call and adds interaction log messages to this call.
	 *
	 * @param reason       the reason when using this method to perform a service call. Will be added to each log message
	 *                     (info and error).
	 * @param targetUri    the URI of the target of the service call. Will be added to the log message.
	 * @param targetId     the numeric identifier of the target. Will be added to the log message.
	 * @param serviceCall  the {@link CollectionUtils.ConsumerWithException} holding the call to be performed. Will be
	 *                     called by this method.
	 */
	public static void performServiceCallWithLogging(String reason, String targetUri, long targetId,
			CollectionUtils.ConsumerWithException<Void, Exception> serviceCall) throws ServiceCallException {
		performServiceCallWithLogging(reason, targetUri, Long.toString(targetId), serviceCall);
	}

}
