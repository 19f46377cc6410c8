/*
 * Stores Bitbucket Cloud app installations in a global key-value store so they can be found either
 * by owner user name or by client key. Each installation is serialized and written under two keys,
 * one per lookup path, and removal deletes both. Lookups build the matching prefixed key and
 * return an empty Optional when the store has no value for it. BitbucketInstallation and Principal
 * carry the installation data, with Jackson annotations for reading it from JSON.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index to store Bitbucket Cloud application installations.
 */
@Index(name = BitbucketCloudInstallationIndex.NAME)
public class BitbucketCloudInstallationIndex extends IndexBase implements IGlobalIndex {

	/**
	 * Index name passed to the Index annotation above.
	 */
	public static final String NAME = "bitbucket-installations";

	/**
	 * The two prefixes keep the user name and client key entries apart in one store, so a user
	 * name equal to some client key still maps to a different key.
	 */
	private static final String USERNAME_KEY_PREFIX = "app-installation-username:";
	private static final String CLIENT_KEY_PREFIX = "app-installation-client-key:";

	public BitbucketCloudInstallationIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds an installation to the index.
	 */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		// The same installation is stored twice, under key app-installation-username:acme for user
		// acme and under app-installation-client-key: followed by its client key, so both getters
		// find it.
		addInstallations(PairList.from(generateUsernameIndexKey(installation.getInstallationUsername()),
				installation));
		addInstallations(PairList.from(generateClientKeyIndexKey(installation.getClientKey()), installation));
	}

	/**
	 * Adds the installations to the index.
	 */
	private void addInstallations(PairList<String, BitbucketInstallation> keyToInstallation) throws
			StorageException {
		store.putWithStrings(keyToInstallation.mapSecond(StorageUtils::serialize));
	}

	/**
	 * Removes an installation from the index.
	 */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		// Both keys are derived from the installation passed in, so it must carry the same user
		// name and client key it was added with, or the stored entries stay behind.
		store.removeWithString(generateUsernameIndexKey(installation.getInstallationUsername()));
		store.removeWithString(generateClientKeyIndexKey(installation.getClientKey()));
	}

	/**
	 * Returns available {@link BitbucketInstallation} where the
	 * {@link BitbucketInstallation#getInstallationUsername()} match the given name.
	 */
	public Optional<BitbucketInstallation> getBitbucketInstallationForTeamOrUsername(
			String installationTeamOrUsername) throws StorageException {
		return getBitbucketInstallationForKey(generateUsernameIndexKey(installationTeamOrUsername));
	}

	/**
	 * Returns available {@link BitbucketInstallation} where the
	 * {@link BitbucketInstallation#getClientKey()} match the given name.
	 */
	public Optional<BitbucketInstallation> getBitbucketInstallationForClientKey(String clientKey) throws
			StorageException {
		return getBitbucketInstallationForKey(generateClientKeyIndexKey(clientKey));
	}

	/**
	 * Shared by both public getters; the cast assumes the stored bytes were written by
	 * addInstallations.
	 */
	private Optional<BitbucketInstallation> getBitbucketInstallationForKey(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of((BitbucketInstallation) StorageUtils.deserialize(value));
	}

	private static String generateUsernameIndexKey(String username) {
		// Example: user name acme yields app-installation-username:acme.
		return USERNAME_KEY_PREFIX + username;
	}

	private static String generateClientKeyIndexKey(String installationClientKey) {
		return CLIENT_KEY_PREFIX + installationClientKey;
	}

	/** A Bitbucket Cloud application installation. */
	public static class BitbucketInstallation implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("clientKey")
		private String clientKey;

		@JsonProperty("sharedSecret")
		@Nullable
		private String sharedSecret;

		@JsonProperty("principal")
		private Principal principal;

		public String getClientKey() {
			return clientKey;
		}

		@Nullable
		public String getSharedSecret() {
			return sharedSecret;
		}

		/**
		 * Delegates to the principal, so the value may be the username, the nickname or null.
		 */
		public String getInstallationUsername() {
			return this.principal.getUsername();
		}

		/** Jackson constructor. */
		public BitbucketInstallation() {
			// empty
		}

		/** Creates an installation for the given user, client key and shared secret. */
		/* package */ BitbucketInstallation(String username, String clientKey, String sharedSecret) {
			// Sets the principal's username directly and leaves its nickname unset.
			this.principal = new Principal();
			this.principal.username = username;
			this.clientKey = clientKey;
			this.sharedSecret = sharedSecret;
		}

	}

	/** The user or team an installation belongs to. */
	private static class Principal implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("username")
		@Nullable
		private String username;

		@JsonProperty("nickname")
		@Nullable
		private String nickname;

		/**
		 * Prefers username, falls back to nickname, and returns null when neither is set.
		 */
		public String getUsername() {
			if (this.username != null) {
				return this.username;
			}
			if (this.nickname != null) {
				return this.nickname;
			}
			return null;
		}
	}
}
