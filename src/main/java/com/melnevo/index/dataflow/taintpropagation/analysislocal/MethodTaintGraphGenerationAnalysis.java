package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.ControlFlowDataFlowGraph;
import com.melnevo.index.dataflow.DataflowAnalysisBase;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphVariable;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.ReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * The local part of the taint analysis: a forward data flow analysis of one method that builds its
 * {@link MethodTaintGraph}. Each write of a variable gives a new value (SSA version) that is computed from the values
 * of the variables its expression reads; parameters, fields read before any write (their value on method entry),
 * sources ({@link TaintSourceRecognizer}), call arguments and call results are values too. Calls are recorded as
 * {@link MethodCallReference}s: how a call's result depends on its arguments is left to the global part, which knows
 * the called method's graph. The data flow fact at each node is the set of values each variable may hold.
 */
public class MethodTaintGraphGenerationAnalysis extends
		DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The number of iterations the analysis of each method took, by method identifier (for debugging). */
	public static final Map<String, Integer> debugAnalysisIterationPerMethod = new ConcurrentHashMap<>();

	/** The SSA numbers each node may give out; a node's numbers start at its index times this. */
	private static final int SSA_NUMBERS_PER_NODE = 1000;

	/** The tokens that separate a call's object or class from the called method. */
	private static final Set<ETokenType> CALL_CONTAINER_SEPARATORS = EnumSet.of(ETokenType.DOT, ETokenType.ARROW,
			ETokenType.SCOPE);

	/** Why the analysis was aborted, if it was. */
	public Optional<String> analysisAbortMessage = Optional.empty();

	/** The timestamp of the analyzed commit. */
	private final long timestamp;

	/** The options that influence the local analysis. */
	private final Set<ETaintAnalysisOptions> options;

	/** All graphs of the file. */
	private final List<ControlFlowGraph> allGraphs;

	/** The results of the graphs of the file analyzed so far (shared by the analyses of one file). */
	private final Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache;

	/** The shallow entities of the file. */
	private List<ShallowEntity> entities = Collections.emptyList();

	/** The identifier of the analyzed method. */
	private String methodIdentifier;

	/** The index of each node of the analyzed graph (its depth-first position), which fixes its SSA numbers. */
	private final Map<ControlFlowNode, Integer> nodeIndices = new HashMap<>();

	/** The edges of the taint graph: each value with the values it is computed from. */
	private final Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences = new HashMap<>();

	/** The calls of the method, by node index and position in the node. */
	private final TreeMap<Long, MethodCallReference> methodCalls = new TreeMap<>();

	/** The names of the parameters and local variables the method declares. */
	private final Set<String> declaredVariables = new HashSet<>();

	/** The graph built by the last analysis; {@code null} if it failed or was aborted. */
	private @Nullable MethodTaintGraph resultingTaintGraph;

	/** Creates the analysis of the graphs of one file. */
	public MethodTaintGraphGenerationAnalysis(long timestamp, Set<ETaintAnalysisOptions> options,
			List<ControlFlowGraph> allGraphs,
			Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache) {
		this.timestamp = timestamp;
		this.options = options;
		this.allGraphs = allGraphs;
		this.cfgResultCache = cfgResultCache;
	}

	/** Hands out the SSA numbers of one node: the same numbers, in the same order, each time the node is visited. */
	public static class SSAcreator {

		/** The next number. */
		private int next;

		/** Creates the numbers of the node with the index. */
		public SSAcreator(int nodeIndex) {
			// Node 3 gets 3000, 3001 and so on. Numbers stay unique across nodes only while a node
			// hands out fewer than 1000.
			next = nodeIndex * SSA_NUMBERS_PER_NODE;
		}

		/** Returns the next SSA number. */
		public int getNextSSA() {
			return next++;
		}
	}

	@Override
	public ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph graph,
			List<IFalsePositiveFilter> filters, List<ShallowEntity> entities, LineOffsetConverter rawLineOffsetConverter)
			throws SolmeRioException {
		// A null entity list becomes empty so that findContainerName can iterate it.
		this.entities = entities == null ? Collections.emptyList() : entities;
		// The instance can analyze several graphs, so results of the previous analysis are reset
		// here.
		resultingTaintGraph = null;
		analysisAbortMessage = Optional.empty();
		return super.analyze(element, graph, filters, this.entities, rawLineOffsetConverter);
	}

	/** Returns the graph built by the last analysis; empty if it failed (or was aborted without partial graphs). */
	public Optional<MethodTaintGraph> getResultingTaintGraph() {
		return Optional.ofNullable(resultingTaintGraph);
	}

	/**
	 * Returns the values the variables may hold; a variable without a known value gets a new value (as a call or
	 * source writes it).
	 */
	public static Set<TaintGraphReferenceBase> getReferences(Set<String> variables,
			MethodTaintGraphGenerationAnalysisState state, SSAcreator ssaCreator) {
		Set<TaintGraphReferenceBase> references = new HashSet<>();
		for (String variable : variables) {
			// A variable without values gets a new value with no location. It is stored in the
			// state, so later reads in the same node see the same value.
			if (!state.hasReferencesFor(variable)) {
				state.putReferenceFor(variable, new TaintGraphVariable(variable, null, ssaCreator.getNextSSA(),
						state.getMethodIdentifier()));
			}
			references.addAll(state.getReferencesFor(variable));
		}
		return references;
	}

	@Override
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph graph) throws SolmeRioException {
		// The identifier must be set before super.initializeAnalysis, because the default and
		// starting states are created with it.
		methodIdentifier = determineMethodIdentifier(graph.getMethodName());
		// The indices of the previous graph are dropped. Indices follow the depth-first order, so
		// the same graph always gives the same SSA numbers.
		nodeIndices.clear();
		List<ControlFlowNode> nodes = graph.listDepthFirst();
		for (int i = 0; i < nodes.size(); i++) {
			nodeIndices.put(nodes.get(i), i);
		}
		influences.clear();
		methodCalls.clear();
		declaredVariables.clear();
		return super.initializeAnalysis(graph);
	}

	/** Returns {@code <container>.<method>}, the container being the type declaring the method (empty if none). */
	private String determineMethodIdentifier(String methodName) {
		String container = findContainerName(entities, methodName);
		// Method run in type Foo gives "Foo.run"; without a type it gives ".run". setContainer
		// relies on this dot always being present.
		return (container == null ? "" : container) + "." + methodName;
	}

	/** Returns the name of the type that declares the first method with the name, {@code null} if there is none. */
	private static @Nullable String findContainerName(List<ShallowEntity> entities, String methodName) {
		for (ShallowEntity entity : entities) {
			// The first method with the name found in entity order wins. Methods of the same name
			// in other types map to its container.
			if (entity.getType() == EShallowEntityType.METHOD && methodName.equals(entity.getName())) {
				// The nearest enclosing type is returned. A method without one ends the search
				// with null instead of looking further.
				for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
					if (parent.getType() == EShallowEntityType.TYPE) {
						return parent.getName();
					}
				}
				return null;
			}
			String container = findContainerName(entity.getChildren(), methodName);
			if (container != null) {
				return container;
			}
		}
		return null;
	}

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph cfg) {
		return new ControlFlowDataFlowGraph(cfg);
	}

	@Override
	protected EDirection getDirection() {
		return EDirection.FORWARD;
	}

	@Override
	protected boolean isFeasible(MethodTaintGraphGenerationAnalysisState data) {
		// A null state marks a node as not reached.
		return data != null;
	}

	@Override
	protected boolean addToOutState(MethodTaintGraphGenerationAnalysisState newData,
			MethodTaintGraphGenerationAnalysisState out, ControlFlowNode node) {
		return newData != null && out.addAll(newData);
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState getDefaultState(ControlFlowNode node) {
		return new MethodTaintGraphGenerationAnalysisState(methodIdentifier);
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState getStartingInput(ControlFlowGraph cfg) {
		return new MethodTaintGraphGenerationAnalysisState(methodIdentifier);
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states,
			ControlFlowNode node) {
		MethodTaintGraphGenerationAnalysisState joined = new MethodTaintGraphGenerationAnalysisState(methodIdentifier);
		// The union of all predecessor states: a variable may hold the values of every incoming
		// path.
		states.forEach(joined::addAll);
		return joined;
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState transform(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState inState) throws SolmeRioException {
		// The in state is copied so that it stays unchanged.
		MethodTaintGraphGenerationAnalysisState state = inState.copy();
		// A new creator per visit makes a revisited node hand out the same numbers again, so
		// iterating does not keep creating new values.
		SSAcreator ssaCreator = new SSAcreator(nodeIndices.getOrDefault(node, 0));
		ReadWriteInfo readWriteInfo = node.getReadWriteInfo();
		// A node without tokens has no location. Apart from the root, such nodes pass the state
		// through unchanged.
		TextRegionLocation location = node.getTokens().isEmpty() ? null
				: TaintAnalysisUtils.createLocationForTokens(node.getTokens(), element, offsetTransformer,
						rawLineOffsetConverter);
		// The root is handled before the synthetic and location checks, so parameters are declared
		// even when the header has no tokens.
		if (node == controlFlowGraph.getRoot()) {
			declareParameters(readWriteInfo, state, ssaCreator, location);
			return state;
		}
		if (node.isSynthetic() || location == null) {
			return state;
		}

		Set<IToken> callTokens = Collections.newSetFromMap(new IdentityHashMap<>());
		// Calls are recorded before the writes so that a written value can depend on call results
		// while skipping the call's own tokens.
		Map<IToken, MethodCallReference> callsByNameToken = recordMethodCalls(node, readWriteInfo, state, ssaCreator,
				location, callTokens);
		if (readWriteInfo != null) {
			for (VariableWrite write : readWriteInfo.getAllWrites()) {
				Set<TaintGraphReferenceBase> inputs = getInputs(write.getValueTokens(), readWriteInfo, state,
						callTokens, callsByNameToken);
				String variable = normalize(write.getChangedVariable());
				TaintGraphReferenceBase target = createWriteTarget(variable, write.isDeclaration(), location,
						ssaCreator);
				addInfluences(target, inputs);
				// The value is stored in the state so that later reads on this path see it.
				state.putReferenceFor(variable, target);
			}
		}
		// The first token exists, because location is not null here. A return with an expression
		// links the expression's inputs to the value named by the method identifier.
		if (node.getTokens().get(0).getText().equalsIgnoreCase("return") && node.getTokens().size() > 1) {
			addInfluences(new TaintGraphVariable(methodIdentifier), getInputs(
					node.getTokens().subList(1, node.getTokens().size()), readWriteInfo, state, callTokens,
					callsByNameToken));
		}
		// Sources are matched against the state after this node's writes.
		TaintSourceRecognizer.getSourceRelations(node, state, ssaCreator, element, offsetTransformer,
				rawLineOffsetConverter).forEach((source, target) -> addInfluences(target, Collections.singleton(source)));
		// Lambdas are linked last, with the state after this node's writes.
		for (ControlFlowGraph lambda : node.getLambdas()) {
			linkLambda(lambda, state);
		}
		return state;
	}

	/** Declares the parameters the root node (method header) writes, in their order. */
	private void declareParameters(@Nullable ReadWriteInfo readWriteInfo, MethodTaintGraphGenerationAnalysisState state,
			SSAcreator ssaCreator, @Nullable TextRegionLocation location) {
		// A header without read/write info declares no parameters.
		if (readWriteInfo == null) {
			return;
		}
		// Parameters are numbered in write order, starting at 0.
		int parameterIndex = 0;
		for (VariableWrite write : readWriteInfo.getAllWrites()) {
			String name = normalize(write.getChangedVariable());
			TaintGraphParameter parameter = new TaintGraphParameter(name, parameterIndex++, location,
					ssaCreator.getNextSSA(), methodIdentifier);
			// An edge with no sources still adds the parameter to the graph.
			addInfluences(parameter, Collections.emptySet());
			declaredVariables.add(name);
			state.putReferenceFor(name, parameter);
		}
	}

	/**
	 * Returns the new value of a written variable: of a local variable or parameter, or, for a variable the method
	 * does not declare, of a field (a side effect of the method).
	 */
	private TaintGraphReferenceBase createWriteTarget(String variable, boolean declaration,
			TextRegionLocation location, SSAcreator ssaCreator) {
		// The declaration is recorded before the check, so a declared name is local from this
		// write on. A write of a name that was never declared becomes a field value.
		if (declaration) {
			declaredVariables.add(variable);
		}
		if (declaredVariables.contains(variable)) {
			return new TaintGraphVariable(variable, location, ssaCreator.getNextSSA(), methodIdentifier);
		}
		return new TaintGraphField(element.getUniformPath(), variable, location, ssaCreator.getNextSSA(),
				methodIdentifier);
	}

	/**
	 * Returns the values an expression is computed from: the values of the variables it reads outside calls (a field
	 * not written before: its value on method entry) and the results of the calls in it.
	 */
	private Set<TaintGraphReferenceBase> getInputs(List<IToken> tokens, @Nullable ReadWriteInfo readWriteInfo,
			MethodTaintGraphGenerationAnalysisState state, Set<IToken> callTokens,
			Map<IToken, MethodCallReference> callsByNameToken) {
		Set<TaintGraphReferenceBase> inputs = new HashSet<>();
		for (IToken token : tokens) {
			MethodCallReference call = callsByNameToken.get(token);
			if (call != null) {
				// The call name's token stands for the call's result. All the call's tokens are
				// then skipped as variable reads.
				inputs.add(call.getUnnamedAssignee());
			}
			// Only identifiers outside calls are read as variables.
			if (callTokens.contains(token) || token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			inputs.addAll(getVariableValues(normalize(token.getText()), readWriteInfo, state));
		}
		return inputs;
	}

	/** Returns the values of the variable: those of the state, or for a read field its value on method entry. */
	private Set<TaintGraphReferenceBase> getVariableValues(String variable, @Nullable ReadWriteInfo readWriteInfo,
			MethodTaintGraphGenerationAnalysisState state) {
		if (state.hasReferencesFor(variable)) {
			return state.getReferencesFor(variable);
		}
		// Only names among this node's reads become entry values of fields, with SSA number 0 and
		// no location. Type and method names give nothing.
		if (readWriteInfo != null && readWriteInfo.getReads().stream().anyMatch(read -> normalize(read).equals(variable))) {
			TaintGraphField field = new TaintGraphField(element.getUniformPath(), variable, null, 0, methodIdentifier);
			addInfluences(field, Collections.emptySet());
			return Collections.singleton(field);
		}
		return Collections.emptySet();
	}

	/**
	 * Records the calls ({@code name(args)}, {@code object.name(args)}, {@code Class.name(args)}) of the node, innermost
	 * first, and returns them by the token of the called name; the tokens of the calls go to callTokens. Each argument
	 * is an input value computed from the values it reads; the call's result is a return value.
	 */
	private Map<IToken, MethodCallReference> recordMethodCalls(ControlFlowNode node,
			@Nullable ReadWriteInfo readWriteInfo, MethodTaintGraphGenerationAnalysisState state, SSAcreator ssaCreator,
			TextRegionLocation location, Set<IToken> callTokens) {
		List<IToken> tokens = node.getTokens();
		Map<IToken, MethodCallReference> callsByNameToken = new IdentityHashMap<>();
		List<int[]> callRanges = new ArrayList<>();
		// An identifier followed by an opening parenthesis starts a call. Ranges are listed in
		// token order, so an outer call comes before the calls inside it.
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				callRanges.add(new int[] { i, findClosingParenthesis(tokens, i + 1) });
			}
		}
		int nodeIndex = nodeIndices.getOrDefault(node, 0);
		// Calls are processed in reverse, so in f(g(x)) the call g is recorded first. f's argument
		// then finds g's result and tokens.
		for (int callNumber = callRanges.size() - 1; callNumber >= 0; callNumber--) {
			int nameIndex = callRanges.get(callNumber)[0];
			int closeIndex = callRanges.get(callNumber)[1];
			// The max keeps the list non-negative when the opening parenthesis is the last token;
			// "f()" gives an empty list.
			List<IToken> argumentTokens = tokens.subList(nameIndex + 2, Math.max(nameIndex + 2, closeIndex));
			MethodCallReference call = new MethodCallReference();
			String name = tokens.get(nameIndex).getText();
			String callName = name + "@" + nodeIndex + "." + callNumber;
			call.setMethodName(name);
			call.setCallsiteMethodName(methodIdentifier);
			call.setCfgNodeId(nodeIndex);
			setContainer(call, tokens, nameIndex, readWriteInfo, state, ssaCreator, location, callName, callTokens);
			int argumentNumber = 0;
			for (List<IToken> argument : splitArguments(argumentTokens)) {
				MethodCallInputValueReference input = new MethodCallInputValueReference(
						callName + "#" + argumentNumber, location, ssaCreator.getNextSSA(), methodIdentifier);
				addInfluences(input, getInputs(argument, readWriteInfo, state, callTokens, callsByNameToken));
				// Each argument is paired with a second reference named with a trailing quote.
				call.getUnnamedParameters().add(input, new MethodCallReturnValueReference(
						callName + "#" + argumentNumber + "'", location, ssaCreator.getNextSSA(), methodIdentifier));
				argumentNumber++;
			}
			MethodCallReturnValueReference result = new MethodCallReturnValueReference(callName + "#return",
					location, ssaCreator.getNextSSA(), methodIdentifier);
			// An edge with no sources adds the result to the graph; its value comes from the
			// global part.
			addInfluences(result, Collections.emptySet());
			call.setUnnamedAssignee(result);
			// The min keeps the sublist within the tokens.
			callTokens.addAll(tokens.subList(nameIndex, Math.min(closeIndex + 1, tokens.size())));
			callsByNameToken.put(tokens.get(nameIndex), call);
			// Ignored calls still get their references and edges; they are only left out of the
			// graph's call list.
			if (!isIgnoredSapLibraryCall(call)) {
				// Node 3, call 2 gives the key 3002. The long cast is applied before multiplying.
				// The TreeMap orders calls by node, then call number, whatever the processing
				// order.
				methodCalls.put((long) nodeIndex * SSA_NUMBERS_PER_NODE + callNumber, call);
			}
		}
		return callsByNameToken;
	}

	/**
	 * Sets the container of the call: the object it is called on (whose values become an input), the class of a
	 * static call, or for a call of a method of the same file the analyzed method's container.
	 */
	private void setContainer(MethodCallReference call, List<IToken> tokens, int nameIndex,
			@Nullable ReadWriteInfo readWriteInfo, MethodTaintGraphGenerationAnalysisState state,
			SSAcreator ssaCreator, TextRegionLocation location, String callName, Set<IToken> callTokens) {
		// Matches identifier, separator, name, as in obj.run( or cls->m(.
		if (nameIndex >= 2 && CALL_CONTAINER_SEPARATORS.contains(tokens.get(nameIndex - 1).getType())
				&& tokens.get(nameIndex - 2).getType() == ETokenType.IDENTIFIER) {
			String container = tokens.get(nameIndex - 2).getText();
			callTokens.addAll(tokens.subList(nameIndex - 2, nameIndex));
			call.setMethodContainerName(container);
			Set<TaintGraphReferenceBase> objectValues = getVariableValues(normalize(container), readWriteInfo, state);
			// A container without values (neither a variable nor a read field) is taken as a
			// class, so the call is static.
			if (objectValues.isEmpty()) {
				call.setStaticCall(true);
				return;
			}
			MethodCallInputValueReference object = new MethodCallInputValueReference(callName + "#object", location,
					ssaCreator.getNextSSA(), methodIdentifier);
			addInfluences(object, objectValues);
			call.setMethodContainerObjectReference(object);
		} else if (allGraphs.stream().anyMatch(graph -> graph.getMethodName().equals(call.getMethodName()))) {
			String ownContainer = methodIdentifier.substring(0, methodIdentifier.lastIndexOf('.'));
			call.setMethodContainerName(ownContainer.isEmpty() ? null : ownContainer);
		}
	}

	/**
	 * Returns whether the call is one of the SAP library (an ABAP static call of a class outside the customer
	 * namespaces Y*, Z* and /.../) and such calls are ignored.
	 */
	private boolean isIgnoredSapLibraryCall(MethodCallReference call) {
		// Ignoring applies only with the option set, in ABAP, and for static calls.
		if (!options.contains(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY)
				|| element.getLanguage() != ELanguage.ABAP || !call.isStaticCall()) {
			return false;
		}
		// Static calls always have a container taken from an identifier, so its name is not empty.
		// Upper-casing makes y and z match too.
		String firstCharacter = call.getMethodContainerName().substring(0, 1).toUpperCase();
		return !firstCharacter.equals("Y") && !firstCharacter.equals("Z") && !firstCharacter.equals("/");
	}

	/** Returns the index of the parenthesis closing the one at the index (the last token if it is not closed). */
	private static int findClosingParenthesis(List<IToken> tokens, int openIndex) {
		int depth = 0;
		// The loop starts at the opening parenthesis, so depth is 1 after the first token.
		for (int i = openIndex; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				depth++;
			} else if (tokens.get(i).getType() == ETokenType.RPAREN && --depth == 0) {
				return i;
			}
		}
		return tokens.size() - 1;
	}

	/** Splits the tokens of an argument list at the commas outside nested parentheses. */
	private static List<List<IToken>> splitArguments(List<IToken> tokens) {
		List<List<IToken>> arguments = new ArrayList<>();
		int depth = 0;
		int start = 0;
		// Only commas at depth 0 separate arguments. In a(b, c), d the arguments are "a(b, c)" and
		// "d".
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (type == ETokenType.COMMA && depth == 0) {
				arguments.add(tokens.subList(start, i));
				start = i + 1;
			}
		}
		// An empty list gives no arguments. "a," gives one argument, and "a,,b" gives an empty
		// middle one.
		if (start < tokens.size()) {
			arguments.add(tokens.subList(start, tokens.size()));
		}
		return arguments;
	}

	/**
	 * Links the graph of a lambda in a node: the lambda's edges join this graph, and the variables the lambda reads
	 * without declaring them (captured variables, which it sees as fields) get the values they have here.
	 */
	private void linkLambda(ControlFlowGraph lambda, MethodTaintGraphGenerationAnalysisState state)
			throws SolmeRioException {
		// The cache is shared across the analyses of the file, so each lambda is analyzed at most
		// once. On a miss, a new analysis fills the cache in finalizeAnalysis. If that analysis
		// aborts, the lambda is not linked.
		DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> lambdaResult = cfgResultCache
				.get(lambda);
		if (lambdaResult == null) {
			new MethodTaintGraphGenerationAnalysis(timestamp, options, allGraphs, cfgResultCache).analyze(element,
					lambda, null, entities, rawLineOffsetConverter);
			lambdaResult = cfgResultCache.get(lambda);
			if (lambdaResult == null) {
				return;
			}
		}
		lambdaResult.getValues().forEach((target, sources) -> {
			addInfluences(target, sources);
			// An entry value of a field in the lambda whose name this method declares is a
			// captured variable. It gets edges from the variable's values at the lambda's node.
			if (target instanceof TaintGraphField && ((TaintGraphField) target).isValueOnMethodEntry()
					&& declaredVariables.contains(target.getReferenceName())) {
				addInfluences(target, state.getReferencesFor(target.getReferenceName()));
			}
		});
	}

	/** Adds edges from the sources to the target (and the target to the graph). */
	private void addInfluences(TaintGraphReferenceBase target, Set<TaintGraphReferenceBase> sources) {
		// Even with no sources, the target becomes a node of the graph.
		influences.computeIfAbsent(target, key -> new HashSet<>()).addAll(sources);
	}

	/** Returns the name as the analysis keys it: lower case in languages that ignore case. */
	private String normalize(String name) {
		if (element.getLanguage().isCaseSensitive()) {
			return name;
		}
		return name.toLowerCase();
	}

	@Override
	protected DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getResult(
			ControlFlowGraph graph, Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) {
		// The edges are copied because the next analysis clears the map, while this result stays
		// in the cache.
		return new DataflowAnalysisResult<>(graph, new HashMap<>(influences));
	}

	@Override
	protected void finalizeAnalysis(ControlFlowGraph graph,
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> outFacts) {
		// The result is cached before the graph is built, so lambdas met later in the file reuse
		// it.
		cfgResultCache.put(graph, outFacts);
		resultingTaintGraph = createTaintGraph();
	}

	@Override
	protected void abortAnalysis(ControlFlowGraph graph,
			Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) {
		analysisAbortMessage = Optional.of("The taint graph generation for method " + graph.getMethodName()
				+ " was aborted: it took too many iterations or too long.");
		// Without this option the graph stays null, as reset in analyze.
		if (options.contains(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT)) {
			resultingTaintGraph = createTaintGraph();
		}
	}

	/** Returns the taint graph of the edges and calls found so far. */
	private MethodTaintGraph createTaintGraph() {
		return new MethodTaintGraph(methodIdentifier, element.getUniformPath(), timestamp, influences,
				new ArrayList<>(methodCalls.values()));
	}

	@Override
	protected void statistics(int iterationCount, long duration, boolean success) {
		// Methods with the same identifier share a key, and the last one analyzed wins.
		debugAnalysisIterationPerMethod.put(methodIdentifier, iterationCount);
		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			LOGGER.debug("Taint graph generation for " + methodIdentifier + (success ? " finished" : " aborted")
					+ " after " + iterationCount + " iterations in " + duration + " ms");
		}
	}

	/** The taint graph generation creates no findings: its result is the graph. */
	@Override
	protected IDataflowFindingsCreator<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return (element, result, entities, offsetTransformer, rawLineOffsetConverter) -> new ListMap<>();
	}
}
