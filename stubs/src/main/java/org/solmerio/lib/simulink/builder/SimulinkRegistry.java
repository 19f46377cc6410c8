// Stand-in for the host engine's org.solmerio.lib.simulink.builder.SimulinkRegistry (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps the human-readable labels of Simulink block types. A lookup source is an XML document whose
 * {@code block} elements carry the attributes {@code type} and {@code label}; later sources override earlier ones.
 */
public class SimulinkRegistry {

	/** The single instance. */
	private static final SimulinkRegistry INSTANCE = new SimulinkRegistry();

	/** The labels by block type. */
	private final Map<String, String> labels = new ConcurrentHashMap<>();

	/** Returns the single instance. */
	public static SimulinkRegistry getInstance() {
		return INSTANCE;
	}

	/** Loads the block labels of the source. */
	public void loadSimulinkSource(InputSource source) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList blocks = factory.newDocumentBuilder().parse(source).getElementsByTagName("block");
			for (int i = 0; i < blocks.getLength(); i++) {
				Element block = (Element) blocks.item(i);
				labels.put(block.getAttribute("type"), block.getAttribute("label"));
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new IllegalArgumentException("Invalid Simulink block label lookup source", e);
		}
	}
}
