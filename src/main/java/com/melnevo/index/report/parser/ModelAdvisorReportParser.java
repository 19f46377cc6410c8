package com.melnevo.index.report.parser;

import com.melnevo.index.configuration.tools.ModelAdvisorConfiguration;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import eu.cqse.check.framework.core.registry.CheckMapping;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.path_lookup.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Parser for model advisor reports, expected as filled in HTML templates.
 */
public class ModelAdvisorReportParser extends FindingCollectingReportParserBase {

	/** Constant part at beginning of model-item identifiers based on ids. See {@link #parseLocationFromIds(String)}. */
	private static final String USE_SID_PREFIX = "USE_SID:";

	/** Indicator for model links (and, hence, where line locations are encoded). */
	private static final String MODEL_LINK_INDICATOR = "hilite";

	/** Class identifier in the report for a failed check. */
	private static final String MODEL_ADVISOR_CLASS_FAILED_CHECK = "FailedCheck";

	/** Class identifier in the report for a warning check. */
	private static final String MODEL_ADVISOR_CLASS_WARNING_CHECK = "WarningCheck";

	/** @see #parseCheckId(Element) */
	private static final String MODEL_ADVISOR_CLASS_CHECK_HEADING = "CheckHeading";

	/** @see #parseCheckId(Element) */
	private static final String MODEL_ADVISOR_ID_PREFIX_HEADING = "Heading_";

	/**
	 * Replacement for '_' character in matlab paths of model advisor findings. See
	 * {@link #parseLocation(String)}.
	 */
	private static final String MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT = "zs";

	/**
	 * Replacement for '/' character in matlab paths of model advisor findings. See
	 * {@link #parseLocation(String)}.
	 */
	private static final String MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT = "zf";

	/** Initial prefix of {@link ModelAdvisorFinding#matlabReference} for highlight line links. */
	private static final String MATLAB_MODELADVISORPRIVATE_HILITE_LINE = "matlab: modeladvisorprivate hiliteLine";

	/** All known checks. */
	private final Collection<CheckMapping> knownChecks = CheckMapping.readMappingsFromTsv(
			Resource.of(ModelAdvisorConfiguration.class,
					"/com/melnevo/index/configuration/tools/model-advisor/check-mappings.tsv")).values();

	/** Mapping for findings in checks which are unknown or not supported. */
	private final CheckMapping unsupportedCheck = knownChecks.stream()
			.filter(c -> c.checkId.equals("cqse.modeladvisor.melnevo_unsupported_model_advisor_check")).findFirst()
			.get();

	/** Mapping for findings in checks which are aborted. */
	private final CheckMapping abortedCheck = knownChecks.stream()
			.filter(c -> c.checkId.equals("cqse.modeladvisor.melnevo_abnormal_exit_in_model_advisor_check")).findFirst()
			.get();

	/**
	 * Resolves old Model Advisor check IDs in the history to their respective current equivalents.
	 */
	private static final Map<String, String> MODEL_ADVISOR_CHECK_ID_MIGRATIONS = CollectionUtils.asMap(
			Pair.createPair(".jc_0009", ".na_0009"), Pair.createPair(".jm_0010", "jc_0602"));

	/** Default location based on the whole model for findings that don't have a specific location. */
	private QualifiedNameLocation defaultLocation = null;

	/** Findings to be reported. */
	private final List<ModelAdvisorFinding> findings = new ArrayList<>();

	/** Findings which were found in unsupported checks. */
	private final List<ModelAdvisorFinding> unsupportedCheckFindings = new ArrayList<>();

	/** Message coming from Model Advisor when a check terminates. */
	private static final String ABNORMAL_EXIT_MESSAGE_START = "Abnormal exit:";

	/** Allows loading models from storage. */
	private LazyModelLoader simulinkModelLoader;

	/** Whole text of the element that precedes the recommended action in the report. */
	private static final String RECOMMENDED_ACTION_TAG = "\nRecommended Action\n";

	@Override
	public void init(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
					 IMatchingPathsLookup matchingPathsLookup, IMatchingPathsLookup testMatchingPathsLookup, TypeIndex typeIndex,
					 ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex, String connectorId) {
		super.init(tokenElementIndex, binaryElementIndex, matchingPathsLookup, testMatchingPathsLookup, typeIndex,
				externalFindingsGroupDescriptionIndex, connectorId);

		simulinkModelLoader = new LazyModelLoader(binaryElementIndex);
	}

	/**
	 * Nothing is cleared here, so the findings lists and the default location carry over between
	 * reports parsed by this instance.
	 */
	@Override
	protected void resetState() {
		// No state to reset
	}

