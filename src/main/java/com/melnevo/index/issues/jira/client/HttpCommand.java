package com.melnevo.index.issues.jira.client;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/** Executes an HTTP command with the given client for the given URI. */
public interface HttpCommand {

	/** Executes an HTTP command with the given client for the given URI. */
	CloseableHttpResponse execute(CloseableHttpClient httpClient, URI uri) throws IOException;
}
