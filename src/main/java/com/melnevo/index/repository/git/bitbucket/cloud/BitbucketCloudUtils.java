package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helpers for the Bitbucket Cloud app: access tokens of its installations, the account identifiers of its connectors
 * and the build statuses it reports.
 */
public class BitbucketCloudUtils {

	/** Where the JWT of an installation is exchanged for an access token. */
	private static final String ACCESS_TOKEN_URL = "https://bitbucket.org/site/oauth2/access_token";

	/** The canonical request of the token exchange, whose hash the JWT must carry ("qsh"). */
	private static final String ACCESS_TOKEN_CANONICAL_REQUEST = "POST&/site/oauth2/access_token&";

	/**
	 * The key of the app as registered with Bitbucket (the issuer of its tokens); set with the system property
	 * "melnevo.bitbucket.app.key".
	 */
	private static final String APP_KEY = System.getProperty("melnevo.bitbucket.app.key", "melnevo");

	/** How long the JWT for the token exchange is valid. */
	private static final long JWT_LIFETIME_SECONDS = 180;

	/** How long before its expiry a stored token is no longer used. */
	private static final long TOKEN_EXPIRY_MARGIN_MILLIS = 60_000;

	/** The key of Melnevo's build statuses. */
	private static final String COMMIT_STATUS_KEY = "melnevo-findings";

