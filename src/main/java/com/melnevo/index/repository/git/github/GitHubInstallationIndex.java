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
 * Stores the map between GitHub organizations/users and GitHub app installations and between a GitHub app installation
 * and an app. Stores for each organization/user the id of the installation in this organization/user, and stores for
 * each installation the id of the GitHub app it belongs to.
 */
@Index(name = GitHubInstallationIndex.NAME, options = EStorageOption.BACKUP)
public class GitHubInstallationIndex extends IndexBase implements IGlobalIndex {

	/** Identifier of the string index */
	public static final String NAME = "github-installations";

	/** Prefix for the key when adding a organization/user to the map */
	private static final String ORGANISATION_TO_INSTALLATION_PREFIX = "o2i:";

	/** Prefix for the key when adding a installation id to the map */
	private static final String INSTALLATION_TO_APP_PREFIX = "i2a:";

	/** Separator for the keys */
	private static final String SEPARATOR = "#";

	/** Creates the index */
	public GitHubInstallationIndex(IStore store) {
		super(store);
	}

	/** Retrieves the installation ID for a specified organization */
	public OptionalLong getInstallationForOrganization(String githubServerUrl, String organizationOrUser)
			throws StorageException {
		// The stored value is the installation id, encoded as long bytes. A missing key gives an
		// empty result instead of an exception.
		byte[] installationId = store
				.getWithString(createOrganisationKey(getCanonicalServerUrl(githubServerUrl), organizationOrUser));
		if (installationId == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(installationId));
	}

	/** Retrieves the app ID for a specified organization */
	public OptionalLong getAppIdForOrganization(String githubServerUrl, String organizationOrUser)
			throws StorageException {
		// The URL is made canonical again inside the lookup and in createOrganisationKey.
		// Stripping the slash a second time has no further effect, since only one trailing "/" is
		// removed.
		OptionalLong installationId = getInstallationForOrganization(getCanonicalServerUrl(githubServerUrl),
				organizationOrUser);
		if (installationId.isEmpty()) {
			return OptionalLong.empty();
		}
		return getAppIdForInstallation(installationId.getAsLong());
	}

	/** Retrieves the app ID for a specified installation */
	public OptionalLong getAppIdForInstallation(Long installationId) throws StorageException {
		byte[] appId = store.getWithString(createInstallationKey(installationId));
		if (appId == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(appId));
	}

	/** Retrieves the installation IDs for a specified app */
	public List<Long> getInstallationIdsForAppId(Long appId) throws StorageException {
		List<Long> installations = new ArrayList<>();
		/* Map of installationId to appId */
		for (Map.Entry<byte[], byte[]> entry : store.getEntriesStartingWith(INSTALLATION_TO_APP_PREFIX).toMap()
				.entrySet()) {
			// An install-to-app entry is kept when its stored long equals appId. The Long is
			// unboxed for this comparison, so a null appId throws.
			if (ByteArrayUtils.byteArrayToLong(entry.getValue()) == appId) {
				// The installation id is parsed back from the key text after the "i2a:" prefix.
				// For example "i2a:42" gives 42. A key whose tail is not a number throws
				// NumberFormatException.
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
	 * Adds a mapping between an organisation and a GitHub app installation and between the installation and the app
	 */
	public void addInstallation(String githubServerUrl, String organizationOrUser, long installationId, long appId)
			throws StorageException {
		addInstallations(
				PairList.from(createOrganisationKey(getCanonicalServerUrl(githubServerUrl), organizationOrUser),
						installationId),
				PairList.from(createInstallationKey(installationId), appId));
	}

	/** Adds mappings between organizations/users and installations and between an installation and the app */
	public void addInstallations(PairList<String, Long> organizationOrUserToInstallationId,
			PairList<String, Long> installationIdToAppId) throws StorageException {
		// The two batches are written one after the other, not atomically. If the second put
		// fails, the organization mapping stays without its app mapping.
		store.putWithStrings(organizationOrUserToInstallationId.mapSecond(ByteArrayUtils::longToByteArray));
		store.putWithStrings(installationIdToAppId.mapSecond(ByteArrayUtils::longToByteArray));
	}

	/** Removes the mapping between an organisation and a GitHub app installation and the mapping between installation and app */
	public void removeInstallation(String githubServerUrl, String organizationOrUser) throws StorageException {
		String canonicalServerUrl = getCanonicalServerUrl(githubServerUrl);
		// The installation id must be read before the organisation key is removed. Otherwise the
		// linked install-to-app entry could no longer be found.
		OptionalLong installationId = getInstallationForOrganization(canonicalServerUrl, organizationOrUser);
		store.removeWithString(createOrganisationKey(canonicalServerUrl, organizationOrUser));
		if (installationId.isPresent()) {
			store.removeWithString(createInstallationKey(installationId.getAsLong()));
		}
	}

	/** Lists all installed organizations/users */
	public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
		// Returns the bare organization or user names, taken from the part of the key after the
		// last separator.
		return StorageUtils.listStringKeys(store).stream().filter(entry -> entry.startsWith(ORGANISATION_TO_INSTALLATION_PREFIX))
				.map(entry -> entry.substring(entry.lastIndexOf(SEPARATOR) + 1)).collect(Collectors.toList());
	}

	/** Returns the key in the store for the GitHub organization/user in the given server */
	public static String createOrganisationKey(String githubServerUrl, String organizationOrUser) {
		return ORGANISATION_TO_INSTALLATION_PREFIX + getCanonicalServerUrl(githubServerUrl) + SEPARATOR
				+ organizationOrUser;
	}

	/** Returns the key in the store for the GitHub app installation */
	public static String createInstallationKey(long installationId) {
		return INSTALLATION_TO_APP_PREFIX + installationId;
	}

	private static String getCanonicalServerUrl(String githubServerUrl) {
		return StringUtils.stripSuffix(githubServerUrl, "/");
	}
}
