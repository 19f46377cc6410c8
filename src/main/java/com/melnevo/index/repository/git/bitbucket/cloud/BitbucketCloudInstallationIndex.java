package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maintains the information of installations for the Bitbucket Cloud app.
 * <p>
 * Each installation is stored twice, once keyed by the username of the installing account and once keyed by the
 * client key of the installation, so it can be looked up by either of them.
 */
@Index(name = BitbucketCloudInstallationIndex.NAME)
public class BitbucketCloudInstallationIndex extends IndexBase implements IGlobalIndex {

	/** Our index identifier to retrieve this index as a global index. */
	public static final String NAME = "bitbucket-installations";

	/** Static prefix for usernames that should be added to our index with keys. */
	private static final String USERNAME_KEY_PREFIX = "app-installation-username:";

	/** Static prefix for client keys that should be added to our index with keys. */
	private static final String CLIENT_KEY_PREFIX = "app-installation-client-key:";

	/**
	 * Initializes the index with a given store system.
	 */
	public BitbucketCloudInstallationIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds a new installation with update capabilities.
	 *
	 * @param installation installation to add
	 * @throws StorageException on storage system errors
	 */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		// Two separate writes, so a failure after the first leaves the installation findable by
		// username only. A later add with the same key overwrites the earlier entry.
		addInstallations(
				PairList.from(generateUsernameIndexKey(installation.getInstallationUsername()), installation));
		// Both keys store a full serialized copy, so any update must rewrite both to keep the
		// lookups consistent.
		addInstallations(PairList.from(generateClientKeyIndexKey(installation.getClientKey()), installation));
	}

	/**
	 * Adds a pair list of username or client key to installation mappings in one batch.
	 */
	private void addInstallations(PairList<String, BitbucketInstallation> keyToInstallation)
			throws StorageException {
		// Each value is serialized with Java serialization, which is why BitbucketInstallation and
		// Principal implement Serializable and pin serialVersionUID.
		PairList<String, byte[]> keyToSerializedInstallation = new PairList<>();
		for (int i = 0; i < keyToInstallation.size(); i++) {
			keyToSerializedInstallation.add(keyToInstallation.getFirst(i),
					StorageUtils.serialize(keyToInstallation.getSecond(i)));
		}
		store.putWithStrings(keyToSerializedInstallation);
	}

	/**
	 * Removes all references to a given installation. Multiple store operations are performed, but none of them are in
	 * a transaction and are therefore not dependent on each other.
	 *
	 * @param installation installation to remove
	 * @throws StorageException on storage system errors
	 */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		// The keys are rebuilt from the given object, so it must carry the same username and
		// client key it was stored with, or the stale entries remain.
		store.removeWithString(generateUsernameIndexKey(installation.getInstallationUsername()));
		store.removeWithString(generateClientKeyIndexKey(installation.getClientKey()));
	}

	/**
	 * Retrieves an installation from the index by a given installation team or username. This installation team or
	 * username is prefixed with a static String and then used on the storage as a string key.
	 *
	 * @param installationTeamOrUsername username or team of the installation owner
	 * @return a Bitbucket installation containing app credentials
	 * @throws StorageException on storage system errors
	 */
	public Optional<BitbucketInstallation> getBitbucketInstallationForTeamOrUsername(
			String installationTeamOrUsername) throws StorageException {
		// A null or unknown name yields a key such as "app-installation-username:null" that
		// matches nothing, so the result is empty.
		return getBitbucketInstallationForKey(generateUsernameIndexKey(installationTeamOrUsername));
	}

	/**
	 * Retrieves an installation from the index by a given client key.
	 *
	 * @param clientKey client key of the installation
	 * @return an installation object that can be used for signing and so forth
	 * @throws StorageException on storage system errors
	 */
	public Optional<BitbucketInstallation> getBitbucketInstallationForClientKey(String clientKey)
			throws StorageException {
		return getBitbucketInstallationForKey(generateClientKeyIndexKey(clientKey));
	}

	private Optional<BitbucketInstallation> getBitbucketInstallationForKey(String key)
			throws StorageException {
		// A missing key gives null, which is turned into an empty Optional instead of an
		// exception.
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}

		// The cast relies on only BitbucketInstallation objects being written under these
		// prefixes.
		return Optional.of((BitbucketInstallation) StorageUtils.deserialize(value));
	}

	/** Generates the index key for the username lookup index. Adds the static prefix in front of the username. */
	private static String generateUsernameIndexKey(String username) {
		// The distinct prefixes keep usernames and client keys apart in the shared global store,
		// even when both strings are equal. For example, "bob" becomes
		// "app-installation-username:bob".
		return USERNAME_KEY_PREFIX + username;
	}

	/** Generates the index key for the client key lookup index. Adds the static prefix in front of the client key. */
	private static String generateClientKeyIndexKey(String installationClientKey) {
		return CLIENT_KEY_PREFIX + installationClientKey;
	}

	/**
	 * Stores installation information for the Bitbucket Cloud app. This typed object contains the information that is
	 * relevant for us through a set of simple getters. The actual data is in fields that are read through Jackson
	 * deserialization.
	 */
	public static class BitbucketInstallation implements Serializable {

		/** private version ID used in the serialization. */
		private static final long serialVersionUID = 1L;

		/** The client key identifying the installation. */
		@JsonProperty("clientKey")
		private String clientKey;

		/** The shared secret of the installation, may be null. */
		@JsonProperty("sharedSecret")
		private @Nullable
		String sharedSecret;

		/** Contains the username of the account that installed this app. */
		@JsonProperty("principal")
		private Principal principal;

		/**
		 * Retrieves the Bitbucket client key of the installation.
		 *
		 * @return client key to use for following request signings
		 */
		public String getClientKey() {
			return clientKey;
		}

		/**
		 * Retrieves the Bitbucket shared secret of the installation.
		 *
		 * @return shared secret to use for following request signings
		 */
		public @Nullable String getSharedSecret() {
			return sharedSecret;
		}

		/**
		 * Retrieves the username of the installing Bitbucket user.
		 *
		 * @return username of the installing account
		 */
		public String getInstallationUsername() {
			// Can return null when the principal has neither a username nor a nickname, and then
			// the username key ends in "null". Throws NullPointerException if no principal was
			// parsed.
			return principal.getUsername();
		}

		/** Empty constructor. */
		public BitbucketInstallation() {
			// empty constructor to allow for serialization
		}

		/** Creates an installation with the given values. */
		BitbucketInstallation(String customUsername, String customClientKey, String customSharedSecret) {
			// Package-private constructor that builds a principal directly, without the JSON path.
			// The nickname stays null.
			principal = new Principal();
			principal.username = customUsername;
			clientKey = customClientKey;
			sharedSecret = customSharedSecret;
		}
	}

	/**
	 * Contains the representation of a principal, the user that installed a new app installation.
	 */
	private static class Principal implements Serializable {

		/** private version ID used in the serialization. */
		private static final long serialVersionUID = 1L;

		/** The login username of the Bitbucket account, may be null. */
		@JsonProperty("username")
		private @Nullable String username;

		/** The nickname of the Bitbucket account, used if no username is present. May be null. */
		@JsonProperty("nickname")
		private @Nullable String nickname;

		/**
		 * Retrieves the identifier for the installing user account.
		 *
		 * @return username, or nickname if no username is present, or null if neither is present
		 */
		public String getUsername() {
			// Prefer the username and fall back to the nickname.
			if (username != null) {
				return username;
			}
			if (nickname != null) {
				return nickname;
			}

			// Callers build index keys from this value, so a null here produces a literal "null"
			// suffix, not an error.
			return null;
		}
	}

}
