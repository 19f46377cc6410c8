// Stand-in for the host engine's org.solmerio.engine.index.shared.BasicTokenElementInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The content of a (text) element of a project: its uniform path, language and text, the parts of the text that
 * filters remove, and further details about the element.
 */
public class BasicTokenElementInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uniformPath;
	private final ELanguage language;
	private final String text;
	private final ArrayList<Deletion> filterDeletions;
	private final ArrayList<Object> details;

	/** Creates the element info. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, String text, List<Deletion> filterDeletions,
			List<?> details) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.text = text;
		this.filterDeletions = new ArrayList<>(filterDeletions);
		this.details = new ArrayList<>(details);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the (unfiltered) text. */
	public String getText() {
		return text;
	}

	/** Returns the parts of the text that filters remove, ordered by offset. */
	public UnmodifiableList<Deletion> getFilterDeletions() {
		return new UnmodifiableList<>(filterDeletions);
	}

	/** Returns whether the filters remove the whole text. */
	public boolean isFilteredCompletely() {
		int covered = 0;
		for (Deletion deletion : filterDeletions) {
			if (deletion.getStartOffset() > covered) {
				return false;
			}
			covered = Math.max(covered, deletion.getEndOffset());
		}
		return covered >= text.length();
	}

	/** Returns the text without the parts the filters remove. */
	public String getFilteredText() {
		StringBuilder filtered = new StringBuilder();
		int position = 0;
		for (Deletion deletion : filterDeletions) {
			if (deletion.getStartOffset() > position) {
				filtered.append(text, position, Math.min(deletion.getStartOffset(), text.length()));
			}
			position = Math.max(position, deletion.getEndOffset());
		}
		if (position < text.length()) {
			filtered.append(text.substring(position));
		}
		return filtered.toString();
	}

	/** Returns the first detail of the type, if there is one. */
	public <T> Optional<T> getFirstDetailOfType(Class<T> type) {
		return details.stream().filter(type::isInstance).map(type::cast).findFirst();
	}
}
