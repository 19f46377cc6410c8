package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * A collection of classes for parsing a list of Bitbucket Server webhooks and representing the contents of the
 * received information.
 */
public class BitbucketServerWebHooks {
	/** Representation of a page of webhooks. */
	public static class WebHooks implements BitbucketServerPagination<WebHook> {
		/** The next pagination start. */
		@JsonProperty("nextPageStart")
		private long nextPageStart;

		/** Whether this is the last page. */
		@JsonProperty("isLastPage")
		private boolean isLastPage;

		/** A list of webhooks. */
		@JsonProperty("values")
		private WebHook[] values;

		/**
		 * Returns a fixed-size list backed by the array, so writes through it change this page and
		 * add or remove throw; a page without "values" makes Arrays.asList fail on null.
		 */
		@Override
		public List<WebHook> getValues() {
			return Arrays.asList(values);
		}

		@Override
		public void setValues(List<WebHook> webHooks) {
			// Copies the list into a new array, so later changes to the passed list do not reach
			// this page.
			values = webHooks.toArray(new WebHook[0]);
		}

		@Override
		public boolean hasNextPage() {
			// A page that omits "isLastPage" leaves the field false and so reports another page.
			return !isLastPage;
		}

		/**
		 * Start value for the next page.
		 */
		@Override
		public long getNextPageStart() {
			// Only meaningful while hasNextPage() is true; otherwise it is whatever the server
			// sent, or 0 if absent.
			return nextPageStart;
		}
	}

	/** Representation of a single webhook. */
	public static class WebHook {
		/** Name of the webhook. */
		private static final String NAME_PROPERTY = "name";

		/** URL to the WebHook in Bitbucket. */
		private static final String URL_PROPERTY = "url";

		/** Events registered for this webhook. */
		private static final String EVENTS_PROPERTY = "events";

		/** Whether the webhook is currently active. */
		private static final String ACTIVE_PROPERTY = "active";

		/** ID of the webhook. */
		@JsonProperty("id")
		private int id;

		/** Name of the webhook. */
		@JsonProperty("name")
		private String name;

		/** URL to the WebHook in Bitbucket. */
		@JsonProperty(URL_PROPERTY)
		private String url;

		/** Events registered for this webhook. */
		@JsonProperty(EVENTS_PROPERTY)
		private String[] events;

		/** Whether the webhook is currently active. */
		@JsonProperty(ACTIVE_PROPERTY)
		private boolean active;

		/**
		 * Initialize a new WebHook object.
		 *
		 * @param name   human-readable name of the webhook
		 * @param url    URL of the webhook
		 * @param events events registered for the webhook
		 * @param active whether the webhook is currently active
		 */
		@JsonCreator
		public WebHook(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(URL_PROPERTY) String url,
					   @JsonProperty(EVENTS_PROPERTY) String[] events,
					   @JsonProperty(ACTIVE_PROPERTY) boolean active) {
			// The id is not a constructor argument; Jackson fills it from the "id" property after
			// construction, and objects built in code keep id 0.
			this.name = name;
			this.url = url;
			this.events = events;
			this.active = active;
		}

		/**
		 * @return the webhook url
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * @return the array of event types
		 */
		public String[] getEvents() {
			return events;
		}

		/**
		 * @return whether the webhook is currently active
		 */
		public boolean isActive() {
			return active;
		}

		/**
		 * @return the Bitbucket internal ID for this webhook.
		 */
		public int getId() {
			return id;
		}
	}
}
