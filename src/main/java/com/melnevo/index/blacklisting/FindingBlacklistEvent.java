package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Point in time a finding was blacklisted or removed from it. */
public class FindingBlacklistEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These names key both the fields and the JsonCreator parameters. Renaming one changes the
	 * stored JSON and breaks reading events already stored.
	 */
	private static final String FINDING_ID_PROPERTY = "findingId";

	private static final String USER_PROPERTY = "user";

	private static final String TYPE_PROPERTY = "type";

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	private static final String BLACKLIST_INFO_PROPERTY = "blacklistInfo";

	/** Identifies the finding. */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/**
	 * The user who is or was responsible for the blacklisting or blacklist removal of this finding.
	 */
	@JsonProperty(USER_PROPERTY)
	private final String user;

	/**
	 * Whether this is an addition or removal event.
	 */
	@JsonProperty(TYPE_PROPERTY)
	private final EFindingBlacklistUpdateType type;

	/**
	 * The uniform path of the affected finding.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * The optional blacklist info, which may also be present for removals.
	 */
	@JsonProperty(BLACKLIST_INFO_PROPERTY)
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	/** Creates a new event object. */
	@JsonCreator
	private FindingBlacklistEvent(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(TYPE_PROPERTY) EFindingBlacklistUpdateType type,
			@JsonProperty(USER_PROPERTY) String user,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(BLACKLIST_INFO_PROPERTY) FindingBlacklistInfo blacklistInfo) {
		// No checks here, so an ADD event read from JSON may still lack blacklistInfo.
		this.findingId = findingId;
		this.type = type;
		this.user = user;
		this.uniformPath = uniformPath;
		this.blacklistInfo = blacklistInfo;
	}

	/** Creates a removal event. */
	public static FindingBlacklistEvent createRemovedEvent(String blacklistedFindingId, String user, String uniformPath,
			FindingBlacklistInfo blacklistInfo) {
		// blacklistInfo may be null for removals. When present it only selects the wording of the
		// commit message.
		return new FindingBlacklistEvent(blacklistedFindingId, EFindingBlacklistUpdateType.REMOVE, user, uniformPath,
				blacklistInfo);
	}

	/**
	 * Creates an addition event from the provided blacklist info.
	 */
	public static FindingBlacklistEvent createAddedEvent(String blacklistedFindingId, FindingBlacklistInfo blacklistInfo, String user, String uniformPath) {
		// ADD events need info because the persister reads it with Optional.get().
		CCSMAssert.isNotNull(blacklistInfo);
		return new FindingBlacklistEvent(blacklistedFindingId, EFindingBlacklistUpdateType.ADD, user, uniformPath,
				blacklistInfo);
	}

	/** Deserializes a serialized string. */
	public static FindingBlacklistEvent fromString(String serialized) throws StorageException {
		try {
			// Parse failures become StorageException, the one checked type callers of the store
			// handle.
			return JsonUtils.deserializeFromJsonWithNullCheck(serialized, FindingBlacklistEvent.class);
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	/** Returns a serialized string representing this object. */
	public String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	/**
	 * @see #findingId
	 */
	public String getFindingId() {
		return findingId;
	}

	/**
	 * @see #type
	 */
	public EFindingBlacklistUpdateType getType() {
		return type;
	}

	/**
	 * @see #user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @see #blacklistInfo
	 */
	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		return Optional.ofNullable(blacklistInfo);
	}

	/**
	 * @see #uniformPath
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Log and debug output shows the same text as the commit message.
		return getCommitMessage();
	}

	/** @return a human readable commit message. */
	public String getCommitMessage() {
		// Missing info falls back to the toleration wording, e.g. an ADD with rationale "legacy"
		// reads "Finding f1 added to <readable name>s: legacy".
		String blacklistInfoType = getBlacklistInfo().map(FindingBlacklistInfo::getType)
				.orElse(EFindingBlacklistType.TOLERATION).getReadableName();
		switch (getType()) {
		case ADD:
			return "Finding " + getFindingId() + " added to " + blacklistInfoType + "s: " + getBlacklistInfo()
					.map(FindingBlacklistInfo::getRationale).orElse("");
		case REMOVE:
			return "Finding " + getFindingId() + " removed from " + blacklistInfoType + "s";
		default:
			// Only reachable if EFindingBlacklistUpdateType gains values beyond ADD and REMOVE.
			return "Unknown type " + getType() + " for finding " + getFindingId();
		}
	}
}
