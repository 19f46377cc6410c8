package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;

/** Helpers of the false positive filters. Token texts are compared, so keywords are recognized by their text. */
public class DataflowFilterUtils {

	private DataflowFilterUtils() {
		// static helpers only
	}

	/** Returns whether the statement is the root of the graph, i.e. a finding there is about a parameter. */
	public static boolean isParameterStatement(ControlFlowNode statement, ControlFlowGraph graph) {
		// Only findings reported at the root node count as parameter findings.
		return graph.getRoot().equals(statement);
	}

	/** Returns whether one of the tokens has one of the texts. */
	public static boolean containsText(List<IToken> tokens, String... texts) {
		// Exact, case-sensitive text comparison.
		List<String> textList = Arrays.asList(texts);
		return tokens.stream().anyMatch(token -> textList.contains(token.getText()));
	}

	/** Returns whether the method header (the root's tokens before the parameter list) has one of the texts. */
	public static boolean headerHasModifier(ControlFlowGraph graph, String... modifiers) {
		List<IToken> header = graph.getRoot().getTokens();
		// Without a "(" the whole root token list is searched.
		int parameterListStart = indexOfType(header, 0, ETokenType.LPAREN);
		return containsText(header.subList(0, parameterListStart < 0 ? header.size() : parameterListStart),
				modifiers);
	}

	/**
	 * Returns the tokens of the declaration of the parameter in the method header: the part of the parameter list
	 * between the separators around the parameter's name. Empty if the header has no such parameter.
	 */
	public static List<IToken> getParameterDeclaration(ControlFlowGraph graph, String parameter) {
		List<IToken> header = graph.getRoot().getTokens();
		int parameterListStart = indexOfType(header, 0, ETokenType.LPAREN);
		// A header without "(" has no parameter list, so no parameter can be found.
		if (parameterListStart < 0) {
			return new ArrayList<>();
		}
		List<IToken> declaration = new ArrayList<>();
		boolean found = false;
		// Depth counts open "(", "[" and "<", so that commas nested in them, e.g. in "Map<K, V>
		// map", do not split a parameter.
		int depth = 0;
		for (int i = parameterListStart + 1; i < header.size(); i++) {
			IToken token = header.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.GT) {
				// A closing token at depth 0 is the ")" that ends the parameter list.
				if (depth == 0) {
					break;
				}
				depth--;
			}
			// A top-level comma ends one parameter: stop if it held the name, otherwise start
			// collecting the next one.
			if (depth == 0 && type == ETokenType.COMMA) {
				if (found) {
					break;
				}
				declaration.clear();
				continue;
			}
			declaration.add(token);
			// Any identifier with the name sets found, including one in the type part of the
			// parameter.
			found |= type == ETokenType.IDENTIFIER && token.getText().equals(parameter);
		}
		// The last parameter ends at the closing ")" or at the end of the header tokens.
		return found ? declaration : new ArrayList<>();
	}

	/** Returns the index of the first token of the type from the start index on, or -1. */
	public static int indexOfType(List<IToken> tokens, int startIndex, ETokenType type) {
		// A start index at or past the end returns -1.
		for (int i = startIndex; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == type) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the indices of the identifier tokens with the variable's name. */
	public static List<Integer> indicesOfVariable(List<IToken> tokens, String variable) {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			// Only identifier tokens count, compared case-sensitively, so keywords and literals
			// with the same text are skipped.
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && tokens.get(i).getText().equals(variable)) {
				indices.add(i);
			}
		}
		return indices;
	}

	/** Returns the tokens of all nodes of the graph. */
	public static List<IToken> getAllTokens(ControlFlowGraph graph) {
		List<IToken> tokens = new ArrayList<>();
		for (ControlFlowNode node : graph.listDepthFirst()) {
			tokens.addAll(node.getTokens());
		}
		return tokens;
	}

	/** Returns the writes of the variable in the statement. */
	public static List<VariableWrite> getWrites(ControlFlowNode statement, String variable) {
		List<VariableWrite> writes = new ArrayList<>();
		// A node without read/write info has no writes.
		if (statement.getReadWriteInfo() != null) {
			for (VariableWrite write : statement.getReadWriteInfo().getAllWrites()) {
				if (write.getChangedVariable().equals(variable)) {
					writes.add(write);
				}
			}
		}
		return writes;
	}

	/**
	 * Returns the method entity of the graph (the method whose tokens start with the root's first token), or
	 * {@code null}.
	 */
	public static ShallowEntity findMethodEntity(ControlFlowGraph graph, List<ShallowEntity> entities) {
		List<IToken> header = graph.getRoot().getTokens();
		if (header.isEmpty() || entities == null) {
			return null;
		}
		int offset = header.get(0).getOffset();
		ShallowEntity result = null;
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			// Every method containing the offset replaces the previous match, so the last one in
			// listing order wins.
			if (method.getStartOffset() <= offset && offset <= method.getEndOffset()) {
				result = method;
			}
		}
		return result;
	}

	/**
	 * Returns the tokens of the method's annotations and attributes: the meta entities right before the method entity
	 * and the method entity's tokens before its body; the root's tokens if the method entity is not found.
	 */
	public static List<IToken> getMethodDeclarationTokens(ControlFlowGraph graph, List<ShallowEntity> entities) {
		ShallowEntity method = findMethodEntity(graph, entities);
		if (method == null) {
			return graph.getRoot().getTokens();
		}
		// A method without parent is looked up among the given top-level entities.
		List<ShallowEntity> siblings = method.getParent() == null ? entities : method.getParent().getChildren();
		List<IToken> tokens = new ArrayList<>();
		// Walks backwards over the META siblings right before the method and stops at the first
		// one of another type.
		for (int i = siblings.indexOf(method) - 1; i >= 0
				&& siblings.get(i).getType() == EShallowEntityType.META; i--) {
			// Inserting at the front keeps the meta tokens in source order.
			tokens.addAll(0, siblings.get(i).includedTokens());
		}
		tokens.addAll(method.ownStartTokens());
		return tokens;
	}
}
