// Stand-in for the host engine's eu.cqse.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature (not part of this program): only the members this program calls.
package eu.cqse.solmerio.engine.testgap.analysis.feature.abap;

/**
 * The id under which SAP coverage (SCOV) reports name a method: the ABAP object (main program or class pool), the
 * include that holds the code and the method, in upper case and separated by "#" (so all ids of an object start with
 * the object name and "#").
 */
public class ScovIdFeature {

	/** The id. */
	private final String id;

	/** Creates the id of the method in the include of the object. */
	public ScovIdFeature(String objectName, String includeName, String methodName) {
		this.id = (objectName + "#" + includeName + "#" + methodName).toUpperCase();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ScovIdFeature && id.equals(((ScovIdFeature) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
