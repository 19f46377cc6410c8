/*
 * Holds the single "content" string that Jackson reads from a findings badge JSON response.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class ScmFindingsBadge {

    @JsonProperty("content")
    private String content;

    public String getContent() {
        return content;
    }
}
