// Stand-in for the host engine's com.melnevo.core.authenticate.github.dto.Installation (not part of this program): only the members this program calls.
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An installation of a GitHub app in an organization or user account (as listed by {@code GET /app/installations}). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Installation {

	/** The id of the installation. */
	@JsonProperty("id")
	private long id;

	/** The id of the app. */
	@JsonProperty("app_id")
	private long appId;

	/** The account (organization or user) the app is installed in. */
	@JsonProperty("account")
	private Account account;

	/** Returns the id of the installation. */
	public long getId() {
		return id;
	}

	/** Returns the id of the app. */
	public long getAppId() {
		return appId;
	}

	/** Returns the login name of the organization or user the app is installed in. */
	public String getAccountName() {
		if (account == null) {
			return null;
		}
		return account.login;
	}

	/** The account of an installation. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Account {

		/** The login name. */
		@JsonProperty("login")
		private String login;
	}
}
