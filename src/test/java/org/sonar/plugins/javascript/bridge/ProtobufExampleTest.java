/*
 * Exercises the generated protobuf and gRPC code: an ESTree program is serialised and parsed back,
 * and an AnalyzeProject call runs against an in-process server, checking the streamed file result
 * and its line metrics.
 */
package org.sonar.plugins.javascript.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.sonar.plugins.javascript.analyzeproject.AnalyzeProjectServer;
import org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectServiceGrpc;
import org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse;
import org.sonar.plugins.javascript.bridge.protobuf.Program;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;

/** Tests {@link ProtobufExample}: the ESTree round trip and a project analysis call through the generated stubs. */
class ProtobufExampleTest {

	/** A program serialised and parsed back is equal to the one built. */
	@Test
	void programRoundTrip() throws Exception {
		Program program = ProtobufExample.buildProgram();
		// Equality after the byte round trip shows no field is lost, and the count and name then
		// pin what buildProgram put in.
		Program parsed = Program.parseFrom(program.toByteArray());
		assertEquals(program, parsed);
		assertEquals(3, parsed.getBodyCount());
		assertEquals("x", parsed.getBody(0).getVariableDeclaration().getDeclarations(0).getVariableDeclarator().getId()
				.getIdentifier().getName());
	}

	/** AnalyzeProject answers one result for the one file sent, then the meta. */
	@Test
	void analyzeProjectThroughStubs() throws Exception {
		// A fresh name keeps this in-process server apart from others in the JVM, and
		// directExecutor runs calls on the calling thread.
		String name = InProcessServerBuilder.generateName();
		Server server = InProcessServerBuilder.forName(name).directExecutor().addService(new AnalyzeProjectServer())
				.build().start();
		ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
		try {
			List<AnalyzeProjectStreamResponse> responses = new ArrayList<>();
			// The blocking stub returns an iterator over the server stream, and forEachRemaining
			// drains it until the server completes.
			AnalyzeProjectServiceGrpc.newBlockingStub(channel)
					.analyzeProject(ProtobufExample.buildRequest("/p", "/p/a.js", "let a = 1;\n\n// note\na++;\n"))
					.forEachRemaining(responses::add);
			assertEquals(2, responses.size());
			assertEquals("/p/a.js", responses.get(0).getFileResult().getFilePath());
			assertEquals(List.of(1, 4), responses.get(0).getFileResult().getResult().getMetrics().getNclocList());
			assertEquals(List.of(3), responses.get(0).getFileResult().getResult().getMetrics().getCommentLinesList());
			assertTrue(responses.get(1).hasMeta());
		} finally {
			// Shutting down in finally frees the channel and server even when an assertion fails.
			channel.shutdownNow();
			server.shutdownNow();
		}
	}
}
