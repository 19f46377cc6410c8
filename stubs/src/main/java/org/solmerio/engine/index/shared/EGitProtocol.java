// Stand-in for the host engine's org.solmerio.engine.index.shared.EGitProtocol (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.util.Locale;
import java.util.Optional;

/** The protocols a Git repository can be accessed with, told apart by the URL's scheme. */
public enum EGitProtocol {

	/** A repository in the local file system. */
	FILE,

	/** The Git protocol. */
	GIT,

	/** Git over SSH. */
	SSH,

	/** Git over HTTP. */
	HTTP,

	/** Git over HTTPS. */
	HTTPS;

	/** Returns the prefix of the URLs of this protocol, e.g. {@code https://}. */
	public String getUrlPrefix() {
		return name().toLowerCase(Locale.ROOT) + "://";
	}

	/** Returns the URL without this protocol's prefix (ignoring case); a URL without it is returned unchanged. */
	public String stripUrlPrefix(String url) {
		if (url.toLowerCase(Locale.ROOT).startsWith(getUrlPrefix())) {
			return url.substring(getUrlPrefix().length());
		}
		return url;
	}

	/** Returns the protocol of the URL by its prefix (ignoring case), or empty if it has none of them. */
	public static Optional<EGitProtocol> fromUrl(String url) {
		String lowerCaseUrl = url.toLowerCase(Locale.ROOT);
		for (EGitProtocol protocol : values()) {
			if (lowerCaseUrl.startsWith(protocol.getUrlPrefix())) {
				return Optional.of(protocol);
			}
		}
		return Optional.empty();
	}
}
