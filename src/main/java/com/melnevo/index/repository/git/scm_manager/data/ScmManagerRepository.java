/*
 * Extracts a clone URL from a repository's "_links" JSON by taking the first protocol entry whose
 * name starts with "http", which also matches "https". A missing "_links" object and a list with
 * no matching protocol both give an empty Optional.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ScmManagerRepository {

    @JsonProperty("_links")
    private @Nullable Links links;

    public Optional<String> getCloneUrl() {
        if (links == null) {
            return Optional.empty();
        }
        return links.getHttpCloneUrl();
    }

    private static class Links {

        @JsonProperty("protocol")
        private Protocol[] protocols;

        private Optional<String> getHttpCloneUrl() {
            // When several protocols match, array order decides which href is returned.
            return Arrays.stream(protocols).filter(protocol -> protocol.getName().startsWith("http")).findFirst()
                    .map(Protocol::getHref);
        }
    }

    private static class Protocol {

        @JsonProperty("name")
        private String name;

        @JsonProperty("href")
        private String href;

        private String getName() {
            return name;
        }

        private String getHref() {
            return href;
        }
    }

}
