package com.melnevo.index.repository.git.bitbucket;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * POJOs for the Bitbucket repository list response JSON
 */
public class BitbucketInstallationRepositories {

	public static class InstallationRepositories {

		@JsonProperty("values")
		private InstallationRepository[] values;

		/** The URL of the next response page, absent on the last page. */
		@JsonProperty("next")
		@Nullable
		private String next;

		/** Returns the URL of the next response page, or null on the last page. */
		@Nullable
		public String getNextPageUrl() {
			return next;
		}

		/** Appends the repositories of the next response page and takes over its link to the page after it. */
		public void addPage(InstallationRepositories page) {
			values = Stream.concat(Arrays.stream(values), Arrays.stream(page.values))
					.toArray(InstallationRepository[]::new);
			next = page.next;
		}

		/**
		 * Matches on slug, not display name, and returns empty if none match. Throws if the
		 * response had no values array.
		 */
		public Optional<InstallationRepository> getRepositoryByName(String repoName) {
			return Arrays.stream(values).filter(repo -> repoName.equals(repo.slug)).findFirst();
		}
	}

	public static class InstallationRepository {

		@JsonProperty("slug")
		private String slug;

		@JsonProperty("links")
		@Nullable
		private CloneLinks links;

		@JsonProperty("project")
		private Project project;

		/**
		 * Empty when the response has no links. Otherwise the first clone link whose name starts
		 * with "http", which covers both http and https.
		 */
		public Optional<String> getCloneUrl() {
			if (links == null) {
				return Optional.empty();
			}
			return links.getHttpCloneUrl();
		}

		/**
		 * Throws if the response lacks a project.
		 */
		public String getProjectKey() {
			return project.getKey();
		}

		public String getSlug() {
			return slug;
		}
	}

	public static class CloneLinks {

		@JsonProperty("clone")
		private CloneUrl[] clone;

		public Optional<String> getHttpCloneUrl() {
			return Arrays.stream(clone).filter(cloneUrl -> cloneUrl.getCloneName().startsWith("http")).findFirst()
					.map(CloneUrl::getCloneHref);
		}
	}

	public static class CloneUrl {

		@JsonProperty("name")
		private String name;

		@JsonProperty("href")
		private String href;

		String getCloneHref() {
			return href;
		}

		String getCloneName() {
			return name;
		}
	}

	public static class Project {

		@JsonProperty("key")
		private String key;

		String getKey() {
			return key;
		}
	}

}
