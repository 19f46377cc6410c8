package com.melnevo.index.dataflow.filters.cpp;

import com.melnevo.index.dataflow.filters.DataflowFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes unused parameter findings on parameters that the method uses in a disabled preprocessor alternative
 * ({@code #if}/{@code #else}): the parameter is used in another build configuration. Recognized by the parameter's
 * name occurring more often in the method's text (with a preprocessor conditional) than in its tokens.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * void log(const char *message) {
 * #ifdef LOGGING
 *     printf("%s", message);
 * #endif
 * }
 * </pre></code>
 */
public class ParameterUsedInDisabledPreprocessorAlternativeFilter implements IFalsePositiveFilter {

	/** Matches a preprocessor conditional. */
	private static final Pattern CONDITIONAL = Pattern.compile("^\\s*#\\s*(if|ifdef|ifndef|elif|else)\\b",
			Pattern.MULTILINE);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		if (!DataflowFilterUtils.isParameterStatement(statement, controlFlowGraph)) {
			return false;
		}
		// Without the method entity there is no text range to compare, so the finding is kept.
		ShallowEntity method = DataflowFilterUtils.findMethodEntity(controlFlowGraph, fileEntities);
		if (method == null) {
			return false;
		}
		// The +1 treats the end offset as inclusive. Math.min keeps the substring inside the text.
		String text = element.getText().substring(method.getStartOffset(),
				Math.min(method.getEndOffset() + 1, element.getText().length()));
		// A surplus of text occurrences is taken as a disabled branch only if the method contains
		// a conditional.
		if (!CONDITIONAL.matcher(text).find()) {
			return false;
		}
		int textOccurrences = 0;
		// The name is quoted so regex characters in it are literal. \b keeps longer identifiers
		// containing the name from counting.
		Matcher matcher = Pattern.compile("\\b" + Pattern.quote(variable) + "\\b").matcher(text);
		while (matcher.find()) {
			textOccurrences++;
		}
		// Both counts include the parameter declaration itself. In the class example the text has
		// 2 occurrences and the tokens 1, so the finding is filtered.
		long tokenOccurrences = method.includedTokens().stream().filter(
				token -> token.getType() == ETokenType.IDENTIFIER && token.getText().equals(variable)).count();
		return textOccurrences > tokenOccurrences;
	}
}
