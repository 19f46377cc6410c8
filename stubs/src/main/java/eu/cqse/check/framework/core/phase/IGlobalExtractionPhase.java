// Stand-in for the host engine's eu.cqse.check.framework.core.phase.IGlobalExtractionPhase (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.phase;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.TokenElementContextBase;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A phase that extracts values from each file before the checks run, so checks can look up values of other files.
 * Implementations have a public no-argument constructor.
 */
public interface IGlobalExtractionPhase<T extends IExtractedValue<D>, D extends Serializable> {

	/** Returns the languages of the files the phase extracts from. */
	Set<ELanguage> getLanguages();

	/** Returns the data the phase needs from the context. */
	Set<ECheckParameter> getRequiredContextParameters();

	/** Extracts the values of the file of the context. */
	List<T> extract(TokenElementContextBase context) throws CheckException;

	/** Creates a value from its stored parts. */
	T createValue(String uniformPath, String value, D additionalInformation);

	/** Returns whether checks look the values up by value (and not only by file). */
	boolean needsAccessByValue();
}
