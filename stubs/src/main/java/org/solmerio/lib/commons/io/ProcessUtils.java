// Stand-in for the host engine's org.solmerio.lib.commons.io.ProcessUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** Runs external processes and collects their output. */
public class ProcessUtils {

	/** The result of a process run: exit code and the output of both streams. */
	public static class ExecutionResult {

		/** The exit code, -1 if the process was killed after a timeout. */
		private final int returnCode;

		/** The standard output. */
		private final String stdout;

		/** The error output. */
		private final String stderr;

		/** Whether the process ended by itself (and was not killed). */
		private final boolean normalTermination;

		private ExecutionResult(int returnCode, String stdout, String stderr, boolean normalTermination) {
			this.returnCode = returnCode;
			this.stdout = stdout;
			this.stderr = stderr;
			this.normalTermination = normalTermination;
		}

		/** Returns the exit code, -1 if the process was killed after a timeout. */
		public int getReturnCode() {
			return returnCode;
		}

		/** Returns the standard output. */
		public String getStdout() {
			return stdout;
		}

		/** Returns the error output. */
		public String getStderr() {
			return stderr;
		}

		/** Returns whether the process ended by itself (and was not killed after a timeout). */
		public boolean isNormalTermination() {
			return normalTermination;
		}
	}

	/** Runs the command and waits for it to end. */
	public static ExecutionResult execute(String[] command) throws IOException {
		return execute(new ProcessBuilder(command));
	}

	/** Runs the process and waits for it to end. */
	public static ExecutionResult execute(ProcessBuilder builder) throws IOException {
		return execute(builder, null, -1);
	}

	/**
	 * Runs the process with the input (may be {@code null}); a positive timeout kills it after that many seconds.
	 * Throws the exception made by the factory from a message if the process can not be started, was killed or
	 * ends with an exit code other than 0.
	 */
	public static <E extends Exception> ExecutionResult executeOrThrow(ProcessBuilder builder, String input,
			int timeoutSeconds, Function<String, E> exceptionFactory) throws E {
		ExecutionResult result;
		try {
			result = execute(builder, input, timeoutSeconds);
		} catch (IOException e) {
			throw exceptionFactory.apply("Could not run " + builder.command() + ": " + e.getMessage());
		}
		if (!result.isNormalTermination()) {
			throw exceptionFactory.apply("Process " + builder.command() + " was killed after " + timeoutSeconds + " s");
		}
		if (result.getReturnCode() != 0) {
			throw exceptionFactory.apply("Process " + builder.command() + " failed with exit code "
					+ result.getReturnCode() + ": " + result.getStderr());
		}
		return result;
	}

	private static ExecutionResult execute(ProcessBuilder builder, String input, int timeoutSeconds)
			throws IOException {
		Process process = builder.start();
		CompletableFuture<String> stdout = readAsync(process.getInputStream());
		CompletableFuture<String> stderr = readAsync(process.getErrorStream());
		try (OutputStream processInput = process.getOutputStream()) {
			if (input != null) {
				processInput.write(input.getBytes(Charset.defaultCharset()));
			}
		}
		boolean normalTermination = true;
		try {
			if (timeoutSeconds > 0) {
				normalTermination = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
				if (!normalTermination) {
					process.destroyForcibly().waitFor();
				}
			} else {
				process.waitFor();
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for " + builder.command(), e);
		}
		int returnCode = normalTermination ? process.exitValue() : -1;
		return new ExecutionResult(returnCode, stdout.join(), stderr.join(), normalTermination);
	}

	private static CompletableFuture<String> readAsync(InputStream stream) {
		return CompletableFuture.supplyAsync(() -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = stream) {
				in.transferTo(bytes);
			} catch (IOException e) {
				// the stream ends with the process; what was read so far is kept
			}
			return bytes.toString(Charset.defaultCharset());
		});
	}
}
