package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Creates a finding for each variable a {@link VariableSetAnalysisBase} reports at a node, unless a false positive
 * filter recognizes it. The finding lies on the node's tokens.
 */
public abstract class VariableFindingsCreatorBase
		implements IDataflowFindingsCreator<DataflowAnalysisResult<ControlFlowNode, Set<String>>> {

	/** The category of the dataflow findings. */
	private static final String CATEGORY = "Dataflow";

	/** The filters; empty if none. */
	private final List<IFalsePositiveFilter> filters;

	/** The group (finding type name) of the findings. */
	private final String groupName;

	/** Constructor; the filters may be {@code null} for none. */
	protected VariableFindingsCreatorBase(List<IFalsePositiveFilter> filters, String groupName) {
		// A null list becomes an empty one so that isFiltered can loop without a null check. A
		// given list is kept as is, not copied.
		this.filters = filters == null ? Collections.emptyList() : filters;
		this.groupName = groupName;
	}

	@Override
	public ListMap<String, IndexFinding> createFindings(TokenElementInfo element,
			DataflowAnalysisResult<ControlFlowNode, Set<String>> result, List<ShallowEntity> entities,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter)
			throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		ControlFlowGraph graph = result.getGraph();
		// Findings are added in depth-first node order, so that order is the order of the returned
		// list.
		for (ControlFlowNode node : graph.listDepthFirst()) {
			Set<String> state = result.get(node);
			if (state == null) {
				// not reached by the analysis
				continue;
			}
			for (String variable : getFindingVariables(node, state)) {
				// A variable is dropped as soon as any filter recognizes it; filters see the
				// file's entities and element, not only the node.
				if (isFiltered(variable, node, graph, entities, element)) {
					continue;
				}
				// Every finding goes under the element's uniform path, so the returned map holds
				// at most that one key.
				findings.add(element.getUniformPath(), new IndexFinding(groupName, CATEGORY,
						createMessage(variable, node, graph),
						createLocation(node.getTokens(), element, offsetTransformer, rawLineOffsetConverter)));
			}
		}
		return findings;
	}

	/** Returns the variables to report at the node, given the node's state in the result. */
	protected abstract Set<String> getFindingVariables(ControlFlowNode node, Set<String> state);

	/** Returns the message of the finding on the variable at the node. */
	protected abstract String createMessage(String variable, ControlFlowNode node, ControlFlowGraph graph);

	private boolean isFiltered(String variable, ControlFlowNode node, ControlFlowGraph graph,
			List<ShallowEntity> entities, TokenElementInfo element) throws SolmeRioException {
		// Stops at the first filter that answers true, so later filters are not called. A filter
		// that throws aborts the whole createFindings call.
		for (IFalsePositiveFilter filter : filters) {
			if (filter.isFiltered(variable, node, graph, entities, element)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the location of the tokens in the element's unfiltered text (the whole element if there are none). */
	private static ElementLocation createLocation(List<IToken> tokens, TokenElementInfo element,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// A node without tokens gets the whole element as its location instead of failing on the
		// first token.
		if (tokens.isEmpty()) {
			return new ElementLocation(element.getUniformPath());
		}
		IToken last = CollectionUtils.getLast(tokens);
		// Token offsets are in the filtered text; they are mapped back so that the region and its
		// lines refer to the raw file.
		int rawStart = offsetTransformer.getUnfilteredOffset(tokens.get(0).getOffset());
		// The end is inclusive: the last token's offset plus its length minus one, e.g. "foo" at
		// 40 ends at 42. For empty text the max keeps the end at 40.
		int rawEnd = offsetTransformer.getUnfilteredOffset(last.getOffset() + Math.max(last.getText().length(), 1) - 1);
		return new TextRegionLocation(element.getUniformPath(), rawStart, rawEnd,
				rawLineOffsetConverter.getLine(rawStart), rawLineOffsetConverter.getLine(rawEnd));
	}
}
