package com.melnevo.index.check;

import eu.cqse.check.framework.core.option.CheckOptionWrapper;

import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour;
import org.solmerio.engine.index.configuration.model.StringOptionDescriptor;

/**
 * An option of a custom check as an option of the analysis configuration: keeps the configured value (starting with
 * the option's default) and converts the configured text to the option's type.
 *
 * @param <T>
 *            the type of the option's value.
 */
public class CheckOptionDescriptor<T> implements IConfigOptionDescriptorBehaviour {

	/** The identifier of the check. */
	private final String checkIdentifier;

	/** The option of the check. */
	private final CheckOptionWrapper<T> option;

	/** The configured value. */
	private Object value;

	/** Creates the descriptor of the option of the check. */
	public CheckOptionDescriptor(String checkIdentifier, CheckOptionWrapper<T> option) {
		this.checkIdentifier = checkIdentifier;
		this.option = option;
		// Starting at the default means an option that was never configured still gives a value to
		// the option store.
		this.value = option.getDefaultValue();
	}

	/** Returns the identifier of the check. */
	public String getCheckIdentifier() {
		return checkIdentifier;
	}

	/** Returns the option of the check. */
	public CheckOptionWrapper<T> getOption() {
		return option;
	}

	/** Returns the option as an option of the analysis configuration, which keeps its value in this descriptor. */
	public ConfigOptionDescriptorBase wrapIntoConfigOptionDescriptor() {
		return new StringOptionDescriptor(option.getName(), option.getDescription(), false, this);
	}

	@Override
	public void storeValue(Object newValue) {
		// Only text for a non-String option is converted. Values of any other type are stored as
		// given, without a type check.
		if (newValue instanceof String && option.getType() != String.class) {
			value = convert((String) newValue, option.getType());
		} else {
			value = newValue;
		}
	}

	@Override
	public Object retrieveValue() {
		return value;
	}

	@Override
	public String getTypeName() {
		return option.getType().getSimpleName();
	}

	/** Converts the text to the type (numbers, booleans and enums; other types keep the text). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String text, Class<?> type) {
		// Malformed numbers throw NumberFormatException and unknown enum names throw
		// IllegalArgumentException. Boolean.valueOf never throws: any text other than "true" in
		// any case gives false.
		String trimmed = text.trim();
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(trimmed);
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(trimmed);
		}
		if (type == Double.class || type == double.class) {
			return Double.valueOf(trimmed);
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(trimmed);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) type, trimmed);
		}
		// Unsupported types keep the untrimmed text, surrounding blanks included.
		return text;
	}
}
