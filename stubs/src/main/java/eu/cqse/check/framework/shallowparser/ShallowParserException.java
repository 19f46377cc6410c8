// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.ShallowParserException (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser;

/** Stand-in for the engine's ShallowParserException. */
public class ShallowParserException extends Exception {

	/** Creates the exception with a message. */
	public ShallowParserException(String message) {
		super(message);
	}

	/** Creates the exception with a message and a cause. */
	public ShallowParserException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates the exception with a cause. */
	public ShallowParserException(Throwable cause) {
		super(cause);
	}
}
