// Stand-in for the host engine's org.solmerio.lib.commons.xml.OfflineSaxHandlerBase (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.xml;

/** Stand-in for the engine's OfflineSaxHandlerBase. */
public abstract class OfflineSaxHandlerBase {
}
