// Stand-in for the host engine's com.melnevo.core.authenticate.github.GitHubApplicationDescription (not part of this program): only the members this program calls.
package com.melnevo.core.authenticate.github;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;

/**
 * A GitHub app the server acts as, stored as server option {@value #OPTION_NAME} (one value per app): its id, name,
 * GitHub server and private key.
 */
public class GitHubApplicationDescription implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the server option. */
	public static final String OPTION_NAME = "github.app";

	/** The host of public GitHub. */
	private static final String PUBLIC_GITHUB_HOST = "github.com";

	/** The id of the app. */
	public String appId;

	/** The name of the app in URLs (its "slug"). */
	public String urlName;

	/** The URL of the GitHub server of the application; empty for public GitHub. */
	public String serverUrl;

	/** The private key of the app (PEM, PKCS#1 or PKCS#8), used to sign its requests. */
	public String privateKey;

	/** Whether project creation skips checking that the user is a collaborator of the repository. */
	public boolean skipCollaboratorCheck;

	/** Returns whether the app belongs to public GitHub (github.com) rather than a GitHub Enterprise server. */
	public boolean isPublicGitHub() {
		if (serverUrl == null || serverUrl.isBlank()) {
			return true;
		}
		try {
			return PUBLIC_GITHUB_HOST.equalsIgnoreCase(new URI(serverUrl.trim()).getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		if (appId == null || appId.isBlank()) {
			return "The GitHub app needs an id";
		}
		if (privateKey == null || privateKey.isBlank()) {
			return "The GitHub app needs a private key";
		}
		return null;
	}
}
