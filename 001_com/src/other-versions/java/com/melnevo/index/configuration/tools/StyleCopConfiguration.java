/*
 * Registers StyleCop's C# rules as findings and schedules the StyleCop findings synchronizer for a
 * project. The constructor first parses the bundled default.stylecop XML for rules whose Enabled
 * property is false. It then registers each rule from StyleCopRuleManager as OFF when listed there
 * and YELLOW otherwise. XML, I/O and rule-manager failures all surface as
 * ProjectConfigurationException. configureProject adds a parallel trigger that carries the
 * optional settings path, and the group names are mapped to quality indicators with the base class
 * as fallback.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.StyleCopFindingsSynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.stylecop.StyleCopRuleManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Configuration for StyleCop analysis.
 */
public class StyleCopConfiguration extends ToolConfigurationBase {

	/**
	 * Shared by the four StyleCop groups that map to the formatting indicator.
	 */
	private static final String FORMATTING_QUALITY_INDICATOR = "Formatting";

	/** {@link Finding#getCategory()} used by this tool */
	public static final String FINDING_CATEGORY = "stylecop";

	/** Path to the StyleCop rule file. */
	private static final String STYLECOP_RULES_XML_FILE = "stylecop/default.stylecop";

	/** The custom settings file. */
	@ConfigExposed(name = "StyleCop settings file", description = "Absolute path to a custom style cop settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/**
	 * Creates.
	 */
	public StyleCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.STYLECOP, FINDING_CATEGORY, EAnalysisTool.STYLECOP.getName());
		try {
			// The default configuration is parsed once per construction, before any rule is
			// registered, because every rule's enablement depends on it.
			Set<String> disabledRuleNames = loadDisabledRuleNames();
			for (StyleCopRuleManager.RuleDescription rule : StyleCopRuleManager.getInstance().getRules()) {
				// Rules start as YELLOW, and only a rule whose getName() appears in the disabled
				// set becomes OFF, so a name spelled differently in the XML leaves the rule
				// enabled.
				EFindingEnablement enablement = EFindingEnablement.YELLOW;

				if (disabledRuleNames.contains(rule.getName())) {
					enablement = EFindingEnablement.OFF;
				}

				FindingDescriptor finding = new FindingDescriptor(rule.getPrettyName(), tool, EnumSet.of(ELanguage.CS),
						enablement, rule.getDescription());
				// The key joins name and id, so a rule named Foo with id 12 is registered as "Foo
				// (12)".
				registerFinding(finding, getGroup(rule.getGroup()), rule.getName() + " (" + rule.getId() + ")");
			}
		} catch (SolmeRioException | SAXException | IOException e) {
			// All three checked failure types are wrapped so the constructor declares only
			// ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
		autoExpose();
	}

	/**
	 * Returns a {@link Set} with the names of the rules which are disabled in the default.stylecop configuration.
	 */
	private static Set<String> loadDisabledRuleNames() throws SAXException, IOException {
		InputSource settingsFileSource = new InputSource(
				Resource.of(StyleCopConfiguration.class, STYLECOP_RULES_XML_FILE)
						.getAsStream());
		Document document = XMLUtils.parse(settingsFileSource);
		Set<String> disabledRuleNames = new HashSet<>();
		// getElementsByTagName matches Rule elements at any depth in document order, and a
		// repeated name simply collapses in the set.
		for (Element ruleElement : XMLUtils.elementNodes(document.getElementsByTagName("Rule"))) {
			if (isDisabledRule(ruleElement)) {
				disabledRuleNames.add(ruleElement.getAttribute("Name"));
			}
		}
		return disabledRuleNames;
	}

	/** Returns <code>true</code> if the given Rule element declares the rule to be disabled. */
	private static boolean isDisabledRule(Element ruleElement) {
		// A Rule element without RuleSettings counts as enabled.
		Element settingsElement = XMLUtils.getNamedChild(ruleElement, "RuleSettings");
		if (settingsElement == null) {
			return false;
		}
		for (Element booleanPropertyElement : XMLUtils.getNamedChildren(settingsElement, "BooleanProperty")) {
			if ("Enabled".equals(booleanPropertyElement.getAttribute("Name"))) {
				// Only the first Enabled property is read, and any text other than "true"
				// (ignoring case) counts as disabled: "False" or " true" with a leading space both
				// disable the rule.
				return !Boolean.parseBoolean(booleanPropertyElement.getTextContent().toLowerCase());
			}
		}
		// RuleSettings without an Enabled property also leaves the rule enabled.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(StyleCopFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// Only a non-empty settings path is passed to the trigger, so an unset path leaves the
		// synchronizer without a "settings-file" parameter.
		if (!StringUtils.isEmpty(settingsFile)) {
			triggerBuilder.addBlockParameter("settings-file", settingsFile);
		}
		proxy.createTrigger(triggerBuilder);

		// The base configuration runs after the StyleCop trigger is created.
		super.configureProject(proxy);
	}

	/** {@inheritDoc} */
	@Override
	protected String determineQualityIndicator(String groupName) {
		// Switching on a String throws NullPointerException for a null group, and "Spacing Rules"
		// returns "Formatting" while any unlisted group is decided by the base class.
		switch (groupName) {
		case "Naming Rules":
			return "Comprehensibility";
		case "Documentation Rules":
			return "Documentation";
		case "Readability Rules":
		case "Layout Rules":
		case "Spacing Rules":
		case "Ordering Rules":
			return FORMATTING_QUALITY_INDICATOR;
		default:
			return super.determineQualityIndicator(groupName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);
		// The settingsFile option is looked up by field name, so renaming the field also means
		// changing this string.
		template.registerGlobalOption(getOptionForField("settingsFile"));
	}

}