	@Override
	public void parseReport(String report, @Nullable String reportPath) {
		Document htmlDocument = Jsoup.parse(report);

		// Every finding with no location of its own is filed under this document-wide location.
		// When it is null, such findings are dropped in collectFindings.
		defaultLocation = extractDefaultLocation(htmlDocument);

		List<Element> divElements = htmlDocument.getElementsByTag(EHTMLElement.DIV.getName());
		// Uses an exact class match, so a div with additional classes is skipped as a check.
		for (Element divElement : divElements) {
			String classValue = divElement.className();
			if (MODEL_ADVISOR_CLASS_FAILED_CHECK.equals(classValue)) {
				parseCheck(divElement, true);
			} else if (MODEL_ADVISOR_CLASS_WARNING_CHECK.equals(classValue)) {
				parseCheck(divElement, false);
			}
		}
	}

	/** Extracts the title of the current document and returns that (model file) as default location of findings. */
	private QualifiedNameLocation extractDefaultLocation(Document htmlDocument) {
		// Try to extract something that looks like a path from the document title.
		// Fail gracefully with no default location, when it doesn't look like we could
		// read something potentially useful.
		Elements titleElements = htmlDocument.getElementsByTag(EHTMLElement.TITLE.getName());
		if (titleElements.size() > 0) {
			String title = titleElements.get(0).text();
			// Index 0 is rejected as well as -1, so a title that starts with a quote gives no
			// default location. The name runs from the first quote to the last; with only one
			// quote there is no default location.
			int indexOfQuotation = title.indexOf('\'');
			int lastIndexOfQuotation = title.lastIndexOf('\'');
			if (indexOfQuotation > 0 && lastIndexOfQuotation > indexOfQuotation) {
				String modelName = title.substring(indexOfQuotation + 1, lastIndexOfQuotation);
				String uniformPath = getUniformPath(modelName);
				if (uniformPath != null) {
					return new QualifiedNameLocation("", uniformPath);
				}
			}
		}
		LOGGER.warn("Unable to extract the default location for findings based on the <title> tag of the HTML report. "
				+ "Finding collection may be incomplete.");
		return null;
	}

	/**
	 * Parses a check, which is either failed or found a warning, and adds the contained findings to the report
	 * document. The {@code divElement} must be the top level element of a check, i.e. the div element with class
	 * {@link #MODEL_ADVISOR_CLASS_FAILED_CHECK} or {@link #MODEL_ADVISOR_CLASS_WARNING_CHECK} depending on the value of
	 * {@code checkIsFailed}.
	 *
	 * @param divElement
	 *            the div element containing the check
	 * @param checkIsFailed
	 *            a flag whether this check has {@link #MODEL_ADVISOR_CLASS_FAILED_CHECK}
	 */
	private void parseCheck(Element divElement, boolean checkIsFailed) {

		if (checkIsFailed) {
			// An abnormal exit produces a single yellow finding under the aborted check, and any
			// table in the check is not parsed.
			if (checkForAbnormalExitAndAddFinding(divElement)) {
				// No other finding information available - just report the abnormal exit
				return;
			}
			parseFailedModelAdvisorFindingsFromTable(divElement);
		} else {
			parseModelAdvisorFindingsFromLinks(divElement);
		}
	}

	/**
	 * Adds findings found in a (failed) check (given as {@code divElement}) from a <table> element.
	 */
	private void parseFailedModelAdvisorFindingsFromTable(Element divElement) {
		String checkId = parseCheckId(divElement);
		CheckMapping check = determineCheckMappingForModelAdvisorId(checkId);

		Elements tableElements = divElement.getElementsByTag(EHTMLElement.TABLE.getName());
		if (tableElements.isEmpty()) {
			if (isUnsupportedCheck(check)) {
				LOGGER.error("No locations found for unsupported check '{}'", checkId);
			} else {
				LOGGER.error("No locations found for check '{}'", check.checkId);
			}
			return;
		}
		// Several tables are treated as an unexpected layout, and the check yields no findings at
		// all, not just the first table's rows.
		if (tableElements.size() > 1) {
			LOGGER.error("Expected exactly one <table> element but found " + tableElements.size());
			return;
		}

		ETrafficLightColor findingColor = ETrafficLightColor.YELLOW;
		// Only the failed-check path calls this method, so its div always has the failed class and
		// the colour is always red; the yellow default only matters if the method is called from
		// somewhere else.
		if (divElement.className().contains(MODEL_ADVISOR_CLASS_FAILED_CHECK)) {
			findingColor = ETrafficLightColor.RED;
		}

		String recommendedAction = getFollowingRecommendedAction(tableElements.get(0), divElement);

		Elements trElements = tableElements.get(0).getElementsByTag(EHTMLElement.TR.getName());
		for (Element trElement : trElements) {
			parseFailedModelAdvisorFindingsFromTableRow(trElement, check, findingColor, recommendedAction);
		}
	}

	/** Checks if the given check is unsupported for analysis. */
	private boolean isUnsupportedCheck(CheckMapping check) {
		return check.checkId.equals(unsupportedCheck.checkId);
	}

