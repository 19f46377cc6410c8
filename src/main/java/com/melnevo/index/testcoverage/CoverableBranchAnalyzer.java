package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.preprocessor.c.CPreprocessor;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.SubTypeNames;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ISubConditionParser;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.BranchBasedCtcSkipPragmaFilter;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.LcovExclusionFilter;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains the algorithm for identifying {@link CodeBranch}es based on the
 * shallow entities of an element.
 * 
 */
public class CoverableBranchAnalyzer {

	private static final Logger LOGGER = LogManager.getLogger();

	/** 
	 * Container class for branch volume and anaylzed {@link CodeBranch} list.
	 * 
	 */
	public final static class CoverableBranchInfo {
		
		/** Estimated volume of the branches in the file. */
		private final int volume;

		/** Branches in the file. */
		private final List<CodeBranch> codeBranches;

		/** Standard Constructor. */
        public CoverableBranchInfo(int volume, List<CodeBranch> codeBranches) {
			this.volume = volume;
			this.codeBranches = codeBranches;
		}

		/** Returns estimated branch volume. */
		public int getVolume() {
			return volume;
		}

		/** Returns branches. */
		public List<CodeBranch> getCodeBranches() {
			return codeBranches;
		}
	}


	/**
	 * Executes the branch determination for the given TokenElementInfo.
	 * Returns the count and the branches
	 */
	public CoverableBranchInfo getBranchInfo(TokenElementInfo tokenElement)
			throws SolmeRioException {
		ELanguage language = tokenElement.getLanguage();
		CCSMAssert.isTrue(ConditionalStatementSubtypes
				.supportsLanguage(language),
				"Language "
						+ tokenElement.getLanguage().getReadableName()
						+ " not supported. Element: "
						+ tokenElement.getUniformPath());

		// The branch count used as volume is taken after filtering, so excluded branches do not
		// contribute.
		List<CodeBranch> branches = determineAndFilterBranches(tokenElement
				.getUniformPath(), CoverageMetricSynchronizerBase.getShallowEntitiesForLineCoverageCorrection(tokenElement),
				language, tokenElement.getPreprocessedTokens());
		return new CoverableBranchInfo(branches.size(), branches);
	}

	/**
	 * Executes the algorithm on the input entities.
	 * 
	 * @param uniformPath
	 *            Used in warnings
	 * @param entities
	 *            Top level shallow entities to be inspected.
     * @param language
	 *            Language of the entities.
	 */
	List<CodeBranch> determineAndFilterBranches(String uniformPath, List<ShallowEntity> entities, ELanguage language, List<IToken> tokens)
			throws SolmeRioException {

		IConditionExtractor conditionExtractor = ConditionParserFactory
				.createConditionExtractor(language);
		ISubConditionParser subConditionParser = ConditionParserFactory
				.createSubConditionParser(language);

		List<CodeBranch> branches = determineBranches(uniformPath, language, entities,
				conditionExtractor, subConditionParser);
		return filterBranches(language, entities, branches, tokens);
	}

	/**
	 * For C++, only retains the branches that are neither excluded by a CTC skip
	 * pragma nor by an LCOV exclusion.
	 */
	private static List<CodeBranch> filterBranches(ELanguage language, List<ShallowEntity> entities, List<CodeBranch> branches, List<IToken> tokens) {

		if (language == ELanguage.CPP) {

			// Apply CTC exclusions
			BranchBasedCtcSkipPragmaFilter ctcFilter = new BranchBasedCtcSkipPragmaFilter(branches);
			ShallowEntityTraversalUtils.selectEntities(entities, ctcFilter);
			Set<CodeBranch> retainedCtcBranches = ctcFilter.getRetainedCodeBranches();

			Set<CodeBranch> retainedLcovBranches = LcovExclusionFilter.computeRetainedCodeBranches(tokens, branches);

			// The intersection is built as a set, so the order of the input branches is not kept.
			return new ArrayList<>(CollectionUtils.intersectionSet(retainedCtcBranches, retainedLcovBranches));
		} else {
			return branches;
		}
	}


