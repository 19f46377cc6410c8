// Stand-in for the JavaScript analyser's project analysis service (an outside Node.js process, not part of this program): answers from what each request holds.
package org.sonar.plugins.javascript.analyzeproject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectRequest;
import org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectServiceGrpc;
import org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectStreamResponse;
import org.sonar.plugins.javascript.analyzeproject.grpc.AnalyzeProjectUnaryResponse;
import org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisRequest;
import org.sonar.plugins.javascript.analyzeproject.grpc.CancelAnalysisResponse;
import org.sonar.plugins.javascript.analyzeproject.grpc.FileResultMessage;
import org.sonar.plugins.javascript.analyzeproject.grpc.LeaseRequest;
import org.sonar.plugins.javascript.analyzeproject.grpc.LeaseResponse;
import org.sonar.plugins.javascript.analyzeproject.grpc.Metrics;
import org.sonar.plugins.javascript.analyzeproject.grpc.ProjectAnalysisFileResult;
import org.sonar.plugins.javascript.analyzeproject.grpc.ProjectAnalysisMeta;
import org.sonar.plugins.javascript.analyzeproject.grpc.ProjectFileInput;

import com.google.protobuf.Empty;

import io.grpc.stub.StreamObserver;

/**
 * Serves the project analysis service: one result per file sent (files marked to skip are left out), holding the
 * code and comment lines counted from the file's content. No rules are run, so no issues are reported.
 */
public class AnalyzeProjectServer extends AnalyzeProjectServiceGrpc.AnalyzeProjectServiceImplBase {

	/** Number of analyses running now. */
	private final AtomicInteger running = new AtomicInteger();

	/** Set by a cancel while an analysis runs; cleared when the last running analysis ends. */
	private volatile boolean cancelRequested;

	/** Streams one file result per file, then the analysis meta; answers "cancelled" instead once a cancel came in. */
	@Override
	public void analyzeProject(AnalyzeProjectRequest request,
			StreamObserver<AnalyzeProjectStreamResponse> responseObserver) {
		running.incrementAndGet();
		try {
			for (Map.Entry<String, ProjectFileInput> file : request.getFilesMap().entrySet()) {
				if (cancelRequested) {
					responseObserver.onNext(
							AnalyzeProjectStreamResponse.newBuilder().setCancelled(Empty.getDefaultInstance()).build());
					responseObserver.onCompleted();
					return;
				}
				if (!file.getValue().getSkipAnalysis()) {
					responseObserver.onNext(AnalyzeProjectStreamResponse.newBuilder().setFileResult(FileResultMessage
							.newBuilder().setFilePath(file.getKey()).setResult(analyze(file.getKey(), file.getValue())))
							.build());
				}
			}
			responseObserver.onNext(
					AnalyzeProjectStreamResponse.newBuilder().setMeta(ProjectAnalysisMeta.getDefaultInstance()).build());
			responseObserver.onCompleted();
		} finally {
			if (running.decrementAndGet() == 0) {
				cancelRequested = false;
			}
		}
	}

	/** Answers all file results at once, keyed by file path. */
	@Override
	public void analyzeProjectUnary(AnalyzeProjectRequest request,
			StreamObserver<AnalyzeProjectUnaryResponse> responseObserver) {
		AnalyzeProjectUnaryResponse.Builder response = AnalyzeProjectUnaryResponse.newBuilder()
				.setMeta(ProjectAnalysisMeta.getDefaultInstance());
		request.getFilesMap().forEach((path, file) -> {
			if (!file.getSkipAnalysis()) {
				response.putFiles(path, analyze(path, file));
			}
		});
		responseObserver.onNext(response.build());
		responseObserver.onCompleted();
	}

	/** Asks the running analyses to stop; answers whether one was running. */
	@Override
	public void cancelAnalysis(CancelAnalysisRequest request, StreamObserver<CancelAnalysisResponse> responseObserver) {
		boolean runs = running.get() > 0;
		if (runs) {
			cancelRequested = true;
		}
		responseObserver.onNext(CancelAnalysisResponse.newBuilder().setCancelled(runs).build());
		responseObserver.onCompleted();
	}

	/** Answers each lease ping with a pong, and ends when the client ends. */
	@Override
	public StreamObserver<LeaseRequest> lease(StreamObserver<LeaseResponse> responseObserver) {
		return new StreamObserver<>() {
			@Override
			public void onNext(LeaseRequest ping) {
				responseObserver.onNext(LeaseResponse.getDefaultInstance());
			}

			@Override
			public void onError(Throwable error) {
				// the client is gone: nothing left to answer
			}

			@Override
			public void onCompleted() {
				responseObserver.onCompleted();
			}
		};
	}

	/** Counts the code and comment lines of the sent content, or of the file on disk if no content was sent. */
	private static ProjectAnalysisFileResult analyze(String path, ProjectFileInput file) {
		String content;
		try {
			content = file.hasFileContent() ? file.getFileContent() : Files.readString(Path.of(path));
		} catch (IOException e) {
			return ProjectAnalysisFileResult.newBuilder().setError("Cannot read " + path + ": " + e.getMessage()).build();
		}
		Metrics.Builder metrics = Metrics.newBuilder();
		String[] lines = content.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("//")) {
				metrics.addCommentLines(i + 1);
			} else if (!line.isEmpty()) {
				metrics.addNcloc(i + 1);
			}
		}
		return ProjectAnalysisFileResult.newBuilder().setMetrics(metrics).build();
	}
}