	/**
	 * Checks if the given div element contains a failed check with 'Abnormal exit' and reports that case accordingly.
	 *
	 * @return whether the check terminated abnormally
	 */
	private boolean checkForAbnormalExitAndAddFinding(Element divElement) {
		String checkId = parseCheckId(divElement);
		String checkName = parseCheckName(divElement);

		String findingMessage = String.format("Abnormal termination of model-advisor check %s (%s)",
				MarkupUtils.formatAsSourceCode(checkId), MarkupUtils.formatAsSourceCode(checkName));
		// A compile error in the model is treated as an abnormal exit even without the "Abnormal
		// exit:" paragraph.
		if (divElement.text().contains("Error occurred during model compile. Error during compilation of Simulink model")) {
			findings.add(new ModelAdvisorFinding(abortedCheck, "", findingMessage, ETrafficLightColor.YELLOW, null));
			return true;
		}

		Elements paragraphs = divElement.getElementsByTag(EHTMLElement.P.getName());
		for (Element paragraph : paragraphs) {
			String text = paragraph.text().trim();
			if (text.startsWith(ABNORMAL_EXIT_MESSAGE_START)) {
				findings.add(new ModelAdvisorFinding(abortedCheck, "", findingMessage, ETrafficLightColor.YELLOW, null));
				return true;
			}
		}
		return false;

	}

	/**
	 * Searches for the match attribute and adds the findings contained in a row of the model advisor result to the
	 * {@code findings}.
	 */
	private void parseFailedModelAdvisorFindingsFromTableRow(Element trElement, CheckMapping check,
															 ETrafficLightColor findingColor, String recommendedAction) {
		CCSMAssert.isTrue(EHTMLElement.TR.getName().equalsIgnoreCase(trElement.tagName()),
				"The passed element was no <tr> element (was " + trElement.tagName() + ")");
		Elements tdElements = trElement.getElementsByTag(EHTMLElement.TD.getName());
		// Rows with no td cells (header rows made of th) are skipped.
		if (tdElements.isEmpty()) {
			// The first row is the header row. Ignore it.
			return;
		}
		if (tdElements.size() != 2) {
			LOGGER.error("Found a table with " + tdElements.size() + " columns, but expected 2");
			return;
		}
		Elements aElement = tdElements.get(0).getElementsByTag(EHTMLElement.A.getName());
		if (aElement == null || aElement.isEmpty()) {
			LOGGER.error("The location of the model item is not linked");
			return;
		}

		// The href is stored raw and only turned into a location in collectFindings, once model
		// lookups are available.
		if (isUnsupportedCheck(check)) {
			unsupportedCheckFindings.add(new ModelAdvisorFinding(check,
					aElement.get(0).attr(EHTMLAttribute.HREF.getName()), tdElements.get(1).wholeText(), findingColor,
					recommendedAction));
		} else {
			findings.add(new ModelAdvisorFinding(check, aElement.get(0).attr(EHTMLAttribute.HREF.getName()),
					tdElements.get(1).wholeText(), findingColor, recommendedAction));
		}
	}

	/**
	 * Searches links within the given model advisor results and adds the findings contained in {@code findings}.
	 */
	private void parseModelAdvisorFindingsFromLinks(Element divElement) {
		String checkId = parseCheckId(divElement);
		CheckMapping check = determineCheckMappingForModelAdvisorId(checkId);

		boolean specificLocationFound = false;
		String message = check.readableCheckName;
		if (isUnsupportedCheck(check)) {
			String checkName = parseCheckName(divElement);
			message = "Check " + MarkupUtils.formatAsSourceCode(checkId) + "(" + MarkupUtils.formatAsSourceCode(checkName)
					+ ") is not supported by Melnevo's model-advisor report parser.";
		}

		Elements aElements = divElement.getElementsByTag(EHTMLElement.A.getName());
		for (Element aElement : aElements) {
			String href = aElement.attr(EHTMLAttribute.HREF.getName());
			// Only links that contain the highlight marker count as findings; other links in the
			// check are ignored.
			if (!href.contains(MODEL_LINK_INDICATOR)) {
				continue;
			}
			createFindingFromAElement(aElement, divElement, message, check);
			specificLocationFound = true;
		}
		if (!specificLocationFound) {
			// With no model link there is no element to start from, so the search begins at the
			// check's div and climbs all the way up, since the top element is null.
			String recommendedAction = getFollowingRecommendedAction(divElement, null);
			if (isUnsupportedCheck(check)) {
				unsupportedCheckFindings.add(new ModelAdvisorFinding(check, "", message, ETrafficLightColor.YELLOW,
						recommendedAction));
			} else {
				findings.add(new ModelAdvisorFinding(check, "", message, ETrafficLightColor.YELLOW, recommendedAction));
			}
		}
	}

	/** Adds a finding to {@link #findings} or {@link #unsupportedCheckFindings} depending on the given {@code check}. */
	private void createFindingFromAElement(Element aElement, Element topElement, String message, CheckMapping check) {
		String href = aElement.attr(EHTMLAttribute.HREF.getName());
		String recommendedAction = getFollowingRecommendedAction(aElement, topElement);

		if (isUnsupportedCheck(check)) {
			unsupportedCheckFindings.add(new ModelAdvisorFinding(check, href, message, ETrafficLightColor.YELLOW,
					recommendedAction));
		} else {
			findings.add(new ModelAdvisorFinding(check, href, message, ETrafficLightColor.YELLOW, recommendedAction));
		}
	}

