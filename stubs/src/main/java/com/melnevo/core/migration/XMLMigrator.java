// Stand-in for the host engine's com.melnevo.core.migration.XMLMigrator (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Parses XML, applies XML migrations in order and writes the XML back. */
public class XMLMigrator {

	/** The migrations, in the order they are applied. */
	private final List<? extends IXmlMigration> migrations;

	/** Creates a migrator for the migrations. */
	public XMLMigrator(List<? extends IXmlMigration> migrations) {
		this.migrations = migrations;
	}

	/** Creates a migrator for the migrations. */
	public XMLMigrator(IXmlMigration... migrations) {
		this(Arrays.asList(migrations));
	}

	/** Applies the migrations to the XML and returns the result. */
	public String migrate(String xml) throws MigrationException {
		Document document = parse(xml);
		for (IXmlMigration migration : migrations) {
			migration.migrate(document);
		}
		return write(document);
	}

	private static Document parse(String xml) throws MigrationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new MigrationException(e);
		}
	}

	private static String write(Document document) throws MigrationException {
		try {
			StringWriter writer = new StringWriter();
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new MigrationException(e);
		}
	}
}
