/*
 * Lets the Atlassian JWT reader check token issuers against stored Bitbucket Cloud installations,
 * treating each issuer as an installation client key. Both interface methods run the same lookup;
 * a StorageException is caught and handled like an unknown issuer.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.atlassian.jwt.core.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.core.reader.JwtIssuerValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.solmerio.engine.persistence.store.StorageException;

public class BitbucketCloudJwtValidator implements JwtIssuerValidator, JwtIssuerSharedSecretService {

	private final BitbucketCloudInstallationIndex installationIndex;

	public BitbucketCloudJwtValidator(BitbucketCloudInstallationIndex installationIndex) {
		this.installationIndex = installationIndex;
	}

	@Override
	public String getSharedSecret(@Nonnull String issuer) {
		Optional<BitbucketInstallation> installation;
		try {
			installation = installationIndex.getBitbucketInstallationForClientKey(issuer);
		} catch (StorageException e) {
			return null;
		}
		if (!installation.isPresent()) {
			return null;
		}
		return installation.get().getSharedSecret();
	}

	@Override
	public boolean isValid(String issuer) {
		Optional<BitbucketInstallation> installation;
		try {
			installation = installationIndex.getBitbucketInstallationForClientKey(issuer);
		} catch (StorageException e) {
			return false;
		}
		return installation.isPresent();
	}


}
