// Stand-in for the host engine's com.melnevo.core.tfs.IWorkItemRestClient (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.collections.BidirectionalMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The work item tracking REST API of Azure DevOps / TFS. */
public interface IWorkItemRestClient {

	/** Returns the work item fields (name and reference name). */
	@GET("_apis/wit/fields?api-version=6.0")
	Call<FieldDefinitions> getFieldDefinitions();

	/** Returns the work items with the ids (comma separated) and all their fields and relations. */
	@GET("_apis/wit/workitems?$expand=relations&api-version=6.0")
	Call<WorkItemList> getWorkItemsWithRelations(@Query("ids") String ids);

	/** Returns the work items with the ids (comma separated), with the fields (comma separated reference names). */
	@GET("_apis/wit/workitems?api-version=6.0")
	Call<WorkItemList> getWorkItems(@Query("ids") String ids, @Query("fields") String fields);

	/** Returns the ids of the work items the query finds. */
	@POST("_apis/wit/wiql?api-version=6.0")
	Call<WiqlResult> getWorkItemIds(@Body WiqlQuery query);

	/** Returns the revisions of the work item after the first skipped ones (expand may be {@code null}). */
	@GET("_apis/wit/workItems/{id}/revisions?api-version=6.0")
	Call<WorkItemList> getWorkItemRevision(@Path("id") String id, @Query("$skip") int skip,
			@Query("$expand") String expand);

	/** The work item fields. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class FieldDefinitions {

		@JsonProperty("value")
		private List<FieldDefinition> fields = new ArrayList<>();

		/** Returns the mapping of field names to reference names. */
		public BidirectionalMap<String, String> getNameToReferenceNameMapping() {
			BidirectionalMap<String, String> mapping = new BidirectionalMap<>();
			for (FieldDefinition field : fields) {
				mapping.put(field.name, field.referenceName);
			}
			return mapping;
		}
	}

	/** A work item field. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class FieldDefinition {

		@JsonProperty("name")
		private String name;

		@JsonProperty("referenceName")
		private String referenceName;
	}

	/** A list of work items. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class WorkItemList {

		@JsonProperty("value")
		private List<TfsWorkItem> workItems = new ArrayList<>();

		/** Returns the work items. */
		public List<TfsWorkItem> getWorkItems() {
			return workItems;
		}
	}

	/** A WIQL query. */
	class WiqlQuery {

		@JsonProperty("query")
		private final String query;

		/** Creates the query. */
		public WiqlQuery(String query) {
			this.query = query;
		}
	}

	/** The result of a WIQL query: references to the work items found. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class WiqlResult {

		@JsonProperty("workItems")
		private List<WorkItemReference> workItems = new ArrayList<>();

		/** Returns the ids of the work items found. */
		public List<String> getWorkItemIds() {
			List<String> ids = new ArrayList<>();
			for (WorkItemReference workItem : workItems) {
				ids.add(workItem.id);
			}
			return ids;
		}
	}

	/** A reference to a work item. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class WorkItemReference {

		@JsonProperty("id")
		private String id;
	}
}
