/*
 * Maps Bitbucket Server webhook JSON with Jackson: WebHooks is the paginated list read from the
 * server, and WebHook is one entry, built through the JSON creator when parsing and by the client
 * when creating or updating a hook before being serialized as the request body. The id is not a
 * creator parameter, so Jackson fills it from the field when reading, and it stays 0 on hooks
 * built in code.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Information about a web-hook retrieved by querying the Bitbucket Server REST-API */
public class BitbucketServerWebHooks {

	/**
	 * Container for multiple web-hooks as returned by the REST API
	 */
	public static class WebHooks extends BitbucketServerPagination<WebHook> {
	}

	/** Container for the web-hook information */
	public static class WebHook {

		/**
		 * Shared by the field annotations and the creator parameters so that both bind to the same
		 * JSON keys.
		 */
		private static final String NAME_PROPERTY = "name";
		private static final String URL_PROPERTY = "url";
		private static final String EVENTS_PROPERTY = "events";
		private static final String ACTIVE_PROPERTY = "active";

		@JsonProperty("id")
		private int id;

		@JsonProperty(NAME_PROPERTY)
		private String name;

		@JsonProperty(URL_PROPERTY)
		private String url;

		@JsonProperty(EVENTS_PROPERTY)
		private String[] events;

		@JsonProperty(ACTIVE_PROPERTY)
		private boolean active;

		@JsonCreator
		public WebHook(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(URL_PROPERTY) String url,
					   @JsonProperty(EVENTS_PROPERTY) String[] events,
					   @JsonProperty(ACTIVE_PROPERTY) boolean active) {
			this.name = name;
			this.url = url;
			this.events = events;
			this.active = active;
		}

		public String getUrl() {
			return url;
		}

		public String[] getEvents() {
			return events;
		}

		public boolean isActive() {
			return active;
		}

		public int getId() {
			return id;
		}
	}
}
