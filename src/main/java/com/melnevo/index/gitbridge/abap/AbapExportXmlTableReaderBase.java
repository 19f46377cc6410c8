package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base class of readers of the XML tables in ABAP exports: each record is an element named like
 * {@link #getRecordElement()}, whose child elements, named like the constants of the fields enum, hold the values
 * of the record's fields.
 */
public abstract class AbapExportXmlTableReaderBase<E extends Enum<E>> {

	/** The parsed XML. */
	private final Document document;

	/** The fields enum. */
	private final Class<E> fieldsClass;

	/** The field values of the record being processed. */
	private final Map<E, String> currentRecord;

	/** Parses the XML table. */
	protected AbapExportXmlTableReaderBase(String content, Class<E> fieldsClass) throws GitBridgeException {
		this.fieldsClass = fieldsClass;
		this.currentRecord = new EnumMap<>(fieldsClass);
		try {
			document = XMLUtils.parse(XMLUtils.toInputSource(content));
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Could not parse ABAP export XML table", e);
		}
	}

	/** Returns the element of the fields enum that names the record elements. */
	protected abstract E getRecordElement();

	/** Processes the current record, whose field values {@link #getChildText(Enum)} returns. */
	protected abstract void processRecord();

	/** Calls {@link #processRecord()} for each record, in document order. */
	protected void readRecords() {
		// getElementsByTagName searches all descendants, so record elements count at any depth.
		for (Element record : XMLUtils.elementNodes(document.getElementsByTagName(getRecordElement().name()))) {
			// The record is cleared each time so values of the previous record never carry over;
			// an absent field then reads as empty.
			currentRecord.clear();
			for (Element child : XMLUtils.elementNodes(record.getChildNodes())) {
				// Only child tags that yield a constant of the fields enum are stored.
				E field = EnumUtils.valueOf(fieldsClass, child.getTagName());
				if (field != null) {
					// Values are trimmed, so a whitespace-only value reads as empty. If a tag
					// repeats, the last value wins.
					currentRecord.put(field, child.getTextContent().trim());
				}
			}
			processRecord();
		}
	}

	/** Returns the value of the field in the current record; empty if the record has none. */
	protected String getChildText(E field) {
		return currentRecord.getOrDefault(field, "");
	}
}
