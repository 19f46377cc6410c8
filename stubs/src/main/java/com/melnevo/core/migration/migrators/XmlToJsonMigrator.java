// Stand-in for the host engine's com.melnevo.core.migration.migrators.XmlToJsonMigrator (not part of this program): only the members this program calls.
package com.melnevo.core.migration.migrators;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Turns an object stored as XML into the JSON that Jackson reads back as that object. The XML is the XStream form of
 * the version container: its payload element holds the object and names the object's class in its class attribute,
 * each field is a child element, a collection's items are child elements (or comma-separated text), a map's items are
 * entry elements with the key first and the value last. The Jackson properties of the class tell which element is a
 * map, a collection, an object or a value.
 */
public final class XmlToJsonMigrator {

	private XmlToJsonMigrator() {
		// static helpers only
	}

	/** Returns the JSON form of the XML. */
	public static String migrate(String xml) throws MigrationException {
		try {
			Element container = XMLUtils.parse(XMLUtils.toInputSource(xml)).getDocumentElement();
			Element payload = XMLUtils.elementNodes(container.getChildNodes()).stream()
					.filter(element -> element.getTagName().equals("payload")).findFirst()
					.orElseThrow(() -> new MigrationException("No payload in " + container.getTagName()));
			ObjectMapper mapper = JsonUtils.getObjectMapper();
			JavaType type = mapper.constructType(
					Class.forName(payload.getAttribute("class"), false, XmlToJsonMigrator.class.getClassLoader()));
			return mapper.writeValueAsString(toJson(payload, type, mapper));
		} catch (IOException | SAXException | ClassNotFoundException e) {
			throw new MigrationException(e);
		}
	}

	/** Returns the JSON of the element that holds a value of the type. */
	private static JsonNode toJson(Element element, JavaType type, ObjectMapper mapper) {
		List<Element> children = XMLUtils.elementNodes(element.getChildNodes());
		if (type.isMapLikeType()) {
			ObjectNode map = mapper.createObjectNode();
			for (Element entry : children) {
				List<Element> keyAndValue = XMLUtils.elementNodes(entry.getChildNodes());
				map.set(keyAndValue.get(0).getTextContent(),
						toJson(keyAndValue.get(keyAndValue.size() - 1), type.getContentType(), mapper));
			}
			return map;
		}
		if (type.isCollectionLikeType() || type.isArrayType()) {
			ArrayNode array = mapper.createArrayNode();
			for (Element item : children) {
				array.add(toJson(item, type.getContentType(), mapper));
			}
			if (children.isEmpty() && !element.getTextContent().isBlank()) {
				for (String item : element.getTextContent().trim().split("[\\s,]+")) {
					array.add(item);
				}
			}
			return array;
		}
		if (children.isEmpty()) {
			return TextNode.valueOf(element.getTextContent());
		}
		List<BeanPropertyDefinition> properties = mapper.getDeserializationConfig().introspect(type).findProperties();
		ObjectNode object = mapper.createObjectNode();
		for (Element field : children) {
			JavaType fieldType = properties.stream().filter(property -> property.getName().equals(field.getTagName()))
					.map(BeanPropertyDefinition::getPrimaryType).findFirst().orElse(mapper.constructType(Object.class));
			object.set(field.getTagName(), toJson(field, fieldType, mapper));
		}
		return object;
	}
}
