// Stand-in for the host engine's com.melnevo.core.tfs.ISubscriptionRestClient (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/** REST client of the service hook subscriptions of an Azure DevOps organization (created by {@link TfsHttpConnection}). */
public interface ISubscriptionRestClient {

	/** Lists the subscriptions. */
	@GET("_apis/hooks/subscriptions?api-version=6.0")
	Call<TfsValueList<Subscription>> getSubscriptions();

	/** Creates the subscription. */
	@POST("_apis/hooks/subscriptions?api-version=6.0")
	Call<Subscription> createSubscription(@Body Subscription subscription);

	/** Replaces the subscription of the id. */
	@PUT("_apis/hooks/subscriptions/{id}?api-version=6.0")
	Call<Subscription> replaceSubscription(@Path("id") String subscriptionId, @Body Subscription subscription);

	/** A subscription: an event of a publisher that is sent to a consumer (e.g. a web hook). */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Subscription {

		/** The id (set by the server). */
		@JsonProperty("id")
		public String id;

		/** The status, e.g. "enabled". */
		@JsonProperty("status")
		public String status;

		/** The publisher of the events, e.g. "tfs". */
		@JsonProperty("publisherId")
		public String publisherId;

		/** The event, e.g. "git.push". */
		@JsonProperty("eventType")
		public String eventType;

		/** The version of the event's resource. */
		@JsonProperty("resourceVersion")
		public String resourceVersion;

		/** The consumer, e.g. "webHooks". */
		@JsonProperty("consumerId")
		public String consumerId;

		/** The action of the consumer, e.g. "httpRequest". */
		@JsonProperty("consumerActionId")
		public String consumerActionId;

		/** Which events of the publisher. */
		@JsonProperty("publisherInputs")
		public PublisherInputs publisherInputs;

		/** Where the consumer sends them. */
		@JsonProperty("consumerInputs")
		public ConsumerInputs consumerInputs;

		/** For JSON. */
		private Subscription() {
		}

		/** Constructor. */
		public Subscription(String status, String publisherId, String eventType, String resourceVersion,
				String consumerId, String consumerActionId, PublisherInputs publisherInputs,
				ConsumerInputs consumerInputs) {
			this.status = status;
			this.publisherId = publisherId;
			this.eventType = eventType;
			this.resourceVersion = resourceVersion;
			this.consumerId = consumerId;
			this.consumerActionId = consumerActionId;
			this.publisherInputs = publisherInputs;
			this.consumerInputs = consumerInputs;
		}

		/** Returns whether the subscription is enabled. */
		public boolean isEnabled() {
			return "enabled".equalsIgnoreCase(status);
		}
	}

	/** The events of a Git repository of a project. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class PublisherInputs {

		/** The id of the repository. */
		@JsonProperty("repository")
		public String repositoryId;

		/** The id of the project. */
		@JsonProperty("projectId")
		public String projectId;

		/** For JSON. */
		private PublisherInputs() {
		}

		/** Constructor. */
		public PublisherInputs(String repositoryId, String projectId) {
			this.repositoryId = repositoryId;
			this.projectId = projectId;
		}
	}

	/** The URL a web hook sends the events to. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class ConsumerInputs {

		/** The URL. */
		@JsonProperty("url")
		public String url;

		/** For JSON. */
		private ConsumerInputs() {
		}

		/** Constructor. */
		public ConsumerInputs(String url) {
			this.url = url;
		}
	}
}
