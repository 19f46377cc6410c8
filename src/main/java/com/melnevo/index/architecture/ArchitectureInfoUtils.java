package com.melnevo.index.architecture;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.architecture.format.ECodeMappingType;

/** Utils for validating ArchitectureInfo objects sent to the instance. */
public class ArchitectureInfoUtils {

	/**
	 * Validates an architecture info sent to the instance. Throws a
	 * BadRequestException if the info cannot be validated (see
	 * {@link #validateComponents}).
	 */
	public static void validate(ArchitectureInfo architecture) {
		validateComponents(architecture.getComponents());
	}

	/**
	 * Validates a list of components and their sub-components. Throws a
	 * BadRequestException if any components with invalid code mappings are found.
	 */
	private static void validateComponents(List<ArchitectureComponentInfo> components) {
		for (ArchitectureComponentInfo component : components) {
			// Sub-components are checked before the component's own mappings, so the first error
			// reported is the deepest invalid mapping on that branch of the tree.
			validateComponents(component.getSubComponents());
			validateCodeMappings(component);
		}
	}

	/**
	 * Checks that the include/exclude code mappings of a component are valid
	 * regular expressions. Throws a BadRequestException otherwise.
	 */
	private static void validateCodeMappings(ArchitectureComponentInfo component) {
		for (String[] mappingData : component.getCodeMappings()) {
			// The type name is upper-cased before lookup; a name matching no constant makes
			// valueOf throw IllegalArgumentException, not BadRequestException.
			ECodeMappingType codeMappingType = ECodeMappingType.valueOf(mappingData[0].toUpperCase());
			// Only validate the mappings that are given as regular expressions
			if (codeMappingType != ECodeMappingType.INCLUDE && codeMappingType != ECodeMappingType.EXCLUDE) {
				continue;
			}
			try {
				// Only compiled to check syntax; the resulting pattern is discarded.
				Pattern.compile(mappingData[1]);
			} catch (PatternSyntaxException e) {
				// The pattern text and component name go into the message so the client can locate
				// the bad entry.
				throw new BadRequestException(
						"Code mapping pattern " + mappingData[1] + " of component " + component.getName() +
								" is invalid!", e);
			}
		}
	}
}
