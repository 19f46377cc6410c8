// Stand-in for the host engine's com.melnevo.core.tfs.IRepositoryRestClient (not part of this program): only the members this program calls.
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** REST client of the Git repositories of an Azure DevOps project (created by {@link TfsHttpConnection}). */
public interface IRepositoryRestClient {

	/** Returns the repository of the name (or id). */
	@GET("_apis/git/repositories/{repository}?api-version=6.0")
	Call<Repository> getRepository(@Path("repository") String repositoryName);

	/** A Git repository. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Repository {

		/** The id of the repository. */
		@JsonProperty("id")
		private String id;

		/** The URL to clone the repository from. */
		@JsonProperty("remoteUrl")
		private String remoteUrl;

		/** The project the repository belongs to. */
		@JsonProperty("project")
		private Project project;

		/** Returns the id of the repository. */
		public String getId() {
			return id;
		}

		/** Returns the URL to clone the repository from. */
		public String getRemoteUrl() {
			return remoteUrl;
		}

		/** Returns the id of the project the repository belongs to. */
		public String getProjectId() {
			if (project == null) {
				return null;
			}
			return project.id;
		}
	}

	/** The project of a repository. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Project {

		/** The id of the project. */
		@JsonProperty("id")
		private String id;
	}
}
