/*
 * Holds the web hooks configured on an ScmManager repository as a JSON-mapped array that is read
 * and replaced as a list. Each hook is constructed from just a URL pattern and an HTTP method,
 * while its two other serialized flags are fixed by the constructor.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * ScmManager data object holding the webhooks configured for the repository.
 */
public class ScmManagerWebHooks {

  public static class WebHooks {
    @JsonProperty("webhooks")
    private WebHook[] webHooks;

    public List<WebHook> getWebHooks() {
      return Arrays.asList(webHooks);
    }

    public void setWebHooks(List<WebHook> webHooks) {
      // The list is copied into a new array, so later changes to the passed list do not affect
      // this object.
      this.webHooks = webHooks.toArray(new WebHook[0]);
    }
  }

  public static class WebHook {
    @JsonProperty("urlPattern")
    private final String urlPattern;

    @JsonProperty("method")
    private final String method;

    @JsonProperty("executeOnEveryCommit")
    private final boolean executeOnEveryCommit;

    @JsonProperty("sendCommitData")
    private final boolean sendCommitData;

    @JsonCreator
    public WebHook(@JsonProperty("urlPattern") String urlPattern, @JsonProperty("method") String method) {
      this.urlPattern = urlPattern;
      this.method = method;
      // The constructor takes no values for these flags and fixes them to false and true.
      executeOnEveryCommit = false;
      sendCommitData = true;
    }

    public String getUrlPattern() {
      return urlPattern;
    }

    public String getMethod() {
      return method;
    }
  }
}