	/**
	 * Searches the siblings following the {@code startElement} and, step by step, those following its ancestors for a
	 * recommended action, until the {@code topElement} is reached.
	 *
	 * @return the recommended action, {@code null} if none was found.
	 */
	private static String getFollowingRecommendedAction(Element startElement, Element topElement) {
		// Returns the first action found going outward from the start element, so an action close
		// to a link takes precedence over one further up in the check.
		Element current = startElement;
		while (current != null) {
			Optional<String> recommendedAction = traverseSiblingsAndCollectRecommendedAction(current);
			if (recommendedAction.isPresent()) {
				return recommendedAction.get();
			}
			// The parent is compared with the top element after the move, so siblings of the top
			// element itself are never searched. A null top element lets the walk climb to the
			// document root.
			current = current.parent();
			if (current == topElement) {
				// Stop once the top element is reached
				break;
			}
		}
		return null;
	}

	/** Returns {@link Optional#empty()} if the recommended action could not be found. */
	private static Optional<String> traverseSiblingsAndCollectRecommendedAction(Element current) {
		StringBuilder sb = new StringBuilder();
		boolean foundRecommendedAction = false;
		// Starts from the element's own index, so the element itself is the first node looked at;
		// when the walk moves up to a parent, only what follows that parent is searched, never
		// anything before it.
		for (Node currentSibling : CollectionUtils.subListFrom(current.siblingNodes(), current.siblingIndex())) {
			// Needs an exact whole-text match, newlines included; a heading with other spacing or
			// extra text is not recognised, and the action counts as not found.
			if (currentSibling instanceof Element && ((Element) currentSibling).wholeText().equals(RECOMMENDED_ACTION_TAG)) {
				foundRecommendedAction = true;
				continue;
			}
			// Once the heading has been seen, the full text of every following element is
			// collected. The underscore stop below is only checked for bare text nodes, so an
			// underscore rule inside an element does not end the collection.
			if (foundRecommendedAction && currentSibling instanceof Element) {
				sb.append(((Element) currentSibling).wholeText());
				continue;
			}
			if (!(currentSibling instanceof TextNode)) {
				continue;
			}
			String siblingText = ((TextNode) currentSibling).getWholeText();
			// A text node made only of underscores marks the end of a section. Reaching one before
			// the heading yields empty; reaching it after the heading ends the action text.
			if (siblingText.trim().matches("_+")) {
				break;
			}
			if (foundRecommendedAction) {
				sb.append(((TextNode) currentSibling).getWholeText());
			}
		}

		if (!foundRecommendedAction) {
			return Optional.empty();
		}

		// The heading alone, with nothing after it, gives an empty string, not empty, so the
		// caller still records a blank recommended action.
		return Optional.of(sb.toString().trim());
	}

	/**
	 * Extracts a location from the given link to a matlab model.
	 */
	private QualifiedNameLocation parseLocation(String modelAdvisorLink) {
		// The check uses the full prefix, so these links give null and the finding falls back to
		// the default model location.
		if (modelAdvisorLink.startsWith(MATLAB_MODELADVISORPRIVATE_HILITE_LINE)) {
			// Line based model advisor findings are not mapped to a location
			return null;
		}

		// cut off scheme from matlab URL
		String modelItem = StringUtils.getLastPart(modelAdvisorLink, ' ');

		if (modelItem.startsWith(USE_SID_PREFIX)) {
			return parseLocationFromIds(modelItem.substring(USE_SID_PREFIX.length()));
		}

		String blockId = "";

		// Underscores are restored before slashes. Each replace runs over the whole string, so any
		// literal "zs" or "zf" in a real name is changed too.
		modelItem = modelItem.replace(MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT, "_");
		modelItem = modelItem.replace(MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT, "/");

		// skip optional path part starting after model name starting with '/'
		String model;
		int indexOfFirstSlash = modelItem.indexOf('/');
		// A slash at index 0 means there is no model name before it; the whole item is then
		// treated as the model and the block id stays empty.
		if (indexOfFirstSlash > 0) {
			model = modelItem.substring(0, indexOfFirstSlash);
			blockId = modelItem;
		} else {
			model = modelItem;
		}

		String uniformPath = getUniformPath(model);
		if (uniformPath != null) {
			// The model name in the link is replaced by the "Name" parameter of the stored model.
			// If the model cannot be loaded, the block id from the link is kept unchanged.
			blockId = fixModelNameInBlockId(getModelName(uniformPath), blockId);
			return new QualifiedNameLocation(blockId, uniformPath);
		}

		return null;
	}

