package com.melnevo.index.report.findbugs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Knows the bug patterns of FindBugs from its message collection ({@code messages.xml}): for each pattern
 * ({@code BugPattern type}) its {@code ShortDescription} and {@code Details}.
 */
public class FindbugsMessageManager {

	/** The message collection, relative to this class. */
	private static final String MESSAGES_FILE = "messages.xml";

	/** The single instance, created on first use. */
	private static FindbugsMessageManager instance;

	/** The pattern types by short description. */
	private final Map<String, String> typesByShortDescription = new HashMap<>();

	/** The short descriptions by pattern type. */
	private final Map<String, String> shortDescriptionsByType = new HashMap<>();

	/** The detailed descriptions by pattern type. */
	private final Map<String, String> detailsByType = new HashMap<>();

	/**
	 * The whole message collection is read once; a missing or malformed file makes construction
	 * fail with a SolmeRioException.
	 */
	private FindbugsMessageManager() throws SolmeRioException {
		try {
			XMLUtils.parseSAX(Resource.of(FindbugsMessageManager.class, MESSAGES_FILE).getContent(),
					new MessagesHandler());
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Could not read the FindBugs messages: " + e.getMessage(), e);
		}
	}

	/** Returns the single instance of this class. */
	public static synchronized FindbugsMessageManager getInstance() throws SolmeRioException {
		// Creation is lazy and synchronized; if the constructor throws, instance stays null and
		// the next call tries again.
		if (instance == null) {
			instance = new FindbugsMessageManager();
		}
		return instance;
	}

	/** Returns the type of the pattern with the short description, {@code null} if none. */
	public String getTypeForShortDescription(String shortDescription) {
		// Lookup is by exact text, which is stored trimmed, so the argument must match without
		// surrounding blanks.
		return typesByShortDescription.get(shortDescription);
	}

	/** Returns the short description of the pattern type, the type itself if it is unknown. */
	public String getShortDescription(String type) {
		// Falling back to the type itself means callers always get a label to show.
		return shortDescriptionsByType.getOrDefault(type, type);
	}

	/** Returns the detailed description of the pattern type, empty if it is unknown. */
	public String getDetailedDescription(String type) {
		return detailsByType.getOrDefault(type, "");
	}

	/** Reads the bug patterns. */
	private class MessagesHandler extends OfflineSaxHandlerBase {

		private String currentType;
		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Only a BugPattern element sets the current type; descriptions outside a pattern are
			// ignored because the type is null there.
			if ("BugPattern".equals(qName)) {
				currentType = attributes.getValue("type");
			}
			// The buffer holds only the character data after the most recent start tag.
			text.setLength(0);
		}

		@Override
		public void characters(char[] characters, int start, int length) {
			text.append(characters, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (currentType == null) {
				return;
			}
			if ("ShortDescription".equals(qName)) {
				// If two patterns share a short description, the later one wins in this reverse
				// map.
				typesByShortDescription.put(text.toString().trim(), currentType);
				shortDescriptionsByType.put(currentType, text.toString().trim());
			} else if ("Details".equals(qName)) {
				detailsByType.put(currentType, text.toString().trim());
			} else if ("BugPattern".equals(qName)) {
				// Clearing the type ends the pattern, so later elements are not attributed to it.
				currentType = null;
			}
		}
	}
}
