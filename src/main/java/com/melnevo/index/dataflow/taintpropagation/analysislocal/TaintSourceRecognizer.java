package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Detects sources for the dataflow in order to attach them to the ControlflowFlowNode on which they appear.
 * <p>
 * A source consists of a token that represents the source of the dataflow which is transported to the value
 * represented by the TaintGraphVariable (and later to other variables).
 * <p>
 * Example:
 * <p>
 * In the assignment variable = getInputParameter("myInputParameter"), we have the following source relation:
 * getInputParameter("myInputParameter") = variable
 * getInputParameter -> source
 * "myInputParameter" -> location of the source
 * variable -> target
 */
public class TaintSourceRecognizer {

	/**
	 * Returns pairs of source and the reference it taints for one CFG node; only ABAP and Java
	 * have rules, every other language gives an empty list.
	 */
	public static PairList<TaintGraphSource, TaintGraphReferenceBase> getSourceRelations(
			ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element,
			StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter
	) {
		// Synthetic or token-less nodes have nothing to match against.
		if (node.isSynthetic() || node.getTokens().isEmpty()) {
			return PairList.emptyPairList();
		}
		OffsetTransformationHelper offsetTransformationHelper = new OffsetTransformationHelper(offsetTransformer, rawLineOffsetConverter);
		switch (element.getLanguage()) {
			case ABAP:
				return getAbapSourceRelations(node, state, ssaCreator, element, offsetTransformationHelper);
			case JAVA:
				return getJavaSourceRelations(node, state, ssaCreator, element, offsetTransformationHelper);
			default:
				return PairList.emptyPairList();
		}
	}

	/**
	 * ABAP sources come from PARAMETER(S) declarations and from get_form_field calls.
	 */
	private static PairList<TaintGraphSource, TaintGraphReferenceBase> getAbapSourceRelations(
			ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element,
			OffsetTransformationHelper offsetTransformationHelper
	) {
		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations = new PairList<>();
		List<IToken> tokens = node.getTokens();
		// Nodes with at most two tokens are skipped, so a declaration needs a keyword, a name and
		// at least one more token.
		if (tokens.size() <= 2) {
			return PairList.emptyPairList();
		}
		//input parameter on first two tokens: PARAMETERS/PARAMETER followed by the parameter name
		if (tokens.get(0).getType() == ETokenType.PARAMETERS || tokens.get(0).getType() == ETokenType.PARAMETER) {
			// Names are lowercased so that ABAP's case-insensitive identifiers map to a single
			// reference.
			String parameterName = tokens.get(1).getText().toLowerCase();
			StringOffsetTransformer offsetTransformer = offsetTransformationHelper.getOffsetTransformer();
			LineOffsetConverter rawLineOffsetConverter = offsetTransformationHelper.getRawLineOffsetConverter();
			TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(tokens, element, offsetTransformer, rawLineOffsetConverter);
			TaintGraphField parameterField = new TaintGraphField(element.getUniformPath(), parameterName, location, ssaCreator.getNextSSA(), state.getMethodIdentifier());
			// Registering the field in the state lets later reads of this name resolve to this SSA
			// value.
			state.putReferenceFor(parameterName, parameterField);
			sourceRelations.add(
					new TaintGraphSource(
							tokens.get(1),
							parameterName,
							TaintAnalysisUtils.createLocationForTokens(tokens, element, offsetTransformer, rawLineOffsetConverter),
							state.getMethodIdentifier()),
					parameterField);
		}
		//e.g. CALL METTHOD request->if_http_request~get_form_field( EXPORTING name = 'Vorname' CHANGING field = vorname ).
		//e.g. CALL METHOD request ->if_http_request~get_form_field( EXPORTING name = 'hello' ) RECEIVING field = vorname.
		addAbapGetFormFieldSourceRelations(sourceRelations, tokens, state, ssaCreator, element, offsetTransformationHelper);
		return sourceRelations;
	}

