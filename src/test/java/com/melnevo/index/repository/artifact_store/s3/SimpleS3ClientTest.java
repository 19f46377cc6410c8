/*
 * Checks how S3 connector options become include and exclude patterns, and how the client filters
 * a bucket listing by them. One test runs a local HTTP server that answers every request with the
 * same fixed listing of three keys. The client's result therefore comes from that body, whatever
 * path or query it sends. The other tests read the parsed patterns directly.
 */
package com.melnevo.index.repository.artifact_store.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.repository.artifact_store.ArtifactStoreFilesRetrieverUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Lists a bucket served by a local S3 endpoint. */
class SimpleS3ClientTest {

	/** With two include patterns, the objects matching either one are found. */
	@Test
	void findsItemsMatchingAnyIncludePattern() throws Exception {
		// IsTruncated is false, so under the S3 listing format this single response holds the
		// whole bucket.
		StringBuilder listing = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>bucket</Name>"
				+ "<KeyCount>3</KeyCount><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
		// Of the three keys under dir/, a.zip and b.txt match *.zip and *.txt, while c.log matches
		// neither.
		for (String key : List.of("dir/a.zip", "dir/b.txt", "dir/c.log")) {
			listing.append("<Contents><Key>").append(key)
					.append("</Key><LastModified>2024-01-01T00:00:00.000Z</LastModified><Size>1</Size></Contents>");
		}
		byte[] body = listing.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which is read back through getAddress to
		// build the client's endpoint.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path and method gets the same listing, and the handler ignores headers, so any key
		// and secret are accepted.
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The patterns are separated by a bare comma, unlike the test below that uses a comma
			// and a space.
			S3RepositoryInfo info = ArtifactStoreFilesRetrieverUtils.createS3RepositoryInfo(new ConnectorConfiguration(
					"S3", Map.of("Bucket", "bucket", "Included Key Patterns", "*.zip,*.txt")));
			SimpleS3Client client = new SimpleS3Client("http://127.0.0.1:" + server.getAddress().getPort(), "key",
					"secret");
			// The expected names lack the dir/ prefix, so an item's name is the last part of its
			// key; the order follows the listing.
			assertEquals(List.of("a.zip", "b.txt"),
					CollectionUtils.map(client.findItems(info, IProfilingMonitor.EMPTY), item -> item.name));
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			server.stop(0);
		}
	}

	/** Without an include pattern there is none to filter with, so all objects are found. */
	@Test
	void emptyIncludePatternsOptionGivesNoPattern() throws Exception {
		// An empty option string yields an empty list, not a list holding one empty pattern.
		S3RepositoryInfo info = ArtifactStoreFilesRetrieverUtils.createS3RepositoryInfo(new ConnectorConfiguration(
				"S3", Map.of("Bucket", "bucket", "Included Key Patterns", "")));
		assertEquals(List.of(), info.getIncludedKeyPatterns());
	}

	/** Patterns separated by a comma and a space are read without the space. */
	@Test
	void patternsAfterCommaAndSpaceHaveNoLeadingSpace() throws Exception {
		// The excluded patterns are parsed the same way and returned by getExcludePatterns.
		S3RepositoryInfo info = ArtifactStoreFilesRetrieverUtils.createS3RepositoryInfo(new ConnectorConfiguration(
				"S3", Map.of("Bucket", "bucket", "Included Key Patterns", "*.zip, *.txt",
						"Excluded Key Patterns", "a.zip, b.txt")));
		assertEquals(List.of("*.zip", "*.txt"), info.getIncludedKeyPatterns());
		assertEquals(List.of("a.zip", "b.txt"), info.getExcludePatterns());
	}
}
