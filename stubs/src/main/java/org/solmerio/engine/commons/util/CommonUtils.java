// Stand-in for the host engine's org.solmerio.engine.commons.util.CommonUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.commons.util;

/** Stand-in for the engine's CommonUtils. */
public class CommonUtils {
}
