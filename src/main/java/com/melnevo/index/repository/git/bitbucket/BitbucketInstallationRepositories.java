package com.melnevo.index.repository.git.bitbucket;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resource classes for parsing a list of repositories that an installation has access to. We are interested in the
 * slugs, clone links and project keys.
 */
public class BitbucketInstallationRepositories {

	/** Parsed representation of all repositories that an installation has access to. */
	public static class InstallationRepositories {

		/** Array of the accessible repositories. */
		@JsonProperty("values")
		private InstallationRepository[] values;

		/** The URL of the next response page, absent on the last page. */
		@JsonProperty("next")
		private @Nullable String next;

		/** Returns the URL of the next response page, or null on the last page. */
		public @Nullable String getNextPageUrl() {
			return next;
		}

		/** Appends the repositories of the next response page and takes over its link to the page after it. */
		public void addPage(InstallationRepositories page) {
			values = Stream.concat(Arrays.stream(values), Arrays.stream(page.values))
					.toArray(InstallationRepository[]::new);
			next = page.next;
		}

		/**
		 * Retrieves a repository with a specific name. The filter matches against a slug string, i.e. a shortened
		 * version of the repository name that can be used to address it uniquely. As converting a name to the slug
		 * representation is not specified and can change it's not possible to create a reliable filter method.
		 */
		public Optional<InstallationRepository> getRepositoryByName(String name) {
			// Throws NullPointerException if the JSON had no "values" array or if name is null.
			// Slugs are compared exactly and case-sensitively, and with duplicate slugs the first
			// one in array order wins.
			return Arrays.stream(values)
					.filter(repo -> name.equals(repo.slug))
					.findFirst();
		}
	}

	/**
	 * Parsed representation of one specific repository. Not all information that the Bitbucket API delivers is actually
	 * needed, feel free to add more information that is parsed from the JSON object or remove this information if it
	 * proves to be irrelevant.
	 */
	public static class InstallationRepository {

		/** The slug is a unique identifier that might look the same as the name. */
		@JsonProperty("slug")
		private String slug;

		/** Links contains information about clone links. */
		@JsonProperty("links")
		private @Nullable CloneLinks links;

		/** Parsed with various metadata concerning the project. */
		@JsonProperty("project")
		private Project project;

		/** Retrieves the HTTP clone URL, if any. */
		public Optional<String> getCloneUrl() {
			// A missing "links" object is expected and gives an empty result rather than an
			// exception, which is why this field is the only one marked nullable.
			if (links == null) {
				return Optional.empty();
			}
			return links.getHttpCloneUrl();
		}

		/** Retrieves the repositories' project key. */
		public String getProjectKey() {
			// Assumes the JSON always had a "project" object; otherwise this throws
			// NullPointerException.
			return project.getKey();
		}

		/** Returns the url-friendly slug or identifier for a repository. */
		public String getSlug() {
			return slug;
		}

	}

	/**
	 * Parsed representation of the clone links that Bitbucket sends down the wire.
	 */
	public static class CloneLinks {

		/** Array containing various clone URLs. */
		@JsonProperty("clone")
		private CloneUrl[] clone;

		/**
		 * Finds a CloneUrl whose name starts with "http" and then returns that one.
		 */
		public Optional<String> getHttpCloneUrl() {
			// "http" is a prefix match, so a link named "https" is picked as well. The first match
			// in array order wins, so with several http-like entries the order Bitbucket sends
			// decides. A missing "clone" array or a null name throws NullPointerException.
			return Arrays.stream(clone)
					.filter(cloneUrl -> cloneUrl.getCloneName().startsWith("http"))
					.findFirst()
					.map(CloneUrl::getCloneHref);
		}
	}

	/**
	 * Contains an HREF that can be used to clone the attached repository, as well as a name that can be used to select
	 * the href accordingly.
	 */
	public static class CloneUrl {

		/**
		 * Is used as a selection mechanism against multiple CloneUrls. E.g. https or ssh urls where https is the one
		 * that we need to use to be able to authenticate using a HTTP request.
		 */
		@JsonProperty("name")
		private String name;

		/** Contains the actual URL that can be used to clone the attached repository. */
		@JsonProperty("href")
		private String href;

		/** Package private getter for the URL. Intentionally package private as it'll be wrapped in another getter. */
		String getCloneHref() {
			return href;
		}

		/** Package private getter for the name. Intentionally package private as it'll be wrapped in another getter. */
		String getCloneName() {
			return name;
		}

	}

	/**
	 * Object containing metadata about a specific project for a repository.
	 */
	public static class Project {

		/** The project specific key is the identifier that can be used for all API calls. */
		@JsonProperty("key")
		private String key;

		/**
		 * Package private so only the repository wrapper in this package exposes the key.
		 */
		String getKey() {
			return key;
		}
	}
}
