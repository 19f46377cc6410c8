// Stand-in for the host engine's org.solmerio.lib.commons.error.ExceptionUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.error;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Optional;

/** Helpers for exceptions. */
public class ExceptionUtils {

	/** Returns the first non-null message of the throwable or its causes. */
	public static Optional<String> getFirstNonNullCauseMessage(Throwable throwable) {
		for (Throwable current = throwable; current != null; current = current.getCause()) {
			if (current.getMessage() != null) {
				return Optional.of(current.getMessage());
			}
			if (current.getCause() == current) {
				break;
			}
		}
		return Optional.empty();
	}

	/** Returns the stack trace of the throwable as printed by {@link Throwable#printStackTrace()}. */
	public static String getStacktraceAsString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** How many stack frames of a stack overflow are kept. */
	private static final int STACK_OVERFLOW_FRAMES_KEPT = 100;

	/** Cuts the (very deep, repetitive) stack trace of the stack overflow to its innermost frames. */
	public static void trimStackOverFlowTrace(StackOverflowError error) {
		StackTraceElement[] trace = error.getStackTrace();
		if (trace.length > STACK_OVERFLOW_FRAMES_KEPT) {
			error.setStackTrace(Arrays.copyOf(trace, STACK_OVERFLOW_FRAMES_KEPT));
		}
	}

	/** Adds the second throwable as suppressed to the first and returns the first. */
	public static <T extends Throwable> T withSuppressed(T first, T second) {
		first.addSuppressed(second);
		return first;
	}
}
