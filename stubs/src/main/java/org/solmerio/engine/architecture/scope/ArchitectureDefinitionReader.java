// Stand-in for the host engine's org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader (not part of this program): only the members this program calls.
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads architecture files. The format is XML:
 *
 * <pre>
 * &lt;architecture name="..." file-based="false" finding-creation="VIOLATIONS" scope-include="" scope-exclude=""
 *     creation-info="..."&gt;
 *   &lt;component name="..." stereotype="" spec-item-mapping="" x="0" y="0" width="100" height="50"&gt;
 *     &lt;code-mapping type="include|exclude" regex="..."/&gt;
 *     &lt;component ...&gt; (sub-components)
 *   &lt;/component&gt;
 *   &lt;policy source="component" target="component" type="ALLOW|DENY|TOLERATE_EXPLICIT" points="x,y x,y"&gt;
 *     &lt;tolerated source="type" target="type"/&gt;
 *   &lt;/policy&gt;
 *   &lt;constraint source="regex" target="regex"/&gt;
 * &lt;/architecture&gt;
 * </pre>
 */
public class ArchitectureDefinitionReader {

	/** Reads the architecture file at the uniform path from its content. */
	public static ArchitectureDefinition read(String uniformPath, String content) throws SolmeRioException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)))
					.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not read architecture " + uniformPath + ": " + e.getMessage(), e);
		}
		if (!"architecture".equals(root.getTagName())) {
			throw new SolmeRioException("Not an architecture: " + uniformPath);
		}
		try {
			String name = root.hasAttribute("name") ? root.getAttribute("name") : uniformPath;
			EFindingCreationType findingCreation = root.hasAttribute("finding-creation")
					? EFindingCreationType.valueOf(root.getAttribute("finding-creation").toUpperCase())
					: EFindingCreationType.VIOLATIONS;
			ArchitectureDefinition architecture = new ArchitectureDefinition(uniformPath, name,
					Boolean.parseBoolean(root.getAttribute("file-based")), findingCreation,
					root.getAttribute("scope-include"), root.getAttribute("scope-exclude"),
					root.hasAttribute("creation-info") ? root.getAttribute("creation-info") : null);
			Map<String, ComponentNode> componentsByName = new HashMap<>();
			componentsByName.put(name, architecture);
			readComponents(root, architecture, componentsByName);
			for (Element policy : XMLUtils.getNamedChildren(root, "policy")) {
				architecture.policies.add(readPolicy(policy, componentsByName));
			}
			architecture.declaredPolicies = architecture.policies.size();
			for (Element constraint : XMLUtils.getNamedChildren(root, "constraint")) {
				architecture.constraints
						.add(new Constraint(constraint.getAttribute("source"), constraint.getAttribute("target")));
			}
			return architecture;
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException("Invalid architecture " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	private static void readComponents(Element element, ComponentNode parent, Map<String, ComponentNode> byName) {
		for (Element child : XMLUtils.getNamedChildren(element, "component")) {
			ComponentNode component = new ComponentNode(child.getAttribute("name"), child.getAttribute("stereotype"),
					child.getAttribute("spec-item-mapping"),
					new Point(intAttribute(child, "x"), intAttribute(child, "y")),
					new Dimension(intAttribute(child, "width"), intAttribute(child, "height")));
			for (Element mapping : XMLUtils.getNamedChildren(child, "code-mapping")) {
				Pattern pattern = Pattern.compile(mapping.getAttribute("regex"));
				if ("exclude".equalsIgnoreCase(mapping.getAttribute("type"))) {
					component.excludePatterns.add(pattern);
				} else {
					component.includePatterns.add(pattern);
				}
			}
			if (byName.put(component.getName(), component) != null) {
				throw new IllegalArgumentException("Duplicate component " + component.getName());
			}
			parent.addSubComponent(component);
			readComponents(child, component, byName);
		}
	}

	private static DependencyPolicy readPolicy(Element policy, Map<String, ComponentNode> byName) {
		ComponentNode source = byName.get(policy.getAttribute("source"));
		ComponentNode target = byName.get(policy.getAttribute("target"));
		if (source == null || target == null) {
			throw new IllegalArgumentException(
					"Unknown component in policy " + policy.getAttribute("source") + " -> " + policy.getAttribute("target"));
		}
		List<Point> points = new ArrayList<>();
		for (String point : policy.getAttribute("points").trim().split("\\s+")) {
			if (!point.isEmpty()) {
				String[] coordinates = point.split(",");
				points.add(new Point(Integer.parseInt(coordinates[0].trim()), Integer.parseInt(coordinates[1].trim())));
			}
		}
		Set<TypeDependency> tolerated = new LinkedHashSet<>();
		for (Element dependency : XMLUtils.getNamedChildren(policy, "tolerated")) {
			tolerated.add(new TypeDependency(dependency.getAttribute("source"), dependency.getAttribute("target")));
		}
		String type = policy.hasAttribute("type") ? policy.getAttribute("type") : "ALLOW";
		return new DependencyPolicy(source, target, EPolicyType.valueOf(type.toUpperCase().replace('-', '_')), points,
				tolerated);
	}

	private static int intAttribute(Element element, String name) {
		String value = element.getAttribute(name).trim();
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}
}
