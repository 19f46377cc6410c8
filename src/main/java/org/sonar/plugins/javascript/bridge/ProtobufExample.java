/*
 * Builds a protobuf ESTree program and calls each method of the project analysis service over
 * gRPC, both driven from main in a fixed order. buildProgram puts the tree together from the
 * helpers identifier, number and declaration. Each Node gets a NodeType tag plus the field that
 * matches that tag. main first checks that the tree survives a byte round trip. It then starts an
 * in-process server and channel under one generated name, sends a request from buildRequest
 * through the blocking stub, and sends lease pings through the async stub. The finally block shuts
 * both down even when a call throws.
 */
package org.sonar.plugins.javascript.bridge;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.sonar.plugins.javascript.analyzeproject.AnalyzeProjectServer;
import org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest;
import org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectServiceGrpc;
import org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse;
import org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest;
import org.sonar.plugins.javascript.analyzeproject.grpc.FileStatus;
import org.sonar.plugins.javascript.analyzeproject.grpc.FileType;
import org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest;
import org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse;
import org.sonar.plugins.javascript.analyzeproject.grpc.ProjectConfiguration;
import org.sonar.plugins.javascript.analyzeproject.grpc.ProjectFileInput;
import org.sonar.plugins.javascript.bridge.protobuf.BinaryExpression;
import org.sonar.plugins.javascript.bridge.protobuf.CallExpression;
import org.sonar.plugins.javascript.bridge.protobuf.ExpressionStatement;
import org.sonar.plugins.javascript.bridge.protobuf.Identifier;
import org.sonar.plugins.javascript.bridge.protobuf.Literal;
import org.sonar.plugins.javascript.bridge.protobuf.MemberExpression;
import org.sonar.plugins.javascript.bridge.protobuf.Node;
import org.sonar.plugins.javascript.bridge.protobuf.NodeType;
import org.sonar.plugins.javascript.bridge.protobuf.Program;
import org.sonar.plugins.javascript.bridge.protobuf.VariableDeclaration;
import org.sonar.plugins.javascript.bridge.protobuf.VariableDeclarator;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;

/**
 * Example of the bridge's protobuf classes: builds the ESTree program of a small script, serialises it and parses it
 * back, then calls each method of the project analysis service through the generated stubs over an in-process
 * channel, served by the analyser's stand-in.
 */
public final class ProtobufExample {

	/** The script whose tree {@link #buildProgram()} builds. */
	public static final String SCRIPT = "const x = 1;\nlet y = x + 2;\nconsole.log(y);\n";

	/** Only the static members are used. */
	private ProtobufExample() {
	}

	/** Runs the example; takes no arguments. */
	public static void main(String[] args) throws Exception {
		// Serialising with toByteArray and reading back with parseFrom, then comparing with
		// equals, shows that no field is lost in the round trip; protobuf message equality
		// compares field by field.
		Program program = buildProgram();
		byte[] bytes = program.toByteArray();
		Program parsed = Program.parseFrom(bytes);
		System.out.println("Program of " + bytes.length + " bytes, parsed back equal: " + parsed.equals(program));
		System.out.println(parsed);

		// A fresh generated name ensures the channel below reaches this server and no other
		// in-process server in the same JVM.
		String name = InProcessServerBuilder.generateName();
		// directExecutor runs handlers on the calling thread instead of a pool; start() has to be
		// called before the stub sends anything.
		Server server = InProcessServerBuilder.forName(name).directExecutor().addService(new AnalyzeProjectServer())
				.build().start();
		ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
		try {
			AnalyzeProjectServiceGrpc.AnalyzeProjectServiceBlockingStub stub = AnalyzeProjectServiceGrpc
					.newBlockingStub(channel);
			AnalyzeProjectRequest request = buildRequest("/example", "/example/main.js", SCRIPT);
			// This is a server-streaming call, so the blocking stub returns an iterator; hasNext
			// blocks until the next response arrives or the stream ends.
			Iterator<AnalyzeProjectStreamResponse> responses = stub.analyzeProject(request);
			while (responses.hasNext()) {
				System.out.println("AnalyzeProject: " + responses.next());
			}
			// The unary variant gets the same request, so its single reply can be compared with
			// the streamed ones above.
			System.out.println("AnalyzeProjectUnary: " + stub.analyzeProjectUnary(request));
			// The default instance is a cancel request with every field left unset.
			System.out.println("CancelAnalysis: cancelled "
					+ stub.cancelAnalysis(CancelAnalysisRequest.getDefaultInstance()).getCancelled());
			// Lease is bidirectional streaming, so it needs the async stub; the blocking stub is
			// only built for the calls above.
			System.out.println("Lease: " + lease(channel, 3) + " pongs for 3 pings");
		} finally {
			// The channel is closed before the server, so no call is still being sent to a server
			// that is already gone.
			channel.shutdownNow();
			server.shutdownNow();
		}
	}

