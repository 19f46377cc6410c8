// Stand-in for the SOAP binding of the Polarion web service client's ports (vendor library, not served by a registry): makes the calls with Axis and maps the answers to the stand-in types.
package com.polarion.alm.ws.client;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A port of a Polarion web service at an endpoint address. Each call is a document-style SOAP request sent with Axis
 * through the locator's service, so the handlers registered for the port (e.g. the session handler) run: the body
 * element is named by the operation (in the port's namespace) and holds one element per parameter; the answer's body
 * element holds the return value as its first child. Elements map by name to the bean properties of the stand-in
 * types; an array is an element whose child elements are its items; a value whose property is of type Object names
 * its type with {@code xsi:type} (XML Schema types, {@code ArrayOf<type>}, or a stand-in type's simple name).
 */
public class WebServicePort {

	/** The packages of the stand-in types that {@code xsi:type} names. */
	private static final String[] TYPE_PACKAGES = { "com.polarion.alm.ws.client.types.",
			"com.polarion.alm.ws.client.types.tracker.", "com.polarion.alm.ws.client.types.projects." };

	/** The prefix of the XML type of an array. */
	private static final String ARRAY_TYPE_PREFIX = "ArrayOf";

	/** The service (locator) whose handler registry applies to the calls. */
	private final Service service;

	/** The name of the port; its namespace is the namespace of the operations. */
	private final QName portName;

	/** The endpoint address. */
	private final String endpointAddress;

	/** Constructor. */
	public WebServicePort(Service service, QName portName, String endpointAddress) {
		this.service = service;
		this.portName = portName;
		this.endpointAddress = endpointAddress;
	}

	/**
	 * Calls the operation with the parameters (names and values in turn; a null value is left out) and returns the
	 * answer as the return type ({@code null} for {@link Void}). A SOAP fault or a failed transport is thrown.
	 */
	public <T> T call(String operation, Class<T> returnType, Object... parameters) throws RemoteException {
		try {
			Document document = DocumentBuilderFactory.newNSInstance().newDocumentBuilder().newDocument();
			Element request = document.createElementNS(portName.getNamespaceURI(), "ns:" + operation);
			for (int i = 0; i < parameters.length; i += 2) {
				if (parameters[i + 1] != null) {
					request.appendChild(toElement(document, (String) parameters[i], parameters[i + 1]));
				}
			}
			Call call = (Call) service.createCall(portName);
			call.setTargetEndpointAddress(endpointAddress);
			Vector<?> answer = (Vector<?>) call.invoke(new Object[] { new SOAPBodyElement(request) });
			if (returnType == Void.class || answer.isEmpty()) {
				return null;
			}
			List<Element> values = childElements(((SOAPBodyElement) answer.get(0)).getAsDOM());
			if (values.isEmpty()) {
				return null;
			}
			return returnType.cast(toValue(values.get(0), returnType));
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException("The call of " + operation + " at " + endpointAddress + " failed", e);
		}
	}

	/** Returns the element of a parameter: a string as text, an array with an item element per entry. */
	private static Element toElement(Document document, String name, Object value) {
		Element element = document.createElementNS(null, name);
		if (value instanceof Object[]) {
			for (Object item : (Object[]) value) {
				element.appendChild(toElement(document, "item", item));
			}
		} else {
			element.setTextContent(String.valueOf(value));
		}
		return element;
	}

	/** Returns the value of the element as the type. */
	private static Object toValue(Element element, Class<?> type) throws ReflectiveOperationException {
		if ("true".equals(element.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil"))) {
			return null;
		}
		if (type == Object.class) {
			type = resolveXsiType(element.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type"));
		}
		String text = element.getTextContent().trim();
		if (type == String.class) {
			return element.getTextContent();
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		}
		if (type == Calendar.class || type == Date.class) {
			Calendar calendar = DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(text).toGregorianCalendar();
			return type == Date.class ? calendar.getTime() : calendar;
		}
		if (type == QName.class) {
			int colon = text.indexOf(':');
			return new QName(element.lookupNamespaceURI(colon < 0 ? null : text.substring(0, colon)),
					text.substring(colon + 1));
		}
		List<Element> children = childElements(element);
		if (type.isArray()) {
			Object array = Array.newInstance(type.getComponentType(), children.size());
			for (int i = 0; i < children.size(); i++) {
				Array.set(array, i, toValue(children.get(i), type.getComponentType()));
			}
			return array;
		}
		// Any other type, such as long or double, is built as a bean here and fails, whereas an
		// Axis-generated binding maps those XML Schema types too.
		Object bean = type.getConstructor().newInstance();
		for (Element child : children) {
			Method setter = findSetter(type, child.getLocalName());
			if (setter != null) {
				setter.invoke(bean, toValue(child, setter.getParameterTypes()[0]));
			}
		}
		return bean;
	}

	/** Returns the class an {@code xsi:type} names (a string without one). */
	private static Class<?> resolveXsiType(String xsiType) throws ClassNotFoundException {
		String name = xsiType.substring(xsiType.indexOf(':') + 1);
		if (name.startsWith(ARRAY_TYPE_PREFIX)) {
			return resolveXsiType(name.substring(ARRAY_TYPE_PREFIX.length())).arrayType();
		}
		switch (name) {
		case "":
		case "string":
			return String.class;
		case "boolean":
			return Boolean.class;
		case "int":
			return Integer.class;
		case "dateTime":
			return Calendar.class;
		case "date":
			return Date.class;
		default:
			for (String typePackage : TYPE_PACKAGES) {
				try {
					return Class.forName(typePackage + name);
				} catch (ClassNotFoundException e) {
					// look in the next package
				}
			}
			throw new ClassNotFoundException("Unknown type " + xsiType);
		}
	}

	/** Returns the setter of the property, or {@code null}. */
	private static Method findSetter(Class<?> type, String property) {
		String setterName = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method method : type.getMethods()) {
			if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
				return method;
			}
		}
		return null;
	}

	/** Returns the child elements of the element. */
	private static List<Element> childElements(Element element) {
		List<Element> children = new ArrayList<>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
