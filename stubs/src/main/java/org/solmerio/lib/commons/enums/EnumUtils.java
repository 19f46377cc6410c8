// Stand-in for the host engine's org.solmerio.lib.commons.enums.EnumUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.enums;

/** Stand-in for the engine's EnumUtils. */
public class EnumUtils {
}
