// Stand-in for the host engine's org.solmerio.lib.commons.io.DotNetUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.io;

/** Stand-in for the engine's DotNetUtils. */
public class DotNetUtils {
}
