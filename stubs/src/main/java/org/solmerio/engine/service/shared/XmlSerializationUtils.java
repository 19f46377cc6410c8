// Stand-in for the host engine's org.solmerio.engine.service.shared.XmlSerializationUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule.Priority;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Reads XML into objects: classes annotated for XStream ({@link XStreamAlias}) are read with XStream, all others with
 * Jackson's XML mapper (Jackson and Jakarta XML-binding annotations).
 */
public final class XmlSerializationUtils {

	/**
	 * Reads XML with Jackson; Jakarta XML-binding annotations are honoured after Jackson's own; unknown elements are
	 * ignored.
	 */
	private static final XmlMapper XML_MAPPER = (XmlMapper) new XmlMapper()
			.registerModule(new JakartaXmlBindAnnotationModule().setPriority(Priority.SECONDARY))
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private XmlSerializationUtils() {
		// static helpers only
	}

	/** Reads the XML into an object of the class. */
	public static <T> T deserializeFromXML(String xml, Class<T> type) throws IOException {
		if (type.isAnnotationPresent(XStreamAlias.class)) {
			// objects are made through their constructors, so fields keep the values their declarations give them
			XStream xstream = new XStream(new PureJavaReflectionProvider());
			xstream.allowTypesByWildcard(new String[] { type.getPackageName() + ".**" });
			xstream.processAnnotations(type);
			xstream.ignoreUnknownElements();
			try {
				return type.cast(xstream.fromXML(xml));
			} catch (XStreamException | ClassCastException e) {
				throw new IOException("Could not read XML as " + type.getName(), e);
			}
		}
		return XML_MAPPER.readValue(xml, type);
	}

	/** Reads the XML into a JSON tree (elements and attributes become fields). */
	public static JsonNode parseXmlToJsonNode(String xml) throws IOException {
		return XML_MAPPER.readTree(xml);
	}
}
