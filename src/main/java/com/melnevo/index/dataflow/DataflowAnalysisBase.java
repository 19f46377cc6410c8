package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphDebuggingUtils;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.system.PerformanceMonitor;

/**
 * Template class for implementing dataflow analysis algorithms.
 *
 * It implements a standard worklist algorithm for a dataflow analysis between
 * predecessor and successor basic blocks in a cfg.
 *
 * The concrete type of the intermediate dataflow fact computed by the sub
 * classes is given as DataT. The type of the computed results is given as
 * ResultT. ResultT is usually an abstract class and specialized by the
 * individual implementations.
 *
 * For many dataflow analyses, only the dataflow fact is needed; however for
 * some analyses, you also need to process information of nodes after the
 * dataflow facts have been removed. In that case, you would typically access a
 * child, sub-class of ResultT.
 *
 */
@SuppressWarnings("restriction")
public abstract class DataflowAnalysisBase<StateT, DataT, ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowAnalysis {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The default time in ms to run a single dataflow analysis */
	private final static int DEFAULT_MAX_ANALYSIS_TIME = 10 * 60 * 1000;

	/** The maximum number of iteration steps to perform for the analysis. */
	private final static int MAX_ITERATIONS = 200000;

	/** The CFG node to its list of outgoing dataflow facts. */
	private final Map<ControlFlowNode, StateT> outStates = new HashMap<>();

	/** The current element (file) we are analyzing */
	protected TokenElementInfo element;

	/**
	 * Set by initializeAnalysis to the graph of the current analyze call.
	 */
	protected ControlFlowGraph controlFlowGraph;

	/** Converts offsets in the text and offsets in the TEI model */
	protected StringOffsetTransformer offsetTransformer;

	/**
	 * Converts offset in the original document (including encodings) to offsets in
	 * the TEI model.
	 */
	protected LineOffsetConverter rawLineOffsetConverter;

	/**
	 * Built from the CFG in initializeAnalysis. It supplies entry, exit and edges in both
	 * directions, so it must exist before getStartNode is called.
	 */
	private IDataFlowGraph dataFlowGraph;

	/**
	 * Name of the system property that allows generating the graphs for displaying
	 * as a Graphviz file.
	 */
	private final static String GENERATE_GRAPHVIZ = "DataflowAnalysis.GENERATE_GRAPHVIZ";

	/** Entry of the worklist queue */
	public class WorkItem {

		/** The incoming data for the node. */
		private final DataT input;

		/** The node to process. */
		private final ControlFlowNode node;

		/** Constructor. */
		public WorkItem(ControlFlowNode n, DataT fin) {
			node = n;
			input = fin;
		}

		/** Getter */
		public DataT getInput() {
			return input;
		}

		/** Getter */
		public ControlFlowNode getNode() {
			return node;
		}
	}

	/** Analyze method. */
	@Override
	public ListMap<String, IndexFinding> analyze(TokenElementInfo tei, ControlFlowGraph g,
			List<IFalsePositiveFilter> filters, List<ShallowEntity> entities, LineOffsetConverter converter)
			throws SolmeRioException {
		// These fields hold per-call state, so one instance can handle only one graph at a time.
		element = tei;
		offsetTransformer = new StringOffsetTransformer(tei.getFilterDeletions());
		rawLineOffsetConverter = converter;

		PerformanceMonitor performanceMonitor = PerformanceMonitor.create();

		// Also clears the outStates left over from any previous call.
		Deque<WorkItem> workList = initializeAnalysis(g);

		int iterationCount = 0;

		while (!workList.isEmpty()) {
			// The limits are checked before each step, so up to getMaxIterations() + 1 steps run.
			// With the default of 200000, the 200002nd step aborts. On abort, the partial
			// outStates go to abortAnalysis and no findings or Graphviz output are produced.
			if (iterationCount > getMaxIterations() || performanceMonitor.getMilliseconds() > getMaxAnalysisTime()) {
				abortAnalysis(g, outStates);
				statistics(iterationCount, performanceMonitor.stop(), false);
				LOGGER.warn("Dataflow analysis " + this.getClass().getSimpleName()
						+ " took too many iterations for method " + g.getMethodName() + " in element "
						+ tei.getUniformPath() + ". Aborting.");
				return new ListMap<>();
			}
			iterationCount++;
			performIterationStep(workList);
		}

		// Reached only once the work list drains, that is, at the fixpoint.
		ResultT outFacts = getResult(g, outStates);
		finalizeAnalysis(g, outFacts);

		IDataflowFindingsCreator<ResultT> creator = createFindingsCreator(filters);
		ListMap<String, IndexFinding> findings = creator.createFindings(tei, outFacts, entities, offsetTransformer,
				rawLineOffsetConverter);

		statistics(iterationCount, performanceMonitor.stop(), true);

		// Boolean.getBoolean is true only if the system property equals "true", ignoring case.
		if (Boolean.getBoolean(GENERATE_GRAPHVIZ)) {
			generateGraphviz(g);
		}

		return findings;
	}

