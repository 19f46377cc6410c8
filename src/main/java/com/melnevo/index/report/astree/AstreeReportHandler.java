package com.melnevo.index.report.astree;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/**
 * Reads the files, locations and alarm messages of an Astree XML report: {@code file} elements (attributes
 * {@code id}, {@code name}), {@code location} elements ({@code id}, {@code file_id}, optional {@code start_line},
 * {@code end_line}) and {@code alarm_message} elements ({@code location_id}, {@code type}; the message is the
 * {@code message} attribute or the element's text).
 */
public class AstreeReportHandler extends OfflineSaxHandlerBase {

	/**
	 * Filled in document order and handed out live by the getters below.
	 */
	private final List<AstreeFile> files = new ArrayList<>();
	private final List<AstreeLocation> locations = new ArrayList<>();
	private final List<AstreeAlarmMessage> alarmMessages = new ArrayList<>();

	/** The attributes of the alarm message being read, {@code null} outside of one. */
	private @Nullable Attributes alarmAttributes;

	/** The text of the alarm message being read. */
	private final StringBuilder alarmText = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "file":
			files.add(new AstreeFile(attributes.getValue("id"), attributes.getValue("name")));
			break;
		case "location":
			locations.add(new AstreeLocation(attributes.getValue("id"), attributes.getValue("file_id"),
					parseLine(attributes.getValue("start_line")), parseLine(attributes.getValue("end_line"))));
			break;
		case "alarm_message":
			// SAX parsers may reuse the Attributes object once startElement returns, so a copy is
			// kept until the end tag.
			alarmAttributes = new org.xml.sax.helpers.AttributesImpl(attributes);
			// Drops the text of the previous alarm message.
			alarmText.setLength(0);
			break;
		default:
			break;
		}
	}

	@Override
	public void characters(char[] characters, int start, int length) {
		// Text outside an alarm message is ignored; text of elements nested inside one is appended
		// too.
		if (alarmAttributes != null) {
			alarmText.append(characters, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!"alarm_message".equals(qName) || alarmAttributes == null) {
			return;
		}
		// A message attribute wins over the element's text.
		String message = alarmAttributes.getValue("message");
		if (message == null) {
			message = alarmText.toString().trim();
		}
		alarmMessages.add(new AstreeAlarmMessage(alarmAttributes.getValue("type"), message,
				alarmAttributes.getValue("location_id")));
		// Resetting stops text after the end tag from being collected.
		alarmAttributes = null;
	}

	private static Optional<Integer> parseLine(@Nullable String line) {
		if (line == null || line.isBlank()) {
			return Optional.empty();
		}
		// " 12 " gives 12; a non-number throws NumberFormatException out of the handler.
		return Optional.of(Integer.parseInt(line.trim()));
	}

	/** Returns the files of the report. */
	public List<AstreeFile> getFiles() {
		return files;
	}

	/** Returns the locations of the report. */
	public List<AstreeLocation> getLocations() {
		return locations;
	}

	/** Returns the alarm messages of the report. */
	public List<AstreeAlarmMessage> getAlarmMessages() {
		return alarmMessages;
	}
}
