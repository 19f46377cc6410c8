// Stand-in for the host engine's org.solmerio.lib.commons.assertion.CCSMAssert (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.assertion;

import java.util.Collection;
import java.util.function.Supplier;

/** Assertions that stay on at run time; a failed one throws an {@link AssertionError}. */
public class CCSMAssert {

	/** Fails if the condition is false. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	/** Fails with the supplied message if the condition is false; the message is only built on failure. */
	public static void isTrue(boolean condition, Supplier<String> messageSupplier) {
		if (!condition) {
			throw new AssertionError(messageSupplier.get());
		}
	}

	/** Fails with the supplied message if the object is null. */
	public static void isNotNull(Object object, Supplier<String> messageSupplier) {
		isTrue(object != null, messageSupplier);
	}

	/** Always fails with the message; declared to return a value so it can end a method. */
	public static <T> T fail(String message) {
		throw new AssertionError(message);
	}

	/** Always fails with the message and the cause. */
	public static <T> T fail(String message, Throwable cause) {
		throw new AssertionError(message, cause);
	}

	/** Fails with the message if the text is null or empty. */
	public static void isNotEmpty(String text, String message) {
		isTrue(text != null && !text.isEmpty(), message);
	}

	/** Fails with the message if the collection is null or empty. */
	public static void isNotEmpty(Collection<?> collection, String message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/** Fails with the supplied message if the text is null or empty. */
	public static void isNotEmpty(String text, Supplier<String> messageSupplier) {
		isTrue(text != null && !text.isEmpty(), messageSupplier);
	}

	/** Fails if the object is not an instance of the type. */
	public static void isInstanceOf(Object object, Class<?> type) {
		isTrue(type.isInstance(object), () -> "Expected an instance of " + type.getName() + " but got " + object);
	}

	/** Fails if the condition is true. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/** Fails with the supplied message if the condition holds. */
	public static void isFalse(boolean condition, Supplier<String> messageSupplier) {
		isTrue(!condition, messageSupplier);
	}

	/** Fails if the object is null. */
	public static void isNotNull(Object object) {
		isNotNull(object, "Object must not be null");
	}

	/** Fails with the message if the object is null. */
	public static void isNotNull(Object object, String message) {
		isTrue(object != null, message);
	}

	/** Casts the object to the type, failing if it is not of that type. */
	public static <T> T checkedCast(Object object, Class<T> type) {
		if (object != null && !type.isInstance(object)) {
			throw new AssertionError("Expected " + type.getName() + " but was " + object.getClass().getName());
		}
		return type.cast(object);
	}
}