	/** Creates a {@link IDataFlowGraph} for the given CFG. */
	protected abstract IDataFlowGraph createDataFlowGraph(ControlFlowGraph cfg);

	/** Delegation target for subclasses to perform some action. */
	protected void finalizeAnalysis(ControlFlowGraph g, ResultT outFacts) throws StorageException {
		// Default implementation does nothing.
	}

	/** If the analysis aborts, check what should be done */
	protected void abortAnalysis(ControlFlowGraph g, Map<ControlFlowNode, StateT> outStates) throws StorageException {
		// Default implementation does nothing.
	}

	/** Allow subclasses to log additional statistics. */
	protected void statistics(int iterationCount, long duration, boolean success) {
		// Default implementation does nothing.
	}

	/** The max iteration count of the dataflow analysis for the current method */
	protected int getMaxIterations() {
		return MAX_ITERATIONS;
	}

	/** Get the duration limit for this analysis */
	protected long getMaxAnalysisTime() {
		return DEFAULT_MAX_ANALYSIS_TIME;
	}

	/** Perform a single iteration step */
	private void performIterationStep(Deque<WorkItem> workList) throws SolmeRioException {
		// pop takes from the head while add appends at the tail, so nodes are processed first-in,
		// first-out.
		WorkItem item = workList.pop();
		boolean firstVisit = false;

		// On a first visit, successors are queued even if addToOutState reports no change. This
		// way every reachable node is explored at least once.
		if (!outStates.containsKey(item.node)) {
			outStates.put(item.node, getDefaultState(item.node));
			firstVisit = true;
		}

		// apply transformation
		DataT transformationResults = transform(item.node, item.input);

		// check if further exploration makes sense
		if (!isFeasible(transformationResults)) {
			return;
		}

		// integrate results into the outState.
		if (!addToOutState(transformationResults, outStates.get(item.node), item.node) && !firstVisit) {
			return;
		}

		// add all successors/predecessors to the workList
		for (ControlFlowNode successor : getDataflowSuccessors(item.node)) {
			// Successors receive this node's transformed data directly. Merging with other
			// incoming data happens only in join inside computeInStates.
			workList.add(new WorkItem(successor, transformationResults));
		}
	}

	/** Is the data that we obtained feasible */
	protected abstract boolean isFeasible(DataT data);

	/**
	 * Add more data to the outState. Returns true if newData != null and
	 * then result was added to the outState
	 */
	protected abstract boolean addToOutState(DataT newData, StateT out, ControlFlowNode node);

	/** Computes the inStates for all nodes */
	protected Map<ControlFlowNode, StateT> computeInStates() {
		// Only visited nodes, those with an out state, get an in state. Unvisited predecessors
		// contribute a default state, and a node without predecessors gets join of an empty list.
		Map<ControlFlowNode, StateT> inStates = new HashMap<>();
		for (ControlFlowNode node : outStates.keySet()) {
			List<StateT> states = new ArrayList<>();

			for (ControlFlowNode p : getDataflowPredecessors(node)) {
				StateT state = outStates.get(p);
				if (state == null) {
					state = getDefaultState(node);
				}
				states.add(state);
			}
			inStates.put(node, join(states, node));
		}

		return inStates;
	}