	/**
	 * If the given {@code blockId} contains block path of the format {@code file.extension / xyblock } the file name is
	 * replaced by the given {@code realModelName}. Only if the {@code realModelName} is {@code null} the given
	 * {@code blockId} is returned unchanged.
	 */
	private static String fixModelNameInBlockId(String realModelName, String blockId) {
		// The model name in matlab URLs is incorrect,
		// so we need to replace the model name with the correct one
		if (realModelName == null) {
			return blockId;
		}
		int indexOfFirstSlash = blockId.indexOf('/');
		if (indexOfFirstSlash > 0) {
			// The name is swapped only when a slash comes after a non-empty prefix; for example
			// "m/a/b" with real name "M" gives "M/a/b".
			return realModelName + blockId.substring(indexOfFirstSlash);
		} else {
			// With no block path, the block id becomes the bare model name, so a whole-model item
			// is qualified by that name instead of an empty string.
			return realModelName;
		}
	}

	/**
	 * Loads a simulink model from a given uniform path.
	 *
	 * @param uniformPath
	 *            the path from which the model is loaded
	 * @return the simulink model loaded from the given path if it was successful otherwise {@link Optional#empty()}
	 */
	private Optional<SimulinkModel> loadModel(String uniformPath) {
		// Without a binary index nothing can be loaded, so the callers end up with a null model
		// name or an empty SID result.
		if (binaryElementIndex == null) {
			return Optional.empty();
		}
		try {
			return simulinkModelLoader.getModelByUniformPath(uniformPath);
		} catch (StorageException e) {
			LOGGER.warn("Unable to load model " + uniformPath, e);
			return Optional.empty();
		}
	}

	/**
	 * Extract the model name from a simulink model found under the given uniform path.
	 *
	 * @param uniformPath
	 *            the uniform path where the simulink model is located
	 * @return the model name or {@code null} if it could not be determined
	 */
	private String getModelName(String uniformPath) {
		Optional<SimulinkModel> model = loadModel(uniformPath);
		return model.map(simulinkModel -> simulinkModel.getParameter("Name")).orElse(null);
	}

	/**
	 * Extracts a location from the given link to a matlab model based on ids, see
	 * {@link #resolveLocationFromSid(String, List)}.
	 */
	private QualifiedNameLocation parseLocationFromIds(String path) {
		List<String> sidSegments = StringUtils.splitToList(path, ":");
		// An id path with no ':' has no SID, so only a whole-model location is tried, with the
		// entire string taken as the model name.
		if (sidSegments.size() < 2) {
			LOGGER.warn("Cannot extract the SID from '" + path + "' because there is no separator ':'");
			return getGenericModelLocation(path);
		}

		Optional<QualifiedNameLocation> qualifiedNameLocation = resolveLocationFromSid(sidSegments.get(0),
				sidSegments.subList(1, sidSegments.size()));
		// Falls back to the whole model if no block resolves; this still returns null if the model
		// itself is not found.
		return qualifiedNameLocation.orElseGet(() -> getGenericModelLocation(path));
	}

	/** Creates a qualified location from a simulink block. */
	private static QualifiedNameLocation getQualifiedNameLocationForBlock(SimulinkBlock simulinkBlock) {
		if (simulinkBlock == null) {
			return null;
		}

		String fixedBlockId = simulinkBlock.buildQualifiedName();
		String uniformPath = simulinkBlock.getModel().getUniformPath();
		return new QualifiedNameLocation(fixedBlockId, uniformPath);
	}

	/** Creates a qualified location from a stateflow node. */
	private static QualifiedNameLocation getQualifiedNameLocationForStateflowNode(StateflowNodeBase stateflowNode) {
		if (stateflowNode == null) {
			return null;
		}

		String qualifiedName = stateflowNode.buildQualifiedName();
		String uniformPath = stateflowNode.getMachine().getModel().getUniformPath();

		return new QualifiedNameLocation(qualifiedName, uniformPath);
	}

	/** Creates a qualified location from a stateflow transition. */
	private static QualifiedNameLocation getQualifiedNameLocationForStateflowTransition(StateflowTransition transition,
																						String uniformPath) {
		if (transition == null) {
			return null;
		}

		String qualifiedName = transition.buildQualifiedName();
		return new QualifiedNameLocation(qualifiedName, uniformPath);
	}

	/** Creates a qualified location to a whole model without any block. */
	@Nullable
	private QualifiedNameLocation getGenericModelLocation(String model) {
		String uniformPath = getUniformPath(model);
		if (uniformPath != null) {
			return new QualifiedNameLocation("", uniformPath);
		}
		return null;
	}

