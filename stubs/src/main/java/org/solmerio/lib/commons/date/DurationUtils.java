// Stand-in for the host engine's org.solmerio.lib.commons.date.DurationUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.date;

/** Stand-in for the engine's DurationUtils. */
public class DurationUtils {
}