	/**
	 * Returns an access token of the installation, valid for at least a minute. It is obtained by exchanging a JWT
	 * signed with the installation's shared secret and kept in the index until shortly before it expires.
	 */
	public static String getInstallationToken(AccessTokenIndex accessTokenIndex, BitbucketInstallation installation)
			throws ServiceCallException, StorageException {
		// Tokens are cached per installation client key, so every connector of one installation
		// shares the same stored token.
		String key = "bitbucket-installation:" + installation.getClientKey();
		// The lookup passes now plus the one-minute margin. A stored token that reaches its expiry
		// within that minute is not returned, and a new one is fetched instead.
		Optional<String> storedToken = accessTokenIndex.getToken(key,
				System.currentTimeMillis() + TOKEN_EXPIRY_MARGIN_MILLIS);
		if (storedToken.isPresent()) {
			return storedToken.get();
		}

		// The JWT is built before the try, so a missing shared secret or a signing failure throws
		// ServiceCallException directly, without any network call.
		HttpRequest request = HttpRequest.newBuilder(URI.create(ACCESS_TOKEN_URL)).timeout(Duration.ofMinutes(1))
				.header("Authorization", "JWT " + createJsonWebToken(installation))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=urn:bitbucket:oauth2:jwt")).build();
		try {
			HttpResponse<String> response = HttpClient.newHttpClient().send(request,
					HttpResponse.BodyHandlers.ofString());
			// Only 200 counts as success. Any other status, including other 2xx codes, becomes a
			// ServiceCallException carrying the status and the body.
			if (response.statusCode() != 200) {
				throw new ServiceCallException(request.uri(), "HTTP " + response.statusCode(), response.statusCode(),
						response.body());
			}
			JsonNode answer = JsonUtils.getObjectMapper().readTree(response.body());
			String token = answer.path("access_token").asText();
			// expires_in is in seconds and is converted to epoch milliseconds. For example, 3600
			// gives now plus 3,600,000 ms.
			long expiresAt = System.currentTimeMillis() + answer.path("expires_in").asLong() * 1000;
			accessTokenIndex.putToken(key, token, expiresAt);
			return token;
		} catch (IOException e) {
			throw new ServiceCallException("Could not obtain access token of Bitbucket installation "
					+ installation.getClientKey() + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers further up still see that
			// the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Obtaining an access token was interrupted", e);
		}
	}

	/** Creates the JWT (HS256, signed with the shared secret) for the token exchange of the installation. */
	private static String createJsonWebToken(BitbucketInstallation installation) throws ServiceCallException {
		// Checked first because the secret is the HMAC key below; without it no token can be
		// signed.
		if (installation.getSharedSecret() == null) {
			throw new ServiceCallException(
					"Bitbucket installation " + installation.getClientKey() + " has no shared secret");
		}
		try {
			// iat and exp are epoch seconds. For example, iat 1,000,000 gives exp 1,000,180 with
			// the 180-second lifetime.
			long now = Instant.now().getEpochSecond();
			Map<String, Object> claims = new LinkedHashMap<>();
			claims.put("iss", APP_KEY);
			claims.put("sub", installation.getClientKey());
			claims.put("iat", now);
			claims.put("exp", now + JWT_LIFETIME_SECONDS);
			// The hash covers only the fixed canonical request, because the exchange always uses
			// the same method and path with no query. It is sent hex-encoded.
			claims.put("qsh", hex(MessageDigest.getInstance("SHA-256")
					.digest(ACCESS_TOKEN_CANONICAL_REQUEST.getBytes(StandardCharsets.UTF_8))));
			// JWT segments are base64url without padding, so '=' never appears in the token.
			Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
			String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
					+ "." + encoder.encodeToString(JsonUtils.serializeToJSON(claims).getBytes(StandardCharsets.UTF_8));
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(installation.getSharedSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The signature covers header and payload joined by '.'. Both are base64url text, so
			// their ASCII bytes are exact.
			return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
		} catch (GeneralSecurityException e) {
			throw new ServiceCallException("Cannot sign the token request: " + e.getMessage(), e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte value : bytes) {
			// %02x on a byte yields two lower-case digits, with negative bytes shown unsigned. For
			// example, -1 gives "ff", so a 32-byte SHA-256 digest becomes 64 characters.
			result.append(String.format("%02x", value));
		}
		return result.toString();
	}

	/** Returns the account identifier of a connector: the clone URL and the installation whose token it uses. */
	public static String serializeAccountIdentifier(String url, BitbucketInstallation installation) {
		Map<String, Object> account = new LinkedHashMap<>();
		account.put("url", url);
		account.put("installation", installation);
		return JsonUtils.serializeToJSON(account);
	}

	/** Returns clone URL and installation of an account identifier written by {@link #serializeAccountIdentifier}. */
	public static Pair<String, BitbucketInstallation> deserializeAccountIdentifier(String accountIdentifier)
			throws org.solmerio.engine.index.shared.RepositoryException {
		try {
			ObjectMapper mapper = JsonUtils.getObjectMapper();
			JsonNode account = mapper.readTree(accountIdentifier);
			// A missing "url" reads as an empty string through path(). The installation node is
			// bound by Jackson to BitbucketInstallation.
			return Pair.createPair(account.path("url").asText(),
					mapper.treeToValue(account.get("installation"), BitbucketInstallation.class));
		} catch (IOException | IllegalArgumentException e) {
			// Both parse failures and binding failures are wrapped, so callers only ever see
			// RepositoryException.
			throw new org.solmerio.engine.index.shared.RepositoryException(
					"Invalid Bitbucket Cloud account identifier: " + e.getMessage(), e);
		}
	}

	/** Returns Melnevo's build status for a commit with the number of new findings, linking to the details. */
	public static CommitStatus buildCommitStatus(int newFindingsCount, String detailsUrl) {
		// Only a count of exactly zero is successful. Any other value reports a failed status.
		if (newFindingsCount == 0) {
			return new CommitStatus(CommitStatus.STATE_SUCCESSFUL, COMMIT_STATUS_KEY, "Melnevo", detailsUrl,
					"No new Melnevo findings");
		}
		// Both outcomes share COMMIT_STATUS_KEY, so success and failure are reported under one
		// status key per commit.
		return new CommitStatus(CommitStatus.STATE_FAILED, COMMIT_STATUS_KEY, "Melnevo", detailsUrl,
				StringUtils.pluralize(newFindingsCount + " new Melnevo finding", newFindingsCount));
	}
}
