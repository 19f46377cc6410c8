package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * ScmManager data object holding the status of a CiJob that the current instance
 * sends to the scm-manager.
 */
public class ScmManagerCiStatus {

  /**
   * ScmManager data object holding the status of a CiJob that the current instance
   * sends to the scm-manager.
   */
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

      // Exactly zero new findings counts as success; any other count, including a negative one, is
      // reported as failure.
      if (findingsCount == 0) {
        status = "SUCCESS";
        displayName = "No new findings";
      } else {
        status = "FAILURE";
        String description = "This pull request would add " + findingsCount + " new finding";
        // For example, a count of 1 gives "...add 1 new finding", and 3 is pluralized to "...3 new
        // findings".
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
  }
}
