package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

/** ScmManager model object holding information about a repository. */
public class ScmManagerRepository {

	/** Links available in the repository object of ScmManager. */
	@JsonProperty("_links")
	@Nullable
	private Links links;

	public Optional<String> getCloneUrl() {
		// A repository without _links has no clone URL. Callers get an empty result instead of an
		// exception.
		if (links == null) {
			return Optional.empty();
		}
		return links.getHttpCloneUrl();
	}

	/**
	 * ScmManager model object holding information about the links to a ScmManager
	 * repository.
	 */
	private static class Links {
		@JsonProperty("protocol")
		private Protocol[] protocols;

		/** Returns the http or https clone URL from the available clone URLs. */
		private Optional<String> getHttpCloneUrl() {
			// The prefix match takes both http and https entries, and the first one in server
			// order wins. A null protocols array throws.
			return Arrays.stream(protocols).filter(protocol -> protocol.getName().startsWith("http")).findFirst()
					.map(Protocol::getHref);
		}
	}

	/**
	 * ScmManager model object holding information about a single link to the
	 * ScmManager repository.
	 */
	private static class Protocol {
		@JsonProperty("name")
		private String name;

		@JsonProperty("href")
		private String href;

		private String getName() {
			return name;
		}

		private String getHref() {
			return href;
		}
	}
}
