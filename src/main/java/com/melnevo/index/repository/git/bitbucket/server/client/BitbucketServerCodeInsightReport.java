package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BitbucketServerCodeInsightReport {
    /**
     * Represents a report in the Code Insights API
     *
     * <br>
     * Example JSON:
     *
     * <pre>
     * <code>
     * {
     *     "title": "Amazing report created by my tool",
     *     "securityLevel": "PRIVATE",
     *     "reporter": "Jira Software",
     *     "details": "This amazing report was created by my tool",
     *     "createdDate": 1597176096539,
     *     "link": "http://example.com/report/123",
     *     "logoUrl": "http://example.com/report/logo.png",
     *     "data": [
     *     {
     *         "title": "Merge Request",
     *         "type": "LINK",
     *         "value": "http://example.com/mr/458",
     *         "link": "http://example.com/mr/458"
     *     },
     *     {
     *         "title": "Test Coverage",
     *         "type": "PERCENTAGE",
     *         "value": 85
     *     },
     *     {
     *         "title": "Merge Date",
     *         "type": "DATE",
     *         "value": 1597176096539
     *     },
     *     {
     *         "title": "Errors",
     *         "type": "NUMBER",
     *         "value": 12
     *     },
     *     {
     *         "title": "Passed",
     *         "type": "BOOLEAN",
     *         "value": true
     *     }
     * ]
     * }
     * </code>
     * </pre>
     *
     */
    public static class CodeInsightReport {
        @JsonProperty("title")
        private String title;
        @JsonProperty("details")
        private String details;
        @JsonProperty("link")
        private String link;
        @JsonProperty("logoUrl")
        private String logoUrl;
        @JsonProperty
        private String key;
        /**
         * Defaults to "Melnevo" because the constructor takes no reporter. A deserialized report
         * will still show this value unless Jackson later sets the field from the JSON.
         */
        @JsonProperty("reporter")
        private String reporter = "Melnevo";

        /**
         * Jackson builds instances through this constructor, which takes four properties. The key
         * field is never assigned here, so it stays null unless set elsewhere.
         */
        @JsonCreator
        public CodeInsightReport(
                @JsonProperty("title") String title, @JsonProperty("details") String details,
                @JsonProperty("link") String link, @JsonProperty("logoUrl") String logoUrl) {
            this.details = details;
            this.title = title;
            this.link = link;
            this.logoUrl = logoUrl;
        }
    }
}
