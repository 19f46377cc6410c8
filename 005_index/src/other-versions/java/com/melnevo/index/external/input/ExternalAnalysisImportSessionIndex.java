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
 * Index for storing import session metadata. User-uploaded data in sessions acts like committed files in regular file
 * storage (on commit, the data gets copied over to the external analysis result index).
 */
@Index(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP})
public class ExternalAnalysisImportSessionIndex extends SessionBasedIndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "external-analysis-session";

	/**
	 * The key under which a list of all (pending) sessions is stored. Since we use the prefix ‘##’, no real session ID
	 * can start with those characters (note: all IDs start with ‘S’).
	 */
	private static final String ALL_UNSCHEDULED_SESSIONS_KEY = "##all-sessions##";

	/** All session IDs created here are unique and start with this prefix. */
	private static final String SESSION_KEY_PREFIX = "S";

	/** Constructor. */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		super(store);
	}

	/** Returns the session-id associated to the given {@link CommitDescriptor}. */
	public String getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		// The commit key maps to the session id written in createSessionInfoForCommit.
		return StringUtils.bytesToString(store.get(commitKey(commit)));
	}

	/** Creates a new {@link ExternalAnalysisSessionInfo} for the given commit. */
	public ExternalAnalysisSessionInfo createSessionInfoForCommit(CommitDescriptor commit, String username,
			String message, String partition, boolean moveToLastCommit) throws StorageException {
		// The class-level lock serialises all session index writers across instances, so the
		// uniqueness check and id allocation cannot interleave.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			ensureSessionIsUnique(commit);

			String sessionId = generateSessionId();
			// Regenerates until the id is not already a key; a UUID clash is unlikely but would
			// otherwise overwrite another session.
			while (store.getWithString(sessionId) != null) {
				sessionId = generateSessionId();
			}
			store.put(commitKey(commit), StringUtils.stringToBytes(sessionId));

			ExternalAnalysisSessionInfo sessionInfo = new ExternalAnalysisSessionInfo(sessionId, commit, username,
					message, partition, moveToLastCommit, System.currentTimeMillis());
			// Also adds the new session to the unscheduled list.
			setSessionInfo(sessionId, sessionInfo);
			return sessionInfo;
		}
	}

	private static String generateSessionId() {
		return SESSION_KEY_PREFIX + UUID.randomUUID().toString();
	}

	/** Returns the {@link ExternalAnalysisSessionInfo} for the given ID. */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		return Optional
				.ofNullable((ExternalAnalysisSessionInfo) StorageUtils.deserialize(store.getWithString(sessionId)));
	}

	/** Stores the {@link ExternalAnalysisSessionInfo} under the given ID. */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.putWithString(sessionId, StorageUtils.serialize(sessionInfo));

			// Read-modify-write of the unscheduled list; only correct while the class-level lock
			// is held.
			Set<String> newSessionIds = new HashSet<>(getAllUnscheduledSessionIds());
			newSessionIds.add(sessionId);
			setUnscheduledSessionIds(newSessionIds);
		}
	}

	/** Removes all information about the given session ID. */
	public void deleteSession(String sessionId) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<byte[]> keys = new ArrayList<>();
			KeyCollectingCallback callback = new KeyCollectingCallback(keys);
			// Prefix scan on the session id removes the session info and all its import infos
			// keyed "<id>/<path>".
			store.scanKeys(StringUtils.stringToBytes(sessionId), callback);
			store.remove(keys);

			Set<String> newSessionIds = new HashSet<>(getAllUnscheduledSessionIds());
			newSessionIds.remove(sessionId);
			setUnscheduledSessionIds(newSessionIds);
		}
	}

	/** Stores a list of all unprocessed session IDs. */
	public void setUnscheduledSessionIds(Collection<String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// The ids are copied into an ArrayList before serialising, so any collection type and
			// order is stored as a plain list.
			store.putWithString(ALL_UNSCHEDULED_SESSIONS_KEY, StorageUtils.serialize(new ArrayList<>(sessionIds)));
		}
	}

	/** Deletes the commit from the index. */
	public void deleteCommit(CommitDescriptor commit) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.remove(commitKey(commit));
		}
	}

	/**
	 * Inserts the given import infos into the session, together with the infos already stored for the same uniform
	 * paths.
	 */
	public void insertAndMergeImportInfos(ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> newInfos) throws StorageException {
		List<ExternalAnalysisImportInfos> mergedInfos = new ArrayList<>(newInfos);
		// New infos come first and the previously stored ones follow; both are regrouped by path
		// in insertImportInfos, so existing infos for a path are kept, not replaced.
		mergedInfos.addAll(getExistingInfosUnderSameKeys(session, newInfos));

		insertImportInfos(session, mergedInfos);
	}

	/** Returns the import infos already stored in the session for the paths contained in the given new infos. */
	private List<ExternalAnalysisImportInfos> getExistingInfosUnderSameKeys(ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> newInfos) throws StorageException {
		List<String> overwrittenPaths = newInfos.stream()
				.flatMap(infos -> infos.getContainedPaths().stream())
				.distinct()
				.collect(Collectors.toList());

		Map<String, ExternalAnalysisImportInfos> oldInfosByPath = getImportInfos(session, overwrittenPaths);
		// Filter out null values (when no infos are stored for the given path yet)
		return CollectionUtils.filter(oldInfosByPath.values(), Objects::nonNull);
	}

	/** Overwrites import infos under the given uniform path and updates the session accordingly. */
	public void insertImportInfos(ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos infos)
			throws StorageException {
		insertImportInfos(session, Collections.singleton(infos));
	}

	/** Overwrites import infos under the given uniform path and updates the session accordingly. */
	public void insertImportInfos(ExternalAnalysisSessionInfo session, Collection<ExternalAnalysisImportInfos> infos)
			throws StorageException {
		// Infos are regrouped by uniform path, so infos for one path from several input objects
		// end up under a single key.
		Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = infos.stream()
				.flatMap(infosObject -> infosObject.getInfos().stream())
				.collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));

		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : infosByPath.entrySet()) {
			ExternalAnalysisImportInfos analysisImportInfos = new ExternalAnalysisImportInfos(entry.getValue());
			session.updateMaxReportSize(analysisImportInfos);
			keysValues.add(makeInfoKey(session.getSessionId(), entry.getKey()),
					StorageUtils.serialize(analysisImportInfos));
		}

		// Session info and import infos are written under one lock so readers never see one
		// without the other.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			setSessionInfo(session.getSessionId(), session);
			store.putWithStrings(keysValues);
		}
	}

	private static String makeInfoKey(String sessionId, String uniformPath) {
		// Example: session "S1" and path "src/A.java" give "S1/src/A.java"; the '/' tells info
		// keys apart from session keys.
		return sessionId + "/" + uniformPath;
	}

	/** Returns all uniform-paths that have information attached to them in the given session. */
	public List<String> getUniformPathsInSession(ExternalAnalysisSessionInfo session) throws StorageException {
		String prefix = session.getSessionId() + "/";
		List<byte[]> keys = new ArrayList<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			store.scanKeys(StringUtils.stringToBytes(prefix), callback);
		}

		List<String> uniformPaths = new ArrayList<>();

		for (byte[] key : keys) {
			uniformPaths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
		}

		return uniformPaths;
	}

	/** Returns all available import-infos for the given uniform paths in the given session. */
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
		// Relies on getWithStrings returning values in key order; paths with nothing stored map to
		// null.
		for (int i = 0; i < keys.size(); i++) {
			infosByPath.put(uniformPaths.get(i), (ExternalAnalysisImportInfos) StorageUtils.deserialize(values.get(i)));
		}

		return infosByPath;
	}


	/**
	 * Mark the given session as scheduled for processing. Returns true if the session was found in the index, false
	 * otherwise.
	 */
	public boolean markSessionAsScheduled(ExternalAnalysisSessionInfo session) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<String> sessionIds = CollectionUtils
					.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(ALL_UNSCHEDULED_SESSIONS_KEY)));
			// Returns false when the session was already scheduled or never listed; the list is
			// written back either way.
			boolean result = sessionIds.remove(session.getSessionId());
			setUnscheduledSessionIds(sessionIds);
			return result;
		}
	}

	/** Returns the list of all unprocessed session IDs. */
	public List<String> getAllUnscheduledSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return CollectionUtils.emptyIfNull(
					StorageUtils.deserializeStringList(store.getWithString(ALL_UNSCHEDULED_SESSIONS_KEY)));
		}
	}

	/**
	 * Returns all session IDs in this index. In contrast to {@link #getAllUnscheduledSessionIds} this includes all
	 * sessions, even those that have already been scheduled.
	 */
	public List<String> getAllSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<String> ids = Collections.synchronizedList(new ArrayList<>());
			// Scans all keys starting with "S", so both session keys and their "<id>/<path>" info
			// keys are visited.
			store.scanKeys(SESSION_KEY_PREFIX, (key, value) -> {
				String id = StringUtils.bytesToString(key);
				if (!id.contains("/")) {
					// Keys containing '/' belong to import-infos and are skipped
					ids.add(id);
				}
			});
			return ids;
		}
	}

	/** Returns all {@link ExternalAnalysisSessionInfo}s in this index. */
	public PairList<String, ExternalAnalysisSessionInfo> getAllSessionInfos() throws StorageException {
		List<String> allSessionIds = getAllSessionIds();
		// Values line up with allSessionIds by index.
		List<ExternalAnalysisSessionInfo> values = StorageUtils.deserializeValues(store.getWithStrings(allSessionIds));
		PairList<String, ExternalAnalysisSessionInfo> result = new PairList<>();
		for (int i = 0; i < allSessionIds.size(); i++) {
			result.add(allSessionIds.get(i), values.get(i));
		}
		return result;
	}

}
