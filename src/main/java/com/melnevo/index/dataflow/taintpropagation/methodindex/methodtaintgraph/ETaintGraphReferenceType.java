package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

/** The kinds of values a {@link TaintGraphReferenceBase} stands for in a {@link MethodTaintGraph}. */
public enum ETaintGraphReferenceType {

	/** A value that enters the method from outside (e.g. user input); taint starts here. */
	SOURCE,

	/** A parameter of an RFC-enabled function module, which remote callers fill; taint starts here. */
	RFC_SOURCE,

	/** A parameter of the method. */
	PARAMETER,

	/** A field (or other variable the method does not declare) read or written by the method. */
	FIELD,

	/** A value of a local variable. */
	VARIABLE,

	/** The value the method returns. */
	RETURN_VALUE,

	/** A value the method passes to a method it calls. */
	METHOD_CALL_INPUT,

	/** A value a called method gives back (its return value or a changed argument). */
	METHOD_CALL_RETURN
}
