// Stand-in for the host engine's org.solmerio.lib.commons.net.UrlUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.net;

/** Stand-in for the engine's UrlUtils. */
public class UrlUtils {
}
