/*
 * Holds the address of an instance, an optional username and an optional API token as immutable
 * fields, read from and written to JSON through Jackson under fixed property names.
 * getWithoutToken makes a copy whose token is replaced by a fixed mask. toServerDetails hands all
 * three values unchanged to a ServerDetails.
 */
package com.melnevo.index.admin.instance_import;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Includes the credentials required to access an instance and import data from
 * it.
 */
@ExportToTypeScript
public class InstanceCredentials implements Serializable {

	/**
	 * These names are used both on the fields and on the constructor parameters, so the names
	 * written and the names read stay the same.
	 */
	private static final String MELNEVO_URL_PROPERTY = "melnevoUrl";

	private static final String USERNAME_PROPERTY = "username";

	private static final String API_TOKEN_PROPERTY = "apiToken";

	private static final long serialVersionUID = 1L;

	@JsonProperty(MELNEVO_URL_PROPERTY)
	private final String melnevoUrl;

	@JsonProperty(USERNAME_PROPERTY)
	@Nullable
	private final String username;

	@JsonProperty(API_TOKEN_PROPERTY)
	@Nullable
	private final String apiToken;

	@JsonCreator
	public InstanceCredentials(@JsonProperty(MELNEVO_URL_PROPERTY) String melnevoUrl,
							   @JsonProperty(USERNAME_PROPERTY) String username,
							   @JsonProperty(API_TOKEN_PROPERTY) String apiToken) {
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

	/** Returns a copy of the given credentials with the API token masked. */
	public static InstanceCredentials getWithoutToken(InstanceCredentials other) {
		// The URL and username are kept, but the stored token is not carried into the copy; only
		// the mask is.
		return new InstanceCredentials(other.melnevoUrl, other.username, "****");
	}

	public ServerDetails toServerDetails() {
		// The token is passed as stored, so calling this on a masked copy passes the mask rather
		// than a real token.
		return new ServerDetails(this.melnevoUrl, this.username, this.apiToken);
	}
}
