/*
 * Starts a local HTTP server on a free port that answers /rest/api/2/field with a fixed list of
 * two fields. The test then points a Jira synchronizer at it with Story Points as a configured
 * custom field and calls init. Finally it checks the type recorded per field name: the array
 * schema gives a string list and the string schema gives a string.
 */
package com.melnevo.index.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.issues.jira.JiraIssueSynchronizer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;

/** Tests the Jira synchronizer's initialization against a local Jira field endpoint. */
class JiraSynchronizerBaseTest {

	/** A configured custom field gets the type the server gives for its id, under its name. */
	@Test
	void customFieldGetsItsType() throws Exception {
		// Port 0 makes the system pick a free port, which is read back through getAddress for the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// One standard field with a string schema and one custom field with an array schema; the
		// mapping is checked under the names, not the ids.
		byte[] fields = ("[{\"id\": \"summary\", \"name\": \"Summary\", \"schema\": {\"type\": \"string\"}}, "
				+ "{\"id\": \"customfield_10001\", \"name\": \"Story Points\", \"custom\": true, "
				+ "\"schema\": {\"type\": \"array\"}}]").getBytes(StandardCharsets.UTF_8);
		server.createContext("/rest/api/2/field", exchange -> {
			// The declared content length equals the body length, so the response ends with the
			// bytes written.
			exchange.sendResponseHeaders(200, fields.length);
			exchange.getResponseBody().write(fields);
			exchange.close();
		});
		server.start();
		try {
			IssueTrackerSynchronizerBase<?> synchronizer = new JiraIssueSynchronizer();
			// Base URL of the local server, ending in a slash.
			synchronizer.url = "http://localhost:" + server.getAddress().getPort() + "/";
			synchronizer.userName = "";
			synchronizer.customFields.add("Story Points", false);
			synchronizer.init();
			assertEquals(EKeyedObjectType.STRING_LIST, synchronizer.getFieldTypeMapping().get("Story Points"));
			assertEquals(EKeyedObjectType.STRING, synchronizer.getFieldTypeMapping().get("Summary"));
		} finally {
			// stop(0) runs in finally, so the server and its port are released even when an
			// assertion fails.
			server.stop(0);
		}
	}
}
