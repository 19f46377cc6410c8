package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.MethodMatchRegion;
import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.CppLanguageFeatureParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Method refactoring detector for C++.
 */
public class CppMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/** An alias mapping for each entity from the old revision. */
	private final Map<String, Map<String, List<IToken>>> aliasLookupCacheOldEntities = new HashMap<>();

	/** An alias mapping for each entity from the new revision. */
	private final Map<String, Map<String, List<IToken>>> aliasLookupCacheNewEntities = new HashMap<>();

	/**
	 * Detector order follows insertion here, after whatever the base constructor adds.
	 */
	public CppMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
		super(ELanguage.CPP, renameDetector);
		detectors.add(new TypeDeductionDetector());
		detectors.add(new CppThisKeywordInsertionDetector());
		// Shares the base pattern mapping, which addAllMatchedMethods fills with the matched
		// method pairs.
		detectors.add(new NamespaceChangeDetector(methodCallPatternMapping));
		detectors.add(new UnifiedInitializationExchangeDetector());
	}

	@Override
	protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
			List<IToken> newTokens) {
		// if there are alias definitions in each entity, use them to resolve
		// the aliases in the statements
		List<IToken> resolvedOldtokens = getTypeAliasResolvedTokens(aliasLookupCacheOldEntities, oldEntity, oldTokens);
		List<IToken> resolvedNewtokens = getTypeAliasResolvedTokens(aliasLookupCacheNewEntities, newEntity, newTokens);

		return super.areStatementsEqual(oldEntity, resolvedOldtokens, newEntity, resolvedNewtokens);
	}

	/**
	 * Resolves alias definitions in the given {@link ShallowEntity} and
	 * substitutes aliases in the list of {@link IToken}s accordingly to the
	 * entity.
	 */
	private static List<IToken> getTypeAliasResolvedTokens(Map<String, Map<String, List<IToken>>> aliasLookupCache,
			ShallowEntity entity, List<IToken> tokensToResolve) {
		List<IToken> allTokens = entity.getAllTokens();
		// An entity without tokens yields an empty statement list regardless of the tokens passed
		// in.
		if (allTokens.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		// each entity is located in a single file, so we just take the origin
		// id from any of its tokens. The result is then cached by this id.
		// This way we do not parse the (file) scope for the same aliases over
		// and over again.
		Map<String, List<IToken>> entityAliasMapping = aliasLookupCache
				.computeIfAbsent(CollectionUtils.getAny(allTokens).getOriginId(),
						(path) -> CppLanguageFeatureParser.getAliasMapping(allTokens));
		return CppLanguageFeatureParser.resolveAliases(tokensToResolve, entityAliasMapping);
	}

	@Override
	public void addAllMatchedMethods(List<MethodMatchRegion> methodMatchRegions) {
		for (MethodMatchRegion newRegion : methodMatchRegions) {
			MethodMatchRegion match = (MethodMatchRegion) newRegion.getMatch();
			// Unmatched regions carry no match and are skipped.
			if (match != null) {
				methodCallPatternMapping.storeMapping(match, newRegion);
			}
		}
	}
}
