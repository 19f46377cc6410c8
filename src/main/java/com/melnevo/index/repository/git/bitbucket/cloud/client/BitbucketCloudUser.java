package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

public class BitbucketCloudUser {

	public static class Collaborators {

		@JsonProperty("values")
		private User[] values;

		/** The URL of the next response page, absent on the last page. */
		@JsonProperty("next")
		private @Nullable String next;

		/** Returns the URL of the next response page, or null on the last page. */
		public @Nullable String getNextPageUrl() {
			return next;
		}

		public List<String> getUserNames() {
			// Throws NullPointerException if the response has no "values" array. A user entry
			// without "user" also fails.
			return Arrays.stream(values).map(User::getUsername).collect(Collectors.toList());
		}

	}

	private static class User {
		@JsonProperty("user")
		private UserInfo user;

		public String getUsername() {
			return user.getUsername();
		}
	}

	private static class UserInfo {
		/**
		 * Maps the API "nickname" property. This is the value the collaborator query requests.
		 */
		@JsonProperty("nickname")
		private String username;

		public String getUsername() {
			return username;
		}

	}
}
