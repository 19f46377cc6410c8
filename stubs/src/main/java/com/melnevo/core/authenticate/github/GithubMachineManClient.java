// Stand-in for the host engine's com.melnevo.core.authenticate.github.GithubMachineManClient (not part of this program): only the members this program calls.
package com.melnevo.core.authenticate.github;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Calls the GitHub REST API as a GitHub app: requests signed with the app's private key (a JSON web token) list the
 * app's installations and obtain installation access tokens, which are kept in the {@link AccessTokenIndex} until
 * shortly before they expire.
 */
public class GithubMachineManClient {

	/** The API of public GitHub. */
	private static final String PUBLIC_GITHUB_API = "https://api.github.com";

	/** The media type of the GitHub REST API. */
	private static final String ACCEPT = "application/vnd.github+json";

	/** How many items a page of a listing holds. */
	private static final int PAGE_SIZE = 100;

	/** How long before its expiry a stored token is no longer used. */
	private static final long TOKEN_EXPIRY_MARGIN_MILLIS = 60_000;

	/** The app. */
	private final GitHubApplicationDescription applicationDescription;

	/** Keeps the installation tokens. */
	private final AccessTokenIndex accessTokenIndex;

	/** Sends the requests. */
	private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	/** Reads the answers. */
	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Constructor. */
	public GithubMachineManClient(GitHubApplicationDescription applicationDescription,
			AccessTokenIndex accessTokenIndex) {
		this.applicationDescription = applicationDescription;
		this.accessTokenIndex = accessTokenIndex;
	}

	/** Returns the URL of the GitHub server of the app. */
	public String getApplicationDescriptionServerUrl() {
		return applicationDescription.serverUrl;
	}

	/** Returns all installations of the app. */
	public List<Installation> getAllInstallations() throws ServiceCallException {
		List<Installation> installations = new ArrayList<>();
		for (int page = 1;; page++) {
			JsonNode answer = send(request("/app/installations?per_page=" + PAGE_SIZE + "&page=" + page)
					.header("Authorization", "Bearer " + createJsonWebToken()).GET().build());
			for (JsonNode installation : answer) {
				installations.add(mapper.convertValue(installation, Installation.class));
			}
			if (answer.size() < PAGE_SIZE) {
				return installations;
			}
		}
	}

	/** Returns an access token of the installation, valid for at least a minute. */
	public String getInstallationToken(long installationId) throws ServiceCallException {
		String key = "github-installation:" + getApplicationDescriptionServerUrl() + ":" + installationId;
		try {
			Optional<String> storedToken = accessTokenIndex.getToken(key,
					System.currentTimeMillis() + TOKEN_EXPIRY_MARGIN_MILLIS);
			if (storedToken.isPresent()) {
				return storedToken.get();
			}
			JsonNode answer = send(request("/app/installations/" + installationId + "/access_tokens")
					.header("Authorization", "Bearer " + createJsonWebToken()).POST(BodyPublishers.noBody()).build());
			String token = answer.path("token").asText();
			long expiresAt = Instant.parse(answer.path("expires_at").asText()).toEpochMilli();
			accessTokenIndex.putToken(key, token, expiresAt);
			return token;
		} catch (StorageException | DateTimeParseException e) {
			throw new ServiceCallException("Could not obtain access token of installation " + installationId, e);
		}
	}

	/** Returns the repositories the installation may access. */
	public InstallationRepositories getInstallationRepositories(long installationId) throws ServiceCallException {
		String token = getInstallationToken(installationId);
		List<InstallationRepository> repositories = new ArrayList<>();
		for (int page = 1;; page++) {
			JsonNode repositoriesOfPage = send(
					request("/installation/repositories?per_page=" + PAGE_SIZE + "&page=" + page)
							.header("Authorization", "token " + token).GET().build()).path("repositories");
			for (JsonNode repository : repositoriesOfPage) {
				repositories.add(mapper.convertValue(repository, InstallationRepository.class));
			}
			if (repositoriesOfPage.size() < PAGE_SIZE) {
				return new InstallationRepositories(repositories);
			}
		}
	}

	/** Starts a request of the API path. */
	private HttpRequest.Builder request(String path) {
		String api = PUBLIC_GITHUB_API;
		if (!applicationDescription.isPublicGitHub()) {
			api = StringUtils.stripSuffix(applicationDescription.serverUrl.trim(), "/") + "/api/v3";
		}
		return HttpRequest.newBuilder(URI.create(api + path)).header("Accept", ACCEPT)
				.timeout(Duration.ofMinutes(1));
	}

	/** Sends the request and returns the JSON answer; an error status gives a {@link ServiceCallException}. */
	private JsonNode send(HttpRequest request) throws ServiceCallException {
		HttpResponse<String> response;
		try {
			response = httpClient.send(request, BodyHandlers.ofString());
		} catch (IOException e) {
			throw new ServiceCallException("Call of " + request.uri() + " failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Call of " + request.uri() + " was interrupted", e);
		}
		if (response.statusCode() / 100 != 2) {
			throw new ServiceCallException(request.uri(), "HTTP " + response.statusCode(), response.statusCode(),
					response.body());
		}
		try {
			return mapper.readTree(response.body());
		} catch (IOException e) {
			throw new ServiceCallException("Invalid answer from " + request.uri() + ": " + e.getMessage(), e);
		}
	}

	/** Creates the JSON web token (RS256) that authenticates the app for ten minutes at most. */
	private String createJsonWebToken() throws ServiceCallException {
		if (applicationDescription.privateKey == null) {
			throw new ServiceCallException("GitHub app " + applicationDescription.appId + " has no private key");
		}
		long now = Instant.now().getEpochSecond();
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		String header = encoder.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		String payload = encoder.encodeToString(("{\"iat\":" + (now - 60) + ",\"exp\":" + (now + 540) + ",\"iss\":\""
				+ applicationDescription.appId + "\"}").getBytes(StandardCharsets.UTF_8));
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(readPrivateKey(applicationDescription.privateKey));
			signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
			return header + "." + payload + "." + encoder.encodeToString(signature.sign());
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ServiceCallException("Cannot sign requests of GitHub app " + applicationDescription.appId
					+ " with its private key: " + e.getMessage(), e);
		}
	}

	/** Reads a PEM private key in PKCS#1 ("RSA PRIVATE KEY", as GitHub issues them) or PKCS#8 format. */
	private static PrivateKey readPrivateKey(String pem) throws GeneralSecurityException {
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		if (!pem.contains("BEGIN RSA PRIVATE KEY")) {
			return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(der));
		}
		RSAPrivateKey key = RSAPrivateKey.getInstance(der);
		return keyFactory.generatePrivate(new RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(),
				key.getPrivateExponent(), key.getPrime1(), key.getPrime2(), key.getExponent1(), key.getExponent2(),
				key.getCoefficient()));
	}
}