	/** Traverse structure and determine branches. */
	private static List<CodeBranch> determineBranches(String uniformPath, ELanguage language,
													List<ShallowEntity> entities,
													IConditionExtractor conditionExtractor,
													ISubConditionParser subConditionParser) {
		List<CodeBranch> branches = new ArrayList<>();

		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(entities, EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			List<ShallowEntity> statements = ShallowEntityTraversalUtils
					.listEntitiesOfType(method.getChildren(),
							EShallowEntityType.STATEMENT);

			// Branch for the method body or an implicit constructor initialisation
			if (!statements.isEmpty() || isCppConstructorWithInitializerList(language, method)) {
				CodeBranch branch = new CodeBranch(method);
				branches.add(branch);
			}

			for (ShallowEntity entity : statements) {
				try {
					addBranchesFromEntity(entity, branches,
							conditionExtractor, subConditionParser);
				} catch (SolmeRioException e) {
					LOGGER.warn(String.format("Coverable branch determination failed for " +
							"an entity in [%s]. [Skipping entity: %s]", uniformPath, entity), e);
				}
			}
		}
		return branches;
	}

	/** Returns true if the method represents a C/C++ constructor with an initializer list */
	private static boolean isCppConstructorWithInitializerList(ELanguage language, ShallowEntity method) {
		// Example: Foo::Foo() : m_member (1) {...}

		boolean isConstructor = ShallowParsingUtils.isCppConstructor(language, method);

		// A colon among the method's own start tokens is taken as the start of the member
		// initializer list.
		boolean containsMemberInitialization = TokenStreamUtils.firstTokenOfType(method.ownStartTokens(), ETokenType.COLON) != -1;

		return isConstructor && containsMemberInitialization;
	}

	/** Returns true if an entity represents an exit with an embedded when
	 * condition. */
	public static boolean isExitWhen(ShallowEntity entity) {
		return TokenStreamUtils.startsWith(entity.includedTokens(),
				ETokenType.EXIT, ETokenType.WHEN);
	}

	/** Adds branches for an entity */
	private static void addBranchesFromEntity(ShallowEntity entity,
			List<CodeBranch> branches,
			IConditionExtractor conditionExtractor,
			ISubConditionParser subConditionParser) throws SolmeRioException {
		// Empty entities and entities whose own start tokens contain macros yield no branches.
		if (entity.isEmpty()
				|| entity.ownStartTokens().stream()
						.anyMatch(CPreprocessor.IS_MACRO_TOKEN)) {
			// Abort immediately. For C/C++ this is prudent since the following
			// assumptions can only be made if there are no macros in the outer
			// part of the entity
			return;
		}

		String entitySubtype = entity.getSubtype();

		// safely assume homogenous Languages
		ELanguage language = CollectionUtils.getAny(entity.includedTokens())
				.getLanguage();
		// Conditions made up only of empty or single-literal sub-conditions produce no true/false
		// branches.
		if ((ConditionalStatementSubtypes.isConditionalStatement(entity) && hasNonConstantSubCondition(
                entity, conditionExtractor, subConditionParser))
				|| (language == ELanguage.ADA && isExitWhen(entity))) {
			handleConditionalBlock(entity, branches);
		} else if (language == ELanguage.ADA
				&& "case".equalsIgnoreCase(entitySubtype)) {
			handleAdaCase(entity, branches);
		} else if ((language == ELanguage.CPP || language == ELanguage.CS || language == ELanguage.JAVA) && "switch"
				.equals(entitySubtype)) {
			handleClikeSwitch(entity, branches);
		} else if (CommonUtils.isOneOf(language, ELanguage.JAVA, ELanguage.CS) && "catch".equals(entitySubtype)) {
			handleCatchBlock(entity, branches);
		}
	}

	private static void handleConditionalBlock(ShallowEntity entity,
			List<CodeBranch> branches) {
		// The true branch is added first for every conditional; the handlers below add only the
		// matching false branch.
		CodeBranch branchForTrue = new CodeBranch(entity, true);
		branches.add(branchForTrue);

		if (CommonUtils.isOneOf(entity.getSubtype(),
				SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES)) {
			handleFalseBranchOfIfConditionStatement(entity, branches,
					branchForTrue);
		} else if (CommonUtils.isOneOf(entity.getSubtype(),
				SubTypeNames.LOOP_SUB_TYPE_NAMES)) {
			handleFalseBranchOfLoopWithCondition(entity, branches,
					branchForTrue);
		} else if ("exit".equals(entity.getSubtype())) {
			handleFalseBranchOfAdaExit(entity, branches, branchForTrue);
		} else {
			LOGGER.error("Incomplete conditional handling! Unsupported sub type: " + entity.getSubtype());
		}
	}