	/**
	 * This Method resolves fully qualified path names for simulink and stateflow model items based on a path of
	 * persistent Simulink ids (SID) and referenced models if found. Currently, this can only handle blocks and
	 * Subsystems. If it can resolve a matching block id, this will be returned. If instead only a model is resolvable,
	 * it will return then that.
	 *
	 * @param initialModelName
	 *            this is the initial simulink id (sid) like a filename and needed to resolve referenced models
	 * @param idSegmentsTail
	 *            this is the tail of a list of sid. These are used to resolve the complete path of the model item. In
	 *            contrast to the head and hence the {@code initialModelName}, this does not get checked for
	 *            referenced or subsystem models. If it is not possible to resolve these ids, the method will resolve as
	 *            deep as possible.
	 * @return the qualified name containing the model item (if found additionally the referenced model item) and the
	 *         uniform path of the referenced model. If no model item is found empty
	 */
	private Optional<QualifiedNameLocation> resolveLocationFromSid(String initialModelName,
																   List<String> idSegmentsTail) {
		String uniformPath = getUniformPath(initialModelName);
		if (uniformPath == null || idSegmentsTail.isEmpty()) {
			return Optional.empty();
		}

		Optional<SimulinkModel> model = loadModel(uniformPath);

		Optional<SimulinkBlock> currentBlock = Optional.empty();
		Optional<QualifiedNameLocation> currentLocation = Optional.empty();
		// Empty segments are dropped, so a path like "model::12" resolves as if it were
		// "model:12".
		for (String sidFragment : idSegmentsTail.stream().filter(id -> !id.isEmpty()).collect(Collectors.toList())) {
			// If the referenced model could not be resolved, the whole lookup yields empty rather
			// than the last block, and the caller falls back to a whole-model location.
			if (model.isEmpty()) {
				return Optional.empty();
			}

			// A segment is first tried as a child of the previous block, either a Stateflow item
			// or a "SID::child" id within a subsystem. If that matches, it is returned at once and
			// any remaining segments are ignored.
			if (currentBlock.isPresent()) {
				Optional<QualifiedNameLocation> location = resolveQualifiedNameLocationDependingOnParent(model.get(),
						currentBlock.get(), sidFragment);
				if (location.isPresent()) {
					return location;
				}
			}

			// Otherwise the segment is looked up as a plain SID in the current model. If that
			// fails, the deepest location resolved so far is returned, which is empty when the
			// first segment fails.
			currentBlock = resolveBlockFromSimulinkId(model.get(), sidFragment);
			if (currentBlock.isEmpty()) {
				return currentLocation;
			}
			currentLocation = Optional.of(getQualifiedNameLocationForBlock(currentBlock.get()));
			// A model reference switches the model in which the next segments are looked up, using
			// the referenced model name (the source block up to its first '/'). The location still
			// points at the reference block until a later segment resolves.
			if (currentBlock.get().isOfType("Reference") && currentBlock.get().getSourceBlock() != null) {
				model = model.get().resolveModel(StringUtils.getFirstPart(currentBlock.get().getSourceBlock(), "/"));
			}
		}

		return currentLocation;
	}

	/**
	 * This Method resolves fully qualified path names for simulink and stateflow model items based on the parent
	 * element of the sid. These parent's are checked if their type is a SubSystem or Stateflow Chart, in which case
	 * the parent will be checked if the simulinkIdSegment matches a known path depending on the parent type. The
	 * appropriate resolve method for the parent type will be called and handle the name resolution and their respective
	 * logic.
	 *
	 * @param model
	 *            the model containing the parent.
	 * @param parent
	 *            the parent of the simulinkIdSegment.
	 * @param simulinkIdSegment
	 *            the next element that was not resolved yet.
	 * @return the location of the element matching the simulinkIdSegment below the parent, if any.
	 */
	private static Optional<QualifiedNameLocation> resolveQualifiedNameLocationDependingOnParent(SimulinkModel model,
																								  SimulinkBlock parent, String simulinkIdSegment) {
		Optional<QualifiedNameLocation> stateflowLocation = resolveLocationFromStateflowId(parent, simulinkIdSegment);
		if (stateflowLocation.isPresent()) {
			return stateflowLocation;
		}

		if (parent.isOfType("SubSystem")) {
			// Nested SIDs take the form "<parent SID>::<segment>", for example parent "12" and
			// segment "3" give "12::3".
			String id = parent.getParameter("SID") + "::" + simulinkIdSegment;
			Optional<SimulinkBlock> block = resolveBlockFromSimulinkId(model, id);
			if (block.isPresent()) {
				return Optional.of(getQualifiedNameLocationForBlock(block.get()));
			}
		}
		return Optional.empty();
	}

	/** Tries to find a simulink block from a sid like {@code "23"} in the given {@code model}. */
	private static Optional<SimulinkBlock> resolveBlockFromSimulinkId(SimulinkModel model, String sid) {
		if (model == null) {
			return Optional.empty();
		}

		Optional<SimulinkBlock> currentBlock = SimulinkUtils.listBlocksDepthFirst(model, true, true).stream()
				.filter(block -> sid.equals(block.getParameter("SID"))).findAny();

		if (currentBlock.isEmpty()) {
			return Optional.empty();
		}
		return currentBlock;
	}

