package com.melnevo.index.report.parser;

import com.melnevo.index.configuration.tools.EModelAdvisorCheck;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Reads Model Advisor HTML reports and creates findings.
 */
public class ModelAdvisorReportParser extends FindingCollectingReportParserBase {

	/** If a matlab: hilite link contains an SID: reference. */
	private static final String USE_SID_PREFIX = "USE_SID:";

	/** Indicates that a matlab: link points to a certain place in a model. */
	private static final String MODEL_LINK_INDICATOR = "hilite";

	/** HTML class of a div that describes a failed check. */
	private static final String MODEL_ADVISOR_CLASS_FAILED_CHECK = "FailedCheck";

	/** HTML class of a div that describes a check passed with warnings. */
	private static final String MODEL_ADVISOR_CLASS_WARNING_CHECK = "WarningCheck";

	/**
	 * HTML class of the span that contains the check identification.
	 */
	private static final String MODEL_ADVISOR_CLASS_CHECK_HEADING = "CheckHeading";

	/**
	 * Model advisor replaces underscores in paths to model elements with this string.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final String MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT = "zs";

	/**
	 * Model advisor replaces slashes in paths to model elements with this string.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final String MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT = "zf";

	/** Indicates a hilite line link, which cannot be resolved to a model location. */
	@SuppressWarnings("SpellCheckingInspection")
	private static final String MATLAB_MODELADVISORPRIVATE_HILITE_LINE = "matlab: modeladvisorprivate hiliteLine";

	/**
	 * The default location for findings.
	 */
	private QualifiedNameLocation defaultLocation = null;

	/**
	 * List of findings pertaining to model items. Non null.
	 */
	private final List<ModelAdvisorFinding> findings = new ArrayList<>();

	/**
	 * List of findings with an unsupported check ID. Non null.
	 */
	private final List<ModelAdvisorFinding> unsupportedCheckFindings = new ArrayList<>();

	/** Message part that indicates an abnormal exit of the ModelAdvisor */
	private static final String ABNORMAL_EXIT_MESSAGE_START = "Abnormal exit:";

	/** Loader for Simulink models */
	private LazyModelLoader simulinkModelLoader;

	@Override
	public void init(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
					 IMatchingPathsLookup matchingPathsLookup, TypeIndex typeIndex,
					 ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex) {
		super.init(tokenElementIndex, binaryElementIndex, matchingPathsLookup, typeIndex,
				externalFindingsGroupDescriptionIndex);

		simulinkModelLoader = new LazyModelLoader(binaryElementIndex);
	}

	@Override
	protected void resetState() {
		// nothing to do
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) {
		Document htmlDocument = Jsoup.parse(report);
		// The default location is recomputed per report and overwrites the previous one, so
		// collectFindings uses the location of the last parsed report for every pending finding.
		defaultLocation = extractDefaultLocation(htmlDocument);

		List<Element> divElements = htmlDocument.getElementsByTag(EHTMLElement.DIV.getName());
		for (Element divElement : divElements) {

			String classValue = divElement.className();

			// The class must match exactly: a div with several classes, such as "FailedCheck
			// extra", is ignored here.
			if (MODEL_ADVISOR_CLASS_FAILED_CHECK.equals(classValue)) {
				parseCheck(divElement, true);
			} else if (MODEL_ADVISOR_CLASS_WARNING_CHECK.equals(classValue)) {
				parseCheck(divElement, false);
			}
		}
	}