	/**
	 * Adds the false branch of an Ada exit-when statement, i.e. the lines
	 * between the exit and the end of the enclosing entity. If there are no
	 * such lines, the false branch is marked as not present.
	 */
	private static void handleFalseBranchOfAdaExit(ShallowEntity entity,
			List<CodeBranch> branches, CodeBranch branchForTrue) {
		CodeBranch branchForFalse = new CodeBranch(entity, false);

		boolean branchExists = false;
		if (entity.getParent() != null) {
			// line range between the exit and the end of the loop, exclusive
			// both lines.
			int startLine = branchForTrue.getEndLine() + 1;
			// The lines of the exit and of the parent's last line are excluded; e.g. exit ending
			// on line 10 inside a loop ending on line 14 gives lines 11 to 13.
			int endLine = entity.getParent().getEndLine() - 1;
			if (startLine <= endLine) {
				branchForFalse.setStartLine(startLine);
				branchForFalse.setEndLine(endLine);
				branchExists = true;
			}
		}

		// With no lines in between, the false branch cannot be located and defers to the true
		// branch through the counter link.
		if (!branchExists) {
			branchForFalse.markBranchAsNotPresent();
			branchForFalse.setCounterBranch(branchForTrue);
		}

		branches.add(branchForFalse);
	}

	private static void handleFalseBranchOfIfConditionStatement(
			ShallowEntity entity, List<CodeBranch> branches,
			CodeBranch branchForTrue) {

		List<ShallowEntity> followingStatements = getFollowingStatementsOnSameLevel(entity);

		// only the last if of an if-elseif-...-elseif-else block is checked (in
		// order not to duplicate branches)
		if ("elsif".equals(entity.getSubtype())) {
			return;
		}

		if (getFollowingElseIf(followingStatements) != null) {
			return;
		}

		if (CommonUtils.isOneOf(entity.getSubtype(),
				SubTypeNames.IF_CONDITION_CONDITIONAL_SUB_TYPE_NAMES)) {
			CodeBranch branchForFalse = new CodeBranch(entity, false);
			int startLine, endLine;

			ShallowEntity elseEntity = getFollowingElse(followingStatements);
			// Without an else, the missing false branch is placed on the last line of the true
			// branch so it still has a line to match coverage against.
			if (elseEntity == null) {
				branchForFalse.markBranchAsNotPresent();
				startLine = branchForTrue.getEndLine();
				endLine = startLine;
			} else {
				startLine = elseEntity.getStartLine();
				endLine = elseEntity.getEndLine();
			}
			branchForFalse.setStartLine(startLine);
			branchForFalse.setEndLine(endLine);
			branchForFalse.setCounterBranch(branchForTrue);
			branches.add(branchForFalse);
		}
	}

	private static void handleFalseBranchOfLoopWithCondition(
			ShallowEntity entity, List<CodeBranch> branches,
			CodeBranch branchForTrue) {
		// the not present false branch is placed on the last line of the true branch
		int line = branchForTrue.getEndLine();
		CodeBranch branchForFalse = new CodeBranch(entity, false);
		branchForFalse.markBranchAsNotPresent();
		branchForFalse.setStartLine(line);
		branchForFalse.setEndLine(line);
		branchForFalse.setCounterBranch(branchForTrue);
		branches.add(branchForFalse);
	}

	/** Adds branch for a catch block in Java/C#. */
	private static void handleCatchBlock(ShallowEntity entity,
			List<CodeBranch> branches) {
		CodeBranch branchForTrue = new CodeBranch(entity, true);
		branchForTrue.setStartLine(entity.getStartLine());
		branchForTrue.setEndLine(entity.getEndLine());
		branches.add(branchForTrue);
	}

	private static List<ShallowEntity> getFollowingStatementsOnSameLevel(
			ShallowEntity entity) {
		if (entity.getParent() == null) {
			// no parent, thus, no following statements on same level
			return Collections.emptyList();
		}
		List<ShallowEntity> statementsOnSameLevel = entity.getParent()
				.getChildren();
		int indexOfEntity = statementsOnSameLevel.indexOf(entity);
		// If the entity is not found among its parent's children, all siblings are searched.
		if (indexOfEntity == -1) {
			// sanity check : if the entity is not in the list, use the entire
			// list
			return statementsOnSameLevel;
		}
		return statementsOnSameLevel.subList(indexOfEntity + 1,
				statementsOnSameLevel.size());
	}

