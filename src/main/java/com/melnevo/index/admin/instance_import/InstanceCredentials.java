/*
 * Holds the URL, username and API token used to reach another instance. It can be serialized, read
 * from JSON and exported to TypeScript, and it can be turned into server details for a client
 * connection.
 */
package com.melnevo.index.admin.instance_import;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Represents the credentials for a Melnevo instance. */
@ExportToTypeScript
public class InstanceCredentials implements Serializable {

	private static final String MELNEVO_URL_PROPERTY = "melnevoUrl";
	private static final String USERNAME_PROPERTY = "username";
	private static final String API_TOKEN_PROPERTY = "apiToken";
	private static final long serialVersionUID = 1L;

	@JsonProperty(MELNEVO_URL_PROPERTY)
	private final String melnevoUrl;

	@JsonProperty(USERNAME_PROPERTY)
	private final @Nullable String username;

	@JsonProperty(API_TOKEN_PROPERTY)
	private final @Nullable String apiToken;

	/**
	 * No field is checked; username and token may be null.
	 */
	@JsonCreator
	public InstanceCredentials(@JsonProperty(MELNEVO_URL_PROPERTY) String melnevoUrl,
			@JsonProperty(USERNAME_PROPERTY) String username, @JsonProperty(API_TOKEN_PROPERTY) String apiToken) {
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.apiToken = apiToken;
	}

	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getApiToken() {
		return apiToken;
	}

	/**
	 * Makes a copy that keeps the URL and username but puts "****" in place of the token, so the
	 * copy can be shown without exposing the real token.
	 */
	public static InstanceCredentials getWithoutToken(InstanceCredentials other) {
		return new InstanceCredentials(other.melnevoUrl, other.username, "****");
	}

	/**
	 * The real token is passed on unchanged, so calling this on a masked copy gives server details
	 * carrying "****".
	 */
	public ServerDetails toServerDetails() {
		return new ServerDetails(melnevoUrl, username, apiToken);
	}
}
