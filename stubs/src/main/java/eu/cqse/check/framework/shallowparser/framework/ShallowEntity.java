// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.framework.ShallowEntity (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser.framework;

import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** An entity found by a shallow parser (e.g. a type, method or statement): its lines and its child entities. */
public class ShallowEntity {

	/** The first line (1-based). */
	private final int startLine;

	/** The last line (1-based, inclusive). */
	private final int endLine;

	/** The child entities. */
	private final List<ShallowEntity> children = new ArrayList<>();

	/** The type of the entity ({@code null} for an entity created from lines only). */
	private final EShallowEntityType type;

	/** The subtype (e.g. "if", "class"), or {@code null}. */
	private final String subtype;

	/** The name, or {@code null}. */
	private final String name;

	/** The tokens of the whole file the entity was parsed from. */
	private final List<IToken> tokens;

	/** The index of the entity's first token. */
	private final int startTokenIndex;

	/** The index after the entity's last token. */
	private final int endTokenIndex;

	/** The parent entity, or {@code null} for a top-level entity. */
	private ShallowEntity parent;

	/** Creates the entity spanning the lines. */
	public ShallowEntity(int startLine, int endLine) {
		this.startLine = startLine;
		this.endLine = endLine;
		this.type = null;
		this.subtype = null;
		this.name = null;
		this.tokens = Collections.emptyList();
		this.startTokenIndex = 0;
		this.endTokenIndex = 0;
	}

	/**
	 * Creates the entity of the tokens from the start index to (excluding) the end index of the file's tokens. Lines are
	 * 1-based.
	 */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, List<IToken> tokens, int startTokenIndex,
			int endTokenIndex) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
		this.endTokenIndex = endTokenIndex;
		this.startLine = tokens.get(startTokenIndex).getLineNumber() + 1;
		this.endLine = tokens.get(endTokenIndex - 1).getLineNumber() + 1;
	}

	/** Adds a child entity. */
	public void addChild(ShallowEntity child) {
		child.parent = this;
		children.add(child);
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype, or {@code null}. */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name, or {@code null}. */
	public String getName() {
		return name;
	}

	/** Returns the parent entity, or {@code null}. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Returns whether the entity has child entities. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns whether the entity has no tokens. */
	public boolean isEmpty() {
		return startTokenIndex >= endTokenIndex;
	}

	/** Returns whether the start token index points to a token. */
	public boolean hasValidStartToken() {
		return startTokenIndex >= 0 && startTokenIndex < tokens.size();
	}

	/** Returns the index of the first token. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/** Returns the index after the last token. */
	public int getEndTokenIndex() {
		return endTokenIndex;
	}

	/** Returns the offset of the first character. */
	public int getStartOffset() {
		return tokens.get(startTokenIndex).getOffset();
	}

	/** Returns the offset of the last character (inclusive). */
	public int getEndOffset() {
		IToken last = tokens.get(endTokenIndex - 1);
		return last.getOffset() + last.getText().length() - 1;
	}

	/** Returns all tokens of the file the entity was parsed from. */
	public UnmodifiableList<IToken> getAllTokens() {
		return new UnmodifiableList<>(tokens);
	}

	/** Returns all tokens of the entity, including those of its children. */
	public UnmodifiableList<IToken> includedTokens() {
		return new UnmodifiableList<>(tokens.subList(startTokenIndex, endTokenIndex));
	}

	/** Returns the tokens before the first child (all tokens without children). */
	public UnmodifiableList<IToken> ownStartTokens() {
		int end = endTokenIndex;
		if (!children.isEmpty()) {
			end = children.get(0).startTokenIndex;
		}
		return new UnmodifiableList<>(tokens.subList(startTokenIndex, end));
	}

	/** Returns the tokens after the last child (none without children). */
	public UnmodifiableList<IToken> ownEndTokens() {
		if (children.isEmpty()) {
			return new UnmodifiableList<>(Collections.emptyList());
		}
		return new UnmodifiableList<>(tokens.subList(children.get(children.size() - 1).endTokenIndex, endTokenIndex));
	}

	/** Returns the first line (1-based). */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line (1-based, inclusive). */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the child entities. */
	public UnmodifiableList<ShallowEntity> getChildren() {
		return new UnmodifiableList<>(children);
	}

	@Override
	public String toString() {
		return type + " " + subtype + " " + name + " (lines " + startLine + "-" + endLine + ")";
	}
}
