// Stand-in for the host engine's org.solmerio.lib.commons.xml.XMLUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.xml;

/** Stand-in for the engine's XMLUtils. */
public class XMLUtils {
}
