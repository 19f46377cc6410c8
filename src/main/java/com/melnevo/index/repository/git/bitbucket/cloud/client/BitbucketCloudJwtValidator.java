/*
 * Supplies JWT verification with issuer checks and shared secrets by looking each issuer up as an
 * installation client key in the installation index. An issuer counts as valid only when an
 * installation with that client key exists, and the shared secret returned is that installation's.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.atlassian.jwt.core.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.core.reader.JwtIssuerValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;

/** Used to validate Bitbucket Cloud JWT tokens */
public class BitbucketCloudJwtValidator implements JwtIssuerValidator, JwtIssuerSharedSecretService {

	private final BitbucketCloudInstallationIndex installationIndex;

	public BitbucketCloudJwtValidator(BitbucketCloudInstallationIndex installationIndex) {
		this.installationIndex = installationIndex;
	}

	@Override
	public String getSharedSecret(@NonNull String issuer) {
		Optional<BitbucketCloudInstallationIndex.BitbucketInstallation> installation;
		// A storage failure is treated like an unknown issuer, giving null here and false in
		// isValid, so the exception never reaches the caller.
		try {
			installation = this.installationIndex.getBitbucketInstallationForClientKey(issuer);
		} catch (StorageException e) {
			return null;
		}
		if (installation.isEmpty()) {
			return null;
		}
		return installation.get().getSharedSecret();
	}

	@Override
	public boolean isValid(String issuer) {
		Optional<BitbucketCloudInstallationIndex.BitbucketInstallation> installation;
		try {
			installation = this.installationIndex.getBitbucketInstallationForClientKey(issuer);
		} catch (StorageException e) {
			return false;
		}
		return installation.isPresent();
	}
}
