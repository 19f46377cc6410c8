package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Method refactoring detection for languages with C-like syntax: the old and new method are compared entity by entity
 * (the method and its nested statements, each with its own start and end tokens), token by token, ignoring comments.
 * Differing tokens are accepted if they are a known method or class renaming or if one of the {@link #detectors}
 * recognizes a refactoring.
 */
public abstract class CLikeMethodRefactoringDetectorStrategyBase implements IMethodRefactoringDetectorStrategy {

	/** The detectors of local refactorings, asked in order. */
	protected final List<ILocalRefactoringDetector> detectors = new ArrayList<>();

	/** The call patterns of matched methods. */
	protected final MethodCallPatternMapping methodCallPatternMapping = new MethodCallPatternMapping();

	/** The language of the methods. */
	private final ELanguage language;

	/** The known renamings. */
	private final RenameDetector renameDetector;

	/** Creates the strategy for the language. */
	protected CLikeMethodRefactoringDetectorStrategyBase(ELanguage language, RenameDetector renameDetector) {
		this.language = language;
		this.renameDetector = renameDetector;
	}

	@Override
	public void addAllMatchedMethods(List<MethodMatchRegion> methodMatchRegions) {
		for (MethodMatchRegion newRegion : methodMatchRegions) {
			// Unmatched regions, and regions matched to something other than a method, add no call
			// pattern mapping.
			if (newRegion.getMatch() instanceof MethodMatchRegion) {
				methodCallPatternMapping.storeMapping((MethodMatchRegion) newRegion.getMatch(), newRegion);
			}
		}
	}

	@Override
	public boolean containsRefactoringsOnly(MethodMatchRegion region) {
		if (!(region.getMatch() instanceof MethodMatchRegion)) {
			return false;
		}
		ShallowEntity oldMethod = ((MethodMatchRegion) region.getMatch()).getContent().getEntity();
		ShallowEntity newMethod = region.getContent().getEntity();
		// Entities are transient and may not be loaded. Without both entities no refactoring can
		// be proven, so the change counts as real.
		if (oldMethod == null || newMethod == null) {
			return false;
		}
		List<ShallowEntity> oldEntities = listEntities(oldMethod);
		List<ShallowEntity> newEntities = listEntities(newMethod);
		// Entities are paired by their position in pre-order, so any added or removed nested
		// entity means the change is more than a refactoring.
		if (oldEntities.size() != newEntities.size()) {
			return false;
		}
		for (int i = 0; i < oldEntities.size(); i++) {
			ShallowEntity oldEntity = oldEntities.get(i);
			ShallowEntity newEntity = newEntities.get(i);
			// Start and end tokens are compared separately, so a difference cannot be balanced
			// across the two.
			if (!areStatementsEqual(oldEntity, withoutComments(oldEntity.ownStartTokens()), newEntity,
					withoutComments(newEntity.ownStartTokens()))
					|| !areStatementsEqual(oldEntity, withoutComments(oldEntity.ownEndTokens()), newEntity,
							withoutComments(newEntity.ownEndTokens()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the tokens of the old and the new entity are equal up to refactorings. Subclasses may transform
	 * the tokens first.
	 */
	protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
			List<IToken> newTokens) {
		// Detectors may keep state within one comparison, so it is cleared before each one.
		detectors.forEach(ILocalRefactoringDetector::reset);
		ParallelTokenListIterator iterator = new ParallelTokenListIterator(oldTokens, newTokens);
		while (iterator.getOldTokenListIterator().hasCurrentToken()
				&& iterator.getNewTokenListIterator().hasCurrentToken()) {
			IToken oldToken = iterator.getOldTokenListIterator().getCurrentToken();
			IToken newToken = iterator.getNewTokenListIterator().getCurrentToken();
			if (areTokensEqual(oldToken, newToken) || isKnownRenaming(oldToken, newToken)) {
				iterator.next();
				continue;
			}
			ELocalRefactoringDetectionResult result = ELocalRefactoringDetectionResult.NO_DECISION;
			// The first detector with a decision wins, so the order of the detectors matters.
			for (ILocalRefactoringDetector detector : detectors) {
				result = detector.process(iterator);
				if (result != ELocalRefactoringDetectionResult.NO_DECISION) {
					break;
				}
			}
			if (result == ELocalRefactoringDetectionResult.NO_DECISION) {
				// No detector explains the difference, so the tokens really differ.
				return false;
			}
			// For TOKENS_SKIPPED the detector has already moved the iterators, so advancing again
			// would skip tokens.
			if (result == ELocalRefactoringDetectionResult.REFACTORING) {
				iterator.next();
			}
		}
		// Leftover tokens on either side mean code was added or removed.
		return !iterator.getOldTokenListIterator().hasCurrentToken()
				&& !iterator.getNewTokenListIterator().hasCurrentToken();
	}

	/** Returns whether the tokens have the same type and text (ignoring case where the language does). */
	private boolean areTokensEqual(IToken oldToken, IToken newToken) {
		if (oldToken.getType() != newToken.getType()) {
			return false;
		}
		if (language.isCaseSensitive()) {
			return oldToken.getText().equals(newToken.getText());
		}
		return oldToken.getText().equalsIgnoreCase(newToken.getText());
	}

	/** Returns whether the identifiers are a known method or class renaming. */
	private boolean isKnownRenaming(IToken oldToken, IToken newToken) {
		// Renamings apply only to identifier pairs. Other token types must be equal or be handled
		// by a detector.
		if (oldToken.getType() != ETokenType.IDENTIFIER || newToken.getType() != ETokenType.IDENTIFIER) {
			return false;
		}
		return renameDetector.isValidMethodRenaming(oldToken.getText(), newToken.getText())
				|| renameDetector.isValidClassRenaming(oldToken.getText(), newToken.getText());
	}

	/** Returns the entity and all its descendants, in pre-order. */
	private static List<ShallowEntity> listEntities(ShallowEntity entity) {
		// For a method with children A (containing A1) and B, this gives [method, A, A1, B].
		List<ShallowEntity> entities = new ArrayList<>();
		entities.add(entity);
		for (ShallowEntity child : entity.getChildren()) {
			entities.addAll(listEntities(child));
		}
		return entities;
	}

	/** Returns the tokens without comments. */
	private static List<IToken> withoutComments(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>(tokens.size());
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				result.add(token);
			}
		}
		return result;
	}
}
