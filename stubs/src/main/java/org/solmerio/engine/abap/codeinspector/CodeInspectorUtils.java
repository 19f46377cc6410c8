// Stand-in for the host engine's org.solmerio.engine.abap.codeinspector.CodeInspectorUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.abap.codeinspector;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Helpers for the results of the SAP Code Inspector. */
public class CodeInspectorUtils {

	/**
	 * Returns the ABAP element (the file in the repository) a result belongs to: a class for results in a class
	 * (whose sub-objects are its includes), else the sub-object if it names an element, else the object; {@code null}
	 * if that is of no known type.
	 */
	public static UniqueAbapElementName buildAbapElementNameForCodeInspectorResult(String objectType,
			String objectName, String subObjectType, String subObjectName) {
		EAbapObjectType type = EnumUtils.valueOf(EAbapObjectType.class, StringUtils.emptyIfNull(objectType));
		if (type != EAbapObjectType.CLAS && !StringUtils.isEmpty(subObjectName)) {
			EAbapObjectType subType = EnumUtils.valueOf(EAbapObjectType.class,
					StringUtils.emptyIfNull(subObjectType));
			if (subType != null) {
				return new UniqueAbapElementName(subType, subObjectName);
			}
		}
		if (type == null || StringUtils.isEmpty(objectName)) {
			return null;
		}
		return new UniqueAbapElementName(type, objectName);
	}
}
