// Stand-in for the host engine's org.solmerio.lib.commons.options.CommandLineBase (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.options;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Base class for command line tools. Options are the {@link Option} methods of the tool and of the objects in its
 * {@link OptionHandler} fields; {@link #execute(Supplier, String[])} parses the arguments into them and calls
 * {@link #run()}.
 *
 * @param <E>
 *            the exception {@link #run()} may throw.
 */
public abstract class CommandLineBase<E extends Exception> {

	/** The options found on the tool, filled by {@link #execute(Supplier, String[])}. */
	private final List<BoundOption> options = new ArrayList<>();

	/** Runs the tool after all options were applied. */
	protected abstract void run() throws E;

	/**
	 * Creates the tool, applies the given arguments ({@code -c value}, {@code --name value}, {@code --name=value} or a
	 * flag without value) and runs it. Wrong arguments print the usage and exit with status 1, as does a failing run.
	 */
	public static void execute(Supplier<? extends CommandLineBase<?>> toolFactory, String[] args) {
		CommandLineBase<?> tool = toolFactory.get();
		tool.collectOptions(tool);
		for (Field field : allFields(tool.getClass())) {
			if (field.isAnnotationPresent(OptionHandler.class)) {
				try {
					field.setAccessible(true);
					tool.collectOptions(field.get(tool));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		tool.applyArguments(args);
		try {
			tool.run();
		} catch (Exception e) {
			printError("Execution failed: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	private static List<Field> allFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			fields.addAll(List.of(current.getDeclaredFields()));
		}
		return fields;
	}

	private void collectOptions(Object target) {
		for (Method method : target.getClass().getMethods()) {
			Option option = method.getAnnotation(Option.class);
			if (option != null && method.getParameterCount() <= 1) {
				options.add(new BoundOption(option, method, target));
			}
		}
	}

	private void applyArguments(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			String value = null;
			BoundOption option = null;
			if (arg.startsWith("--")) {
				String name = arg.substring(2);
				int equals = name.indexOf('=');
				if (equals >= 0) {
					value = name.substring(equals + 1);
					name = name.substring(0, equals);
				}
				option = findOption(name, '\0');
			} else if (arg.startsWith("-") && arg.length() == 2) {
				option = findOption(null, arg.charAt(1));
			}
			if (option == null) {
				printError("Unknown option: " + arg);
				printUsageAndExit();
				return;
			}
			if (option.method.getParameterCount() == 1 && value == null) {
				if (i + 1 >= args.length) {
					printError("Missing value for option: " + arg);
					printUsageAndExit();
					return;
				}
				value = args[++i];
			}
			option.apply(value);
		}
	}

	private BoundOption findOption(String longName, char shortName) {
		for (BoundOption option : options) {
			if ((longName != null && option.option.longName().equals(longName))
					|| (shortName != '\0' && option.option.shortName() == shortName)) {
				return option;
			}
		}
		return null;
	}

	/** Prints the usage with all options and exits with status 1. */
	protected void printUsageAndExit() {
		System.err.println("Usage: " + getClass().getName() + " [options]");
		for (BoundOption bound : options) {
			Option option = bound.option;
			String names = (option.shortName() != '\0' ? "-" + option.shortName() + ", " : "") + "--"
					+ option.longName() + (bound.method.getParameterCount() == 1 ? " <value>" : "");
			System.err.println("  " + names + "\t" + option.description());
		}
		System.exit(1);
	}

	/** Prints an informational message to standard out. */
	public static void printInfo(String message) {
		System.out.println(message);
	}

	/** Prints an error message to standard error. */
	public static void printError(String message) {
		System.err.println(message);
	}

	/** Prints an error message and the stack trace of the cause to standard error. */
	public static void printError(String message, Throwable cause) {
		printError(message);
		if (cause != null) {
			cause.printStackTrace();
		}
	}

	/** Prints the message and exits with status 1 if the condition holds. */
	protected static void exitIfTrue(boolean condition, String message) {
		if (condition) {
			exitWithMessage(message, null);
		}
	}

	/** Prints the message and exits with status 1 unless the condition holds. */
	protected static void exitIfFalse(boolean condition, String message) {
		exitIfTrue(!condition, message);
	}

	/** Prints the message and the stack trace of the cause (if any) and exits with status 1. */
	protected static void exitWithMessage(String message, Exception cause) {
		printError(message, cause);
		System.exit(1);
	}

	/** An {@link Option} method together with the object it is called on. */
	private static final class BoundOption {

		private final Option option;

		private final Method method;

		private final Object target;

		private BoundOption(Option option, Method method, Object target) {
			this.option = option;
			this.method = method;
			this.target = target;
		}

		/** Calls the option method, converting the value to its parameter type. */
		private void apply(String value) {
			try {
				if (method.getParameterCount() == 0) {
					method.invoke(target);
				} else {
					method.invoke(target, convert(value, method.getParameterTypes()[0]));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				printError("Option --" + option.longName() + " failed: " + e.getCause().getMessage(), e.getCause());
				System.exit(1);
			}
		}

		private Object convert(String value, Class<?> type) {
			try {
				if (type == long.class || type == Long.class) {
					return Long.parseLong(value);
				}
				if (type == int.class || type == Integer.class) {
					return Integer.parseInt(value);
				}
				if (type == boolean.class || type == Boolean.class) {
					return Boolean.parseBoolean(value);
				}
				return value;
			} catch (NumberFormatException e) {
				printError("Not a number for option --" + option.longName() + ": " + value);
				System.exit(1);
				return null;
			}
		}
	}
}
