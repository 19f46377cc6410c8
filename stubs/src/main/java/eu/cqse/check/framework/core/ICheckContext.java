// Stand-in for the host engine's eu.cqse.check.framework.core.ICheckContext (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.core.phase.IExtractedValue;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** What a check gets to know about the element it runs on. */
public interface ICheckContext {

	/** Returns the language of the element. */
	ELanguage getLanguage();

	/** Returns the tokens of the element. */
	List<IToken> getTokens();

	/** Returns the shallow entities (the syntax tree) of the element in the view. */
	UnmodifiableList<ShallowEntity> getRootEntity(ECodeViewOption view);

	/** Returns the id of the check that runs. */
	String getCheckId();

	/** Returns a lookup of the values the phase extracted, by uniform path. */
	<T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass);

	/** Returns a lookup of the values the phase extracted, by value. */
	<T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass);

	/** Returns all values the phase extracted. */
	<T extends IExtractedValue<D>, D extends Serializable> List<String> listAllPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass);

	/** Returns a builder of a finding of the running check with the message at the location. */
	CheckFindingBuilderBase buildFinding(String message, ElementLocation location);

	/** Returns a builder of locations in the element. */
	LocationBuilderBase buildLocation();
}