	/**
	 * Extract a default location for findings based on the <title> tag of the HTML
	 * document. This title usually contains the model name, which is then resolved
	 * to a location. The {@code null} default indicates that any subsequent
	 * creation of default locations will fail.
	 */
	private QualifiedNameLocation extractDefaultLocation(Document htmlDocument) {
		Elements titleElements = htmlDocument.getElementsByTag(EHTMLElement.TITLE.getName());

		if (titleElements.size() > 0) {
			String title = titleElements.get(0).text();

			// Only a quote after position 0 counts, so a title starting with a quote yields no
			// default location. The model name runs from the first quote to the last one, so
			// "Report for 'm1'" gives "m1".
			int indexOfQuotation = title.indexOf('\'');

			if (indexOfQuotation > 0 && title.lastIndexOf('\'') > indexOfQuotation) {
				// With a single quote in the title, lastIndexOf returns the same index as the
				// first quote, so no model name is extracted and no default location results.
				String modelName = title.substring(indexOfQuotation + 1, title.lastIndexOf('\''));
				String uniformPath = getUniformPath(modelName);
				if (uniformPath != null) {
					// The empty qualified name points the finding at the model file as a whole,
					// not at a block.
					return new QualifiedNameLocation("", uniformPath, uniformPath);
				}
			}
		}
		// Reached both when no title exists and when the model cannot be resolved, so later
		// findings without their own location are dropped.
		LOGGER.warn("Unable to extract the default location for findings based on the <title> tag of the HTML report."
				+ " Finding collection may be incomplete.");
		return null;
	}

	/**
	 * Parses a check in the report and creates findings for it. This check either
	 * failed, in which case findings are extracted from a table, or passed with
	 * warnings, in which case there is a list of locations with potential problems.
	 *
	 * @param divElement  the element containing all information about the check.
	 *                    Must be a <div></div> element
	 * @param checkFailed true if the check failed, thus it has a table with exact locations
	 */
	private void parseCheck(Element divElement, boolean checkFailed) {
		if (checkFailed) {
			// An abnormal exit replaces all table findings of this check, so only the termination
			// finding is recorded.
			if (checkForAbnormalExitAndAddFinding(divElement)) {
				return;
			}
			parseFailedModelAdvisorFindingsFromTable(divElement);
		} else {
			parseModelAdvisorFindingsFromLinks(divElement);
		}
	}

	/**
	 * Extracts the details from the table of a failed check. For each row in
	 * this table, a new finding is created and added to the list of findings for
	 * this {@link ModelAdvisorReportParser}.
	 */
	private void parseFailedModelAdvisorFindingsFromTable(Element divElement) {

		String checkId = parseCheckId(divElement);
		// checkId may be null when no CheckHeading span exists; getCheck then decides which
		// constant to return.
		EModelAdvisorCheck check = EModelAdvisorCheck.getCheck(checkId);

		Elements tableElements = divElement.getElementsByTag(EHTMLElement.TABLE.getName());
		if (tableElements.isEmpty()) {
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				LOGGER.error("No locations found for unsupported check '" + checkId + "'");
			} else {
				// check must not be null here, otherwise getName throws.
				LOGGER.error("No locations found for check '" + check.getName() + "'");
			}
			return;
		} else if (tableElements.size() > 1) {
			LOGGER.error("Expected exactly one <table> element but found " + tableElements.size());
			return;
		}

		ETrafficLightColor findingColor = ETrafficLightColor.YELLOW;
		// Only the failed branch of parseCheck calls this method, so the color is RED in practice
		// and YELLOW is just the initial value.
		if (divElement.className().contains(MODEL_ADVISOR_CLASS_FAILED_CHECK)) {
			findingColor = ETrafficLightColor.RED;
		}
		// The recommended action is searched from the table upward within the check div and shared
		// by every row of this table.
		String recommendedAction = getFollowingRecommendedAction(tableElements.get(0), divElement);

