package com.melnevo.index.dataflow;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Turns the result of a dataflow analysis into findings. */
public interface IDataflowFindingsCreator<ResultT> {

	/** Returns the findings (by uniform path) of the result of analyzing a graph of the element. */
	ListMap<String, IndexFinding> createFindings(TokenElementInfo element, ResultT result,
			List<ShallowEntity> entities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException;
}