	/**
	 * Adds sources of the form {@code CALL METTHOD request->if_http_request~get_form_field( EXPORTING name = 'Vorname' CHANGING field = vorname ).}
	 * and {@code CALL METHOD request ->if_http_request~get_form_field( EXPORTING name = 'hello' ) RECEIVING field = vorname.} to the sourceRelations
	 * list.
	 */
	private static void addAbapGetFormFieldSourceRelations(
			PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations,
			List<IToken> tokens,
			MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element,
			OffsetTransformationHelper offsetTransformationHelper
	) {
		// Finds each identifier->identifier sequence; only those whose third token is
		// get_form_field are used.
		List<Integer> sequenceIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(
				tokens, 0, tokens.size(), new ETokenType[]{ETokenType.IDENTIFIER, ETokenType.ARROW, ETokenType.IDENTIFIER});
		for (int sequenceIndex : sequenceIndices) {
			if (sequenceIndex == -1 || !tokens.get(sequenceIndex + 2).getText().equalsIgnoreCase("get_form_field")) {
				continue;
			}
			// The assigned variable comes before the last = that precedes the call, as in field =
			// vorname.
			int eqTokenIndex = TokenStreamUtils.lastTokenOfType(tokens, 0, sequenceIndex, new ETokenType[]{ETokenType.EQ});
			// An index below 1 means there is no = or it sits first, so no token precedes it to
			// serve as the variable; the target is then the identifier after the last = that
			// follows the call, as in CHANGING field = vorname or RECEIVING field = vorname.
			if (eqTokenIndex < 1) {
				int trailingEqTokenIndex = TokenStreamUtils.lastTokenOfType(tokens, sequenceIndex, tokens.size(), new ETokenType[]{ETokenType.EQ});
				if (trailingEqTokenIndex >= 0 && trailingEqTokenIndex + 1 < tokens.size()
						&& tokens.get(trailingEqTokenIndex + 1).getType() == ETokenType.IDENTIFIER) {
					addSingleAbapSourceRelation(sourceRelations, tokens, trailingEqTokenIndex + 1, state, ssaCreator, element, offsetTransformationHelper);
				}
				continue;
			}
			int assignedVariableIndex = eqTokenIndex - 1;
			if (tokens.get(assignedVariableIndex).getType() != ETokenType.IDENTIFIER) {
				// If a closing parenthesis stands before the =, the identifier one token further
				// back is used instead.
				if (tokens.get(assignedVariableIndex).getType() == ETokenType.RPAREN && eqTokenIndex >= 2 && tokens.get(eqTokenIndex - 2).getType() == ETokenType.IDENTIFIER) {
					assignedVariableIndex = eqTokenIndex - 2;
				} else {
					continue;
				}
			}
			addSingleAbapSourceRelation(sourceRelations, tokens, assignedVariableIndex, state, ssaCreator, element, offsetTransformationHelper);
		}
	}

	/**
	 * Adds a source for the variable in the token at index tokenIndex to sourceRelations.
	 */
	private static void addSingleAbapSourceRelation(
			PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations,
			List<IToken> tokens,
			int tokenIndex,
			MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element,
			OffsetTransformationHelper offsetTransformationHelper
	) {
		StringOffsetTransformer offsetTransformer = offsetTransformationHelper.getOffsetTransformer();
		LineOffsetConverter rawLineOffsetConverter = offsetTransformationHelper.getRawLineOffsetConverter();
		// Each call takes a fresh SSA number, so repeated sources for the same name give distinct
		// fields.
		String parameterName = tokens.get(tokenIndex).getText().toLowerCase();
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(tokens, element, offsetTransformer, rawLineOffsetConverter);
		TaintGraphField parameterField = new TaintGraphField(element.getUniformPath(), parameterName, location, ssaCreator.getNextSSA(), state.getMethodIdentifier());
		state.putReferenceFor(parameterName, parameterField);
		sourceRelations.add(
				new TaintGraphSource(
						tokens.get(tokenIndex),
						parameterName,
						TaintAnalysisUtils.createLocationForTokens(tokens, element, offsetTransformer, rawLineOffsetConverter),
						state.getMethodIdentifier()),
				parameterField);
	}

	private static PairList<TaintGraphSource, TaintGraphReferenceBase> getJavaSourceRelations(
			ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element,
			OffsetTransformationHelper offsetTransformationHelper
	) {
		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations = new PairList<>();
		// Any node whose token text contains readLine is treated as a source; every variable the
		// node writes becomes a tainted target.
		if (node.getTokens().toString().contains("readLine")) {
			TaintGraphSource source = new TaintGraphSource(
					node.getTokens().get(0),
					"dummyVariableName",
					TaintAnalysisUtils.createLocationForTokens(
							node.getTokens(),
							element,
							offsetTransformationHelper.getOffsetTransformer(),
							offsetTransformationHelper.getRawLineOffsetConverter()),
					state.getMethodIdentifier());
			Set<TaintGraphReferenceBase> writtenReferences = MethodTaintGraphGenerationAnalysis.getReferences(
					node.getReadWriteInfo().getAllWrites().stream()
							.map(VariableWrite::getChangedVariable)
							.filter(Objects::nonNull)
							.collect(Collectors.toSet()),
					state,
					ssaCreator);
			// One source object is shared by all written references, so a single readLine can
			// taint several variables.
			for (TaintGraphReferenceBase reference : writtenReferences) {
				sourceRelations.add(source, reference);
			}
		}
		return sourceRelations;
	}

	/**
	 * Bundles the two converters so the per-language methods take one parameter instead of two.
	 */
	private static class OffsetTransformationHelper {
		private final StringOffsetTransformer offsetTransformer;
		private final LineOffsetConverter rawLineOffsetConverter;

		private OffsetTransformationHelper(StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
			this.offsetTransformer = offsetTransformer;
			this.rawLineOffsetConverter = rawLineOffsetConverter;
		}

		private StringOffsetTransformer getOffsetTransformer() {
			return offsetTransformer;
		}

		private LineOffsetConverter getRawLineOffsetConverter() {
			return rawLineOffsetConverter;
		}
	}
}
