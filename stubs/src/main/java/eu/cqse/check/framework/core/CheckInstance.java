// Stand-in for the host engine's eu.cqse.check.framework.core.CheckInstance (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An instance of a check class ready to run: the framework sets the check's {@code context} field, options (fields of
 * the option's name) and calls its {@code initialize()} and {@code execute()} methods (where the check has them).
 */
public class CheckInstance {

	/** The info of the check. */
	private final CheckInfo checkInfo;

	/** The check object. */
	private final Object checkImplementation;

	/** Creates an instance of the check. */
	public CheckInstance(CheckInfo checkInfo) throws CheckException {
		this.checkInfo = checkInfo;
		try {
			Constructor<?> constructor = checkInfo.getCheckClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			this.checkImplementation = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new CheckException("Cannot instantiate check " + checkInfo.getCheckClassName(), e);
		}
	}

	/** Returns the info of the check. */
	public CheckInfo getCheckInfo() {
		return checkInfo;
	}

	/** Returns the check object. */
	public Object getCheckImplementation() {
		return checkImplementation;
	}

	/** Sets the option (the field of the name) to the value. */
	public void setOption(String optionName, Object value) {
		Field field = findField(checkImplementation.getClass(), optionName);
		if (field == null) {
			throw new IllegalArgumentException("Check " + checkInfo.getId() + " has no option " + optionName);
		}
		try {
			field.setAccessible(true);
			field.set(checkImplementation, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Initializes the check. */
	public void initialize() throws CheckException {
		invokeIfPresent("initialize");
	}

	/** Sets the context of the check and initializes it. */
	public void initializeAndSetContext(ICheckContext context) throws CheckException {
		Field field = findField(checkImplementation.getClass(), "context");
		if (field != null && field.getType().isAssignableFrom(context.getClass())) {
			try {
				field.setAccessible(true);
				field.set(checkImplementation, context);
			} catch (IllegalAccessException e) {
				throw new CheckException("Cannot set the context of check " + checkInfo.getId(), e);
			}
		}
		initialize();
	}

	/** Runs the check on the element of its context. */
	public void execute() throws CheckException {
		invokeIfPresent("execute");
	}

	/** Calls the method of the name without arguments, if the check has it. */
	private void invokeIfPresent(String methodName) throws CheckException {
		for (Class<?> type = checkImplementation.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Method method = type.getDeclaredMethod(methodName);
				method.setAccessible(true);
				method.invoke(checkImplementation);
				return;
			} catch (NoSuchMethodException e) {
				// look in the super class
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof CheckException) {
					throw (CheckException) e.getCause();
				}
				throw new CheckException("Check " + checkInfo.getId() + " failed: " + e.getCause(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new CheckException(e);
			}
		}
	}

	/** Returns the field of the name in the class or its super classes, {@code null} if there is none. */
	private static Field findField(Class<?> type, String name) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			try {
				return current.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		return null;
	}
}
