// Stand-in for the host engine's eu.cqse.check.framework.typetracker.TypedVariable (not part of this program): only the members this program calls.
package eu.cqse.check.framework.typetracker;

/** A variable (or parameter) declared in code, with the name of its type as written. */
public class TypedVariable {

	/** The name of the variable. */
	private final String variableName;

	/** The type as written (e.g. "List<String>"). */
	private final String typeName;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName) {
		this.variableName = variableName;
		this.typeName = typeName;
	}

	/** Returns the name of the variable. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the type as written. */
	public String getTypeName() {
		return typeName;
	}

	@Override
	public String toString() {
		return typeName + " " + variableName;
	}
}
