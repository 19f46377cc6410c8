// Stand-in for the host engine's eu.cqse.check.framework.core.TokenElementContextBase (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * The element (file) a check or extraction phase works on: its text, tokens and shallow entities, and the offset and
 * line conversions between the unfiltered text and the filtered one. Reused for element after element with
 * {@link #reset}.
 */
public abstract class TokenElementContextBase implements AutoCloseable {

	/** The uniform path of the element. */
	private String uniformPath;

	/** The language of the element. */
	private ELanguage language;

	/** The tokens of the element (after preprocessing). */
	private List<IToken> tokens = Collections.emptyList();

	/** The shallow entities of the element. */
	private UnmodifiableList<ShallowEntity> entities = new UnmodifiableList<>(Collections.emptyList());

	/** The model, if the element is a Simulink model that was read. */
	private SimulinkModel simulinkModel;

	/** Maps offsets of the filtered text to the unfiltered one. */
	protected StringOffsetTransformer offsetTransformer;

	/** Lines of the unfiltered text. */
	protected LineOffsetConverter unfilteredLineOffsetConverter;

	/** Lines of the filtered text. */
	protected LineOffsetConverter filteredLineOffsetConverter;

	/** Sets the element the context is about. */
	protected void reset(String uniformPath, ELanguage language, List<Deletion> filterDeletions, String unfilteredText,
			List<IToken> preprocessedTokens, UnmodifiableList<ShallowEntity> entities) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.tokens = preprocessedTokens;
		this.entities = entities;
		this.simulinkModel = null;
		this.offsetTransformer = new StringOffsetTransformer(filterDeletions);
		this.unfilteredLineOffsetConverter = new LineOffsetConverter(unfilteredText);
		this.filteredLineOffsetConverter = new LineOffsetConverter(filter(unfilteredText, filterDeletions));
	}

	/** Returns the text without the deleted (filtered) parts. */
	private static String filter(String text, List<Deletion> deletions) {
		StringBuilder filtered = new StringBuilder();
		int position = 0;
		for (Deletion deletion : deletions) {
			int start = Math.min(Math.max(deletion.getStartOffset(), position), text.length());
			filtered.append(text, position, start);
			position = Math.min(Math.max(deletion.getEndOffset(), start), text.length());
		}
		filtered.append(text.substring(position));
		return filtered.toString();
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language of the element. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the tokens of the element. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the shallow entities (the syntax tree) of the element in the view. */
	public UnmodifiableList<ShallowEntity> getRootEntity(ECodeViewOption view) {
		return entities;
	}

	/** Returns the resolved types of the element; this stand-in has no type resolution. */
	public Optional<Object> getTypeResolution(ECodeViewOption view) {
		return Optional.empty();
	}

	/** Prepares the Clang translation unit of the element; this stand-in has no Clang front end. */
	public void ensureClangTranslationUnitWrapperInitialized() {
		// no Clang front end
	}

	/** Returns the model, if the element is a Simulink model that was read. */
	public Optional<SimulinkModel> getSimulinkModelForModelFile() {
		return Optional.ofNullable(simulinkModel);
	}

	/** Sets the model of the element. */
	public void setSimulinkModel(SimulinkModel simulinkModel) {
		this.simulinkModel = simulinkModel;
	}

	/** Forgets the element. */
	protected void dispose() {
		uniformPath = null;
		language = null;
		tokens = Collections.emptyList();
		entities = new UnmodifiableList<>(Collections.emptyList());
		simulinkModel = null;
	}

	/** Forgets the element. */
	@Override
	public void close() {
		dispose();
	}
}