	private static ShallowEntity getFollowingElseIf(
			List<ShallowEntity> followingStatements) {
		return getFollowingElementOfConditional(followingStatements, "else if");
	}

	/**
	 * Returns the else statement if it is on the same level as the if
	 * condition, otherwise null.
	 */
	private static ShallowEntity getFollowingElse(
			List<ShallowEntity> followingStatements) {
		return getFollowingElementOfConditional(followingStatements, "else");
	}

	private static ShallowEntity getFollowingElementOfConditional(
			List<ShallowEntity> followingStatements, String subTypeName) {
		for (ShallowEntity entity : followingStatements) {
			// A following plain if starts a new chain, so an else after it belongs to that if, not
			// this one.
			if ("if".equals(entity.getSubtype())) {
				// nested if before found else
				return null;
			}
			if (subTypeName.equals(entity.getSubtype())) {
				return entity;
			}
		}
		return null;
	}

	private static boolean hasNonConstantSubCondition(
			ShallowEntity entity,
			IConditionExtractor conditionExtractor, ISubConditionParser subConditionParser)
			throws SolmeRioException {

		Condition condition = conditionExtractor.extractCondition(entity);
		if (condition == null) {
			// An unextractable condition is treated as non-constant so the branches are still
			// created.
			return true;
		}

		List<Condition> subConditions = subConditionParser.getSubConditions(condition);
		// Constant conditions such as a lone literal yield no branches.
		return !subConditions.stream().allMatch(Condition::isEmptyOrSingleLiteral);
	}

	/**
	 * Generate branches for a C-like switch Statement (= meta child entities
	 * with subtype "case" or "default").
	 */
	private static void handleClikeSwitch(ShallowEntity entity,
			List<CodeBranch> branches) {

		boolean previousWasCaseOrDefault = false;
		CodeBranch currentBranch = null;
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() != EShallowEntityType.META) {
				previousWasCaseOrDefault = false;
				continue;
			}

			// Preprocessor directives between cases neither start nor end a branch and leave the
			// grouping state unchanged.
			if (child.getSubtype().startsWith("#")) {
				// Skip all preprocessor instructions
				continue;
			}

			switch (child.getSubtype()) {
			case "case":
				// Consecutive case or default labels share one branch, so fall-through labels
				// count as a single branch.
				currentBranch = createNewBranchIfNecessary(branches,
						previousWasCaseOrDefault, currentBranch, child);
				previousWasCaseOrDefault = true;
				break;
			case "default":
				currentBranch = createNewBranchIfNecessary(branches,
						previousWasCaseOrDefault, currentBranch, child);
				previousWasCaseOrDefault = true;
				break;
			default:
				previousWasCaseOrDefault = false;
				break;
			}
		}

		if (currentBranch != null) {
			// The final branch ends on the line before the end of the switch entity.
			currentBranch.setEndLine(entity.getEndLine() - 1);
			branches.add(currentBranch);
		}
	}

	private static CodeBranch createNewBranchIfNecessary(
			List<CodeBranch> branches, boolean previousWasCaseOrDefault,
			CodeBranch currentBranch, ShallowEntity child) {
		if (!previousWasCaseOrDefault) {
			if (currentBranch != null) {
				// The previous branch ends on the line before the label that starts the next one.
				currentBranch.setEndLine(child.getStartLine() - 1);
				branches.add(currentBranch);
			}
			currentBranch = new CodeBranch(child);
		}
		return currentBranch;
	}

	/**
	 * Generate branches for a Ada Case Statement.
	 */
	private static void handleAdaCase(ShallowEntity entity,
			List<CodeBranch> branches) {
		boolean hadWhenOthers = false;
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() == EShallowEntityType.STATEMENT
					&& "when".equalsIgnoreCase(child.getSubtype())) {
				// each when has its own branch, generate them
				branches.add(new CodeBranch(child));
				List<IToken> includedTokens = child.includedTokens();
				// The token after when being others marks the explicit others alternative.
				if (includedTokens.size() > 1
						&& includedTokens.get(1).getType() == ETokenType.OTHERS) {
					// don't add a vitual others statement, because there is a
					// real one.
					hadWhenOthers = true;
				}
			}
		}

		// Without an explicit others alternative, a virtual one is added because the implicit
		// default path is still a branch.
		if (!hadWhenOthers) {
			// if there is no when others clause, we add a virtual one
			branches.add(new CodeBranch(entity, "others"));
		}
	}

}
