// Stand-in for the host engine's org.solmerio.engine.dotnet.fxcop.FxCopReportReader (not part of this program): only the members this program calls.
package org.solmerio.engine.dotnet.fxcop;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads FxCop XML reports: each {@code Issue} of a {@code Message} (by {@code CheckId} and {@code TypeName}) within a
 * {@code Type} (within a {@code Namespace}) is handed to the consumer with its text, {@code Path}, {@code File} and
 * {@code Line}.
 */
public class FxCopReportReader {

	/** Receives the issues read. */
	@FunctionalInterface
	public interface IFindingConsumer {

		/**
		 * Receives an issue: its message, the directory and file (may be empty), the rule id, the qualified type, the
		 * line (0 if none), and the check's id and name.
		 */
		void accept(String message, String path, String file, String ruleId, String type, int lineNumber,
				String checkId, String checkName);
	}

	private final IFindingConsumer consumer;

	/** Creates the reader handing issues to the consumer. */
	public FxCopReportReader(IFindingConsumer consumer) {
		this.consumer = consumer;
	}

	/** Reads the report. */
	public void loadReport(String report) throws SolmeRioException {
		try {
			XMLUtils.parseSAX(report, new FxCopHandler());
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Could not read FxCop report: " + e.getMessage(), e);
		}
	}

	/** Tracks the namespace, types and message around each issue. */
	private class FxCopHandler extends OfflineSaxHandlerBase {

		private String namespace = "";
		private final Deque<String> types = new ArrayDeque<>();
		private String checkId;
		private String checkName;
		private Attributes issueAttributes;
		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "Namespace":
				namespace = attributes.getValue("Name");
				break;
			case "Type":
				types.addLast(attributes.getValue("Name"));
				break;
			case "Message":
				checkId = attributes.getValue("CheckId");
				checkName = attributes.getValue("TypeName");
				break;
			case "Issue":
				issueAttributes = new org.xml.sax.helpers.AttributesImpl(attributes);
				text.setLength(0);
				break;
			default:
				break;
			}
		}

		@Override
		public void characters(char[] characters, int start, int length) {
			if (issueAttributes != null) {
				text.append(characters, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("Type".equals(qName)) {
				types.removeLast();
			} else if ("Namespace".equals(qName)) {
				namespace = "";
			} else if ("Issue".equals(qName) && issueAttributes != null) {
				String type = String.join("+", types);
				if (!namespace.isEmpty() && !type.isEmpty()) {
					type = namespace + "." + type;
				}
				String line = issueAttributes.getValue("Line");
				consumer.accept(text.toString().trim(), emptyIfNull(issueAttributes.getValue("Path")),
						emptyIfNull(issueAttributes.getValue("File")), checkId, type,
						line == null ? 0 : Integer.parseInt(line), checkId, checkName);
				issueAttributes = null;
			}
		}

		private String emptyIfNull(String value) {
			if (value == null) {
				return "";
			}
			return value;
		}
	}
}