	/**
	 * @return a fully qualified name location if the given {@code chartBlock} is a Stateflow chart block and the
	 *         {@code stateflowIDSegment} can be found in {@code chartBlock}.
	 */
	private static Optional<QualifiedNameLocation> resolveLocationFromStateflowId(SimulinkBlock chartBlock,
																				  String stateflowIDSegment) {
		if (!chartBlock.isStateflowChartBlock()) {
			return Optional.empty();
		}

		StateflowChart chart = ((StateflowBlock) chartBlock).getChart();

		Optional<StateflowNodeBase> node = resolveNodeFromStateflowId(chart, stateflowIDSegment);
		if (node.isPresent()) {
			return Optional.of(getQualifiedNameLocationForStateflowNode(node.get()));
		}

		Optional<StateflowTransition> transition = resolveTransitionFromStateflowId(chart, stateflowIDSegment);
		if (transition.isPresent()) {
			return Optional.of(getQualifiedNameLocationForStateflowTransition(transition.get(),
					chart.getMachine().getModel().getUniformPath()));
		}

		Optional<StateflowData> stateflowData = resolveStateflowDataFromStateflowId(chart, stateflowIDSegment);
		if (stateflowData.isPresent()) {
			// A data item has no location of its own here, so the finding is placed on the chart
			// block that owns it.
			return Optional.of(getQualifiedNameLocationForBlock(chartBlock));
		}

		return Optional.empty();
	}

	/**
	 * @return an stateflow node if the given {@code chart} contains a node with the given {@code stateflowIDSegment}
	 *         (as last id segment).
	 */
	private static Optional<StateflowNodeBase> resolveNodeFromStateflowId(StateflowChart chart,
																		  String stateflowIDSegment) {
		// Stateflow ids are built as "<chart id>:<segment>"; for example chart 5 and segment "7"
		// give "5:7".
		String stateflowId = chart.getStateflowId() + ":" + stateflowIDSegment;

		return StateflowUtils.listNodesRecursively(chart, true).stream()
				.filter(node -> stateflowId.equals(node.getStateflowId())).findFirst();
	}

	/**
	 * @return an stateflow transition if the given {@code chart} contains a transition with the given
	 *         {@code stateflowIDSegment} (as last id segment).
	 */
	private static Optional<StateflowTransition> resolveTransitionFromStateflowId(StateflowChart chart,
																				  String stateflowIDSegment) {
		String stateflowId = chart.getStateflowId() + ":" + stateflowIDSegment;

		return StateflowUtils.getAllTransitions(chart, true).stream()
				.filter(transition -> stateflowId.equals(transition.getId())).findFirst();
	}

	/**
	 * @return an stateflow data if the given {@code chart} contains data with the given {@code stateflowIDSegment} (as
	 *         last id segment).
	 */
	private static Optional<StateflowData> resolveStateflowDataFromStateflowId(StateflowChart chart,
																			   String stateflowIDSegment) {
		String stateflowId = chart.getStateflowId() + ":" + stateflowIDSegment;

		return chart.getData().stream().filter(data -> stateflowId.equals(data.getStateflowId())).findFirst();
	}

	/**
	 * Extract the check ID of the Model Advisor check contained in {@code divElement}.
	 *
	 * @param divElement
	 *            the {@link Element} containing the check ID
	 * @return the check ID like "com.mathworks.jmaab.modelconfig.ma.jmaab_0491" or <code>null</code> if there is no
	 *         check ID in the passed element
	 */
	private static String parseCheckId(Element divElement) {

		List<Element> spanElements = divElement.getElementsByTag(EHTMLElement.SPAN.getName());
		for (Element spanElement : spanElements) {
			String classValue = spanElement.attr(EHTMLAttribute.CLASS.getName());
			if (!classValue.equals(MODEL_ADVISOR_CLASS_CHECK_HEADING)) {
				continue;
			}
			String idValue = spanElement.attr(EHTMLAttribute.ID.getName());
			if (idValue.isEmpty()) {
				LOGGER.warn("Missing 'id' attribute for {}", spanElement);
				continue;
			}
			if (!idValue.startsWith(MODEL_ADVISOR_ID_PREFIX_HEADING)) {
				LOGGER.warn("Unexpected format of 'id' attribute for {}", spanElement);
				continue;
			}
			// Returns the first heading span with a well-formed id; any later headings in the same
			// div are ignored.
			return StringUtils.stripPrefix(idValue, MODEL_ADVISOR_ID_PREFIX_HEADING);

		}

		return null;
	}

	/**
	 * Return the check name from the check heading, or {@code null} if there is none.
	 */
	private static String parseCheckName(Element divElement) {
		List<Element> spanElements = divElement.getElementsByTag(EHTMLElement.SPAN.getName());
		for (Element spanElement : spanElements) {
			String classValue = spanElement.attr(EHTMLAttribute.CLASS.getName());
			if (MODEL_ADVISOR_CLASS_CHECK_HEADING.equals(classValue)) {
				return spanElement.text().trim();
			}
		}
		return null;
	}

