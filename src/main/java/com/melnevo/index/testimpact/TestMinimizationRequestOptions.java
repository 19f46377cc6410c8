/*
 * Carries the options of one test minimization request, filled from query parameters or JSON and
 * serializable for storage. query, maxTestSuiteRuntime and clusteringRegex are read through their
 * own getters rather than passed on in toTiaRequestOptions.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Input to the test minimization request, containing all options required for the minimization.
 * Contains an end commit, a query that specifies the tests that should be minimized and the max test suite runtime.
 */
@ExportToTypeScript
public class TestMinimizationRequestOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Required; it stays unresolved here and is passed on as the end commit in
     * toTiaRequestOptions.
     */
    @QueryParam("end")
    @Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the " +
            "time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most" +
            " recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by " +
            "default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the " +
            "most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent" +
            " and so on. In merge commits, the parent resolution considers only the first parent. A parameter value " +
            "that uses all features would be \"master:1601637680000p1\"", required = true)
    private UnresolvedCommitDescriptor endCommit;

    /**
     * Multiple values collect into this set; it is passed unchanged into toTiaRequestOptions.
     */
    @QueryParam("partitions")
    @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to " +
                             "consider.")
    private Set<String> partitions;

    @QueryParam("ensure-processed")
    @Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end" +
            " commit has not been processed yet and therefore data may not be up-to-date.")
    private boolean ensureProcessed;

    @QueryParam("query")
    @JsonProperty("query")
    @Parameter(description = "Do the minimization only for the tests specified by the query.", allowEmptyValue = true)
    private String query;

    /**
     * The JSON name maxExecTime differs from both the field name and the query parameter
     * max-exec-time.
     */
    @QueryParam("max-exec-time")
    @JsonProperty("maxExecTime")
    @Parameter(description = "The maximum duration of the minimized test suite (only relevant for test suite " +
            "minimization)")
    private long maxTestSuiteRuntime;

    /**
     * If this is empty or absent, each test forms its own cluster, as the parameter text says.
     */
    @QueryParam("clustering-regex")
    @JsonProperty("clusteringRegex")
    @Parameter(description = "The regex that is used to determine the clustering of tests. If left empty, " +
            "minimization will happen per test.")
    private String clusteringRegex;

    /**
     * Leaves every field at its default (null for the objects, false, 0) for frameworks that fill
     * the fields afterwards.
     */
    public TestMinimizationRequestOptions() {

    }

    public TestMinimizationRequestOptions(UnresolvedCommitDescriptor endCommit,
                                          Set<String> partitions,
                                          boolean ensureProcessed, String query,
                                          long maxTestSuiteRuntime,
                                          String clusteringRegex) {
        this.endCommit = endCommit;
        this.partitions = partitions;
        this.ensureProcessed = ensureProcessed;
        this.query = query;
        this.maxTestSuiteRuntime = maxTestSuiteRuntime;
        this.clusteringRegex = clusteringRegex;
    }

    /**
     * The maximum runtime of a test suite.
     */
    public long getMaxTestSuiteRuntime() {
        return maxTestSuiteRuntime;
    }

    /**
     * The regex for the clustering of test cases. If null, everything in its own cluster.
     */
    public String getClusteringRegex() {
        return clusteringRegex;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Only endCommit, partitions and ensureProcessed come from this object. The start descriptor
     * is built from null and 0L, the strategy is fixed to ADDITIONAL_COVERAGE_PER_TIME, and the
     * three remaining flags are passed as false.
     */
    public TiaRequestOptions toTiaRequestOptions() {
        return new TiaRequestOptions(new UnresolvedCommitDescriptor(null, 0L), endCommit, partitions, ETestPrioritizationStrategy.ADDITIONAL_COVERAGE_PER_TIME, ensureProcessed, false, false, false);
    }
}
