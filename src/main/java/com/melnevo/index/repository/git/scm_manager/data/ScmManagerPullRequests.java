/*
 * Reads a list of pull requests from an "_embedded" wrapper and exposes each one's id, title,
 * branches, status and revisions. The title and both branch names pass through fixEncoding on
 * every read, while the stored fields keep the raw text; id, status and revisions are returned as
 * read.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class ScmManagerPullRequests {

    public static class PullRequests {

        @JsonProperty("_embedded")
        private EmbeddedPullRequests embeddedPullRequests;

        public List<PullRequest> getPullRequests() {
            // Throws NullPointerException when "_embedded" or its "pullRequests" array is absent.
            return Arrays.asList(embeddedPullRequests.pullRequests);
        }
    }

    private static class EmbeddedPullRequests {

        @JsonProperty("pullRequests")
        private PullRequest[] pullRequests;
    }

    public static class PullRequest {

        @JsonProperty("id")
        private String id;

        @JsonProperty("title")
        private String title;

        @JsonProperty("source")
        private String sourceBranch;

        @JsonProperty("target")
        private String targetBranch;

        @JsonProperty("status")
        private String status;

        @JsonProperty("sourceRevision")
        private String sourceRevision;

        @JsonProperty("targetRevision")
        private String targetRevision;

        public String getTitle() {
            return fixEncoding(title);
        }

        public String getId() {
            return id;
        }

        public String getSourceBranch() {
            return fixEncoding(sourceBranch);
        }

        public String getTargetBranch() {
            return fixEncoding(targetBranch);
        }

        public String getStatus() {
            return status;
        }

        public String getSourceRevision() {
            return sourceRevision;
        }

        public String getTargetRevision() {
            return targetRevision;
        }

        /**
         * Repairs text whose UTF-8 bytes were decoded as ISO-8859-1: "é" read as the two
         * characters "Ã©" becomes "é" again. Characters above U+00FF turn into '?' while encoding,
         * and a null input throws NullPointerException.
         */
        private static String fixEncoding(String input) {
            // Reinterprets the ISO-8859-1 bytes of the input as UTF-8
            return new String(input.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
    }
}
