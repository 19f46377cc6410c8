/*
 * Builds the JSON body of a CI status whose outcome and display text are derived from a findings
 * count. The constructor sets every field once, so a status cannot change after creation, and
 * Jackson serializes it through the annotated fields.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.string.StringUtils;

public class ScmManagerCiStatus {

    @SuppressWarnings("WeakerAccess,unused")
    public static class CiStatus {

        @JsonProperty("name")
        private final String name;

        @JsonProperty("type")
        private final String type;

        @JsonProperty("displayName")
        private final String displayName;

        @JsonProperty("status")
        private final String status;

        @JsonProperty("url")
        private final String url;

        @JsonCreator
        public CiStatus(String name, String type, String url, int findingsCount) {
            this.name = name;
            this.type = type;
            this.url = url;
            // A count of exactly zero gives SUCCESS; any other count, including a negative one,
            // gives FAILURE.
            if (findingsCount == 0) {
                status = "SUCCESS";
                displayName = "No new findings";
            } else {
                status = "FAILURE";
                // For a count of 3 this builds "This pull request would add 3 new finding", and
                // StringUtils.pluralize then adjusts the text according to the count.
                String description = "This pull request would add " + findingsCount + " new finding";
                description = StringUtils.pluralize(description, findingsCount);
                displayName = description;
            }
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getStatus() {
            return status;
        }

        public String getUrl() {
            return url;
        }
    }
}
