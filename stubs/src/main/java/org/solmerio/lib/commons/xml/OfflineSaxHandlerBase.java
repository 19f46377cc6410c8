// Stand-in for the host engine's org.solmerio.lib.commons.xml.OfflineSaxHandlerBase (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.xml;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Base class of SAX handlers that never load external entities (such as DTDs) from the net or disk. */
public abstract class OfflineSaxHandlerBase extends DefaultHandler {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
