package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ISubConditionParser;

/**
 * Determines the coverable MC/DC (modified condition/decision coverage) elements of a file: for each decision (the
 * condition of a conditional statement) each of its non-constant sub-conditions must be shown to decide the outcome
 * both ways, i.e. each counts twice.
 */
public class McDcCoverableAnalyzer {

	/** The result of the analysis. */
	public static class McDcCoverableInfo {

		/** The number of coverable MC/DC elements. */
		private final int coverableCount;

		/** Constructor. */
		public McDcCoverableInfo(int coverableCount) {
			this.coverableCount = coverableCount;
		}

		/** Returns the number of coverable MC/DC elements. */
		public int getCoverableCount() {
			return coverableCount;
		}
	}

	/** Analyzes the file; files of languages without branch support have no MC/DC elements. */
	public McDcCoverableInfo analyze(TokenElementInfo element) throws SolmeRioException {
		ELanguage language = element.getLanguage();
		// Unsupported languages return zero before any condition parser is created.
		if (!ConditionalStatementSubtypes.supportsLanguage(language)) {
			return new McDcCoverableInfo(0);
		}
		IConditionExtractor conditionExtractor = ConditionParserFactory.createConditionExtractor(language);
		ISubConditionParser subConditionParser = ConditionParserFactory.createSubConditionParser(language);
		int count = 0;
		// Only STATEMENT entities are visited. Non-conditional statements and those without an
		// extractable condition add nothing.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				CoverageMetricSynchronizerBase.getShallowEntitiesForLineCoverageCorrection(element),
				EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			if (!ConditionalStatementSubtypes.isConditionalStatement(statement)) {
				continue;
			}
			Condition condition = conditionExtractor.extractCondition(statement);
			if (condition == null) {
				continue;
			}
			for (Condition subCondition : subConditionParser.getSubConditions(condition)) {
				// Empty and single-literal sub-conditions add nothing. Example: a decision with
				// three sub-conditions, one of them a lone literal, adds 4.
				if (!subCondition.isEmptyOrSingleLiteral()) {
					count += 2;
				}
			}
		}
		// A file with no conditional statements yields zero, the same as an unsupported language.
		return new McDcCoverableInfo(count);
	}
}
