package com.melnevo.index.usage_data;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Helpers for the instance information (usage and monitoring data) that is sent to the vendor's servers. */
public class InstanceInformationCollectionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Timeout for connecting to and sending data to the server. */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	/** Name of the JSON property that holds the checksum. */
	private static final String CHECKSUM_PROPERTY = "checksum";

	private InstanceInformationCollectionUtils() {
		// static helpers only
	}

	/**
	 * Inserts a checksum (SHA-256 of the given JSON object text) as first property into the JSON object, so the
	 * receiver can detect data that was changed on the way.
	 */
	public static String insertCheckSum(String json) {
		// The hash covers the text exactly as given, whitespace included. It can only be checked
		// against that text, not against the result with the checksum inserted.
		String checksum = DigestUtils.sha256Hex(json.getBytes(StandardCharsets.UTF_8));
		String body = json.trim();
		if (!body.startsWith("{")) {
			throw new IllegalArgumentException("Expected a JSON object, but got: " + json);
		}
		String rest = body.substring(1).trim();
		// An empty object gets no comma: "{}" becomes an object holding only the checksum
		// property.
		String separator = rest.startsWith("}") ? "" : ",";
		return "{\"" + CHECKSUM_PROPERTY + "\":\"" + checksum + "\"" + separator + rest;
	}

	/**
	 * Sends the JSON data to the URL with a POST request. Failures are logged (with the description of the data) and
	 * not thrown, so reporting never disturbs the instance.
	 */
	public static void sendJsonData(String json, String description, String url) {
		// A new client is built per call. The connect timeout limits connection setup, and the
		// request timeout limits the wait for the response.
		HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
		try {
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// Any status outside 2xx, redirects included, only logs a warning and is not retried.
			if (response.statusCode() / 100 != 2) {
				LOGGER.warn("Sending " + description + " to " + url + " failed with status " + response.statusCode());
			}
		} catch (IOException e) {
			LOGGER.warn("Sending " + description + " to " + url + " failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// This restores the interrupt flag, so code further up still sees the interruption
			// after the warning.
			Thread.currentThread().interrupt();
			LOGGER.warn("Sending " + description + " to " + url + " was interrupted.", e);
		}
	}
}
