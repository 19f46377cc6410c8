package com.melnevo.index.repository.git.github;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps and stores the required information of all the app's installations on a GitHub organization (or GitHub user) to
 * their app id.
 */
@Index(name = GitHubInstallationIndex.NAME, options = EStorageOption.BACKUP)
public class GitHubInstallationIndex extends IndexBase implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "github-installations";

	/** Prefix of keys that map organizations to installations. */
	private final static String ORGANISATION_TO_INSTALLATION_PREFIX = "o2i:";

	/** Prefix of keys that map installations to apps. */
	private final static String INSTALLATION_TO_APP_PREFIX = "i2a:";

	/**
	 * Separates server URL and organization in keys, so the same organization name on different
	 * servers gets distinct entries.
	 */
	private static final String SEPARATOR = "#";

	public GitHubInstallationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the installation id of the installation for the given organization or user.
	 * 
	 * @throws StorageException
	 *             re-thrown from the underlying {@link #store}.
	 */
	public OptionalLong getInstallationForOrganization(String githubServerUrl, String organizationOrUser)
			throws StorageException {
		// Keys look like "o2i:<server url>#<owner>" and map to the installation id as long bytes.
		byte[] installationId = store.getWithString(createOrganisationKey(githubServerUrl, organizationOrUser));
		if (installationId == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(installationId));
	}

	/**
	 * Returns the app id that is associated to the organization or user.
	 * 
	 * @throws StorageException
	 *             re-thrown from the underlying {@link #store}.
	 */
	public OptionalLong getAppIdForOrganization(String githubServerUrl, String organizationOrUser)
			throws StorageException {
		OptionalLong installationId = getInstallationForOrganization(githubServerUrl, organizationOrUser);
		if (installationId.isEmpty()) {
			return OptionalLong.empty();
		}
		return getAppIdForInstallation(installationId.getAsLong());
	}

	/**
	 * Returns the app id that is associated to the installation.
	 * 
	 * @throws StorageException
	 *             re-thrown from the underlying {@link #store}.
	 */
	public OptionalLong getAppIdForInstallation(Long installationId) throws StorageException {
		// Keys look like "i2a:<installation id>", e.g. "i2a:42" for installation 42, and map to
		// the app id.
		byte[] appId = store.getWithString(createInstallationKey(installationId));
		if (appId == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(appId));
	}

	/**
	 * Returns the ids for the installations that exist for the given app.
	 * 
	 * @throws StorageException
	 *             re-thrown from the underlying {@link #store}.
	 */
	public List<Long> getInstallationIdsForAppId(Long appId) throws StorageException {
		List<Long> installations = new ArrayList<>();
		// Scans every installation-to-app entry, so cost grows with the number of stored
		// installations.
		for (Map.Entry<byte[], byte[]> entry : store.getEntriesStartingWith(INSTALLATION_TO_APP_PREFIX).toMap()
				.entrySet()) {
			// Compares a primitive long with a boxed Long, so the value is unboxed; a null appId
			// throws here.
			if (ByteArrayUtils.byteArrayToLong(entry.getValue()) == appId) {
				// The installation id is parsed back from the key text after the "i2a:" prefix; a
				// non-numeric suffix throws NumberFormatException. The optional is always present.
				OptionalLong installationId = OptionalLong.of(Long.parseLong(
						StringUtils.bytesToString(entry.getKey()).substring(INSTALLATION_TO_APP_PREFIX.length())));
				if (installationId.isPresent()) {
					installations.add(installationId.getAsLong());
				}
			}
		}
		return installations;
	}

	/**
	 * Adds the given organization or user and the associated installation id to the index, together with the
	 * association of the installation id to the given app id.
	 */
	public void addInstallation(String githubServerUrl, String organizationOrUser, long installationId, long appId)
			throws StorageException {
		addInstallations(PairList.from(createOrganisationKey(githubServerUrl, organizationOrUser), installationId),
				PairList.from(createInstallationKey(installationId), appId));
	}

	public void addInstallations(PairList<String, Long> organizationOrUserToInstallationId,
			PairList<String, Long> installationIdToAppId) throws StorageException {
		// The two maps are written in separate puts, so a failure between them can leave
		// organization entries without app entries.
		store.putWithStrings(organizationOrUserToInstallationId.mapSecond(ByteArrayUtils::longToByteArray));
		store.putWithStrings(installationIdToAppId.mapSecond(ByteArrayUtils::longToByteArray));
	}

	/**
	 * Removes all knowledge of the connection between the organization or user and the installation as well as the
	 * association of the installation with the app.
	 */
	public void removeInstallation(String githubServerUrl, String organizationOrUser) throws StorageException {
		// The installation is read before its organization key is removed, because afterwards it
		// could no longer be found.
		OptionalLong installationId = getInstallationForOrganization(githubServerUrl, organizationOrUser);
		store.removeWithString(createOrganisationKey(githubServerUrl, organizationOrUser));
		if (installationId.isPresent()) {
			store.removeWithString(createInstallationKey(installationId.getAsLong()));
		}
	}

	/**
	 * List all organizations or users that have been added to the index.
	 */
	public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
		// Returns the bare organization or user names, taken from the part of the key after the
		// last separator.
		return StorageUtils.listStringKeys(store).stream()
				.filter(entry -> entry.startsWith(ORGANISATION_TO_INSTALLATION_PREFIX))
				.map(entry -> entry.substring(entry.lastIndexOf(SEPARATOR) + 1))
				.collect(Collectors.toList());
	}

	/**
	 * Creates the key for the connection between an organization or user and an installation id.
	 */
	public static String createOrganisationKey(String githubServerUrl, String organizationOrUser) {
		return ORGANISATION_TO_INSTALLATION_PREFIX + githubServerUrl + SEPARATOR + organizationOrUser;
	}

	/**
	 * Creates the key for the connection between an installation id and an app id.
	 */
	public static String createInstallationKey(long installationId) {
		// The id is written in decimal, which getInstallationIdsForAppId parses back.
		return INSTALLATION_TO_APP_PREFIX + installationId;
	}
}
