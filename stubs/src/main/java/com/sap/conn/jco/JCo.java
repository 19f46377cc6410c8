// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCo (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/**
 * Entry point of SAP JCo. The SAP JCo runtime (with its native library) is not part of this installation, so units
 * can not be created; callers check {@code JcoReflectionUtils.isJCoLibraryLoaded()} first.
 */
public final class JCo {

	private JCo() {
		// static entry point
	}

	/** Returns the attributes for a new background unit. */
	public static JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
		return new JCoBackgroundUnitAttributes();
	}

	/** Creates a unit of background functions; fails without the SAP JCo runtime. */
	public static JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes attributes) throws JCoException {
		// Always throws here; SAP JCo returns a new unit.
		throw new JCoException("The SAP JCo runtime is not available in this installation");
	}

	/** Returns the identifier of a unit. */
	public static JCoUnitIdentifier createUnitIdentifier(String id, JCoUnitIdentifier.Type type) {
		return () -> id;
	}
}
