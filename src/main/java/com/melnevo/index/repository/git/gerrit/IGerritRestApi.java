package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.CommentInfo;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit REST interface for Gerrit REST API.
 */
public interface IGerritRestApi {

    /** Header requesting JSON responses. */
    String ACCEPT_JSON_HEADER = "accept: application/json";

    /** Header that tells Gerrit that the request contains a JSON body. */
    String CONTENT_TYPE_JSON_HEADER = "content-type: application/json";

    /** Lists the projects. */
    @GET("a/projects/")
    @Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
    Call<ResponseBody> getProjects();

    /** Queries the changes. */
    @GET("a/changes/")
    @Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
    Call<List<ChangeInfo>> queryChanges(@Query(value = "q", encoded = true) String query,
            @Query(value = "o", encoded = true) String options,
            /* start offset */
            @Query(value = "S", encoded = true) int start);

    /**
     * Retrieves a change.
     */
    @GET("a/changes/{changeId}")
    @Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
    Call<ChangeInfo> getChange(@Path("changeId") String changeId);

    /**
     * Retrieves a change with details.
     */
    @GET("a/changes/{changeId}/detail")
    @Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
    Call<ChangeInfo> getChangeDetail(@Path("changeId") String changeId);

    /**
     * Lists the comments of a change.
     */
    @GET("a/changes/{changeId}/comments")
    @Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
    Call<Map<String, List<CommentInfo>>> getChangeComments(@Path("changeId") String changeId);

    /**
     * Allows uploading review results for a specific revision.
     */
    @POST("a/changes/{changeId}/revisions/{commitHash}/review")
    @Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
    Call<ReviewInfo> uploadReview(@Path("changeId") String changeId, @Path("commitHash") String commitHash,
            @Body ReviewInput reviewInput);

    /**
     * Lists the files changed in a revision.
     */
    @GET("a/changes/{changeId}/revisions/{revision}/files/")
    @Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
    Call<Map<String, FileInfo>> getChangedFiles(@Path("changeId") String changeId, @Path("revision") String revision);
}
