package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** A dataflow analysis of one control flow graph. */
public interface IDataflowAnalysis {

	/**
	 * Analyzes the control flow graph of the element and returns its findings (by uniform path), without those the
	 * filters recognize as false positives.
	 */
	ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph graph,
			List<IFalsePositiveFilter> filters, List<ShallowEntity> entities, LineOffsetConverter rawLineOffsetConverter)
			throws SolmeRioException;
}
