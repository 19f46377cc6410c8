package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class BitbucketCloudUser {

	public static class Collaborators {

		@JsonProperty("values")
		private User[] values;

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
