package com.melnevo.index.findings.clangtidy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Wrapper for running external processes that reads stdout and stderr
 * of the external process simultaneously in other threads and consumes
 * the output.
 * <p>
 * Users need to implement a consumer for the stdout and stderr streams
 * in order to use this wrapper.
 */
public class ProcessWrapper {

	private static final Logger LOGGER = LogManager.getLogger();
	private final List<String> command = new ArrayList<>();
	private Consumer<String> outputConsumer;
	private Consumer<String> errorConsumer;
	private File workingDirectory;

	/**
	 * @param exe The path to the executable to be called
	 */
	public ProcessWrapper(String exe) {
		command.add(exe);
	}

	/**
	 * Adds another command line argument
	 *
	 * @param argument the argument to add
	 */
	public void addArgument(String argument) {
		command.add(argument);
	}

	/**
	 * Returns the command built up so far as string
	 *
	 * @return the command line arguments joined by spaces. Returns only the executable if no arguments are given.
	 */
	public String getCommand() {
		// This is meant for log messages only. Arguments with spaces are not quoted, so the result
		// may not split back into the same argument list.
		return String.join(" ", command);
	}

	/**
	 * Sets the consumer to stdout of the process
	 * @param outputConsumer the consumer
	 */
	public void setOutputConsumer(Consumer<String> outputConsumer) {
		this.outputConsumer = outputConsumer;
	}

	/**
	 * Sets the consumer to stderr of the process
	 * @param errorConsumer the consumer
	 */
	public void setErrorConsumer(Consumer<String> errorConsumer) {
		this.errorConsumer = errorConsumer;
	}

	/**
	 * Sets the working directory to execute the process in
	 * @param workingDirectory The working directory
	 */
	public void setWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Starts the external process.
	 * @param timeoutMinutes
	 * 		Time in minutes to wait for the process to finish. If the process has not finished
	 * 		by then, it is terminated forcibly and we wait up to five more seconds for it to end.
	 * @return the return code of the process or -1 if no proper process exit could be retrieved
	 * @throws IOException if running the process fails
	 * @throws TimeoutException if the timeout expired for {@link Process#waitFor(long, TimeUnit)}
	 * @see Process#waitFor
	 */
	public int run(int timeoutMinutes) throws IOException, TimeoutException {
		CCSMAssert.isNotNull(outputConsumer, "Tried to run a process without output stream consumer");
		CCSMAssert.isNotNull(errorConsumer, "Tried to run a process without error stream consumer");

		// The executable and its arguments are passed as separate list entries and are not parsed
		// by a shell, so arguments containing spaces need no quoting.
		ProcessBuilder pb = new ProcessBuilder(command);
		if (workingDirectory != null) {
			pb.directory(workingDirectory);
		}
		int returnCode = -1;
		boolean interrupted = false;

		Process process = pb.start();
		// Both pipes are drained on their own threads from the start, because a child that fills
		// an unread stdout or stderr pipe buffer blocks and would never exit within the timeout.
		Thread outputHandler = ProcessOutputReader.fetch(process.getInputStream(), outputConsumer);
		Thread errorHandler = ProcessOutputReader.fetch(process.getErrorStream(), errorConsumer);
		try {
			boolean terminatedNormally = process.waitFor(timeoutMinutes, TimeUnit.MINUTES);
			if (!terminatedNormally) {
				// The process is killed before throwing, so a timed-out child does not outlive
				// this call. The extra wait of up to five seconds lets the kill take effect and
				// closes the pipes, so the reader threads reach end of stream.
				process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
				throw new TimeoutException("Timeout while waiting for external clang-tidy process");
			}

			// This is reached only after waitFor returned true, so exitValue cannot throw
			// IllegalThreadStateException here.
			returnCode = process.exitValue();
		} catch (InterruptedException e) {
			LOGGER.error(e);
			process.destroyForcibly();
			interrupted = true;
		}

		// The readers are joined before returning, so every line has been passed to the consumers
		// once run returns. Each join has its own catch, so an interrupt while waiting for one
		// thread still lets the other be joined.
		try {
			errorHandler.join();
		} catch (InterruptedException e) {
			LOGGER.error(e);
		}
		try {
			outputHandler.join();
		} catch (InterruptedException e) {
			LOGGER.error(e);
		}

		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return returnCode;
	}

	/**
	 * As {@link #run} but without throwing the TimeoutException.
	 *
	 * @param timeoutMinutes
	 * 		Time in minutes to wait for the process to finish. If the process has not finished
	 * 		by then, it is terminated forcibly and we wait up to five more seconds for it to end.
	 * @return the return code of the process or -1 if no proper process exit could be retrieved
	 * @see Process#waitFor(long, TimeUnit)
	 */
	public int runWithTimeout(int timeoutMinutes) {
		// The result is -1 on IOException, on timeout, or when run was interrupted, so callers
		// cannot tell these cases apart from the return value.
		int returnCode = -1;
		try {
			returnCode = run(timeoutMinutes);
		} catch (IOException e) {
			LOGGER.catching(e);
		} catch (TimeoutException e) {
			LOGGER.error("Timeout (waited {} minutes) while running command: {}", timeoutMinutes, getCommand(), e);
		}
		return returnCode;
	}

	/**
	 * Reads lines from the given InputStream and passes them to a given consumer.
	 */
	private static class ProcessOutputReader implements Runnable {

		private final Consumer<String> outputHandler;
		private final InputStream inStream;

		/**
		 * Starts a new thread running a ProcessOutputReader on the given inStream
		 */
		private static Thread fetch(InputStream inStream, Consumer<String> outputHandler) {
			Thread thread = new Thread(new ProcessOutputReader(inStream, outputHandler));
			thread.start();
			return thread;
		}

		private ProcessOutputReader(InputStream inStream, Consumer<String> outputHandler) {
			this.inStream = inStream;
			this.outputHandler = outputHandler;

			CCSMAssert.isNotNull(outputHandler, "The outputHandler consumer of the ProcessOutputReader may not be null");
		}

		@Override
		public void run() {
			// Lines are decoded with the platform default charset. Closing the reader also closes
			// the process stream.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStream))) {
				String line;
				while ((line = reader.readLine()) != null) {
					outputHandler.accept(line);
				}
			} catch (IOException e) {
				LogManager.getLogger().error(e);
			}
		}
	}
}