		Elements trElements = tableElements.get(0).getElementsByTag(EHTMLElement.TR.getName());
		for (Element trElement : trElements) {
			parseFailedModelAdvisorFindingsFromTableRow(trElement, check, findingColor, recommendedAction);
		}
	}

	/** Tag that identifies the start of a recommended action */
	private static final String RECOMMENDED_ACTION_TAG = "\nRecommended Action\n";

	/**
	 * Checks for an abnormal exit and adds the according finding if found.
	 *
	 * @return true if the given divElement contains a check that exited abnormally and was added.
	 */
	private boolean checkForAbnormalExitAndAddFinding(Element divElement) {
		String checkId = parseCheckId(divElement);
		String findingMessage = String.format("Abnormal termination of model-advisor check '%s'", checkId);

		// The compile error text may appear anywhere in the div, not only in a paragraph, so it is
		// tested on the whole div text first.
		String model_compile_bug = "Error occurred during model compile. Error during compilation of Simulink model";
		if (divElement.text().contains(model_compile_bug)) {
			// if this message part is present, we have an abnormal exit.
			findings.add(new ModelAdvisorFinding(EModelAdvisorCheck.MELNEVO_ABNORMAL_EXIT_IN_MODEL_ADVISOR_CHECK, "",
					findingMessage, ETrafficLightColor.YELLOW, null));
			return true;
		}

		Elements paragraphs = divElement.getElementsByTag(EHTMLElement.P.getName());
		for (Element paragraph : paragraphs) {
			// Compare without leading spaces and line breaks.
			String text = paragraph.text().trim();
			if (text.startsWith(ABNORMAL_EXIT_MESSAGE_START)) {
				// if this message part is present, we have an abnormal exit.
				findings.add(new ModelAdvisorFinding(EModelAdvisorCheck.MELNEVO_ABNORMAL_EXIT_IN_MODEL_ADVISOR_CHECK,
						"", findingMessage, ETrafficLightColor.YELLOW, null));
				return true;
			}

		}

		return false;
	}

	/**
	 * Parse a table row from a {@code FailedCheck} table and add the resulting
	 * finding to the finding manager.
	 *
	 * @param trElement      Non null
	 * @param check          non null
	 * @param findingColor   color to be applied to the finding
	 * @param recommendedAction portion of an HTML that indicates the recommended action to
	 *                       resolve the finding
	 */
	@SuppressWarnings("ConstantConditions")
	private void parseFailedModelAdvisorFindingsFromTableRow(Element trElement, EModelAdvisorCheck check,
															 ETrafficLightColor findingColor, String recommendedAction) {

		// getElementsByTag on a table also returns rows of nested tables, which is why the tag is
		// asserted per row.
		CCSMAssert.isTrue(EHTMLElement.TR.getName().equalsIgnoreCase(trElement.tagName()),
				"The passed element was no <tr> element (was " + trElement.tagName() + ")");

		Elements tdElements = trElement.getElementsByTag(EHTMLElement.TD.getName());
		// Nested td elements are counted too, so a cell containing a sub-table is reported as a
		// wrong column count.
		if (tdElements.isEmpty()) {
			// tr with no table cells (ie. <td> elements) in it means
			// a row of table headings (<th> elements) -> skip in this case
			return;
		} else if (tdElements.size() != 2) {
			// more than two cells in a row -> unexpected table structure
			LOGGER.error("Found a table with " + tdElements.size() + " columns, but expected 2");
			return;
		}

		// Parse location
		Elements aElement = tdElements.get(0).getElementsByTag(EHTMLElement.A.getName());
		// Only the first link of the location cell is used; further links in the same cell are
		// ignored.
		if (aElement != null && !aElement.isEmpty()) {
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				unsupportedCheckFindings.add(new ModelAdvisorFinding(check,
						aElement.get(0).attr(EHTMLAttribute.HREF.getName()), tdElements.get(1).wholeText(), findingColor,
						recommendedAction));
			} else {
				findings.add(new ModelAdvisorFinding(check, aElement.get(0).attr(EHTMLAttribute.HREF.getName()),
						tdElements.get(1).wholeText(), findingColor, recommendedAction));
			}
		} else {
			LOGGER.error("The location of the model item is not linked");
		}
	}

	/**
	 * Parses a list of links to model items generated by the model advisor and
	 * creates findings for them and adds them to the list of findings contained in
	 * the finding manager.
	 *
	 * @param divElement the div element containing links to parse. Must not be null
	 */
	private void parseModelAdvisorFindingsFromLinks(Element divElement) {

		String checkId = parseCheckId(divElement);
		EModelAdvisorCheck check = EModelAdvisorCheck.getCheck(checkId);
		boolean specificLocationFound = false;
		// For unsupported checks the message names the raw ID so the unknown check can still be
		// identified in the finding.
		String message = check.getName();
		if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
			message = "Check '" + checkId + "' is not supported by Melnevo's model-advisor report parser.";
		}

		Elements aElements = divElement.getElementsByTag(EHTMLElement.A.getName());
		for (Element aElement : aElements) {

			String href = aElement.attr(EHTMLAttribute.HREF.getName());

			// Links without the hilite marker, such as documentation links, are not model
			// locations and produce no finding.
			if (!href.contains(MODEL_LINK_INDICATOR)) {
				continue;
			}

			createFindingFromAElement(aElement, divElement, message, check);
			specificLocationFound = true;

		}

		// if we found no a-elements (no location for the finding found)

		if (!specificLocationFound) {
			String recommendedAction = getFollowingRecommendedAction(divElement, null);

			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				unsupportedCheckFindings.add(new ModelAdvisorFinding(check, "", message, ETrafficLightColor.YELLOW,
						recommendedAction));
			} else {
				findings.add(
						new ModelAdvisorFinding(check, "", message, ETrafficLightColor.YELLOW, recommendedAction));
			}
		}

	}

	/**
	 * Creates a new ModelAdvisorFinding for a link of type '<a></a>' and adds it
	 * to the list of findings.
	 *
	 * @param aElement   the link element
	 * @param topElement the top-most element that is relevant for the association of the finding
	 * @param message    the message content of the finding
	 */
	private void createFindingFromAElement(Element aElement, Element topElement, String message,
										   EModelAdvisorCheck check) {

		String href = aElement.attr(EHTMLAttribute.HREF.getName());
		String recommendedAction = getFollowingRecommendedAction(aElement, topElement);

		if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
			unsupportedCheckFindings.add(
					new ModelAdvisorFinding(check, href, message, ETrafficLightColor.YELLOW, recommendedAction));
		} else {
			findings.add(new ModelAdvisorFinding(check, href, message, ETrafficLightColor.YELLOW, recommendedAction));
		}
	}

	/**
	 * Retrieves the HTML content of the entry/section labelled "Recommended Action"
	 * as indication for the action to resolve a finding.
	 *
	 * @param topElement the highest element relevant for the finding
	 */
	private static String getFollowingRecommendedAction(Element startElement, Element topElement) {
		Element current = startElement;
		// Walks from the start element up through its ancestors, stopping once it reaches
		// topElement; topElement itself is never searched, and with a null topElement the walk
		// goes up to the document root.
		while (current != null) {
			Optional<String> recommendedAction = traverseSiblingsAndCollectRecommendedAction(current);
			if (recommendedAction.isPresent()) {
				return recommendedAction.get();
			}

			current = current.parent();

			if (current == topElement) {
				break;
			}
		}
		return null;
	}

	private static Optional<String> traverseSiblingsAndCollectRecommendedAction(Element current) {
		StringBuilder sb = new StringBuilder();
		boolean foundRecommendedAction = false;
		// Only the current node and the siblings after it are scanned, so a Recommended Action
		// block placed earlier is never found.
		for (Node currentSibling : CollectionUtils.subListFrom(current.siblingNodes(), current.siblingIndex())) {

			// To find any sibling element including 'Recommended Action' as preamble
			if (currentSibling instanceof Element
					&& ((Element) currentSibling).wholeText().equals(RECOMMENDED_ACTION_TAG)) {
				foundRecommendedAction = true;
				// We don't want the actual tag itself to be in the finding
				continue;
			}

			// If the tag has been found -> Collect elements
			// (while skipping <br> tags)
			if (foundRecommendedAction && currentSibling instanceof Element) {
				sb.append(((Element) currentSibling).wholeText());
				continue;
			}

			// TextNode = part of the HTML tag (<br> tag itself)
			if (!(currentSibling instanceof TextNode)) {
				continue;
			}

			// Iterate over till the next 'Recommended Action' block is hit
			String siblingText = ((TextNode) currentSibling).getWholeText();

			/**
			 * Once we hit the underscore line, we reached the end of the block
			 * (TextNodes with only a linebreak inside always occur after the section
			 * containing 'Recommended Action')
			 */
			if (siblingText.trim().matches("_+")) {
				break;
			}

			// ONLY gather elements if the tag has already been found
			if (foundRecommendedAction) {
				sb.append(((TextNode) currentSibling).getWholeText());
			}
		}

		if (!foundRecommendedAction) {
			return Optional.empty();
		}

		// An empty block still yields a present but empty string, which differs from "not found".
		return Optional.of(sb.toString().trim());
	}

	/**
	 * Transforms a MATLAB link to a short path to an element in a model to a
	 * {@link QualifiedNameLocation}.
	 *
	 * @param modelAdvisorLink String with MATLAB: {@code matlab: modeladvisorprivate hiliteSid '<path>'}
	 *                         or
	 *                         {@code matlab: modeladvisorprivate hiliteLine<lineNumber> '<path>'}.
	 */
	private QualifiedNameLocation parseLocation(String modelAdvisorLink) {

		// hiliteLine links are rejected up front so their line number is never mistaken for a
		// model path.
		if (modelAdvisorLink.startsWith(MATLAB_MODELADVISORPRIVATE_HILITE_LINE)) {
			// something like matlab: modeladvisorprivate hiliteLine <lineNumber> source
			// This cannot be resolved to a model location. It is expected to occur rarely, because
			// most model advisor checks do not yield a finding link with the hilite line feature.
			return null;
		}

		// Link = "matlab: modeladvisorprivate hiliteSid 'MODELNAME:HILITE_PATH'"
		String modelItem = StringUtils.getLastPart(modelAdvisorLink, ' ');

		if (modelItem.startsWith(USE_SID_PREFIX)) {
			return parseSidLocation(modelItem.substring(USE_SID_PREFIX.length()));
		}

		// HILITE_INDICATOR path = "MODELNAME/Subsystem/Subsystem2"
		String blockId = "";

		// Reverse the replacement of underscores in paths by the ModelAdvisor
		modelItem = modelItem.replace(MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT, "_");
		modelItem = modelItem.replace(MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT, "/");

		int indexOfFirstSlash = modelItem.indexOf('/');

		String model;
		// A leading slash (index 0) is treated like no slash at all, so the whole item is taken as
		// the model name.
		if (indexOfFirstSlash > 0) {
			model = modelItem.substring(0, indexOfFirstSlash);
			blockId = modelItem;
		} else {
			model = modelItem;
		}

		// we need to resolve the model with its extension.
		String uniformPath = getUniformPath(model);
		if (uniformPath != null) {
			// The model part of the block ID is replaced by the loaded model's Name, e.g.
			// "mymodel/Sub" with name "MyModel" becomes "MyModel/Sub".
			blockId = fixModelNameInBlockId(getModelName(uniformPath), blockId);
			return new QualifiedNameLocation(blockId, uniformPath, uniformPath);
		}
		return null;
	}

	/**
	 * Makes sure the model name always starts with the actual model name.
	 *
	 * @param realModelName the real name of the model
	 * @param blockId       the id of the block including the model name
	 */
	private static String fixModelNameInBlockId(String realModelName, String blockId) {
		if (realModelName == null) {
			return blockId;
		}
		/*
		 * the simulink plugin must resolve models by uniformPath and name,
		 * so blockIds must start with the model name
		 */
		int indexOfFirstSlash = blockId.indexOf('/');
		// With no slash, or with a leading slash, the result is just the model name, which
		// addresses the model root.
		if (indexOfFirstSlash > 0) {
			return realModelName + blockId.substring(indexOfFirstSlash);
		}
		return realModelName;
	}

	/** Loads a Simulink model with the given uniform path */
	private Optional<SimulinkModel> loadModel(String uniformPath) {
		// Without a binary index, models cannot be loaded, so block resolution degrades to
		// model-level locations.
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

	private String getModelName(String uniformPath) {
		Optional<SimulinkModel> model = loadModel(uniformPath);

		if (model.isPresent()) {
			return model.get().getParameter("Name");
		}

		return null;
	}

	/**
	 * Parses links so they can be interpreted by the Simulink plugin of SolmeRio.
	 * The path looks like this:
	 * MODELNAME:MODELID:..:MODELID:BLOCKID/(MaskWorkSpace)/(AtomicSubsystem)
	 * <p>
	 * Every MODELID represents a block in the parent model, preceded by the model
	 * name and every BLOCKID is preceded by the model name and the model ID of the
	 * model that contains the block.
	 *
	 * @param path must not be null
	 */
	private QualifiedNameLocation parseSidLocation(String path) {
		String[] sidSegments = path.split(":");
		// A path without ":" has a single segment and cannot contain an SID, so the whole text is
		// tried as a model name.
		if (sidSegments.length < 2) {
			LOGGER.warn("Cannot extract the SID from '" + path + "' because there is no separator ':'");
			// getGenericModelLocation may return null, and the caller then falls back to the
			// default location.
			return getGenericModelLocation(path);
		}

		// split() actually returns an array of length 1 for a string of length 0
		String model = sidSegments[0];
		Optional<SimulinkBlock> simulinkBlock = resolveBlockFromSid(model,
				Arrays.asList(sidSegments).subList(1, sidSegments.length));

		// fall back if we don't have a block
		if (simulinkBlock.isEmpty()) {
			// An unresolved block is passed the whole SID path, not just the model name, so it
			// resolves only if that full text is itself a model path.
			return getGenericModelLocation(path);
		} else {
			return getQualifiedNameLocationForBlock(simulinkBlock.get());
		}
	}

	/**
	 * Creates a qualified name location for the given
	 * {@link org.solmerio.lib.simulink.model.SimulinkElement}.
	 */
	private static QualifiedNameLocation getQualifiedNameLocationForBlock(SimulinkBlock simulinkBlock) {
		if (simulinkBlock == null) {
			return null;
		}

		String fixedBlockId = simulinkBlock.getId();
		String uniformPath = simulinkBlock.getModel().getUniformPath();

		return new QualifiedNameLocation(fixedBlockId, uniformPath, uniformPath);
	}

	/**
	 * Tries to create a qualified name location from the model name that starts the
	 * path.
	 */
	@Nullable
	private QualifiedNameLocation getGenericModelLocation(String model) {
		// fall back: link to model because blockId is not resolvable
		String uniformPath = getUniformPath(model);

		if (uniformPath != null) {
			return new QualifiedNameLocation("", uniformPath, uniformPath);
		}
		return null;
	}

	/**
	 * Resolves the block contained by the given model corresponding to an SID
	 * provided by the model advisor. This list has a length bigger than two for elements inside references.
	 *
	 * @return An empty optional if the block was not found or the model was not
	 * readable.
	 */
	private Optional<SimulinkBlock> resolveBlockFromSid(String initialModelName, List<String> sidSegmentsTail) {
		String uniformPath = getUniformPath(initialModelName);
		// An empty tail means no block is addressed, so an empty result lets the caller use the
		// model-level fallback.
		if (uniformPath == null || sidSegmentsTail.isEmpty()) {
			return Optional.empty();
		}

		Optional<SimulinkModel> model = loadModel(uniformPath);
		Optional<SimulinkBlock> currentBlock = Optional.empty();

		// Iterate over the tail of the array (everything following the initial model name)
		for (String sidFragment : sidSegmentsTail) {
			if (model.isEmpty()) {
				return Optional.empty();
			}

			// SID = Simulink Identifier, not the model name.
			currentBlock = SimulinkUtils.listBlocksDepthFirst(model.get()).stream()
					.filter(block -> sidFragment.equals(block.getParameter("SID"))).findAny();

			if (currentBlock.isEmpty()) {
				return Optional.empty();
			}

			// Go one deeper into the model
			if (currentBlock.get().isOfType("Reference") && currentBlock.get().getSourceBlock() != null) {
				String source = StringUtils.getFirstPart(currentBlock.get().getSourceBlock(), "/");
				model = model.get().resolveModel(source);
			} else {
				// A non-reference block ends the walk early, and any remaining fragments are
				// ignored.
				return currentBlock;
			}
		}

		return currentBlock;
	}

	/**
	 * Parses the check identification contained in a div element after the check
	 * identification expression (i.e. a <span> with a specific class).
	 *
	 * @param divElement a <div></div> element containing information about a check
	 * @return check ID or null if none is found
	 */
	private static String parseCheckId(Element divElement) {
		List<Element> spanElements = divElement.getElementsByTag(EHTMLElement.SPAN.getName());
		for (Element spanElement : spanElements) {
			String classValue = spanElement.attr(EHTMLAttribute.CLASS.getName());
			// The class attribute must equal the heading class exactly; a span with more classes
			// is not matched.
			if (MODEL_ADVISOR_CLASS_CHECK_HEADING.equals(classValue)) {
				return spanElement.text().trim();
			}
		}
		return null;
	}

	/**
	 * Returns the uniform path for the given model name. All filetypes of Simulink models are resolved.
	 *
	 * @param model the name of the model to resolve.
	 * @return the uniform path or null if the model was not found.
	 */
	private String getUniformPath(String model) {

		try {
			// The name is tried as given first, so a name that already has an extension needs no
			// extra lookups.
			Optional<String> uniformPath = resolvePath(model);

			if (uniformPath.isPresent()) {
				return uniformPath.get();
			}

			// to cover the case, where no extension was specified for the model.
			for (String extension : ELanguage.SIMULINK.getFileExtensions()) {
				uniformPath = resolvePath(model + "." + extension);

				if (uniformPath.isPresent()) {
					return uniformPath.get();
				}
			}

			return null;
		} catch (StorageException e) {
			LOGGER.error("Cannot get uniform path for model '" + model + "'.", e);
			return null;
		}
	}

	@Override
	protected void collectFindings() {
		for (ModelAdvisorFinding finding : findings) {
			// Locations are resolved here and not at parse time, so model loading happens only
			// once all reports are read.
			QualifiedNameLocation location = parseLocation(finding.matlabReference);

			if (location == null) {
				location = defaultLocation;
			}

			if (location != null) {
				DetachedFinding detachedFinding = new DetachedFinding(finding.check.getRuleId(),
						"Model Advisor", finding.message, location, finding.findingColor);

				// The rule ID is also stored as a property so it stays visible alongside the
				// finding.
				detachedFinding.setProperty("Rule ID", finding.check.getRuleId());
				if (finding.recommendedAction != null) {
					detachedFinding.setProperty("Recommended Action", finding.recommendedAction);
				}
				addFindingForPath(location.getUniformPath(), detachedFinding);
			}

		}
		// Unsupported findings carry no Recommended Action property and always use the rule ID of
		// the unsupported-check constant.
		for (ModelAdvisorFinding finding : unsupportedCheckFindings) {
			QualifiedNameLocation location = parseLocation(finding.matlabReference);

			if (location == null) {
				location = defaultLocation;
			}

			if (location != null) {
				addFindingForPath(location.getUniformPath(),
						new DetachedFinding(EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.getRuleId(),
								"Model Advisor", finding.message, location, finding.findingColor));
			}
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.MODEL_ADVISOR, analysisProfile, projectName);
	}

	/**
	 * Object representing a check for issues in a model, by the MathWorks Model Advisor.
	 */
	private static class ModelAdvisorFinding {

		/** Unique model advisor check identifier */
		private final EModelAdvisorCheck check;

		/** Link to Matlab consisting of hilite prefix and element path */
		private final String matlabReference;

		/** The message as given in the model advisor report. */
		private final String message;

		/** The action recommended for resolving the finding. */
		private final String recommendedAction;

		/** Traffic light color reflecting the severity of the finding */
		private final ETrafficLightColor findingColor;

		/** Creates a new Model Advisor Finding representation. */
		private ModelAdvisorFinding(EModelAdvisorCheck check, String matlabReference, String message,
									ETrafficLightColor findingColor, String recommendedAction) {
			this.check = check;
			this.matlabReference = matlabReference;
			// message must not be null, or trim throws; table cell text gets its surrounding
			// whitespace removed here.
			this.message = message.trim();
			this.findingColor = findingColor;
			this.recommendedAction = recommendedAction;
		}
	}
}