	/** Builds the tree of {@link #SCRIPT}. */
	public static Program buildProgram() {
		// x + 2: the left side is the identifier x and the right side is the number literal 2, as
		// in the second line of SCRIPT.
		Node sum = Node.newBuilder().setType(NodeType.BinaryExpressionType).setBinaryExpression(
				BinaryExpression.newBuilder().setOperator("+").setLeft(identifier("x")).setRight(number(2))).build();
		Node log = Node.newBuilder().setType(NodeType.MemberExpressionType)
				.setMemberExpression(MemberExpression.newBuilder().setObject(identifier("console"))
						.setProperty(identifier("log")))
				.build();
		// console.log(y): the callee is the member expression built above, with a single argument,
		// the identifier y.
		Node call = Node.newBuilder().setType(NodeType.CallExpressionType)
				.setCallExpression(CallExpression.newBuilder().setCallee(log).addArguments(identifier("y"))).build();
		// The body keeps SCRIPT's statement order: const x = 1, let y = x + 2, and then the call
		// wrapped in an expression statement, because a bare call is not a statement node.
		return Program.newBuilder().setSourceType("script").addBody(declaration("const", "x", number(1)))
				.addBody(declaration("let", "y", sum)).addBody(Node.newBuilder().setType(NodeType.ExpressionStatementType)
						.setExpressionStatement(ExpressionStatement.newBuilder().setExpression(call)))
				.build();
	}

	/** Builds a request to analyse one main file with the given content. */
	public static AnalyzeProjectRequest buildRequest(String baseDir, String path, String content) {
		// Files are keyed by path in a map, so putting the same path a second time replaces its
		// entry; the one file here is marked as a main file and as added.
		return AnalyzeProjectRequest.newBuilder().setConfiguration(ProjectConfiguration.newBuilder().setBaseDir(baseDir))
				.putFiles(path, ProjectFileInput.newBuilder().setFileContent(content).setFileType(FileType.FILE_TYPE_MAIN)
						.setFileStatus(FileStatus.FILE_STATUS_ADDED).build())
				.build();
	}

	/** Sends the given number of lease pings and returns the number of pongs received. */
	private static int lease(ManagedChannel channel, int pings) throws InterruptedException {
		// An atomic counter is used because onNext may run on a different thread from the one that
		// reads the count at the end.
		AtomicInteger pongs = new AtomicInteger();
		// The latch is released once, by whichever comes first, completion or error, so await does
		// not always sit out the full timeout.
		CountDownLatch done = new CountDownLatch(1);
		StreamObserver<LeaseRequest> requests = AnalyzeProjectServiceGrpc.newStub(channel)
				.lease(new StreamObserver<LeaseResponse>() {
					@Override
					public void onNext(LeaseResponse pong) {
						pongs.incrementAndGet();
					}

					@Override
					public void onError(Throwable error) {
						// Pongs that arrived before an error stay counted, so a failed lease still
						// returns a partial count.
						done.countDown();
					}

					@Override
					public void onCompleted() {
						done.countDown();
					}
				});
		for (int i = 0; i < pings; i++) {
			requests.onNext(LeaseRequest.getDefaultInstance());
		}
		// Half-closing tells the server no more pings will come, which lets it complete its side
		// and release the latch.
		requests.onCompleted();
		// A timeout makes await return false, which is ignored here; the count read next may then
		// be smaller than the number of pings.
		done.await(10, TimeUnit.SECONDS);
		return pongs.get();
	}

	/** An identifier node. */
	private static Node identifier(String name) {
		return Node.newBuilder().setType(NodeType.IdentifierType).setIdentifier(Identifier.newBuilder().setName(name))
				.build();
	}

	/** A number literal node. */
	private static Node number(int value) {
		// number(2) gives the raw source text "2" together with the numeric value 2.
		return Node.newBuilder().setType(NodeType.LiteralType)
				.setLiteral(Literal.newBuilder().setRaw(Integer.toString(value)).setValueNumber(value)).build();
	}

	/** A declaration of one variable with an initial value. */
	private static Node declaration(String kind, String name, Node init) {
		// The declaration always holds exactly one declarator, e.g. kind "let", id y and init x +
		// 2.
		return Node.newBuilder().setType(NodeType.VariableDeclarationType)
				.setVariableDeclaration(VariableDeclaration.newBuilder().setKind(kind)
						.addDeclarations(Node.newBuilder().setType(NodeType.VariableDeclaratorType).setVariableDeclarator(
								VariableDeclarator.newBuilder().setId(identifier(name)).setInit(init))))
				.build();
	}
}