	/**
	 * @return the check mapping for the {@code checkId} (such as com.mathworks.jmaab.modelconfig.ma.jmaab_0491) that
	 *         was found by model advisor.
	 */
	private CheckMapping determineCheckMappingForModelAdvisorId(String checkId) {

		// A missing heading id gives null here, and such checks are reported as unsupported rather
		// than failing.
		if (checkId == null || !checkId.contains(".")) {
			return unsupportedCheck;
		}
		// Matching uses only the last dot-separated part, dot included, for example ".jc_0009".
		// Any known check whose id ends with that part matches, and the first one found wins,
		// whichever vendor prefix it has.
		String checkIdSuffix = checkId.substring(checkId.lastIndexOf('.'));
		Optional<CheckMapping> check = knownChecks.stream().filter(c -> c.checkId.endsWith(checkIdSuffix)).findFirst();
		// Old ids are tried only when the current suffix has no match. The replacement ".jm_0010"
		// -> "jc_0602" has no leading dot, so it matches any id ending in "jc_0602".
		if (check.isEmpty() && MODEL_ADVISOR_CHECK_ID_MIGRATIONS.containsKey(checkIdSuffix)) {
			String newSuffix = MODEL_ADVISOR_CHECK_ID_MIGRATIONS.get(checkIdSuffix);
			check = knownChecks.stream().filter(c -> c.checkId.endsWith(newSuffix)).findFirst();
		}

		if (check.isEmpty()) {
			check = Optional.of(unsupportedCheck);
		}

		// A mapping with no default enablement is treated as unsupported, so its findings go under
		// the unsupported check rather than their own id.
		if (check.get().defaultEnablement == null) {
			LOGGER.warn("Check '{}' hidden behind disabled feature toggle", check.get().checkId);
			check = Optional.of(unsupportedCheck);
		}

		return check.get();
	}

	/** Returns an uniform path derived from the given for the model. Find matching model file path. */
	private String getUniformPath(String model) {
		try {
			// The name is tried first as given, then with each Simulink file extension in order;
			// the first path that resolves wins.
			Optional<String> uniformPath = resolvePath(model);
			if (uniformPath.isPresent()) {
				return uniformPath.get();
			}
			for (String extension : ELanguage.SIMULINK.getFileExtensions()) {
				uniformPath = resolvePath(model + "." + extension);
				if (uniformPath.isPresent()) {
					return uniformPath.get();
				}
			}
		} catch (StorageException e) {
			LOGGER.error("Cannot get uniform path for model '" + model + "'.", e);

		}
		return null;
	}

	@Override
	protected void collectFindings() {
		for (ModelAdvisorFinding finding : findings) {
			QualifiedNameLocation location = parseLocation(finding.matlabReference);
			if (location == null) {
				location = defaultLocation;
			}
			if (location != null) {
				DetachedFinding detachedFinding = new DetachedFinding(finding.check.checkId, "Model Advisor",
						finding.message, location, finding.findingColor);
				detachedFinding.setProperty("Rule ID", finding.check.checkId);
				if (finding.recommendedAction != null) {
					detachedFinding.setProperty("Recommended Action", finding.recommendedAction);
				}
				addFindingForPath(location.getUniformPath(), detachedFinding);
			}
		}
		for (ModelAdvisorFinding finding : unsupportedCheckFindings) {
			QualifiedNameLocation location = parseLocation(finding.matlabReference);
			if (location == null) {
				location = defaultLocation;
			}
			if (location != null) {
				// Unsupported findings are filed under the unsupported check's id, without a rule
				// id or recommended action, so the original check id appears only in the message.
				addFindingForPath(location.getUniformPath(),
						new DetachedFinding(unsupportedCheck.checkId, "Model Advisor", finding.message, location,
								finding.findingColor));
			}

		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.MODEL_ADVISOR, analysisProfile, projectId);
	}

	/** A single finding asserted by Model Advisor. */
	private static class ModelAdvisorFinding {

		/** The rule ID and human readable rule name. */
		private final CheckMapping check;

		/** The Matlab reference ID where this finding is located. */
		private final String matlabReference;

		/** The finding message. */
		private final String message;

		/** The recommended action provided in the report. */
		private final String recommendedAction;

		/** The color coded assessment for this finding. */
		private final ETrafficLightColor findingColor;

		/**
		 * Creates a new finding based on the given parameters.
		 *
		 * @param check
		 *            the {@link #check}
		 * @param matlabReference
		 *            the {@link #matlabReference}
		 * @param message
		 *            the {@link #message}
		 * @param findingColor
		 *            the {@link #findingColor}
		 * @param recommendedAction
		 *            the {@link #recommendedAction}
		 */
		private ModelAdvisorFinding(CheckMapping check, String matlabReference, String message,
									ETrafficLightColor findingColor, String recommendedAction) {
			this.check = check;
			this.matlabReference = matlabReference;
			// The message must not be null, since it is trimmed here; a check with no readable
			// name would fail at this point.
			this.message = message.trim();
			this.findingColor = findingColor;
			this.recommendedAction = recommendedAction;
		}

	}
}
