// Stand-in for the host engine's option descriptors of exposed fields (not part of this program): only what autoExpose needs.
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import java.util.LinkedHashMap;
import java.util.Map;
import java.lang.reflect.Modifier;

/**
 * The option of a field annotated with {@link ConfigExposed}: the value lives in the field of the object. Lists take
 * one value per line or comma separated; pair lists take "first -> second" per line or comma separated; lines
 * starting with "##" are ignored.
 */
class FieldOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** The object holding the field. */
	private final transient Object target;

	/** The field. */
	private final transient Field field;

	/** Creates the option of the annotated field of the object. */
	FieldOptionDescriptor(Object target, Field field, ConfigExposed exposed) {
		super(exposed.name(), exposed.description(), null, exposed.visibility(), exposed.multilineText(),
				exposed.changeRequiresReAnalysis(), field);
		this.target = target;
		this.field = field;
		field.setAccessible(true);
	}

	@Override
	public Object retrieveValue() {
		try {
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot read option field " + field, e);
		}
	}

	@Override
	protected void storeValue(Object newValue) {
		try {
			// the default may be unmodifiable, so the field gets the new value
			field.set(target, newValue);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot write option field " + field, e);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Object parseValue(String rawValue) throws ProjectConfigurationException {
		Class<?> type = field.getType();
		if (List.class.isAssignableFrom(type)) {
			List<String> values = new ArrayList<>();
			// commas escaped as "\," belong to the value
			for (String line : rawValue.split("\\n|(?<!\\\\),")) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("##")) {
					values.add(StringUtils.unescapeChars(line.trim(), Map.of(",", "\\,")));
				}
			}
			return values;
		}
		if (PairList.class.isAssignableFrom(type)) {
			boolean booleanValues = field.getGenericType() instanceof ParameterizedType && Boolean.class
					.equals(((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1]);
			PairList<String, Object> values = new PairList<>();
			for (String line : rawValue.split("\\n|(?<!\\\\),")) {
				if (line.trim().isEmpty() || line.trim().startsWith("##")) {
					continue;
				}
				String pairSeparator = TriggerBuilder.PAIR_SEPARATOR.trim();
				int separator = line.indexOf(pairSeparator);
				if (separator < 0) {
					throw new ProjectConfigurationException(
							"Expected 'key " + pairSeparator + " value' in option " + getName() + ": " + line);
				}
				String second = StringUtils.unescapeChars(line.substring(separator + pairSeparator.length()).trim(),
						Map.of(",", "\\,"));
				values.add(line.substring(0, separator).trim(), booleanValues ? Boolean.valueOf(second) : second);
			}
			return values;
		}
		if (type.isEnum()) {
			try {
				return Enum.valueOf((Class<Enum>) type, rawValue.trim());
			} catch (IllegalArgumentException e) {
				throw new ProjectConfigurationException("Invalid value for option " + getName() + ": " + rawValue, e);
			}
		}
		return super.parseValue(rawValue);
	}

	@Override
	public String getTypeName() {
		return field.getType().getSimpleName();
	}

	/** Creates the options of all non-static fields of the object (and its superclasses) annotated with {@link ConfigExposed}, by field name. */
	static Map<String, ConfigOptionDescriptorBase> exposeFields(Object target) {
		Map<String, ConfigOptionDescriptorBase> options = new LinkedHashMap<>();
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			hierarchy.add(0, type);
		}
		for (Class<?> type : hierarchy) {
			for (Field field : type.getDeclaredFields()) {
				ConfigExposed exposed = field.getAnnotation(ConfigExposed.class);
				if (exposed != null && !Modifier.isStatic(field.getModifiers())) {
					options.put(field.getName(), new FieldOptionDescriptor(target, field, exposed));
				}
			}
		}
		return options;
	}
}
