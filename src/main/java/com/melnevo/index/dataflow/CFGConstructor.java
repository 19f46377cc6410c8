package com.melnevo.index.dataflow;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.ShallowParserException;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Builds the control flow graphs of the methods of files in the languages with data flow heuristics: applies the
 * configured token transformations, parses the tokens into shallow entities and builds a graph per method.
 */
public class CFGConstructor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The options. */
	private final DataflowConfigurationParameters configuration;

	/** Constructor. */
	public CFGConstructor(DataflowConfigurationParameters configuration) {
		this.configuration = configuration;
	}

	/**
	 * Returns the graphs and shallow entities of each element in a supported language, by uniform path. An element whose
	 * graphs could not be built has a result without graphs. Fails if a configured transformation is malformed.
	 */
	public Map<String, CfgConstructorResult> compute(Collection<TokenElementInfo> elements)
			throws SolmeRioException {
		// Parsed once before any element, so one malformed transformation fails the whole call,
		// not a single element.
		List<TokenTransformation> transformations = new ArrayList<>();
		for (String transformation : configuration.getTransformations()) {
			transformations.add(TokenTransformation.parse(transformation));
		}

		Map<String, CfgConstructorResult> results = new HashMap<>();
		for (TokenElementInfo element : elements) {
			ELanguage language = element.getLanguage();
			// Elements in other languages get no entry at all, unlike elements that fail below.
			if (!DataFlowHeuristicFactory.supportsLanguage(language)) {
				continue;
			}
			List<IToken> tokens = element.getTokens();
			// Transformations run in configured order, each on the previous one's output. Those
			// for other languages are skipped.
			for (TokenTransformation transformation : transformations) {
				if (transformation.getLanguage() == language) {
					tokens = transformation.apply(tokens);
				}
			}
			try {
				List<ShallowEntity> entities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
				List<ControlFlowGraph> graphs = DataFlowHeuristicFactory.createControlFlowGraphs(entities, language,
						configuration.isIgnoreAssignmentInDeclaration());
				results.put(element.getUniformPath(), new CfgConstructorResult(graphs, entities));
			} catch (ShallowParserException | SolmeRioException e) {
				LOGGER.warn("Could not build the control flow graphs of " + element.getUniformPath() + ": "
						+ e.getMessage(), e);
				// Null graphs mark the failure, so callers must check getGraphs() for null.
				// Entities are an empty list, never null.
				results.put(element.getUniformPath(), new CfgConstructorResult(null, Collections.emptyList()));
			}
		}
		return results;
	}
}