	/** Create the subclass to massage the in/out flow data into findings */
	protected abstract IDataflowFindingsCreator<ResultT> createFindingsCreator(List<IFalsePositiveFilter> filters);

	/** Should perform initialisation and create the initial work list */
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph g) throws SolmeRioException {

		// Without this, states from a previously analyzed graph would leak into this one.
		outStates.clear();
		controlFlowGraph = g;
		dataFlowGraph = createDataFlowGraph(g);

		Deque<WorkItem> queue = new ArrayDeque<WorkItem>();
		// The start node depends on getDirection, and dataFlowGraph must be assigned first.
		queue.add(new WorkItem(getStartNode(), getStartingInput(g)));
		return queue;
	}

	/** Should create the default state. */
	protected abstract StateT getDefaultState(ControlFlowNode node);

	/**
	 * Should create the inital incoming dataflow fact for the start node of the
	 * given cfg
	 */
	protected abstract DataT getStartingInput(ControlFlowGraph cfg);

	/**
	 * Should indicate the direction of the analysis, i.e. whether the successors or
	 * predecessors should be seen as following nodes of the dataflow analysis.
	 */
	protected abstract EDirection getDirection();

	/** Get push successors in the direction of the dataflow analysis */
	private UnmodifiableList<ControlFlowNode> getDataflowSuccessors(ControlFlowNode block) {
		// A backward analysis walks edges in reverse, so its dataflow successors are the graph's
		// predecessors.
		if (this.getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getSuccessors(block);
		} else {
			return dataFlowGraph.getPredecessors(block);
		}
	}

	/** Get predecessors in the direction of the dataflow analysis */
	private UnmodifiableList<ControlFlowNode> getDataflowPredecessors(ControlFlowNode block) {
		if (this.getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getPredecessors(block);
		} else {
			return dataFlowGraph.getSuccessors(block);
		}
	}

	/** Should combine all incoming data */
	protected abstract StateT join(List<StateT> states, ControlFlowNode node);

	/**
	 * Should perform the transformation on the node given the input data.
	 */
	protected abstract DataT transform(ControlFlowNode cfgNode, DataT inState) throws SolmeRioException;

	/** Return the final results. */
	protected abstract ResultT getResult(ControlFlowGraph graph, Map<ControlFlowNode, StateT> outStates);

	/** Should return the start node for the given direction */
	protected ControlFlowNode getStartNode() {
		if (this.getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getEntry();
		} else {
			return dataFlowGraph.getExit();
		}
	}

	/** Returns the element that we are just analyzing. */
	public TokenElementInfo getElement() {
		return element;
	}

	/**
	 * Writes out the dataflow analysis graph as a png file for visual analysis by
	 * graphviz.
	 */
	@SuppressWarnings("deprecation")
	private void generateGraphviz(ControlFlowGraph graph) throws SolmeRioException {
		// Extract CFG, add Entry and Exit nodes and add all Successors.
		String graphInDotFormat = GraphDebuggingUtils.getDotString(graph.getRoot(), node -> node.getId(),
				ControlFlowNode.LAMBDA_WALKER, this::getDataflowSuccessors);

		// Non-word characters are replaced so the method name forms a file name. The file is
		// relative to the working directory, and methods with the same name overwrite each other's
		// image.
		File pngFile = new File(graph.getMethodName().replaceAll("\\W", "_") + "_analysisGraph.png");

		try {
			FileSystemUtils.ensureParentDirectoryExists(pngFile);
			new GraphvizGenerator().generateFile(graphInDotFormat, pngFile, EGraphvizOutputFormat.PNG);
			LOGGER.log(Level.INFO, "Generated GraphViz file to " + pngFile.getAbsolutePath());
		} catch (IOException e) {
			throw new SolmeRioException("Dot is not available or could not create output file. Ignoring.", e);
		} catch (GraphvizException e) {
			throw new SolmeRioException("Exception during Graphviz execution. Ignoring " + pngFile, e);
		}
	}

}
