package com.melnevo.index.external.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores all information about incomplete sessions.
 */
@Index(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP})
public class ExternalAnalysisImportSessionIndex extends SessionBasedIndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "external-analysis-session";

	/** A special key for a list of existing session ID's. */
	private static final String ALL_UNSCHEDULED_SESSIONS_KEY = "##all-sessions##";

	/** Prefix for all session IDs. */
	private static final String SESSION_KEY_PREFIX = "S";

	/** Creates the index backed by the given store. */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		super(store);
	}

	/** Returns the session ID for the given commit. */
	public String getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commitKey(commit)));
	}

	/**
	 * Creates a new session ID for the given commit and stores this association.
	 */
	public ExternalAnalysisSessionInfo createSessionInfoForCommit(CommitDescriptor commit, String username,
			String message, String partition, boolean moveUploadToLastCommit) throws StorageException {
		ExternalAnalysisSessionInfo sessionInfo;
		// One class-wide lock guards all session index updates, so the uniqueness check, ID choice
		// and writes happen as one step across all instances.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Keeps a commit from getting a second open session.
			ensureSessionIsUnique(commit);
			String sessionId = generateSessionId();

			// generate and update string while holding lock
			while (store.getWithString(sessionId) != null) {
				sessionId = generateSessionId();
			}
			// Stores the commit-to-session mapping read back by getSessionIdByCommit.
			store.put(commitKey(commit), StorageUtils.serialize(sessionId));
			sessionInfo = new ExternalAnalysisSessionInfo(sessionId, commit, username, message, partition,
					moveUploadToLastCommit, System.currentTimeMillis());
			setSessionInfo(sessionId, sessionInfo);
		}
		return sessionInfo;
	}

	/** Generates a session ID string. */
	private static String generateSessionId() {
		// The prefix lets getAllSessionIds find sessions with a key scan; the prefix plus a random
		// UUID yields keys like "S" followed by 36 UUID characters.
		return SESSION_KEY_PREFIX + UUID.randomUUID().toString();
	}

	/** Returns the session info for the given session ID. */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(sessionId)));
	}

	/**
	 * Updates the session info for the given session ID and makes sure the session shows up as unintegrated.
	 */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo)
			throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithString(sessionId, StorageUtils.serialize(sessionInfo));

			// Adding to a set keeps the unscheduled list free of duplicates when the same session
			// is saved again.
			Set<String> newSessionIds = new HashSet<>(getAllUnscheduledSessionIds());
			newSessionIds.add(sessionId);
			setUnscheduledSessionIds(newSessionIds);
		}
	}

	/** Deletes a session and all associated files. */
	public void deleteSession(String sessionId) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<byte[]> keys = new ArrayList<>();
			KeyCollectingCallback callback = new KeyCollectingCallback(keys);
			// A prefix scan on the bare ID catches the session info key and all its "id/path" info
			// keys, and also any other key starting with the same ID text.
			store.scanKeys(StringUtils.stringToBytes(sessionId), callback);
			store.remove(keys);

			Set<String> newSessionIds = new HashSet<>(getAllUnscheduledSessionIds());
			newSessionIds.remove(sessionId);
			setUnscheduledSessionIds(newSessionIds);
		}
	}

	/** Sets the full list of unintegrated session IDs present in this index. */
	public void setUnscheduledSessionIds(Collection<String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithString(ALL_UNSCHEDULED_SESSIONS_KEY,
					StorageUtils.serialize(new ArrayList<>(sessionIds)));
		}
	}

	/** Deletes the mapping from the commit to the session ID. */
	public void deleteCommit(CommitDescriptor commit) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.remove(commitKey(commit));
		}
	}

	/**
	 * Partially uploads content into a session. The number of infos passed should be small.
	 */
	public void insertAndMergeImportInfos(ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> newInfos) throws StorageException {
		List<ExternalAnalysisImportInfos> mergedInfos = new ArrayList<>(newInfos);
		// New infos come first and older stored infos for the same paths are appended, so both are
		// regrouped per path and nothing already stored is lost on overwrite.
		mergedInfos.addAll(getExistingInfosUnderSameKeys(session, newInfos));
		insertImportInfos(session, mergedInfos);
	}

	private List<ExternalAnalysisImportInfos> getExistingInfosUnderSameKeys(ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> newInfos) throws StorageException {
		// When inserting newInfos, we will overwrite all entries with the same path. To be able to merge the data,
		// we need to read all existing entries for the overwritten files first.
		List<String> overwrittenPaths = newInfos.stream().flatMap(infos -> infos.getContainedPaths().stream())
				.distinct().collect(Collectors.toList());
		// Paths without stored data deserialize to null and are dropped.
		Map<String, ExternalAnalysisImportInfos> oldInfosByPath = getImportInfos(session, overwrittenPaths);
		return CollectionUtils.filter(oldInfosByPath.values(), Objects::nonNull);
	}

	/**
	 * Partially uploads content into a session. The number of infos passed should be small.
	 */
	public void insertImportInfos(ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos infos)
			throws StorageException {
		insertImportInfos(session, Collections.singleton(infos));
	}

	/**
	 * Partially uploads content into a session. The number of infos passed should be small.
	 */
	public void insertImportInfos(ExternalAnalysisSessionInfo session, Collection<ExternalAnalysisImportInfos> infos)
			throws StorageException {
		// group data by file
		Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = infos.stream()
				.flatMap(infosObject -> infosObject.getInfos().stream())
				.collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));

		// create new key/value pairs
		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : infosByPath.entrySet()) {
			ExternalAnalysisImportInfos analysisImportInfos = new ExternalAnalysisImportInfos(entry.getValue());
			// The maximum report size is updated before the session info is saved, so the stored
			// session reflects the new reports.
			session.updateMaxReportSize(analysisImportInfos);

			keysValues.add(makeInfoKey(session.getSessionId(), entry.getKey()),
					StorageUtils.serialize(analysisImportInfos));
		}

		// update store
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Session info, the mapping from its commit and per-path data are written under one lock
			// so readers never see data without the updated session.
			setSessionInfo(session.getSessionId(), session);
			store.put(commitKey(session.getCommit()), StorageUtils.serialize(session.getSessionId()));
			store.putWithStrings(keysValues);
		}
	}

	/** Computes a storage key for an import info object. */
	private static String makeInfoKey(String sessionId, String uniformPath) {
		// The slash separates session ID and path, for example "Sabc/src/A.java"; getAllSessionIds
		// relies on this to tell info keys from session keys.
		return sessionId + "/" + uniformPath;
	}

	/**
	 * Returns a list of all uniform paths for which information was uploaded into the given session.
	 */
	public List<String> getUniformPathsInSession(ExternalAnalysisSessionInfo session) throws StorageException {
		String prefix = session.getSessionId() + "/";

		List<byte[]> keys = new ArrayList<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.scanKeys(StringUtils.stringToBytes(prefix), callback);
		}

		List<String> uniformPaths = new ArrayList<>();
		for (byte[] key : keys) {
			// Keys are returned without the "id/" prefix, giving the original uniform paths.
			uniformPaths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
		}
		return uniformPaths;
	}

	/**
	 * Returns import infos for the given uniform paths.
	 *
	 * @return a map from the path to the infos.
	 */
	public Map<String, ExternalAnalysisImportInfos> getImportInfos(ExternalAnalysisSessionInfo session,
			List<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(makeInfoKey(session.getSessionId(), uniformPath));
		}
		List<byte[]> values;
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			values = store.getWithStrings(keys);
		}

		Map<String, ExternalAnalysisImportInfos> infosByPath = new HashMap<>();
		// Values come back in key order, so index i of the values belongs to path i; a missing
		// entry maps to null.
		for (int i = 0; i < keys.size(); i++) {
			infosByPath.put(uniformPaths.get(i), StorageUtils.deserialize(values.get(i)));
		}
		return infosByPath;
	}

	/**
	 * Marks the given session as scheduled for integration. Returns a boolean indicating whether the operation was
	 * successful.
	 */
	public boolean markSessionAsScheduled(ExternalAnalysisSessionInfo session) throws StorageException {
		boolean result;
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<String> sessionIds = CollectionUtils
					.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(ALL_UNSCHEDULED_SESSIONS_KEY)));
			// False when the session was already scheduled or unknown, which lets callers detect a
			// second scheduling.
			result = sessionIds.remove(session.getSessionId());
			setUnscheduledSessionIds(sessionIds);
		}
		return result;
	}

	/** Returns a list of session IDs that are not yet completed integrated and may be still receiving data. */
	public List<String> getAllUnscheduledSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return CollectionUtils
					.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(ALL_UNSCHEDULED_SESSIONS_KEY)));
		}
	}

	/** Returns a list of all known session IDs. */
	public List<String> getAllSessionIds() throws StorageException {
		List<String> ids;
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Synchronized list because the scan callback may be invoked from several threads.
			ids = Collections.synchronizedList(new ArrayList<>());
			store.scanKeys(SESSION_KEY_PREFIX, (key, value) -> {
				// we only add keys here that specify a session ID, not session/path combinations
				String id = StringUtils.bytesToString(key);
				// Keys containing a slash are per-path infos, not sessions.
				if (!id.contains("/")) {
					ids.add(id);
				}
			});
		}
		return ids;
	}

	/**
	 * Returns a pair list of all known session IDs and their infos.
	 */
	public PairList<String, ExternalAnalysisSessionInfo> getAllSessionInfos() throws StorageException {
		List<String> allSessionIds = getAllSessionIds();
		// Session infos are fetched outside the lock, so a session deleted meanwhile can yield a
		// null value.
		List<ExternalAnalysisSessionInfo> values = StorageUtils
				.deserializeValues(store.getWithStrings(allSessionIds));
		PairList<String, ExternalAnalysisSessionInfo> result = new PairList<>();
		for (int i = 0; i < allSessionIds.size(); i++) {
			result.add(allSessionIds.get(i), values.get(i));
		}
		return result;
	}
}
