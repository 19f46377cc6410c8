// Stand-in for the host engine's eu.cqse.check.framework.scanner.IToken (not part of this program): only the members this program calls.
package eu.cqse.check.framework.scanner;

/** A token of source code: its text, type and position. */
public interface IToken {

	/** Returns the text of the token. */
	String getText();

	/** Returns the type of the token. */
	ETokenType getType();

	/** Returns the offset (0-based, in characters) of the token's first character. */
	int getOffset();

	/** Returns the line (0-based) of the token's first character. */
	int getLineNumber();

	/** Returns the language the token was scanned in. */
	ELanguage getLanguage();

	/** Returns the identifier of the origin of the scanned text (e.g. its uniform path). */
	String getOriginId();
}
